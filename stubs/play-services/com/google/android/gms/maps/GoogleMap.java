// Stand-in for Google Play services' GoogleMap: keeps markers, circles, the camera and the listeners
// in memory and projects between LatLng and the pixels of its MapView; nothing is drawn. No Play
// services app here. Call it on the main thread.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** @return true if the click was consumed. */
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private int mNextMarkerId;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = clampZoom(update.apply(mCamera, getWidth(), getHeight()));
        // Like the real map, the listener hears of the move once it is done, not inside this call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(mCamera);
                }
            }
        });
    }

    /** Moves at once; there is no screen to animate on. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(mCamera, getWidth(), getHeight());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * A tap at the given pixel of the map view: the topmost marker within 24 dp of it goes to the
     * marker click listener. This is how a touch on the plain MapView reaches the markers.
     */
    public void performClick(int x, int y) {
        Projection projection = getProjection();
        float slop = 24 * mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    private CameraPosition clampZoom(CameraPosition camera) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        return zoom == camera.zoom ? camera
                : new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
    }

    /** The view's width, or the screen's before the view is laid out. */
    private int getWidth() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
    }

    private int getHeight() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        return mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
    }
}
