// Stand-in for Google Play services' maps Circle: a circle a GoogleMap keeps in memory; nothing is
// drawn. No Play services app here.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final CircleOptions mOptions;
    private final Collection<Circle> mOwner;

    /** Made by GoogleMap.addCircle; owner is the map's list of circles, which remove() leaves. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public LatLng getCenter() {
        return mOptions.getCenter();
    }

    public double getRadius() {
        return mOptions.getRadius();
    }

    public int getStrokeColor() {
        return mOptions.getStrokeColor();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
