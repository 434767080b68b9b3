/*
 * When an alarm broadcast arrives, it builds a notification whose text names the event passed in
 * the intent extra. The notification uses the default sound and a vibration pattern. Tapping it
 * opens MainActivity, and it is posted under one fixed id, so a later alarm replaces the
 * notification of an earlier one.
 */
package com.zendenix.jink.components.context;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

/**
 * AlarmManager Receiver that is being run at the background.
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * Extra that the alarm intent must carry with the event name; it is read with getStringExtra
     * and passed straight into the formatted text.
     */
    public static final String EVENT_NAME_KEY = "EVENT_NAME_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.printLog("AlarmNotificationReceiver", "onReceive");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // Uses the same action and category as a launcher intent, so tapping the notification
        // opens MainActivity as the app icon does.
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Notification notification = createEventNotification(context, intent.getStringExtra(EVENT_NAME_KEY));
        // The request code matches the notification id, so the push notifications' PendingIntents
        // are not shared. FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm.
        notification.contentIntent = PendingIntent.getActivity(context, Const.EVENT_ALARM_NOTIFICATION_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A fixed id means a new alarm replaces the alarm notification already shown instead of
        // stacking another one.
        notificationManager.notify(Const.EVENT_ALARM_NOTIFICATION_ID, notification);
    }

    private Notification createEventNotification(Context context, String eventName) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);
        // The same formatted string fills both the collapsed text and the expanded big text.
        // Auto-cancel dismisses the notification on tap. The vibrate pattern {500, 500, 500} waits
        // 500 ms, vibrates for 500 ms, then pauses for 500 ms.
        notificationBuilder
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(String.format(context.getString(R.string.event_alert_notification), eventName))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        String.format(context.getString(R.string.event_alert_notification), eventName)))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{500, 500, 500});

        return notificationBuilder.build();
    }
}
