// Stand-in for Google Play services' maps CircleOptions: what GoogleMap.addCircle makes a Circle
// from. No Play services app here.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth = 10;
    private int mStrokeColor = 0xff000000;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Radius in meters. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /** Stroke width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }
}
