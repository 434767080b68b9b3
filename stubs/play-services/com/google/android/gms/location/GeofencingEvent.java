// Stand-in for Google Play services' GeofencingEvent: reads a geofence transition from the intent
// delivered to the geofence PendingIntent. No Play services app here sends one; whatever fires the
// intent puts the extras named below.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    /** int: one of Geofence.GEOFENCE_TRANSITION_*. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** ArrayList of String: request ids of the triggering geofences. */
    public static final String EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_IDS";
    /** int: an error code; absent or -1 means no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                mTriggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The transition, or -1 if the intent names none. */
    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    @Override
    public String toString() {
        return "GeofencingEvent{error=" + mErrorCode + ", transition=" + mTransition
                + ", geofences=" + mTriggeringGeofences + "}";
    }
}
