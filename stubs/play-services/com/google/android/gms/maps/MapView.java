// Stand-in for Google Play services' MapView: a plain view holding a GoogleMap of its size. No
// Play services app here and no tiles are drawn; a tap goes to GoogleMap.performClick. The
// lifecycle calls the host forwards are accepted and need nothing here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The view's map, made on first use. */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        return mMap;
    }

    /** Hands the map to the callback on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            getMap().performClick((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
