// Stand-in for Google Play services' maps OnMapReadyCallback: told when MapView.getMapAsync has the
// map. No Play services app here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
