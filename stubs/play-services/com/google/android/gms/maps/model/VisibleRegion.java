// Stand-in for Google Play services' maps VisibleRegion: the part of the world the map view shows
// (no tilt or rotation here, so its bounds say it all). No Play services app here.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
