/*
 * Drives MainActivity through whole map and location scenarios. Each test signs in through
 * JinkTestSupport, feeds GPS fixes into Robolectric's LocationManager shadow and advances the main
 * looper. It then polls with await until a marker, drawer row, fragment or Firebase value appears.
 * Before each test, grantLocation grants location permissions and enables both providers. After
 * each test, dropMeets clears the static marker cache and the stored meets, which outlive the
 * activity. Several static helpers here (fix, watch, idleFor, mapOf, meetPartner) are also used by
 * MapAndLocationRulesTest.
 */
package com.zendenix.jink.map;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.maps.android.clustering.view.MarkerWithPosition;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnDoubleClickListener;
import com.zendenix.jink.components.location.LocationAgent;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MapEventCache;
import com.zendenix.jink.map.component.MapUserMarkerCache;
import com.zendenix.jink.map.recent.RecentDrawerDataManager;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One test per job of the map and location group (J9-J13), each run from MainActivity signed in
 * through the app's own screens, with locations fed through Robolectric's LocationManager (the
 * fused-location stand-in hands on to it) and Firebase on its local tree.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndLocationJobsTest {

    /**
     * Root of the Firebase tree the listeners below watch. It is taken from the system property
     * jink.firebase.url, with a fallback when the property is unset.
     */
    static final String FIREBASE_URL = System.getProperty("jink.firebase.url", "https://realtime-db.example/");

    /**
     * The application's LocationManager. Its shadow delivers fixes and switches providers on and
     * off.
     */
    private LocationManager mLocationManager;

    @After
    public void dropMeets() {
        // The data helper and the map caches are static and outlive the test's activity.
        MapUserMarkerCache.getInstance().clear();
        // A RuntimeException from clearing meets is swallowed, so cleanup cannot replace the
        // test's own failure or pass.
        try {
            Utils.getDataHelper().clearAllMeets();
        } catch (RuntimeException ignore) {
        }
    }

    @Before
    public void grantLocation() {
        // Both permissions are granted before any activity launches, so the app's permission
        // checks pass from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Each test starts with GPS and network enabled. j12 turns them off itself.
        locationProviders(true);
    }

    /**
     * Switches GPS and network together. The trailing idle() runs main-looper work queued by the
     * change before the caller goes on.
     */
    private void locationProviders(boolean enabled) {
        ShadowLocationManager shadow = shadowOf(mLocationManager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        idle();
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock time and the current elapsed-realtime
     * clock, at the given place and accuracy.
     */
    static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The latest value of a Firebase node, kept up to date by a value listener. */
    static Object[] watch(String path) {
        // A one-element array lets the anonymous listener store the value and the caller read it
        // through the returned reference. It stays null until the first snapshot arrives.
        final Object[] value = {null};
        new Firebase(FIREBASE_URL).child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each change overwrites the slot, so callers always see the newest value.
                // onCancelled does nothing, which leaves the last value in place.
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        return value;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span. This is how
        // timers such as FORCE_UPDATE_INTERVAL elapse without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static GoogleMap mapOf(MainActivity activity) {
        // The map container's first child is a wrapper whose first child is the MapView, so this
        // lookup depends on that exact nesting.
        ViewGroup wrapper = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.map_container_layout)).getChildAt(0);
        return ((MapView) wrapper.getChildAt(0)).getMap();
    }

    /** A user in a running meet with the current user, at the given place. */
    static UserTable meetPartner(String uid, String meetId, double lat, double lng) {
        DataHelper helper = Utils.getDataHelper();
        MeetTable meet = new MeetTable(meetId);
        // The current user hosts the meet with uid as participator, in state START and marked
        // active.
        meet.setHost(helper.getCurrentUserId());
        meet.setParticipator(uid);
        meet.setState(MeetState.START);
        meet.setCreatedAt(new Date());
        meet.setUpdatedAt(new Date());
        meet.setActive(true);
        helper.createOrUpdateMeet(meet);
        UserTable user = new UserTable();
        user.setObjectId(uid);
        user.setName("Partner " + uid);
        user.setMeetId(meetId);
        // The location string is "lat,lng,accuracy" with accuracy 12.0. The update time is now, so
        // the partner counts as freshly located.
        user.setLocation(lat + "," + lng + ",12.0");
        user.setLocationUpdateTime(System.currentTimeMillis());
        helper.createOrUpdateUser(user);
        return user;
    }

    @Test
    public void j9_liveMap() throws Exception {
        // The first fix is fed before launch, so the own marker can appear as soon as the map
        // starts.
        shadowOf(mLocationManager).simulateLocation(fix(25.0330, 121.5654, 15));
        MainActivity activity = JinkTestSupport.launchSignedIn();
        final String uid = Utils.getDataHelper().getCurrentUserId();
        final MapUserMarkerCache cache = MapUserMarkerCache.getInstance();
        await(() -> cache.getUserMarkerById(uid) != null, "own marker");
        GoogleMap map = mapOf(activity);

        // A meet partner some 40 km away: off the screen at the user's zoom. The next fix (re-sent
        // by the agent after 30 s without one) redraws the map with the running meet.
        meetPartner("900009", "meet9", 25.40, 121.60);
        // A second fix follows, and the clock is advanced by the force-update interval so the
        // agent re-sends it and the map redraws with the new meet.
        shadowOf(mLocationManager).simulateLocation(fix(25.0331, 121.5655, 15));
        idleFor(LocationAgent.FORCE_UPDATE_INTERVAL);
        await(() -> cache.getUserMarkerById("900009") != null, "partner marker");
        MarkerWithPosition own = cache.getUserMarkerById(uid);
        // The own marker now sits at the second fix's latitude 25.0331, within 1e-6.
        assertEquals(25.0331, own.position.latitude, 1e-6);
        // Accuracy circles around the own and the partner's position (the map keeps no public
        // list of its circles).
        java.lang.reflect.Field circlesField = GoogleMap.class.getDeclaredField("mCircles");
        circlesField.setAccessible(true);
        List<String> centres = new ArrayList<>();
        for (Circle circle : (List<Circle>) circlesField.get(map)) {
            // Centres are keyed as "lat,lng" from Double.toString, so the partner's 25.40 shows as
            // "25.4" and the key is "25.4,121.6".
            centres.add(circle.getCenter().latitude + "," + circle.getCenter().longitude);
        }
        assertTrue(centres.toString(), centres.contains("25.0331,121.5655"));
        assertTrue(centres.toString(), centres.contains("25.4,121.6"));
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.map_overlay_layout);
        // The edge icon is an overlay child whose out_of_map_id tag equals the partner's uid.
        await(() -> {
            for (int i = 0; i < overlay.getChildCount(); i++) {
                if ("900009".equals(overlay.getChildAt(i).getTag(R.id.out_of_map_id))) {
                    return true;
                }
            }
            return false;
        }, "edge icon for the off-screen partner");

        // An event saved to the map gets its marker; tapping it opens the event and puts it in
        // the drawer.
        EventTable event = new EventTable();
        event.setObjectId("event9");
        event.setTitle("Picnic");
        event.setHostId(uid);
        event.setStartAt(System.currentTimeMillis() + 3600000L);
        event.setEndAt(System.currentTimeMillis() + 7200000L);
        event.setDestinationLocation("25.0360,121.5654");
        // The event is saved hidden from the drawer, so its drawer position checked below can only
        // come from tapping its marker.
        event.setIsShownOnRecent(false);
        Utils.getDataHelper().createOrUpdateEvent(event);
        activity.addEventMarker(event);
        // The marker's map position is projected to screen pixels, and a click at that point
        // stands in for the user's tap.
        Point e = map.getProjection().toScreenLocation(MapEventCache.getInstance().getMarkerById("event9").getPosition());
        map.performClick(e.x, e.y);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EVENT_DETAIL") != null,
                "event detail from its marker");
        assertTrue(RecentDrawerDataManager.getInstance().getItemPosition("event9") >= 0);

        // Tapping the own marker opens the settings.
        Point p = map.getProjection().toScreenLocation(own.marker.getPosition());
        map.performClick(p.x, p.y);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING") != null,
                "settings from own marker");
    }

    /** The drawer row of a user or room, laid out as on screen; null if it is not there. */
    static View row(MainActivity activity, String id) {
        // The drawer is measured and laid out at 1080 by 400 px so the RecyclerView creates its
        // rows. Because the list is laid out from the top, the child index equals the list
        // position for the rows that fit.
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.map_recent_drawer_recyclerview);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 400);
        int position = RecentDrawerDataManager.getInstance().getItemPosition(id);
        // A negative position (id not in the list) or a row not laid out both give null, which the
        // callers poll on.
        View row = position < 0 ? null : drawer.getChildAt(position);
        return row == null ? null : row.findViewById(R.id.contact_drawer_item_layout);
    }

    @Test
    public void j10_recentDrawer() throws Exception {
        final MainActivity activity = JinkTestSupport.launchSignedIn();
        final String uid = Utils.getDataHelper().getCurrentUserId();
        // Another user opens a 1-to-1 chat with this user; the backend writes the room's nodes.
        final JSONObject otherUser = JinkTestSupport.signUpOther(JinkTestSupport.newNationalNumber(), true);
        final String other = otherUser.getString("id");
        final String roomId = JinkTestSupport.chatFrom(other, otherUser.getString("token"));
        await(() -> row(activity, other) != null, "room in the drawer");
        final List<Map<String, Object>> sent = new ArrayList<>();
        // Records every message added under messages/roomId, so the list's size counts the
        // messages sent to the room.
        new Firebase(FIREBASE_URL).child("messages").child(roomId).addChildEventListener(
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previous) {
                        sent.add((Map<String, Object>) snapshot.getValue());
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previous) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previous) {
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });

        // Double tap: a "hey" to the room, and no chat opens.
        View item = row(activity, other);
        // Two clicks back to back fall within the double-tap window and count as one double tap.
        item.performClick();
        item.performClick();
        // Exactly one message is expected: the "hey" string, sent by the current user.
        await(() -> sent.size() == 1, "hey sent");
        assertEquals(activity.getString(R.string.hey), sent.get(0).get("content"));
        assertEquals(uid, sent.get(0).get("sender"));
        // Advancing 700 ms lets any delayed single-tap action run before the check that no chat
        // opened.
        idleFor(700);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CHAT_HISTORY"));

        // Tap: the room's chat opens. The adapter tells taps apart on the wall clock, so the tap
        // comes a double-tap window after the last one.
        Thread.sleep(OnDoubleClickListener.DOUBLE_CLICK_TIME_DELTA);
        row(activity, other).performClick();
        // Advancing 400 ms runs the delayed single-tap handling that opens the chat.
        idleFor(400);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CHAT_HISTORY") != null,
                "chat opened");

        // Long press, then OK: the room leaves the drawer and stays hidden.
        row(activity, other).performLongClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_MAP_DELETE_CHAT");
        dialog.getDialog().findViewById(R.id.delete_event_dialog_positiveButton_button).performClick();
        idle();
        assertNull(row(activity, other));
        // Removal is stored on the room row as isShownOnRecent false, not as a deletion of the
        // room.
        assertFalse(Utils.getDataHelper().getChatroomById(roomId).isShownOnRecent());

        // The next start listens to the room's messages after the last one, so it stays removed.
        JinkTestSupport.newProcess();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> next.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MAP") != null, "map");
        // The new activity gets 3 s of looper time for its listeners to deliver messages before
        // the check that the row is still absent.
        idleFor(3000);
        assertNull(row(next, other));
        assertFalse(Utils.getDataHelper().getChatroomById(roomId).isShownOnRecent());
    }

    @Test
    public void j11_locationTrackingAndSharing() throws Exception {
        // Trace of the expected string: Double.toString drops 25.0330's trailing zero and float 8
        // prints as "8.0", giving "25.033,121.5654,8.0".
        shadowOf(mLocationManager).simulateLocation(fix(25.0330, 121.5654, 8));
        MainActivity activity = JinkTestSupport.launchSignedIn();
        String uid = Utils.getDataHelper().getCurrentUserId();
        final Object[] position = watch("users/" + uid + "/location/position");
        await(() -> "25.033,121.5654,8.0".equals(position[0]), "own location in Firebase");

        // With no fused fix for 30 s the agent re-sends the newest known location.
        shadowOf(mLocationManager).simulateLocation(fix(25.0400, 121.5700, 5));
        idleFor(LocationAgent.FORCE_UPDATE_INTERVAL);
        await(() -> "25.04,121.57,5.0".equals(position[0]), "later fix in Firebase");
    }

    @Test
    public void j12_locationOff() throws Exception {
        MainActivity activity = JinkTestSupport.launchSignedIn();
        // Providers are switched off after launch, and 600 ms of looper time lets the app react.
        locationProviders(false);
        idleFor(600);
        Intent intent;
        // Started activities are drained until NoGPSActivity turns up. The assertNotNull fails if
        // the queue runs out first.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull("NoGPSActivity started", intent);
        } while (intent.getComponent() == null
                || !NoGPSActivity.class.getName().equals(intent.getComponent().getClassName()));

        // The blocking screen is built from the captured intent. Once the providers are back on,
        // it is expected to finish with RESULT_OK.
        ActivityController<NoGPSActivity> blocker = Robolectric.buildActivity(NoGPSActivity.class, intent).setup();
        locationProviders(true);
        idleFor(600);
        assertTrue(blocker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(blocker.get()).getResultCode());
    }

    @Test
    public void j13_presence() throws Exception {
        // The controller is kept so the test can drive the activity's lifecycle step by step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JinkTestSupport.signIn(controller.get(), JinkTestSupport.newNationalNumber());
        String uid = Utils.getDataHelper().getCurrentUserId();
        final Object[] state = watch("users/" + uid + "/app_state");
        // Stopping the activity is expected to publish "background" under users/uid/app_state, and
        // restarting it "foreground".
        controller.pause().stop();
        await(() -> "background".equals(state[0]), "background");
        controller.restart().resume();
        await(() -> "foreground".equals(state[0]), "foreground");

        // A running meet exists before destroy. After destroy the state is expected to read
        // "disconnect", and a notification with id 5 is expected to be posted.
        meetPartner("900013", "meet13", 25.04, 121.57);
        controller.destroy();
        await(() -> "disconnect".equals(state[0]), "disconnect");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(5));
    }
}
