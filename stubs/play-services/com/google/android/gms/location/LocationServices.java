// Stand-in for Google Play services' LocationServices: the entry points of the fused location and
// geofencing APIs. No Play services app here; see FusedLocationProviderApi and GeofencingApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
