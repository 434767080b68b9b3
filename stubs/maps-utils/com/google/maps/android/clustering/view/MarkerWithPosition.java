// Stand-in for android-maps-utils' MarkerWithPosition, as a public top-level class in the form this
// app was written for (0.4 has it only as a private nested class): a marker with the position it
// is taken to be at; equal when the markers are.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerWithPosition {

    public final Marker marker;
    public LatLng position;

    public MarkerWithPosition(Marker marker) {
        this.marker = marker;
        this.position = marker.getPosition();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MarkerWithPosition && marker.equals(((MarkerWithPosition) other).marker);
    }

    @Override
    public int hashCode() {
        return marker.hashCode();
    }
}
