// Stand-in for Google Play services' fused location provider: with no Play services app here, it
// hands requests on to Android's LocationManager (GPS and network for high accuracy, network for
// balanced or low power, passive for no power), so a run can feed locations through it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = getManager(client);
        // Fixes reach the listener on the main looper, not, as in Play services, on the looper of
        // the requesting thread.
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> available = manager.getAllProviders();
        for (String provider : providersFor(request.getPriority())) {
            if (available.contains(provider)) {
                // Each provider feeds the same relay, so the listener gets raw GPS and network
                // fixes in turn rather than one fused stream, spaced by the fastest interval
                // instead of the interval.
                manager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), relay, Looper.getMainLooper());
            }
        }
        mListeners.put(listener, relay);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = mListeners.remove(listener);
        if (relay != null) {
            getManager(client).removeUpdates(relay);
        }
    }

    /** The newest last known location of any provider, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static String[] providersFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case LocationRequest.PRIORITY_NO_POWER:
                return new String[]{LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[]{LocationManager.NETWORK_PROVIDER};
        }
    }

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
