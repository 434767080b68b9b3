/*
 * Robolectric tests of event rules, each driven through MainActivity against the backend and
 * Firebase: the times the create screen sends, the reminder alarm for hosted events, the presence
 * state derived from participant answers, and the order and unread count of comments. setUp signs
 * up a fresh user and caches the helper, the user id and phone, which the tests pass to helpers
 * shared with EventJobsTest to seed events and answers. Each test calls enterPin itself, so data
 * seeded before that call is loaded by the session start. tearDown closes the activity after every
 * test.
 */
package com.zendenix.jink.map.event;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.awaitFirebase;
import static com.zendenix.jink.JinkTestSupport.idle;
import static com.zendenix.jink.map.event.EventJobsTest.FB;
import static com.zendenix.jink.map.event.EventJobsTest.alarmOf;
import static com.zendenix.jink.map.event.EventJobsTest.answer;
import static com.zendenix.jink.map.event.EventJobsTest.createEvent;
import static com.zendenix.jink.map.event.EventJobsTest.hostEvent;
import static com.zendenix.jink.map.event.EventJobsTest.field;
import static com.zendenix.jink.map.event.EventJobsTest.ownLastEvent;
import static com.zendenix.jink.map.event.EventJobsTest.signUpOther;
import static com.zendenix.jink.map.event.EventJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.widget.ListView;

import com.firebase.client.Firebase;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules under the event jobs: start and end times sent to the server and the pickers' refusal
 * of past times; the presence states 0/1/2 read from the accept and decline lists; the order of
 * comments and the unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * One hour in milliseconds, used both for event start offsets (5 * HOUR is 18,000,000 ms) and
     * for the reminder lead time.
     */
    private static final long HOUR = 3600000L;

    private MainActivity mActivity;
    private DataHelper mHelper;
    /**
     * Own user id, used as the participant key in Firebase paths and as the sender of the user's
     * own comment.
     */
    private String mMe;
    /**
     * Own phone, passed to createEvent so that events hosted by another user invite this user.
     */
    private String mPhone;

    private ActivityController<MainActivity> mController;

    /**
     * The user exists on the backend and the PIN screen is open; each test enters the PIN.
     */
    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The user id and phone are read only after signUp, so they belong to the user just
        // created.
        JinkTestSupport.signUp(mActivity, JinkTestSupport.newNationalNumber());
        mHelper = Utils.getDataHelper();
        mMe = mHelper.getCurrentUserId();
        mPhone = mHelper.getCurrentUserPhone();
    }

    /** The map and its recent drawer keep shared state; the next test starts from a closed app. */
    @After
    public void tearDown() {
        // The lifecycle runs down in order, and idle() drains the main looper so callbacks posted
        // during teardown finish before the next test.
        mController.pause().stop().destroy();
        idle();
    }

    @Test
    public void eventTimes_pastPickIgnoredAndEndIsEightHoursAfterStartInSeconds() throws Exception {
        JinkTestSupport.enterPin(mActivity);
        // idle() lets the fragment transaction commit; the create fragment cannot be found by its
        // tag before that.
        Navigator.openFragment().createEvent();
        idle();
        CreateEventFragment create = (CreateEventFragment) Navigator.fragment().find("FRAGMENT_CREATE_EVENT");
        // The label text before any pick is the baseline for the unchanged check and the changed
        // check.
        String shown = text(create, R.id.create_event_time_textview);
        // A picker that is never shown is enough here, since the test only checks that the label
        // still equals shown after the call.
        CreateEventFragment.TimePickerFragment picker = new CreateEventFragment.TimePickerFragment();

        // Midnight of today has passed (the picked date is today until the date picker is used).
        picker.onTimeSet(null, 0, 0);
        assertEquals("a past time is ignored", shown, text(create, R.id.create_event_time_textview));

        // Through the screen's own pickers: tomorrow, then 18:30.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        later.set(Calendar.HOUR_OF_DAY, 18);
        later.set(Calendar.MINUTE, 30);
        // Clicking the time label shows a fragment tagged datePicker, and idle() lets it be added
        // before the lookup.
        create.getView().findViewById(R.id.create_event_time_textview).performClick();
        idle();
        ((CreateEventFragment.DatePickerFragment) create.getFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        // After the date is set, a fragment tagged timePicker is present and is looked up next.
        idle();
        ((CreateEventFragment.TimePickerFragment) create.getFragmentManager().findFragmentByTag("timePicker"))
                .onTimeSet(null, 18, 30);
        // A future date and time do change the label.
        assertFalse(shown.equals(text(create, R.id.create_event_time_textview)));

        ((android.widget.TextView) create.getView().findViewById(R.id.create_event_name_textview)).setText("Later");
        create.getView().findViewById(R.id.create_event_create_button).performClick();
        await(() -> ownLastEvent("Later") != null, "POST /events");
        // startAt is read from the stored event by reflection through field().
        long start = (Long) field(ownLastEvent("Later"), "startAt");
        // Minutes as picked, in seconds.
        later.set(Calendar.SECOND, 0);
        // Both sides are whole minutes: milliseconds / 60000 against seconds / 60, with integer
        // division dropping leftover seconds and milliseconds; for example 1,700,000,000 s and
        // 1,700,000,000,000 ms both give 28,333,333.
        assertEquals(later.getTimeInMillis() / 60000, start / 60);
        // The end must be exactly 8 * 3600 = 28,800 seconds after the start.
        assertEquals(start + 8 * 3600, (long) (Long) field(ownLastEvent("Later"), "endAt"));
    }

    @Test
    public void eventTimes_reminderOnlyForAnEventMoreThanAnHourAhead() throws Exception {
        JinkTestSupport.enterPin(mActivity);
        // The shadow exposes the alarms the app scheduled, so alarmOf can look one up by event id.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        // 50 minutes ahead is under an hour, so no alarm may exist for it.
        String soon = hostEvent("Soon", System.currentTimeMillis() + 50 * 60000L);
        assertNull(alarmOf(alarms, soon));
        String later = hostEvent("Later", System.currentTimeMillis() + 70 * 60000L);
        // Here getStartAt is in milliseconds, so an event 70 minutes ahead gets its alarm 10
        // minutes from now.
        assertEquals(mHelper.getEventById(later).getStartAt() - HOUR, alarmOf(alarms, later).triggerAtTime);
    }

    @Test
    public void presence_goingNotGoingUndecidedFromTheParticipantLists() throws Exception {
        // The first element from signUpOther is the other user's id, who hosts all events here.
        String host = signUpOther()[0];
        long start = System.currentTimeMillis() + 5 * HOUR;
        String[] ids = {createEvent(host, "A", start, mPhone), createEvent(host, "B", start, mPhone),
                createEvent(host, "C", start, mPhone)};
        // The user answered A and B on the phone they had before; the host has declined C.
        for (String id : ids) awaitFirebase("events/" + id + "/participants/" + mMe, null);
        // From the assertions below, answer value 1 means going and 2 means not going.
        answer(ids[0], mMe, 1);
        answer(ids[1], mMe, 2);
        answer(ids[2], host, 2);
        // The session start loads the user's events.
        JinkTestSupport.enterPin(mActivity);
        // Events load asynchronously after the PIN, so each one is awaited before it is read.
        for (String id : ids) await(() -> mHelper.getEventById(id) != null, "event " + id + " loaded");
        EventTable going = mHelper.getEventById(ids[0]);
        EventTable notGoing = mHelper.getEventById(ids[1]);
        EventTable undecided = mHelper.getEventById(ids[2]);

        // State 1 puts the event on both the recent list and the map.
        assertEquals(1, going.getUserResponseState());
        assertTrue(going.isShownOnRecent() && going.isSavedToMap());
        assertEquals(2, notGoing.getUserResponseState());
        // State 2 keeps it off both.
        assertFalse(notGoing.isShownOnRecent() || notGoing.isSavedToMap());
        assertEquals(0, undecided.getUserResponseState());
        // State 0 keeps it on the map but off the recent list.
        assertTrue(!undecided.isShownOnRecent() && undecided.isSavedToMap());
        // The lists are compared as plain strings; each holds one id here.
        assertEquals(host, undecided.getDeclineUserList());
        assertEquals(mMe, undecided.getNoReponseUserList());
        // Total counts the host and this user; active is 0 because nobody has accepted yet.
        assertEquals(2, undecided.getTotalUserCount());
        assertEquals(0, undecided.getActiveUserCount());

        // A change of others' answers updates the lists, not the own answer.
        answer(undecided.getObjectId(), host, 1);
        // The update arrives asynchronously, so the test polls until the host is in the accept
        // list.
        await(() -> host.equals(mHelper.getEventById(undecided.getObjectId()).getAcceptUserList()), "lists updated");
        EventTable updated = mHelper.getEventById(undecided.getObjectId());
        // Moving the host's answer removes the host from the decline list, leaves this user's
        // state at 0 and raises the active count to 1.
        assertNull(updated.getDeclineUserList());
        assertEquals(0, updated.getUserResponseState());
        assertEquals(1, updated.getActiveUserCount());
    }

    @Test
    public void comments_inTimeOrderAndUnreadUntilTheDetailIsOpen() throws Exception {
        String host = signUpOther()[0];
        // A new event hosted by the other user, inviting this user's phone and starting five hours
        // ahead.
        String id = createEvent(host, "Talk", System.currentTimeMillis() + 5 * HOUR, mPhone);
        // Comment keys in another order than their times; one comment is the user's own, from the
        // phone they had before.
        Map<String, Object> comments = new HashMap<>();
        // Keys a, b, c carry timestamps 3000, 1000, 2000, so key order differs from time order.
        comments.put("a", comment(host, "third", 3000));
        comments.put("b", comment(host, "first", 1000));
        comments.put("c", comment(mMe, "second", 2000));
        // The comments are written straight to Firebase before the PIN, so the session start loads
        // all three.
        new Firebase(FB).child("event_comments").child(id).setValue(comments);
        JinkTestSupport.enterPin(mActivity);
        await(() -> mHelper.getEventComments(id).size() == 3, "comments stored");

        // Comments by others since the read time are unread; the own one is not.
        assertEquals(2, mHelper.getEventUnreadCount(id));
        // The message load time is the newest timestamp, 3000, whatever the key order.
        assertEquals(3000, mHelper.getEventById(id).getMessageLoadTime());

        Navigator.openFragment().eventDetail(id, false);
        idle();
        EventDetailFragment detail = EventJobsTest.detail();
        ListView list = detail.getView().findViewById(R.id.event_detail_body_listview);
        // The list's adapter wraps the comment adapter in a field named mAdapter, read by
        // reflection.
        EventDetailCommentAdapter adapter = (EventDetailCommentAdapter) field(list.getAdapter(), "mAdapter");
        assertEquals(3, adapter.getCount());
        // Items come out sorted by timestamp, 1000, 2000, 3000, not by key.
        assertEquals("first", adapter.getItem(0).getContent());
        assertEquals("second", adapter.getItem(1).getContent());
        assertEquals("third", adapter.getItem(2).getContent());
        // Opening the detail clears the unread count.
        assertEquals(0, mHelper.getEventUnreadCount(id));
    }

    /**
     * Builds one comment with the sender, content and timestamp fields that are written under
     * event_comments.
     */
    private static Map<String, Object> comment(String sender, String content, long timestamp) {
        Map<String, Object> c = new HashMap<>();
        c.put("sender", sender);
        c.put("content", content);
        c.put("timestamp", timestamp);
        return c;
    }
}
