/*
 * Drives the app's push and sync paths end to end under Robolectric. Chat, invite and arrival
 * payloads are fed straight into CustomParseGcmIntentService, and the test reads back the
 * notifications it posts and the intents they would launch. It then checks that a tapped chat
 * intent opens the chat once the room reaches the client, that connectivity broadcasts produce the
 * right toast and flag, and that another user's Firebase name and backend avatar reach the local
 * DataHelper. JinkTestSupport supplies the process, sign-in, backend calls and polling that these
 * steps depend on.
 */
package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.call;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.zendenix.jink.components.context.CustomParseGcmIntentService;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * J38 push notifications, J39 opening a chat from one, J40 connectivity monitor, J41 other users'
 * names and avatars.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndSyncJobsTest {

    /**
     * Puts the payload under the "com.parse.Data" extra and runs the service's handleIntent
     * synchronously, so any notification is posted before this returns.
     */
    private static void push(String payload) {
        Intent intent = new Intent().putExtra("com.parse.Data", payload);
        Robolectric.buildIntentService(CustomParseGcmIntentService.class, intent).create().handleIntent();
    }

    /**
     * The params object carries the action and room_id that the notification's tap intent is
     * expected to expose as plain extras.
     */
    private static String chatPush(String text, String room) {
        return "{\"name\":\"send_chat_push\",\"contentTitle\":\"Ann\",\"contentText\":\"" + text
                + "\",\"params\":{\"action\":\"send_chat_push\",\"room_id\":\"" + room + "\"}}";
    }

    @Test
    public void j38_pushNotificationDisplay() {
        // Clears the grouping state the service keeps between calls, so message counts from an
        // earlier push cannot leak into this test.
        CustomParseGcmIntentService.resetNotificationData();
        // After pause and stop no activity is resumed, which the service treats as the app being
        // in the background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();   // app in background
        // The shadow manager keeps posted notifications by id, so each one can be read back with
        // getNotification(id).
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        push(chatPush("Hi there", "r1"));
        // The first chat message is posted under id 0.
        Notification n = nm.getNotification(0);
        assertEquals("Ann", shadowOf(n).getContentTitle().toString());
        assertEquals("Hi there", shadowOf(n).getContentText().toString());
        // The saved intent is what a tap would launch: it must target MainActivity and copy action
        // and room_id out of params.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("send_chat_push", open.getStringExtra("action"));
        assertEquals("r1", open.getStringExtra("room_id"));
        // An invite for another room keeps the message's tap on its own room.
        push("{\"name\":\"invite\",\"contentText\":\"Bo invites you\",\"params\":"
                + "{\"action\":\"invite\",\"room_id\":\"r9\"}}");
        // The invite goes under id 1, so posting it does not replace notification 0, and each tap
        // still leads to its own room.
        assertEquals("r9", shadowOf(nm.getNotification(1).contentIntent).getSavedIntent().getStringExtra("room_id"));
        assertEquals("r1", shadowOf(nm.getNotification(0).contentIntent).getSavedIntent().getStringExtra("room_id"));

        // A second message: one grouped notification with the count.
        push(chatPush("Yo", "r2"));
        // The second chat message replaces notification 0 instead of adding a new one, and its
        // text becomes the notification_message string formatted with 2. The invite is not part of
        // that count.
        n = nm.getNotification(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_message, 2),
                shadowOf(n).getContentText().toString());

        // In the foreground only arrivals are shown, under their own id.
        Robolectric.buildActivity(Activity.class).setup();
        // A freshly set-up activity is resumed, so the app now counts as foreground.
        push(chatPush("Not shown", "r3"));
        push("{\"name\":\"event_arrive\",\"contentText\":\"Bo arrived\",\"params\":"
                + "{\"action\":\"event_arrive\",\"event_id\":\"e1\"}}");
        // The count on notification 0 is still 2, so the foreground chat message neither replaced
        // nor updated it.
        assertEquals(2, nm.getNotification(0).number);
        // The arrival's event_id comes back in the tap intent under the room_id extra.
        assertEquals("e1", shadowOf(nm.getNotification(4).contentIntent).getSavedIntent().getStringExtra("room_id"));
    }

    @Test
    public void j39_openFromNotification() throws Exception {
        // Starts from a fresh process state, so the signed-in user and its rooms come only from
        // this test.
        JinkTestSupport.newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = JinkTestSupport.signIn(controller.get(), JinkTestSupport.newNationalNumber());
        FragmentManager fm = activity.getSupportFragmentManager();
        String me = Utils.getDataHelper().getCurrentUserId();
        JSONObject otherUser = JinkTestSupport.signUpOther(JinkTestSupport.newNationalNumber(), true);
        String other = otherUser.getString("id");
        // The room id is derived from the two user ids, so it is known here before any message
        // exists.
        String room = StringUtils.createChatroomId(me, other);

        // Tapped before the room is known here: it opens once the room arrives.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("action", "send_chat_push").putExtra("room_id", room));
        // After the queued work has run, no chat fragment exists yet, because the room is still
        // unknown on this device.
        idle();
        assertNull(fm.findFragmentByTag("FRAGMENT_CHAT_HISTORY"));
        // chatFrom sends a message as the other user and returns its room, which must match the
        // derived id.
        assertEquals(room, JinkTestSupport.chatFrom(other, otherUser.getString("token")));
        // Polls until the intent held from the tap opens the chat fragment, now that the room has
        // arrived.
        await(() -> fm.findFragmentByTag("FRAGMENT_CHAT_HISTORY") != null, "chat opened from the notification");
    }

    /**
     * Returns null before any toast has shown. Otherwise it reads the text of the network toast's
     * custom view.
     */
    private static String toastText() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.network_toast_text)).getText().toString();
    }

    @Test
    public void j40_connectivityMonitor() throws Exception {
        // The fake intent only says which network type changed. The receiver reads the actual
        // state from the shadow ConnectivityManager set below.
        MainActivity activity = JinkTestSupport.launchSignedIn();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_WIFI);

        // Marks wifi as disconnected before any broadcast, so the first broadcast the receiver
        // sees reports a lost connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // The broadcast is sent again on every poll, so a receiver that starts listening after the
        // first attempt still gets one.
        await(() -> {
            activity.sendBroadcast(change);
            idle();
            return toastText() != null;
        }, "connection lost shown");
        assertEquals(activity.getString(R.string.disconnect_internet_toast), toastText());
        assertFalse(activity.getIsInternetAccessible());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The monitor is known to be listening by now, so a single broadcast and idle are enough
        // for the connected toast.
        activity.sendBroadcast(change);
        idle();
        assertEquals(activity.getString(R.string.connect_internet_toast), toastText());
        assertTrue(activity.getIsInternetAccessible());
    }

    @Test
    public void j41_otherUsersNamesAndAvatars() throws Exception {
        MainActivity activity = JinkTestSupport.launchSignedIn();
        DataHelper helper = Utils.getDataHelper();
        String me = helper.getCurrentUserId();
        JSONObject otherUser = JinkTestSupport.signUpOther(JinkTestSupport.newNationalNumber(), true);
        String other = otherUser.getString("id");
        // A message from the other user makes this client store that user, and the await waits
        // until it does.
        JinkTestSupport.chatFrom(other, otherUser.getString("token"));
        await(() -> helper.getUserById(other) != null, "chat partner known");

        // The other device renames itself (its app writes the name to Firebase) and uploads a
        // photo (the backend writes its URL to Firebase).
        Firebase user = new Firebase(System.getProperty("jink.firebase.url", "https://realtime-db.example/"))
                .child("users").child(other);
        // Only the remote name changes here; the await shows the change reaches the local record
        // without any action on this side.
        user.child("name").setValue("Zed");
        await(() -> "Zed".equals(helper.getUserById(other).getName()), "new name");

        String url = uploadAvatar(other, otherUser.getString("token"));
        // Waits for the image itself to be fetched, then checks that the stored URL is the one the
        // backend reports.
        await(() -> helper.getUserById(other).getAvatar() != null, "new avatar fetched");
        assertEquals(url, helper.getUserById(other).getAvatarUrl());
    }

    /** The other user's own PUT /users/{id} with a photo part; returns the new avatar URL. */
    private static String uploadAvatar(String userId, String token) throws Exception {
        // An 8×8 solid blue bitmap, encoded as PNG, serves as the photo.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The user id and token go in the query string. The host comes from the jink.backend.host
        // system property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jink.backend.host")
                + "/users/" + userId + "?id=" + userId + "&token=" + token).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // The body is one multipart part delimited by boundary b0: part headers, a blank line, the
        // PNG bytes, then the closing "--b0--" marker.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"avatar.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            out.write(png.toByteArray());
            out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        }
        // Opening the input stream sends the request and waits for the response. HttpURLConnection
        // throws here on an error status, so a failed upload fails the test.
        c.getInputStream().close();
        // Reads the URL the backend now reports at data.avatar.url in the user's own record.
        return new JSONObject(call("GET", "/users/" + userId + "?id=" + userId + "&token=" + token))
                .getJSONObject("data").getJSONObject("avatar").getString("url");
    }
}
