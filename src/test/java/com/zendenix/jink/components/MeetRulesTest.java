/*
 * Tests the meet rules without a UI: MeetState's live, dead and lookup rules;
 * SimpleStateAlgorithm's next state from a meet and two location fixes; and MeetTimerScheduler's
 * timers, which are delivered as Messages to a main-looper Handler. Each algorithm test builds a
 * fresh MeetTable and feeds it fixes a set distance north of a fixed point. The state count the
 * algorithm saves on the meet carries from one call to the next. setUp installs the DataHelper the
 * algorithm writes through. tearDown deletes every meet afterwards, because the store persists
 * between tests.
 */
package com.zendenix.jink.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules under the meet jobs: which states count as live or dead, how SimpleStateAlgorithm
 * moves a meet on from repeated distance samples, and how MeetTimerScheduler's three timers per
 * meet exclude each other.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRulesTest {
    /**
     * The reference point that every test fix is offset from, moving north only.
     */
    private static final double LAT = 25.0330, LNG = 121.5654;

    private SimpleStateAlgorithm mAlgorithm;
    /**
     * The user's own fix: the reference point itself, with accuracy 5.
     */
    private final Location mMe = at(0, 5);

    @Before
    public void setUp() {
        // Installs the shared DataHelper with a main-looper handler. It must be in place before
        // getNextState, which saves counts through it.
        Utils.setDataHelper(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        mAlgorithm = new SimpleStateAlgorithm();
    }

    /** The algorithm saves its counts with the meet; the store outlives the test. */
    @After
    public void tearDown() {
        // Deletes by object id every meet in the store, not only those created here.
        for (MeetTable meet : Utils.getDataHelper().getAllMeets()) {
            Utils.getDataHelper().delMeetByObjectId(meet.getObjectId());
        }
    }

    // ---- meet states ----

    @Test
    public void meetStates_liveDeadAndUnknown() {
        // For every state, the live set must be exactly WAITING, INITIATING, ACTIVE and START. A
        // state is dead when its id is at least DELETED's id. find must round-trip by id and by
        // name.
        for (MeetState state : MeetState.values()) {
            boolean live = state == MeetState.WAITING || state == MeetState.INITIATING
                    || state == MeetState.ACTIVE || state == MeetState.START;
            boolean dead = state.getId() >= MeetState.DELETED.getId();
            assertEquals(state.toString(), live, state.isLive());
            assertEquals(state.toString(), dead, state.isDead());
            assertEquals(state, MeetState.find(state.getId()));
            assertEquals(state, MeetState.find(state.toString()));
        }
        assertTrue(MeetState.PENDING_EXPIRE.isExpire());
        assertFalse(MeetState.PENDING.isRunning());
        assertTrue(MeetState.MEET.isRunning());
        assertEquals(MeetState.UNKNOWN, MeetState.find(35));
        // A null name falls back to UNKNOWN instead of throwing.
        assertEquals(MeetState.UNKNOWN, MeetState.find((String) null));
    }

    // ---- state algorithm ----

    @Test
    public void initiating_startsOnFourthSampleBeyond80m() {
        // At 200 m with accuracy 5, each far sample raises the state count (1, 2, 3) and returns
        // UNKNOWN. The fourth one returns START.
        MeetTable meet = meet(MeetState.INITIATING);
        for (int i = 1; i <= 3; i++) {
            assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(200, 5), mMe));
            assertEquals(i, meet.getStateCount());
        }
        assertEquals(MeetState.START, mAlgorithm.getNextState(meet, at(200, 5), mMe));
    }

    @Test
    public void initiating_fallsBackToActiveOnSixthSampleWithin80m() {
        MeetTable meet = meet(MeetState.INITIATING);
        // 88 m with accuracy 5 is only 1.6 accuracies past 80 m: not far enough to count.
        for (int i = 0; i < 5; i++) {
            // The five alternating samples are 50, 88, 50, 88 and 50 m. All return UNKNOWN and
            // leave the state count at 0. The next 50 m sample moves the meet back to ACTIVE.
            assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(i % 2 == 0 ? 50 : 88, 5), mMe));
        }
        assertEquals(0, meet.getStateCount());
        assertEquals(MeetState.ACTIVE, mAlgorithm.getNextState(meet, at(50, 5), mMe));
    }

    @Test
    public void active_startsOnThirdSampleBeyond80m_andNeverFallsBack() {
        // Ten close samples never move ACTIVE back to an earlier state. After them, three far
        // samples are enough, and the third returns START.
        MeetTable meet = meet(MeetState.ACTIVE);
        for (int i = 0; i < 10; i++) {
            assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(30, 5), mMe));
        }
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(200, 5), mMe));
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(200, 5), mMe));
        assertEquals(MeetState.START, mAlgorithm.getNextState(meet, at(200, 5), mMe));
    }

    @Test
    public void start_meetsWithin45m_summingCloseSamplesButNotFarOnes() {
        // 30 m with accuracy 10: (45 - 30) / 10 * 10 = 15 > 5 at once.
        assertEquals(MeetState.MEET, mAlgorithm.getNextState(meet(MeetState.START), at(30, 10), mMe));

        // 40 m with accuracy 10 adds 5 a sample; a far sample before them leaves no deficit.
        MeetTable meet = meet(MeetState.START);
        // The far sample returns UNKNOWN and leaves the count at 0 instead of below it. The first
        // 40 m sample then brings the sum to 5, which is not past 5. The second brings it to 10
        // and returns MEET.
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(300, 10), mMe));
        assertEquals(0, meet.getStateCount());
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet, at(40, 10), mMe));
        assertEquals(MeetState.MEET, mAlgorithm.getNextState(meet, at(40, 10), mMe));
    }

    @Test
    public void noChange_withoutLocationsOrAccuracy_andOutsideTheMovingStates() {
        // A null fix, or fixes with accuracy 0, return UNKNOWN even at distances that would
        // otherwise move START or INITIATING on. PENDING and MEET are outside the moving states
        // and come back unchanged.
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet(MeetState.START), null, mMe));
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet(MeetState.START), at(10, 0), at(0, 0)));
        assertEquals(MeetState.UNKNOWN, mAlgorithm.getNextState(meet(MeetState.INITIATING), at(200, 0), at(0, 0)));
        assertEquals(MeetState.PENDING, mAlgorithm.getNextState(meet(MeetState.PENDING), at(10, 5), mMe));
        assertEquals(MeetState.MEET, mAlgorithm.getNextState(meet(MeetState.MEET), at(500, 5), mMe));
    }

    // ---- timers ----

    @Test
    public void timers_firstToFireCancelsTheOthers_andAreNotReArmed() {
        // Message.obtain copies each message, because the looper recycles the original after
        // dispatch. The callback returns true, so the message counts as handled.
        List<Message> fired = new ArrayList<>();
        Handler activity = new Handler(Looper.getMainLooper(), message -> fired.add(Message.obtain(message)));
        MeetTimerScheduler scheduler = new MeetTimerScheduler(activity);

        // Meet m1 gets finish, expire and pending-expire timers at 5, 6 and 7 minutes. m2 gets one
        // expire timer 8 hours out.
        scheduler.addMeetFinishTimer("m1", Duration.ofMinutes(5).toMillis());
        scheduler.addMeetExpireTimer("m1", Duration.ofMinutes(6).toMillis());
        scheduler.addMeetPendingExpireTimer("m1", Duration.ofMinutes(7).toMillis());
        // A second finish timer for the same meet keeps the first deadline.
        scheduler.addMeetFinishTimer("m1", Duration.ofMinutes(1).toMillis());
        scheduler.addMeetExpireTimer("m2", Duration.ofHours(8).toMillis());

        // Nothing has fired by 4 minutes. This shows the later 1-minute finish call did not
        // replace the 5-minute deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(fired.isEmpty());
        // By 8 minutes exactly one message has arrived for m1. The 5-minute finish fired and
        // cancelled m1's expire and pending-expire timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(1, fired.size());
        assertEquals(805306370, fired.get(0).what);
        assertEquals("m1", fired.get(0).obj);

        // After m2 is removed and m3's 30-minute timer is added, 9 more hours bring only one
        // message, from m3. So m2 stays cancelled and m1's cancelled timers are never re-armed.
        scheduler.removeMeetRunnable("m2");
        scheduler.addMeetPendingExpireTimer("m3", Duration.ofMinutes(30).toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9));
        assertEquals(2, fired.size());
        assertEquals(805306386, fired.get(1).what);
        assertEquals("m3", fired.get(1).obj);
    }

    // ---- helpers ----

    private static MeetTable meet(MeetState state) {
        // The object id includes the state name, so meets from different states never share an id
        // in the store.
        MeetTable meet = new MeetTable("rule-" + state);
        meet.setHost("rule-host");
        meet.setParticipator("rule-guest");
        meet.setState(state);
        return meet;
    }

    /** A fix the given metres north of the reference point. */
    private static Location at(double metresNorth, float accuracy) {
        Location location = new Location("test");
        // Converts metres to degrees of latitude at 110,760 m per degree. For example, 200 m adds
        // about 0.0018°.
        location.setLatitude(LAT + metresNorth / 110_760.0);
        location.setLongitude(LNG);
        location.setAccuracy(accuracy);
        return location;
    }
}
