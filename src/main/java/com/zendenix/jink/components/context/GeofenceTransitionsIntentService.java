/*
 * Handles geofence intents from Play services location. On an enter transition, each triggering
 * geofence whose request id is not yet in the static notified list gets a notification that opens
 * MainActivity. Its request id is also sent as a local broadcast with the RECEIVE_GEOFENCE action
 * and recorded in the list. A geofence therefore notifies only once until remove drops its id.
 * Error events are only logged, and other transitions are ignored.
 */
package com.zendenix.jink.components.context;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Static, so it survives across intents while the process lives; remove deletes entries by
     * matching the same string.
     */
    public static ArrayList<String> mNotifiedGeoFenceList = new ArrayList<String>();
    public static final String GEOFENCING_NAME_KEY = "GEOFENCING_NAME_KEY";


    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Utils.printLog("GeoFencing", "onHandleIntent for " + toString());
        if (geofencingEvent.hasError()) {
            Log.e("GeoFencing", geofencingEvent.toString());
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Get the transition type.
            int transition = geofencingEvent.getGeofenceTransition();
            // Only enter transitions act; exit and dwell events fall through with no effect.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                for (Geofence geofence : triggeringGeofences) {
                    if (!mNotifiedGeoFenceList.contains(geofence.getRequestId())) {
                        Intent resultIntent = new Intent(this, MainActivity.class);
                        resultIntent.setAction(Intent.ACTION_MAIN);
                        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The name comes from the incoming intent rather than from the geofence,
                        // so every geofence triggered by one event shows the same name.
                        String geoFenceName = intent.getStringExtra(GEOFENCING_NAME_KEY);
                        Notification notification = createNotification(geoFenceName);
                        // One fixed id and request code means each new geofence notification
                        // replaces the previous one.
                        notification.contentIntent = PendingIntent.getActivity(this, Const.EVENT_GEOFENCE_NOTIFICATION_ID,
                                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationManager.notify(Const.EVENT_GEOFENCE_NOTIFICATION_ID, notification);

                        // A local broadcast stays inside the app; receivers read the request id
                        // under GEOFENCING_NAME_KEY.
                        Intent geofenceBroadcast = new Intent("RECEIVE_GEOFENCE");
                        geofenceBroadcast.putExtra(GEOFENCING_NAME_KEY, geofence.getRequestId());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(geofenceBroadcast);

                        // The id is recorded after notifying, so the check above skips this
                        // geofence on later enter events.
                        mNotifiedGeoFenceList.add(geofence.getRequestId());
                        Utils.printLog("Geofencing", "geofence for event " + geoFenceName + " triggered, current list size = " + mNotifiedGeoFenceList.size());
                    }
                }
            }
        }
    }

    private Notification createNotification(String eventName) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);
        // The same formatted text fills both the collapsed and the expanded views; auto-cancel
        // dismisses the notification on tap.
        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(String.format(getString(R.string.event_geofence_notification), eventName))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        String.format(getString(R.string.event_geofence_notification), eventName)))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{500, 500, 500});

        return notificationBuilder.build();
    }

    /**
     * ArrayList.remove(Object) removes only the first matching entry; after that, the next enter
     * on this geofence notifies again.
     */
    public static void remove(String eventId) {
        mNotifiedGeoFenceList.remove(eventId);
    }
}
