/*
 * Checks the rules beneath the map screens, mostly without launching MainActivity. For location
 * quality, a LocationAgent is built directly on the application and adjusted after meets are
 * stored. The chosen Quality is then recovered from the request the LocationManager shadow
 * received. Drawer ordering is tested by loading RecentDrawerDataManager through a presenter that
 * flags completion. Clustering, fading and the China datum shift launch the signed-in activity
 * instead. setUp installs the helper with current user ME and a last known GPS fix, and resumes a
 * plain Activity so the app is in the foreground. tearDown destroys the agent and clears the
 * marker cache and meets.
 */
package com.zendenix.jink.map;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.components.location.LocationAgent;
import com.zendenix.jink.components.location.Quality;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MapUser;
import com.zendenix.jink.map.component.MapUserMarkerCache;
import com.zendenix.jink.map.recent.RecentDrawerAdapter;
import com.zendenix.jink.map.recent.RecentDrawerDataInterface;
import com.zendenix.jink.map.recent.RecentDrawerDataManager;
import com.zendenix.jink.map.recent.RecentDrawerItem;
import com.zendenix.jink.map.recent.RecentDrawerViewHolder;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules under the map and location jobs: which location quality the agent asks for from the
 * meets and the app states, and the recent drawer's order and unread badges.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndLocationRulesTest {

    /**
     * Current user id written in setUp. meet() compares the host against it to decide which side
     * is the partner.
     */
    private static final String ME = "800001";

    private Application mApp;
    private LocationManager mLocationManager;
    /**
     * A bare activity whose pause and stop put the app into the background for the quality rules.
     */
    private ActivityController<Activity> mScreen;
    /**
     * Created lazily by adjusted() and destroyed in tearDown. It stays null in tests that never
     * ask for a quality.
     */
    private LocationAgent mAgent;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Utils.setDataHelper(mApp, new Handler(Looper.getMainLooper()));
        Utils.getDataHelper().writeData("USER_OBJECT_ID", ME);
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The test labels measure partner distances from this point: 25.0339 is about 100 m north,
        // 25.0420 about 1 km and 25.0800 about 5 km.
        shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                MapAndLocationJobsTest.fix(25.0330, 121.5654, 10));
        // Any resumed activity puts the app in the foreground.
        mScreen = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        MapUserMarkerCache.getInstance().clear();
        if (mAgent != null) {
            mAgent.destroy();
        }
        Utils.getDataHelper().clearAllMeets();
    }

    /**
     * Writes a meet plus its partner user. When ME hosts, the partner is the participator;
     * otherwise ME is. Reusing a meetId overwrites the earlier meet and moves the partner.
     */
    private static MeetTable meet(String meetId, String host, String partner, MeetState state,
                                  AppState partnerState, double lat, double lng) {
        DataHelper helper = Utils.getDataHelper();
        MeetTable meet = new MeetTable(meetId);
        meet.setHost(host);
        meet.setParticipator(host.equals(ME) ? partner : ME);
        meet.setState(state);
        meet.setCreatedAt(new Date());
        meet.setUpdatedAt(new Date());
        // The app state passed in is the partner's and is stored on the meet.
        meet.setAppState(partnerState);
        helper.createOrUpdateMeet(meet);
        UserTable user = new UserTable();
        user.setObjectId(partner);
        user.setMeetId(meetId);
        user.setLocation(lat + "," + lng + ",10.0");
        user.setLocationUpdateTime(System.currentTimeMillis());
        helper.createOrUpdateUser(user);
        return meet;
    }

    /**
     * The quality the agent asks the fused provider for after adjust(), read back from what the
     * stand-in requested of LocationManager (provider, interval, displacement); null if none.
     */
    private Quality adjusted() {
        // The agent is built once per test. The idle() lets its startup work run before the first
        // adjustment.
        if (mAgent == null) {
            mAgent = new LocationAgent(mApp);
            idle();
        }
        // Any choice then differs from the current one and is requested anew.
        mAgent.setQuality(Quality.NONE);
        // adjust() then idle() lets the new location request reach the LocationManager before
        // requested() reads it.
        mAgent.adjust();
        idle();
        return requested();
    }

    /**
     * Checks GPS, network and passive in that order and takes the first request found on the first
     * provider that has any. It returns the Quality whose provider, fastest interval and smallest
     * displacement all match. It throws if no Quality matches and returns null if no provider
     * holds a request.
     */
    private Quality requested() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            List<LocationRequest> requests = shadowOf(mLocationManager).getLocationRequests(provider);
            if (!requests.isEmpty()) {
                LocationRequest request = requests.get(0);
                for (Quality quality : Quality.values()) {
                    if (provider.equals(providerOf(quality))
                            && request.getMinUpdateIntervalMillis() == quality.getFastestInterval()
                            && request.getMinUpdateDistanceMeters() == quality.getSmallestDisplacement()) {
                        return quality;
                    }
                }
                throw new AssertionError("unknown request on " + provider + ": " + request);
            }
        }
        return null;
    }

    private static String providerOf(Quality quality) {
        // Maps fused priorities to providers: high accuracy to GPS, no power to passive, and every
        // other priority to network.
        switch (quality.getAccuracy()) {
            case com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case com.google.android.gms.location.LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Location quality: QualityTable by own app state, partner app state and distance

    @Test
    public void qualityFollowsPartnerDistanceAndAppStates() {
        // With the own app in the foreground and the partner in the foreground, quality falls with
        // distance: about 100 m gives HIGHEST, about 1 km HIGHER and about 5 km HIGH. A near
        // partner in the background drops it to HIGHER.
        MeetTable meet = meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0339, 121.5654);
        assertEquals("partner foreground ~100 m", Quality.HIGHEST, adjusted());
        meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0420, 121.5654);
        assertEquals("partner ~1 km", Quality.HIGHER, adjusted());
        meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0800, 121.5654);
        assertEquals("partner ~5 km", Quality.HIGH, adjusted());
        meet("m1", ME, "800002", MeetState.START, AppState.background, 25.0339, 121.5654);
        assertEquals("partner in background, near", Quality.HIGHER, adjusted());

        // From here on the own app is in the background, which lowers each result, for example a
        // near foreground partner now gives BALANCED.
        mScreen.pause().stop();
        meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0339, 121.5654);
        assertEquals("own app in background, partner near", Quality.BALANCED, adjusted());
        meet("m1", ME, "800002", MeetState.START, AppState.disconnect, 25.0800, 121.5654);
        assertEquals("own app in background, partner gone, far", Quality.LOWEST, adjusted());
    }

    @Test
    public void strongestMeetWinsAndOnlyOwnInvitesCount() {
        MeetTable paused = meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0339, 121.5654);
        // A paused meet counts as BALANCED and a far one as HIGH. The agent takes the stronger of
        // the two, so HIGH is expected.
        paused.setPaused(true);
        Utils.getDataHelper().createOrUpdateMeet(paused);
        meet("m2", ME, "800003", MeetState.START, AppState.foreground, 25.0800, 121.5654);
        assertEquals("paused (balanced) and far (high)", Quality.HIGH, adjusted());
        // The same two meets the other way round.
        meet("m1", ME, "800002", MeetState.START, AppState.foreground, 25.0800, 121.5654);
        MeetTable pausedLater = meet("m2", ME, "800003", MeetState.START, AppState.foreground, 25.0339, 121.5654);
        pausedLater.setPaused(true);
        Utils.getDataHelper().createOrUpdateMeet(pausedLater);
        assertEquals("far (high) and paused (balanced)", Quality.HIGH, adjusted());

        // All meets are cleared and the app goes to the background before the invite cases.
        Utils.getDataHelper().clearAllMeets();
        mScreen.pause().stop();
        meet("m3", ME, "800002", MeetState.PENDING, AppState.background, 25.0339, 121.5654);
        assertEquals("own invite pending, both in background", Quality.LOWEST, adjusted());
        // An invite from the partner, not yet answered, asks for nothing in the background...
        meet("m3", "800002", "800002", MeetState.PENDING, AppState.foreground, 25.0339, 121.5654);
        // Here adjust() is called without first resetting the quality, and requested() returning
        // null means no provider holds any request afterwards.
        mAgent.adjust();
        idle();
        assertNull(requested());
        // ...and for the plain foreground quality once the app is open.
        mScreen.restart().resume();
        assertEquals(Quality.HIGHER, adjusted());
    }

    /** A Geocoder that places every point in China. */
    @Implements(Geocoder.class)
    public static class ChinaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address china = new Address(Locale.CHINA);
            china.setCountryCode("cn");
            return Collections.singletonList(china);
        }
    }

    @Test
    @Config(shadows = ChinaGeocoder.class)
    public void fixesInChinaAreSharedOnTheChineseMapDatum() throws Exception {
        // The raw fix is fed before launch, so the first position the app publishes comes from it.
        Location raw = MapAndLocationJobsTest.fix(39.9042, 116.4074, 10);
        shadowOf(mLocationManager).simulateLocation(raw);
        JinkTestSupport.launchSignedIn();
        final Object[] position = MapAndLocationJobsTest.watch(
                "users/" + Utils.getDataHelper().getCurrentUserId() + "/location/position");
        await(() -> position[0] != null, "own location in Firebase");
        // Beijing moves some 100-1000 m on that datum.
        float shift = raw.distanceTo(LocationUtils.convertStringToLocation((String) position[0]));
        assertTrue("shift " + shift, shift > 100 && shift < 1000);
        // The app is also expected to remember the in-China result under KEY_IS_GPS_WITHIN_CHINA.
        assertTrue(Utils.getDataHelper().readBoolean("KEY_IS_GPS_WITHIN_CHINA", false));
    }

    // ---------------------------------------------------------------------------------------
    // Live map: clustering at the map's zoom, fading of inactive meet partners

    private MainActivity signedInWithFix() throws Exception {
        // A fix is fed before launch, and the method returns only once the own marker is in the
        // cache.
        shadowOf(mLocationManager).simulateLocation(MapAndLocationJobsTest.fix(25.0330, 121.5654, 10));
        MainActivity activity = JinkTestSupport.launchSignedIn();
        final String uid = Utils.getDataHelper().getCurrentUserId();
        await(() -> MapUserMarkerCache.getInstance().getUserMarkerById(uid) != null, "own marker");
        return activity;
    }

    /** The next map redraw: the agent re-sends the last fix after 30 s without one. */
    private static void redraw() {
        // Advances the main looper by exactly the agent's force-update interval.
        MapAndLocationJobsTest.idleFor(LocationAgent.FORCE_UPDATE_INTERVAL);
    }

    @Test
    public void zoomingOutJoinsNearbyUsersAndZoomingInSplitsThem() throws Exception {
        MainActivity activity = signedInWithFix();
        final String uid = Utils.getDataHelper().getCurrentUserId();
        final MapUserMarkerCache cache = MapUserMarkerCache.getInstance();
        // A partner about 1.1 km north.
        MapAndLocationJobsTest.meetPartner("800021", "m21", 25.0430, 121.5654);
        redraw();
        await(() -> cache.getUserMarkerById("800021") != null, "partner marker");
        // At the start zoom the two users have separate marker objects.
        assertNotSame(cache.getUserMarkerById(uid).marker, cache.getUserMarkerById("800021").marker);

        GoogleMap map = MapAndLocationJobsTest.mapOf(activity);
        // The camera keeps its target and only changes zoom. At 9 both users are expected to share
        // one cluster marker, and at 15 to split again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 9));
        await(() -> cache.getUserMarkerById("800021") != null
                && cache.getUserMarkerById(uid).marker == cache.getUserMarkerById("800021").marker,
                "one marker at zoom 9");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 15));
        await(() -> cache.getUserMarkerById("800021") != null
                && cache.getUserMarkerById(uid).marker != cache.getUserMarkerById("800021").marker,
                "two markers at zoom 15");
    }

    @Test
    public void meetPartnersFadeByTimeSinceTheirLastLocation() throws Exception {
        signedInWithFix();
        DataHelper helper = Utils.getDataHelper();
        long now = System.currentTimeMillis();
        // Ages of 1, 3, 5 and 7 minutes fall on either side of the 2, 4 and 6 minute limits,
        // giving fade stages 0, 1, 2 and 3. Only the first meet stays active.
        long[] ages = {60000L, 180000L, 300000L, 420000L};
        for (int i = 0; i < ages.length; i++) {
            // Creates partners 800030 to 800033 in meets m30 to m33, each 0.001 degrees further
            // north.
            UserTable partner = MapAndLocationJobsTest.meetPartner("80003" + i, "m3" + i, 25.0340 + i * 0.001, 121.5654);
            // meetPartner stamps the location time as now, so the row is rewritten with the aged
            // time.
            partner.setLocationUpdateTime(now - ages[i]);
            helper.createOrUpdateUser(partner);
        }
        redraw();
        final MapUserMarkerCache cache = MapUserMarkerCache.getInstance();
        // The last partner, 800033, is awaited as the sign that all four have been drawn.
        await(() -> cache.getUserByObjectid("800033") != null, "partners on the map");
        // Past 2, 4 and 6 minutes the partner fades one stage further, and the meet counts as
        // inactive from the first stage on.
        for (int i = 0; i < ages.length; i++) {
            assertEquals("stage after " + ages[i] + " ms", i, cache.getUserByObjectid("80003" + i).getActiveState());
            assertEquals("meet active after " + ages[i] + " ms", i == 0, helper.getMeetById("m3" + i).isActive());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Recent drawer: order and unread badges

    private static ChatRoomTable room(String otherUid, long lastMessageAt, int unread) {
        // Builds a 1-to-1 room "room" plus uid (type 0, shown in the drawer) linked from its user
        // row, with messages from that user.
        DataHelper helper = Utils.getDataHelper();
        UserTable user = new UserTable();
        user.setObjectId(otherUid);
        user.setName("Friend " + otherUid);
        user.setChatRoomId("room" + otherUid);
        helper.createOrUpdateUser(user);
        ChatRoomTable room = new ChatRoomTable();
        room.setId(user.getChatRoomId());
        room.setType(0);
        room.setOtherUserId(otherUid);
        room.setIsShownOnRecent(true);
        helper.createOrUpdateChatroom(room);
        // One read message at the given time, then the unread ones before it.
        for (int i = 0; i <= unread; i++) {
            MessageTable message = new MessageTable();
            message.setId(room.getId() + "-" + i);
            message.setContent("hi");
            message.setSender(otherUid);
            message.setReceiver(room.getId());
            message.setType(MessageType.MESSAGE);
            message.setStatus(MessageStatus.SUCCESS);
            message.setLocalTimeStamp(lastMessageAt - i * 1000L);
            message.setRead(i == 0);
            helper.createOrUpdateMessage(message);
        }
        return room;
    }

    /**
     * Stores a one-hour event shown in the drawer. lastCommentLoad is its message load time, which
     * later loads sort on.
     */
    private static void event(String id, long startAt, long lastCommentLoad) {
        EventTable event = new EventTable();
        event.setObjectId(id);
        event.setTitle(id);
        event.setStartAt(startAt);
        event.setEndAt(startAt + 3600000L);
        event.setMessageLoadTime(lastCommentLoad);
        event.setIsShownOnRecent(true);
        Utils.getDataHelper().createOrUpdateEvent(event);
    }

    private static String loadDrawer() throws Exception {
        // Only notifyWhenDataIsLoaded matters here. It sets the flag that await polls, and the
        // other presenter callbacks are ignored.
        final boolean[] loaded = {false};
        RecentDrawerDataManager manager = RecentDrawerDataManager.getInstance();
        manager.setPresenter(new RecentDrawerDataInterface() {
            public void notifyItemMove(int fromPosition, int toPosition) {
            }

            public void notifyDataSetItemChanged(int position) {
            }

            public void notifyItemRemoved(int position) {
            }

            public void notifyItemAdded(int location) {
            }

            public void notifyWhenDataIsLoaded() {
                loaded[0] = true;
            }
        });
        manager.initiateData();
        await(() -> loaded[0], "drawer loaded");
        // The returned string is the drawer's item ids, separated by single spaces, in list order.
        StringBuilder order = new StringBuilder();
        for (RecentDrawerItem item : manager.getRecentDrawerItemList()) {
            order.append(item.getItemObjectId()).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void recentDrawerOrderAndBadges() throws Exception {
        long now = System.currentTimeMillis();
        // The shared manager is emptied first so no items from earlier tests remain.
        RecentDrawerDataManager.getInstance().clear();
        // Resetting KEY_PREVIOUS_EVENT_CHECK_DATE to 0 makes the first load below the day's first.
        Utils.getDataHelper().writeData("KEY_PREVIOUS_EVENT_CHECK_DATE", 0);
        // Room 800011 is 10 min old with 2 unread. Room 800012 is 1 min old with none. Room 800013
        // is hidden even though it is the newest.
        room("800011", now - 600000L, 2);
        room("800012", now - 60000L, 0);
        ChatRoomTable hidden = room("800013", now, 1);
        hidden.setIsShownOnRecent(false);
        Utils.getDataHelper().createOrUpdateChatroom(hidden);
        event("eventSoonLater", now + 3600000L, now - 1800000L);
        event("eventSoon", now + 1800000L, now - 1200000L);
        event("eventNextWeek", now + 7 * 86400000L, now - 300000L);
        // The second expected order follows last interaction: 800012 (1 min ago), eventNextWeek (5
        // min), 800011 (10 min), eventSoon (20 min), eventSoonLater (30 min). eventExpired ended 8
        // h ago and is left out.
        event("eventExpired", now - 9 * 3600000L, now);

        // First load of the day: events starting soon lead, earliest first; then the rest by
        // last interaction, newest first. Hidden rooms and expired events stay out.
        assertEquals("eventSoon eventSoonLater 800012 eventNextWeek 800011", loadDrawer());
        // Later loads that day order the same events by their comments instead.
        assertEquals("800012 eventNextWeek 800011 eventSoon eventSoonLater", loadDrawer());

        // Badges: the unread count of each room, none where everything is read.
        RecentDrawerAdapter adapter = new RecentDrawerAdapter(mScreen.get(), null);
        FrameLayout parent = new FrameLayout(mScreen.get());
        RecentDrawerViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // Positions index the list from the second load, where position 2 is room 800011 with its
        // 2 unread messages.
        adapter.onBindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.badgeText.getVisibility());
        assertEquals("2", holder.badgeText.getText().toString());
        // Position 0 is room 800012, whose only message is read, so the badge is hidden.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.badgeText.getVisibility());
        // The user's marker on the map counts the same unread messages of the user's room.
        assertEquals(2, new MapUser("800011", null, null, false, 0, (Location) null, "Friend").getUnreadMessageCount());
        // The manager is static, so it is emptied again to keep these items out of later tests.
        RecentDrawerDataManager.getInstance().clear();
    }
}
