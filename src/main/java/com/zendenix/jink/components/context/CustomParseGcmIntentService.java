/*
 * Handles Parse push intents handed over by CustomParseBroadcastReceiver: it parses the
 * com.parse.Data JSON, posts a status-bar notification, and then releases the wakeful intent.
 * Pushes fall into three categories: invite, event_arrive, and everything else, which is treated
 * as a message. Each category has its own static list of texts, stored newest first, and its own
 * fixed notification id. A new push replaces that category's notification, and once two or more
 * are stored it shows as an inbox summary. The static current-id fields let a tap deep-link to one
 * room or event only while all stored pushes in the category share it. All this state lives for
 * the process and is cleared only by resetNotificationData.
 */
package com.zendenix.jink.components.context;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.firebase.client.Firebase;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.MainApplication;
import com.zendenix.jink.R;
import com.zendenix.jink.manager.FireBaseData;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomParseGcmIntentService extends IntentService {

    private static final String TAG = CustomParseGcmIntentService.class.getSimpleName();
    /**
     * Maximum number of inbox lines; entries beyond it are only counted in the summary text.
     */
    private static final int NOTIFICATION_MAX_COUNT = 6;
    /**
     * Room id that the message notification deep-links to; it becomes null once pushes for
     * different rooms are merged.
     */
    public static String mCurrentMessageRoomId = null;
    public static String mCurrentInviteRoomId = null;
    public static String mCurrentArriveEventId = null;
    /**
     * New texts are inserted at index 0, so index 0 is the newest; the lists grow with every shown
     * push until they are reset.
     */
    public static ArrayList<String> mStoredMessages = new ArrayList<String>();
    public static ArrayList<String> mStoredInvites = new ArrayList<String>();
    public static ArrayList<String> mStoredArrives = new ArrayList<String>();

    public CustomParseGcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // An intent with no extras skips straight to completing the wakeful intent.
        if (!extras.isEmpty()) {
            try {
                // Malformed JSON posts nothing, but the wake lock is still released below.
                JSONObject jsonObject = new JSONObject(extras.getString("com.parse.Data"));

                sendNotification(jsonObject);
            } catch (JSONException jsonException) {
                // do nothing
            }
        }

        // This runs on every path, so the wake lock taken by the wakeful receiver is always
        // released.
        CustomParseBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Convert the push message to GCM notification (in Status bar)
     */
    private void sendNotification(final JSONObject buffer) {
        try {
            // Runs for every push; a NullPointerException here is ignored so that the notification
            // still goes out.
            Utils.getDataHelper().writeData("DestroyNotification", true);
        } catch (NullPointerException e) {
            // do nothing
        }

        String entryPoint = buffer.optString("name", null);
        // A push without a name posts nothing but still reaches the Firebase reconnect at the end.
        if (entryPoint != null) {

            // if app is in background or it is an arrive event, show notification
            if (MainApplication.isAppInBackground() || entryPoint.equals("event_arrive")) {
                // In the foreground only arrive events get here, and they stay silent: the pattern
                // {0} never vibrates and the sound is null.
                long[] vibratePattern = {0};
                Uri soundUri = null;

                if (MainApplication.isAppInBackground()) {
                    vibratePattern = new long[]{500, 500, 500};
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                String contentText = buffer.optString("contentText", null);
                // The title falls back to the app name, so in practice only a missing contentText
                // stops the notification below.
                String contentTitle = buffer.optString("contentTitle", getString(R.string.app_name));
                String action = "";
                String roomIdOrEventId = "";
                JSONObject paramsObject = buffer.optJSONObject("params");
                if (paramsObject != null) {
                    action = paramsObject.optString("action");
                    paramsObject.optString("userId");
                    // Arrive pushes carry event_id and the others carry room_id; both end up in
                    // the intent's room_id extra.
                    if (entryPoint.equals("event_arrive")) {
                        roomIdOrEventId = paramsObject.optString("event_id");
                    } else {
                        roomIdOrEventId = paramsObject.optString("room_id");
                    }
                }

                if (contentText != null && contentTitle != null) {
                    Utils.printLog("Notification", "entry point = " + entryPoint + " roomId = " + roomIdOrEventId
                            + " contentText = " + contentText);

                    Intent resultIntent;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setSmallIcon(R.drawable.ic_notification_small)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setTicker(contentText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                            .setVibrate(vibratePattern);

                    // create action for notification
                    resultIntent = new Intent(this, MainActivity.class);
                    // These extras are delivered to MainActivity when the notification is tapped.
                    resultIntent.putExtra("action", action);
                    resultIntent.putExtra("room_id", roomIdOrEventId);

                    resultIntent.setAction(Intent.ACTION_MAIN);
                    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // The text is stored before the handler runs, so the count it reads includes
                    // this push; a second invite gives a count of 2 and an inbox-style
                    // notification.
                    switch (entryPoint) {
                        case "invite":
                            mStoredInvites.add(0, contentText);
                            handleInviteNotification(builder, resultIntent);
                            break;
                        case "event_arrive":
                            mStoredArrives.add(0, contentText);
                            handleArriveNotification(builder, resultIntent);
                            break;
                        default:
                            mStoredMessages.add(0, contentText);
                            handleMessageNotification(builder, resultIntent);
                            break;
                    }
                }
            }

        }

        // Reconnect to Firebase if the connection was lost
        Firebase.setAndroidContext(this);
        // This runs after every push, even when no notification was shown.
        if (!FireBaseData.isConnected()) {
            FireBaseData.reconnect();
        }
    }

    private void handleInviteNotification(NotificationCompat.Builder builder, Intent resultIntent) {

        int count = mStoredInvites.size();
        PendingIntent resultPendingIntent;
        String key = resultIntent.getStringExtra("room_id");
        Utils.printLog("Notification", "current invite notification count = " + count);
        // A single stored push remembers its key. With more than one, room_id is kept only while
        // the remembered key equals this one. Trace: A (count 1, remembers A), A (count 2, kept),
        // B (count 3, removed and forgotten), A (count 4, removed, because nothing is remembered
        // any more).
        if (count > 1) {
            setupInboxStyle(String.format(getString(R.string.notification_invite), count), mStoredInvites, builder);
            if (mCurrentInviteRoomId == null) {
                resultIntent.removeExtra("room_id");
            } else if (!mCurrentInviteRoomId.equals(key)) {
                resultIntent.removeExtra("room_id");
                mCurrentInviteRoomId = null;
            }
        } else {
            mCurrentInviteRoomId = key;
        }

        // The request code matches the notification id, so each category keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes the latest extras apply to that PendingIntent.
        resultPendingIntent = PendingIntent.getActivity(this, Const.INVITE_NOTIFICATION_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id each time replaces the previous invite notification.
        notificationManager.notify(Const.INVITE_NOTIFICATION_ID, builder.build());
    }

    private void handleMessageNotification(NotificationCompat.Builder builder, Intent resultIntent) {

        int count = mStoredMessages.size();
        PendingIntent resultPendingIntent;
        String key = resultIntent.getStringExtra("room_id");
        Utils.printLog("Notification", "current message notification count = " + count);
        // Same rule as for invites, applied to the message list and message id.
        if (count > 1) {
            setupInboxStyle(String.format(getString(R.string.notification_message), count), mStoredMessages, builder);
            if (mCurrentMessageRoomId == null) {
                resultIntent.removeExtra("room_id");
            } else if (!mCurrentMessageRoomId.equals(key)) {
                resultIntent.removeExtra("room_id");
                mCurrentMessageRoomId = null;
            }
        } else {
            mCurrentMessageRoomId = key;
        }

        // A per-category request code with FLAG_UPDATE_CURRENT gives the message notification its
        // own PendingIntent, carrying the latest extras.
        resultPendingIntent = PendingIntent.getActivity(this, Const.MESSAGE_NOTIFICATION_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Const.MESSAGE_NOTIFICATION_ID, builder.build());
    }

    private void handleArriveNotification(NotificationCompat.Builder builder, Intent resultIntent) {

        int count = mStoredArrives.size();
        PendingIntent resultPendingIntent;
        // For arrive pushes the room_id extra holds the event id.
        String key = resultIntent.getStringExtra("room_id");
        Utils.printLog("Notification", "current arrive notification count = " + count);
        if (count > 1) {
            setupInboxStyle(String.format(getString(R.string.notification_arrive), count), mStoredArrives, builder);
            if (mCurrentArriveEventId == null) {
                resultIntent.removeExtra("room_id");
            } else if (!mCurrentArriveEventId.equals(key)) {
                resultIntent.removeExtra("room_id");
                mCurrentArriveEventId = null;
            }
        } else {
            mCurrentArriveEventId = key;
        }

        resultPendingIntent = PendingIntent.getActivity(this, Const.EVENT_ARRIVE_NOTIFICATION_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Const.EVENT_ARRIVE_NOTIFICATION_ID, builder.build());
    }

    private void setupInboxStyle(String contentTitle, ArrayList<String> storedDataList, NotificationCompat.Builder builder) {
        int count = storedDataList.size();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The collapsed text becomes the count summary in place of the single push text.
        builder.setContentText(contentTitle);
        inboxStyle.setBigContentTitle(contentTitle);
        // With 8 stored texts, 6 lines are shown and the summary is formatted with 2.
        int showingCount = (count > NOTIFICATION_MAX_COUNT) ? NOTIFICATION_MAX_COUNT : count;
        for (int i = 0; i < showingCount; i++) {
            inboxStyle.addLine(storedDataList.get(i));
        }

        if (count > showingCount) {
            inboxStyle.setSummaryText(String.format(
                    getString(R.string.notification_more), count - showingCount));
        }

        builder.setStyle(inboxStyle);
        // The badge number is the full total, including entries beyond the line cap.
        builder.setNumber(count);
    }

    /**
     * After this, the next push in each category starts again at count 1 with a single-text
     * notification.
     */
    public static void resetNotificationData() {
        mCurrentInviteRoomId = null;
        mCurrentMessageRoomId = null;
        mCurrentArriveEventId = null;
        mStoredInvites.clear();
        mStoredMessages.clear();
        mStoredArrives.clear();
    }
}
