/*
 * Drives the event jobs end to end from a MainActivity that JinkTestSupport signs in with a fresh
 * number. The jobs covered are opening and answering an event, comments, creating, place search,
 * editing, inviting, receiving an invitation, the reminder alarm, and geofence arrival with
 * expiry. The test plays other users by sending HTTP calls to the host in the jink.backend.host
 * property and by writing Firebase nodes under FB directly. It then waits with await until the
 * DataHelper, the open fragments or the server's in-memory store show the result; the store is
 * read by reflection through field and copied under its lock. setUp and tearDown build and destroy
 * the activity around each test, so each test runs as a newly signed-in user.
 */
package com.zendenix.jink.map.event;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static com.zendenix.jink.JinkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.context.GeofenceTransitionsIntentService;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.contact.AllContactAdapter;
import com.zendenix.jink.map.contact.AllContactUser;
import com.zendenix.jink.map.contact.SelectContactFragment;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * One test per event job (J24-J32), from a signed-in MainActivity on the backend stand-in, which
 * writes the event nodes (events/{id}, users/{uid}/events), and Firebase's server. The test plays
 * the other users' phones: their REST calls, answers and comments.
 */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * Firebase root that the test writes to: the jink.firebase.url property, else the default
     * given here.
     */
    static final String FB = System.getProperty("jink.firebase.url", "https://realtime-db.example/");
    /**
     * One hour in milliseconds; reminders fire this long before start, and start times are built
     * as offsets from now.
     */
    private static final long HOUR = 3600000L;

    /**
     * The signed-in activity, its DataHelper and the current user's id, all set in setUp; mMe is
     * compared against participant lists.
     */
    private MainActivity mActivity;
    private DataHelper mHelper;
    private String mMe;

    /**
     * Kept so tearDown can run the same activity down.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // A new national number per test means each test signs in as a different user.
        mActivity = signIn(mController.get(), JinkTestSupport.newNationalNumber());
        mHelper = Utils.getDataHelper();
        mMe = mHelper.getCurrentUserId();
    }

    /** The map and its recent drawer keep shared state; the next test starts from a closed app. */
    @After
    public void tearDown() {
        // Pause, stop and destroy in lifecycle order; idle then runs whatever that posted to the
        // main looper.
        mController.pause().stop().destroy();
        idle();
    }

    @Test
    public void j24_eventDetailAndRsvp() throws Exception {
        // other[0] is the other user's id, other[1] their phone.
        String[] other = signUpOther();
        // Starts five hours ahead, so the reminder one hour before start still lies in the future.
        String id = receiveEvent(other[0], "Picnic", System.currentTimeMillis() + 5 * HOUR);
        Navigator.openFragment().eventDetail(id, false);
        idle();
        EventDetailFragment detail = detail();
        // The header shows the title in capitals.
        assertEquals("PICNIC", text(detail, R.id.event_detail_header_title_textview));
        // Two invited: the host and the current user.
        assertEquals("2", text(detail, R.id.event_detail_header_invited_textview));

        detail.getView().findViewById(R.id.event_detail_action_accept_button).performClick();
        idle();
        EventTable stored = mHelper.getEventById(id);
        // Accepting stores response state 1 and saves the event to the map.
        assertEquals(1, stored.getUserResponseState());
        assertTrue(stored.isSavedToMap());
        assertEquals(mActivity.getString(R.string.event_detail_member_going),
                text(detail, R.id.event_detail_status_textview));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        // The reminder alarm is found by the event id as its intent's action and set one hour
        // before start.
        assertEquals(stored.getStartAt() - HOUR, alarmOf(alarms, id).triggerAtTime);
        // The presence goes to Firebase: a listener on the participants node reads it back.
        await(() -> mHelper.getEventById(id).getAcceptUserList() != null
                && mHelper.getEventById(id).getAcceptUserList().contains(mMe), "own presence read back");

        detail.getView().findViewById(R.id.event_detail_action_decline_button).performClick();
        idle();
        // Declining stores state 2 and removes the reminder alarm.
        assertEquals(2, mHelper.getEventById(id).getUserResponseState());
        assertNull(alarmOf(alarms, id));

        detail.getView().findViewById(R.id.event_detail_share_button).performClick();
        // The share button starts an ACTION_SEND whose text is the event_detail_share string.
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mActivity.getString(R.string.event_detail_share), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j25_eventComments() throws Exception {
        // hostEvent creates the event and returns once its detail screen is open.
        String id = hostEvent("Lunch", System.currentTimeMillis() + 5 * HOUR);
        EventDetailFragment detail = detail();
        ((TextView) detail.getView().findViewById(R.id.event_detail_comment_text)).setText("see you");
        detail.getView().findViewById(R.id.event_detail_comment_send_button).performClick();
        // POST /comments, then the own comment goes to Firebase and comes back through the
        // event's comment listener into the list.
        String title = mActivity.getString(R.string.event_detail_comment_title);
        // The header formats the comment count with event_detail_comment_title; 1 once the own
        // comment comes back.
        await(() -> String.format(title, 1).equals(text(detail, R.id.event_detail_header_lastest_comment_textview)),
                "own comment in the list");
        assertEquals("see you", mHelper.getEventComments(id).get(0).getContent());
        // The input field is emptied after sending.
        assertEquals("", text(detail, R.id.event_detail_comment_text));

        // Another member's comment arrives live.
        Map<String, Object> comment = new HashMap<>();
        comment.put("sender", "other");
        comment.put("content", "me too");
        comment.put("timestamp", System.currentTimeMillis() + 1000);
        // Written straight under event_comments/{eventId}/c-other as another phone would, stamped
        // one second ahead of now.
        new Firebase(FB).child("event_comments").child(id).child("c-other").setValue(comment);
        await(() -> mHelper.getEventComments(id).size() == 2, "other's comment stored");
        // The header count follows the stored comments to 2.
        assertEquals(String.format(title, 2), text(detail, R.id.event_detail_header_lastest_comment_textview));
    }

    @Test
    public void j26_createEvent() throws Exception {
        String[] other = signUpOther();
        Navigator.openFragment().createEvent();
        idle();
        // The create screen is found by its fragment tag.
        CreateEventFragment create = (CreateEventFragment) Navigator.fragment().find("FRAGMENT_CREATE_EVENT");
        ((TextView) create.getView().findViewById(R.id.create_event_name_textview)).setText("Beach");
        // What the place search and the contact picker hand back.
        CreateEventPlace place = new CreateEventPlace();
        place.setLocationName("Pier 3");
        place.setAddress("3 Harbour Rd");
        place.setCoordinate(new LatLng(25.1, 121.5));
        // Calls the activity's callbacks directly, in place of the place search and the contact
        // picker.
        mActivity.onPlaceSelected(place);
        HashMap<String, String> invited = new HashMap<>();
        invited.put(other[1], "Ann");
        // Invitees are keyed by phone with a display name.
        mActivity.onEventContactSelected(invited);
        // Wall-clock time before the click bounds the start time the app sends.
        long before = System.currentTimeMillis();
        create.getView().findViewById(R.id.create_event_create_button).performClick();

        await(() -> ownLastEvent("Beach") != null, "POST /events");
        Object event = ownLastEvent("Beach");
        long start = (Long) field(event, "startAt");
        // start_at is in seconds and must fall within the minute before the click: a click at
        // 1,000,000,000 ms allows 999,940 to 1,000,000.
        assertTrue(start >= before / 1000 - 60 && start <= before / 1000);
        // The end is eight hours, 8 × 3600 s, after the start.
        assertEquals(start + 8 * 3600, field(event, "endAt"));
        assertEquals("Pier 3", field(event, "destinationName"));
        // The latitude is held by the server as the string the app sent.
        assertEquals("25.1", field(event, "destinationLat"));
        // participators holds user ids: the invited phone has been matched to other[0].
        assertTrue(((java.util.Set<?>) field(event, "participators")).contains(other[0]));

        String id = (String) field(event, "id");
        // The recent drawer keys users and events by id alike, so no user has the event's id.
        assertFalse(((Map<?, ?>) field(field(JinkTestSupport.server(), "mStore"), "mUsers")).containsKey(id));
        // Once created, the detail screen opens on the new id and the create screen is gone.
        await(() -> detailOrNull() != null && id.equals(detailOrNull().getDisplayEventId()), "detail opens");
        assertNull(Navigator.fragment().find("FRAGMENT_CREATE_EVENT"));
    }

    @Test
    public void j27_searchPlace() throws Exception {
        Navigator.openFragment().createEvent();
        idle();
        Navigator.openFragment().searchPlace(null);
        idle();
        SearchPlaceFragment search = (SearchPlaceFragment) Navigator.fragment().find("FRAGMENT_SEARCH_PLACE");
        // The results list whose adapter the awaits poll.
        ListView results = search.getView().findViewById(R.id.search_place_result_listview);
        // The screen first lists the places near the map centre; typing narrows them by term.
        await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 1, "nearby places");
        // A term holding "&" reaches the backend whole, not cut at the "&".
        ((TextView) search.getView().findViewById(R.id.search_place_edittext)).setText("park & ride");
        // onlyResult returns a name only when one place is listed, so this waits until the whole
        // term has narrowed the list to one.
        await(() -> "Thornhill Park & Ride".equals(onlyResult(results)), "places matching the whole term");
        ((TextView) search.getView().findViewById(R.id.search_place_edittext)).setText("museum");
        await(() -> "National Palace Museum".equals(onlyResult(results)), "places matching the term");
        CreateEventPlace first = (CreateEventPlace) results.getAdapter().getItem(0);
        // The first museum result's latitude, matched within 1e-9.
        assertEquals(25.1024, first.getCoordinate().latitude, 1e-9);
        // Clicking a result fills the info panel with that place.
        shadowOf(results).performItemClick(0);
        // The picked place shows by name, and the search progress goes.
        assertTrue(search.getView().findViewById(R.id.search_place_info_name).isShown());
        assertEquals(first.getLocationName(), text(search, R.id.search_place_info_name));
        assertFalse(search.getView().findViewById(R.id.search_place_info_progress_bar).isShown());
        // Tapping the info panel picks the place: the search screen closes and the create screen
        // shows its name.
        search.getView().findViewById(R.id.search_place_info_layout).performClick();
        idle();
        assertNull(Navigator.fragment().find("FRAGMENT_SEARCH_PLACE"));
        CreateEventFragment create = (CreateEventFragment) Navigator.fragment().find("FRAGMENT_CREATE_EVENT");
        assertEquals(first.getLocationName(), text(create, R.id.create_event_place_textview));
    }

    /** The name of the only place listed, or null unless exactly one is. */
    private static String onlyResult(ListView results) {
        // Gives null for zero or several places, so awaits keep polling until exactly one is left.
        return results.getAdapter().getCount() == 1
                ? ((CreateEventPlace) results.getAdapter().getItem(0)).getLocationName() : null;
    }

    @Test
    public void j28_editEvent() throws Exception {
        String[] other = signUpOther();
        // The other user is invited by phone when the event is created.
        String id = hostEvent("Lunch", System.currentTimeMillis() + 5 * HOUR, other[1]);
        EventDetailFragment detail = detail();
        // The invite status before the edit, checked again after it.
        String oneGoing = String.format(mActivity.getString(R.string.event_detail_invited_going), 1);
        await(() -> oneGoing.equals(text(detail, R.id.event_detail_header_invite_status_textview)), "1 going");
        detail.getView().findViewById(R.id.event_detail_edit_button).performClick();
        idle();
        EditEventFragment edit = (EditEventFragment) detail.getChildFragmentManager()
                .findFragmentByTag("TAG_FRAGMENT_EDIT_EVENT");
        ((TextView) edit.getView().findViewById(R.id.create_event_name_textview)).setText("late lunch");
        edit.getView().findViewById(R.id.create_event_create_button).performClick();
        // The typed "late lunch" is held on the server as "Late lunch".
        await(() -> "Late lunch".equals(field(serverEvent(id), "title")), "PUT /events/" + id);
        await(() -> detail.getChildFragmentManager().findFragmentByTag("TAG_FRAGMENT_EDIT_EVENT") == null,
                "edit screen closed");
        // The people stay with the changed info.
        await(() -> "Late lunch".equals(mHelper.getEventById(id).getTitle()), "info change stored");
        idle();
        // After the info change the going line and the invited count (host and invitee, 2) are
        // unchanged.
        assertEquals(oneGoing, text(detail(), R.id.event_detail_header_invite_status_textview));
        assertEquals("2", text(detail(), R.id.event_detail_header_invited_textview));
    }

    @Test
    public void j29_inviteMorePeople() throws Exception {
        String[] other = signUpOther();
        String id = hostEvent("Lunch", System.currentTimeMillis() + 5 * HOUR);
        EventDetailFragment detail = detail();
        // The invite button opens the contact picker as a child fragment of the detail screen.
        detail.getView().findViewById(R.id.event_detail_header_invite_button).performClick();
        idle();
        SelectContactFragment picker = (SelectContactFragment) detail.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_ALL_CONTACT");
        // The adapter field exists once contacts have loaded; the pick is then made through it
        // directly.
        await(() -> field(picker, "mAllContactAdapter") != null, "contacts loaded");
        AllContactUser user = new AllContactUser();
        user.setName("Ann");
        user.setPhone(other[1]);
        ((AllContactAdapter) field(picker, "mAllContactAdapter")).addSelectedUser(user);
        picker.getView().findViewById(R.id.invite_contact_action_button).performClick();
        // After POST /events/invite the server's participators set holds the invitee's id, and the
        // picker then closes.
        await(() -> ((java.util.Set<?>) field(serverEvent(id), "participators")).contains(other[0]),
                "POST /events/invite/" + id);
        await(() -> detail.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALL_CONTACT") == null,
                "picker closed");
    }

    @Test
    public void j30_receiveEventInvitationAndUpdate() throws Exception {
        String[] other = signUpOther();
        long start = System.currentTimeMillis() + 5 * HOUR;
        String id = receiveEvent(other[0], "Party", start);
        EventTable event = mHelper.getEventById(id);
        assertEquals("Party", event.getTitle());
        // State 0 before any answer: neither accepted (1) nor declined (2).
        assertEquals(0, event.getUserResponseState());
        assertTrue(event.isSavedToMap());
        // Participant lists are comma-joined id strings; here the host alone has accepted and the
        // current user alone has not answered.
        assertEquals(other[0], event.getAcceptUserList());
        assertEquals(mMe, event.getNoReponseUserList());
        // The event card goes into the inviter's 1:1 chat room.
        assertNotNull(mHelper.getUserById(other[0]).getChatRoomId());

        // The host renames the event.
        post("PUT", "/events/" + id, "user_id", other[0], "title", "Big party", "start_at", String.valueOf(start / 1000));
        await(() -> "Big party".equals(mHelper.getEventById(id).getTitle()), "info change stored");
        // The info change leaves both participant lists as they were.
        assertEquals(other[0], mHelper.getEventById(id).getAcceptUserList());
        assertEquals(mMe, mHelper.getEventById(id).getNoReponseUserList());
    }

    @Test
    public void j31_eventReminder() throws Exception {
        // Three hours ahead, so the alarm one hour before start is still in the future.
        String id = hostEvent("Dinner", System.currentTimeMillis() + 3 * HOUR);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(alarms, id);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(mHelper.getEventById(id).getStartAt() - HOUR, alarm.triggerAtTime);
        // Firing the alarm and idling must post notification 2, whose text is
        // event_alert_notification with the title filled in.
        alarms.fireAlarm(alarm);
        idle();
        Notification n = shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertNotNull("reminder notification", n);
        assertEquals(String.format(mActivity.getString(R.string.event_alert_notification), "Dinner"),
                shadowOf(n).getContentText().toString());
    }

    @Test
    public void j32_geofenceArrivalAndEventExpiry() throws Exception {
        String[] other = signUpOther();
        // Starts in 30 minutes.
        String id = hostEvent("Concert", System.currentTimeMillis() + 30 * 60000L);
        // The friend is a Jink user that the address-book sync has already matched.
        UserTable friend = new UserTable();
        friend.setObjectId(other[0]);
        friend.setPhone(other[1]);
        friend.setUserActivated(true);
        mHelper.createOrUpdateUser(friend);
        // Invites the friend by phone through the backend, then waits for the friend's
        // participants node in Firebase before answering for them.
        mHelper.backendEventInvite(id, new ArrayList<>(Arrays.asList(other[1])));
        JinkTestSupport.awaitFirebase("events/" + id + "/participants/" + other[0], null);
        answer(id, other[0], 1);
        // The accept list holds both the current user and the friend; removing own id and the
        // commas leaves only the friend's id.
        await(() -> other[0].equals(mHelper.getEventById(id).getAcceptUserList().replace(mMe, "").replace(",", "")),
                "friend attending");
        // A geofence enter event naming this event id, in the shape GeofencingEvent reads from an
        // intent.
        Intent intent = new Intent(mActivity, GeofenceTransitionsIntentService.class);
        intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
        intent.putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Arrays.asList(id)));
        intent.putExtra(GeofenceTransitionsIntentService.GEOFENCING_NAME_KEY, "Concert");
        // Runs the service's intent handler synchronously on the test thread.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
        idle();
        // Arrival is shown as notification 3.
        assertNotNull("arrival notification", shadowOf((NotificationManager)
                mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
        // The arrival reaches the server's arrived set and marks the stored event as
        // geofence-triggered.
        await(() -> ((java.util.Set<?>) field(serverEvent(id), "arrived")).contains(mMe),
                "POST /events/broadcast_arrive/" + id);
        assertTrue(mHelper.getEventById(id).isGeofenceTriggered());

        // Eight hours after its start the event is removed.
        String[] host = signUpOther();
        // Started eight hours minus one minute ago, so it expires one minute from now.
        String old = receiveEvent(host[0], "Old", System.currentTimeMillis() - 8 * HOUR + 60000L);
        // Advancing the main looper 61 s passes the eight-hour mark, after which the stored event
        // must be gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertNull("expired event removed", mHelper.getEventById(old));
    }

    // ---- helpers ----

    /** A user signed up on the backend stand-in as another device would: {id, phone}. */
    static String[] signUpOther() throws Exception {
        // A +886 number with a fresh national part, so each sign-up is a new user.
        String phone = "+886" + JinkTestSupport.newNationalNumber();
        return new String[]{id(post("POST", "/users/signup", "phone", phone)), phone};
    }

    private static String id(String body) {
        // Takes the first "id":"digits" pair of the reply; on failure the assertion message is the
        // whole body.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\":\"(\\d+)\"").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    /** A call of another user's phone to the backend stand-in; the body of its reply. */
    static String post(String method, String path, String... keyValues) throws Exception {
        StringBuilder query = new StringBuilder();
        // Key and value pairs become a query string; values are URL-encoded with spaces as %20, so
        // an "&" inside a value becomes %26 and does not split it.
        for (int i = 0; i < keyValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8").replace("+", "%20"));
        }
        // Every parameter goes in the query string whatever the method; no body is written.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jink.backend.host") + path + query).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // With \A as delimiter the whole stream is read as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The host's phone makes an event at a park with these people invited (POST /events); its id. */
    static String createEvent(String host, String title, long startMs, String... phones) throws Exception {
        // Every created event has the same park destination; start_at is in seconds.
        List<String> params = new ArrayList<>(Arrays.asList("user_id", host, "title", title,
                "start_at", String.valueOf(startMs / 1000), "destination_name", "Park",
                "destination_address", "1 Park Rd", "destination_lat", "25.03", "destination_lng", "121.56"));
        for (String phone : phones) {
            // participators[] is repeated once per invited phone.
            params.add("participators[]");
            params.add(phone);
        }
        return id(post("POST", "/events", params.toArray(new String[0])));
    }

    /** Another user's event with the current user invited, once the app has stored it. */
    static String receiveEvent(String host, String title, long startMs) throws Exception {
        // Invites the current user by their phone, then waits until the app has stored the event.
        String id = createEvent(host, title, startMs, Utils.getDataHelper().getCurrentUserPhone());
        await(() -> Utils.getDataHelper().getEventById(id) != null, "event " + id + " stored");
        return id;
    }

    /** A participant's phone answers: 1 going, 2 not going. */
    static void answer(String eventId, String uid, int present) {
        // Sets present under events/{id}/participants/{uid} directly in Firebase.
        new Firebase(FB).child("events").child(eventId).child("participants").child(uid).child("present").setValue(present);
    }

    /** An event of the current user through POST /events and the backend's node; its detail opens. */
    static String hostEvent(String title, long startMs, String... phones) throws Exception {
        Navigator.openFragment().createEvent();
        idle();
        // Creates through the app's DataHelper with no place, once the create screen is open.
        Utils.getDataHelper().backendCreateEvent(null, title, new ArrayList<>(Arrays.asList(phones)), startMs);
        await(() -> ownLastEvent(title) != null, "event created");
        String id = (String) field(ownLastEvent(title), "id");
        await(() -> detailOrNull() != null && id.equals(detailOrNull().getDisplayEventId()), "detail opens");
        return id;
    }

    /** The reminder alarm of the event (its PendingIntent's action is the event id), or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmOf(ShadowAlarmManager alarms, String eventId) {
        // Returns the first scheduled alarm whose saved intent action equals the event id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (eventId.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static EventDetailFragment detailOrNull() {
        // Null when no detail screen is shown under that tag.
        return (EventDetailFragment) Navigator.fragment().find("FRAGMENT_EVENT_DETAIL");
    }

    static EventDetailFragment detail() {
        EventDetailFragment f = detailOrNull();
        assertNotNull("event detail open", f);
        return f;
    }

    static String text(android.support.v4.app.Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * The server's event record by id, from a snapshot of its store.
     */
    static Object serverEvent(String id) throws Exception {
        return events().get(id);
    }

    /** The server's newest event if the current user hosts it under this title, else null. */
    static Object ownLastEvent(String title) throws Exception {
        // Keeps the last value in the store's iteration order, then checks both its title and its
        // host.
        Object last = null;
        for (Object e : events().values()) {
            last = e;
        }
        return last != null && title.equals(field(last, "title"))
                && Utils.getDataHelper().getCurrentUserId().equals(field(last, "hostId")) ? last : null;
    }

    private static Map<?, ?> events() throws Exception {
        Object store = field(JinkTestSupport.server(), "mStore");
        // Copies under the store's own lock, so callers iterate a snapshot while the server side
        // may still change the map.
        synchronized (store) {
            return new LinkedHashMap<>((Map<?, ?>) field(store, "mEvents"));
        }
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up the superclasses, since getDeclaredField sees only the fields a class itself
        // declares.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
