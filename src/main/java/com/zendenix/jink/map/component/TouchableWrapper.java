/*
 * FrameLayout that reports touch down and touch up to an optional listener, then passes every
 * event on to its children unchanged.
 */
package com.zendenix.jink.map.component;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
    
    private OnMapTouchListener mOnMapTouchListener;
    
    public TouchableWrapper(Context context) {
        super(context);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The raw action is compared directly, so other actions, such as cancel or extra pointers,
        // pass through without a callback.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mOnMapTouchListener != null)
                mOnMapTouchListener.onMapTouchDown();
            break;

        case MotionEvent.ACTION_UP:
            if (mOnMapTouchListener != null)
                mOnMapTouchListener.onMapTouchUp();
            break;
        }
        // Always delegates to the parent class, so the listener cannot consume or block touches.
        return super.dispatchTouchEvent(event);
    }
    
    public void setOnMapTouchListener(OnMapTouchListener onMapTouchListener) {
        mOnMapTouchListener = onMapTouchListener;
    }
    
}
