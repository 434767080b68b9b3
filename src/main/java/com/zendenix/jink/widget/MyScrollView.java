package com.zendenix.jink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when a scroll has come to rest. startScrollerTask (called
 * when the finger lifts) checks the scroll position every CHECK_INTERVAL ms until it no longer
 * changes.
 */
public class MyScrollView extends ScrollView {

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private static final int CHECK_INTERVAL = 100; // In millisecond

    private OnScrollStoppedListener mOnScrollStoppedListener;
    private int mInitialPosition;

    private final Runnable mScrollerTask = new Runnable() {
        @Override
        public void run() {
            int newPosition = getScrollY();
            if (mInitialPosition == newPosition) {
                if (mOnScrollStoppedListener != null) {
                    mOnScrollStoppedListener.onScrollStopped();
                }
            } else {
                mInitialPosition = newPosition;
                postDelayed(mScrollerTask, CHECK_INTERVAL);
            }
        }
    };

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startScrollerTask() {
        mInitialPosition = getScrollY();
        removeCallbacks(mScrollerTask);
        postDelayed(mScrollerTask, CHECK_INTERVAL);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        mOnScrollStoppedListener = listener;
    }
}
