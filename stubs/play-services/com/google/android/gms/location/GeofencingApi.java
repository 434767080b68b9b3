// Stand-in for Google Play services' geofencing API: with no Play services app here, it keeps the
// requests added under each PendingIntent and reports success; nothing watches the fences.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    private final Map<PendingIntent, List<GeofencingRequest>> mRequests = new HashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
                                                           GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        List<GeofencingRequest> requests = mRequests.get(pendingIntent);
        if (requests == null) {
            requests = new ArrayList<>();
            mRequests.put(pendingIntent, requests);
        }
        requests.add(request);
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Drops every request added with this PendingIntent. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client,
                                                              PendingIntent pendingIntent) {
        mRequests.remove(pendingIntent);
        return new PendingResult<>(Status.SUCCESS);
    }
}
