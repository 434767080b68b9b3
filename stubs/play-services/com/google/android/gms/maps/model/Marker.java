// Stand-in for Google Play services' maps Marker: a marker a GoogleMap keeps in memory (position,
// image); nothing is drawn. No Play services app here.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final String mId;
    private final Collection<Marker> mOwner;
    private volatile LatLng mPosition;
    private volatile BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker; owner is the map's list of markers, which remove() leaves. */
    public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
        mId = id;
        mOwner = owner;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + mId + " at " + mPosition + "}";
    }
}
