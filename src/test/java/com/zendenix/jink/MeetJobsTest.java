package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.contents;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.chat.ChatHistoryFragment;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Meets (J14-J17) with the app as one user and the test as the other device (REST calls to the
 * stand-in server, which writes the meet's Firebase nodes, and the device's own location and
 * pause). Then the rules of the meet error codes (3402, 3406) and of the expiry timers.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {
    private static final double LAT = 25.0330, LNG = 121.5654;

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private DataHelper mHelper;
    private String mMe;
    private Device mOther;
    private String mRoom;
    private long mClock = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        JinkTestSupport.newProcess();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = JinkTestSupport.signIn(mController.get(), JinkTestSupport.newNationalNumber());
        mHelper = Utils.getDataHelper();
        mMe = mHelper.getCurrentUserId();
        mHelper.cacheLocation(location(LAT, LNG));
        mOther = new Device();
        // The other user is a known contact with a 1-to-1 chat, as after an earlier chat.
        mRoom = StringUtils.createChatroomId(mMe, mOther.id);
        UserTable user = new UserTable(mOther.id);
        user.setName("Bea");
        user.setPhone(mOther.phone);
        user.setChatRoomId(mRoom);
        user.setContactOnly(false);
        user.setUserActivated(true);
        mHelper.createOrUpdateUser(user);
        mHelper.createOrUpdateChatroom(ChatRoomTable.createChatRoomWithUser(user));
        // The other device shares its location all along (here 220 m north).
        otherSharesLocation(LAT + 0.002, LNG);
    }

    /**
     * The local store outlives the test's user: meets of an earlier test's user are not this one's,
     * and the closed app's listeners bring no more. The map's render tasks wait on this test's main
     * looper, so it runs a little longer to let them end rather than hold the shared worker pool.
     */
    @After
    public void tearDown() throws Exception {
        if (mController != null) mController.pause().stop().destroy();
        if (mHelper != null) {
            for (MeetTable meet : mHelper.getAllMeets()) {
                mHelper.delMeetByObjectId(meet.getObjectId());
            }
        }
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    // ---- jobs ----

    @Test
    public void j14_sendMeetInvite() throws Exception {
        // Bea is in the phone's address book and has never chatted with me: no room is stored.
        // The map's Meet button, Bea, Meet: the chat with the pending meet opens.
        UserTable bea = mHelper.getUserById(mOther.id);
        bea.setChatRoomId(null);
        mHelper.createOrUpdateUser(bea);
        mHelper.deleteChatroomById(mRoom);
        JinkTestSupport.addDeviceContact("Bea", mOther.phone);
        mActivity.findViewById(R.id.map_meet_button).performClick();
        await(() -> mActivity.findViewById(R.id.invite_contact_all_listview) != null, "contact picker");
        ExpandableListView list = mActivity.findViewById(R.id.invite_contact_all_listview);
        await(() -> list.getExpandableListAdapter() != null, "contacts listed");
        JinkTestSupport.pick(list, mOther.phone);
        mActivity.findViewById(R.id.invite_contact_action_button).performClick();
        String meetId = awaitOwnInvite();
        assertEquals(MeetState.PENDING, mHelper.getMeetById(meetId).getState());
        await(() -> Navigator.fragment().find("FRAGMENT_CHAT_HISTORY") != null, "chat opened");
        ChatHistoryFragment chat = Navigator.fragment().find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
        assertEquals(mRoom, chat.getCurrentDisplayChatroomId());
        assertEquals("Bea", text(chat.getView(), R.id.chat_history_username_textview));
        assertEquals(mActivity.getString(R.string.meet_status_pending), text(chat.getView(), R.id.chat_history_status_textview));
        ExpandableListView rows = chat.getView().findViewById(R.id.chat_history_listview);
        await(() -> contents(rows).contains(mActivity.getString(R.string.meet_created)), "meet request row");

        // The server holds the pending meet with me as host: the other side can't start another.
        JsonObject refused = mOther.invite(mHelper.getCurrentUserPhone());
        assertEquals(3402, refused.getAsJsonObject("error").get("code").getAsInt());
        JsonObject meet = refused.getAsJsonObject("data");
        assertEquals(meetId, meet.get("id").getAsString());
        assertEquals(mMe, meet.getAsJsonObject("host").get("id").getAsString());
        assertEquals(MeetState.PENDING.getId(), meet.get("meet_state").getAsInt());
    }

    @Test
    public void j15_receiveAndAnswerMeetInvite() throws Exception {
        // Declined: the chat says so, even when the meet's nodes all arrive before the app takes
        // up the first.
        String declined = invitedByOther();
        openChat();
        mActivity.findViewById(R.id.chat_history_user_event_decline_button).performClick();
        Thread.sleep(1000);
        await(() -> mHelper.getMeetById(declined) == null, "declined meet dropped");
        ExpandableListView rows = mActivity.findViewById(R.id.chat_history_listview);
        String name = mHelper.getUserById(mOther.id).getName();
        await(() -> contents(rows).contains(String.format(mActivity.getString(R.string.meet_decline), name)),
                "decline row");
        assertFalse(contents(rows).contains(String.format(mActivity.getString(R.string.meet_accepted), name)));

        String meetId = invitedByOther();
        openChat();
        mActivity.findViewById(R.id.chat_history_user_event_accept_button).performClick();
        await(() -> mOther.meetState(meetId) == MeetState.INITIATING.getId(), "accepted on the server");
        await(() -> mHelper.getMeetById(meetId).getState().isInitiating(), "meet running");
    }

    @Test
    public void j16_meetGoesToMetAndFinishes() throws Exception {
        String meetId = runningMeet();
        // Four samples well past 80 m: START.
        for (int i = 0; i < 4; i++) {
            otherMovesTo(LAT + 0.002, LNG);
        }
        await(() -> mHelper.getMeetById(meetId).getState().isStart(), "meet started");
        // One sample 10 m away: the app asks the server to confirm the meet.
        otherMovesTo(LAT + 0.0001, LNG);
        await(() -> mOther.meetState(meetId) == MeetState.MEET.getId(), "met on the server");
        await(() -> mHelper.getMeetById(meetId).getState().isMeet(), "met");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        await(() -> mHelper.getMeetById(meetId).getState().isFinished(), "finished locally");
        await(() -> mOther.meetState(meetId) == -3406, "finished on the server");
    }

    @Test
    public void j17_pauseResumeAndEndMeet() throws Exception {
        String meetId = runningMeet();
        // The other device pauses the meet.
        firebase("meets/" + meetId + "/paused").setValue(true);
        await(() -> mHelper.getMeetById(meetId).isPaused(), "paused");

        openChat();
        mActivity.findViewById(R.id.chat_history_user_event_accept_button).performClick();
        await(() -> !mHelper.getMeetById(meetId).isPaused(), "resumed");

        mActivity.findViewById(R.id.chat_history_user_popover_first_item_textview).performClick();
        await(() -> mHelper.getMeetById(meetId) == null, "meet ended locally");
        assertEquals(-3406, mOther.meetState(meetId));
    }

    // ---- rules: error codes ----

    /**
     * 3402: inviting someone whose invite to me is pending takes that meet over and accepts it.
     */
    @Test
    public void inviteWhileInvited_acceptsTheExistingMeet() throws Exception {
        String meetId = mOther.invite(mHelper.getCurrentUserPhone()).getAsJsonObject("data").get("id").getAsString();
        mHelper.backendAddNewMeet(mOther.phone);
        await(() -> mOther.meetState(meetId) == MeetState.INITIATING.getId(), "existing meet accepted");
        MeetTable local = mHelper.getMeetById(meetId);
        assertEquals(mOther.id, local.getHost());
    }

    /**
     * 3406: answering a meet the other side already ended, before Firebase tells of the end (this
     * phone has lost its Firebase connection), drops it locally and says so.
     */
    @Test
    public void replyToEndedMeet_dropsIt() throws Exception {
        String meetId = invitedByOther();
        Firebase.goOffline();
        mOther.post("/meet/finish_meet", "id", meetId, "meet_state", "60");
        mHelper.backendReplyInvite(meetId, true);
        await(() -> mHelper.getMeetById(meetId) == null, "ended meet dropped");
        idle();
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("DIALOG_ALERT") != null);
        Firebase.goOnline();
    }

    // ---- rules: timers ----

    @Test
    public void ownInviteUnanswered_expiresAfter30Minutes() throws Exception {
        mHelper.backendAddNewMeet(mOther.phone);
        String meetId = awaitOwnInvite();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(MeetState.PENDING.getId(), mOther.meetState(meetId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
        await(() -> mHelper.getMeetById(meetId) == null, "pending invite expired locally");
        await(() -> mOther.meetState(meetId) == -3406, "pending invite expired on the server");
    }

    @Test
    public void runningMeet_expiresAfter8Hours() throws Exception {
        String meetId = runningMeet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8).minusMinutes(1));
        assertEquals(MeetState.INITIATING, mHelper.getMeetById(meetId).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
        await(() -> mHelper.getMeetById(meetId).getState() == MeetState.EXPIRE, "expired locally");
        await(() -> mOther.meetState(meetId) == -3406, "expired on the server");
    }

    // ---- helpers ----

    /** The other user invites me; the backend hands the meet to my self node. */
    private String invitedByOther() throws Exception {
        JsonObject reply = mOther.invite(mHelper.getCurrentUserPhone());
        assertTrue(reply.toString(), reply.get("status").getAsBoolean());
        String meetId = reply.getAsJsonObject("data").get("id").getAsString();
        await(() -> mHelper.getMeetById(meetId) != null, "invite received");
        return meetId;
    }

    /** An invite from the other user, accepted: the meet is INITIATING and followed. */
    private String runningMeet() throws Exception {
        String meetId = invitedByOther();
        mHelper.backendReplyInvite(meetId, true);
        await(() -> mOther.meetState(meetId) == MeetState.INITIATING.getId(), "accepted");
        await(() -> mHelper.getMeetById(meetId).getState().isInitiating(), "meet running");
        return meetId;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void openChat() {
        Navigator.openFragment().chatHistory(mRoom, false);
        idle();
    }

    /** The meet that my invite of the other user made, once the backend's node has brought it. */
    private String awaitOwnInvite() throws Exception {
        await(() -> mHelper.getUserById(mOther.id).getMeetId() != null, "meet stored");
        String meetId = mHelper.getUserById(mOther.id).getMeetId();
        assertEquals(mMe, mHelper.getMeetById(meetId).getHost());
        return meetId;
    }

    /** The other device shares its location, each sample a second later than the last. */
    private void otherMovesTo(double lat, double lng) throws Exception {
        otherSharesLocation(lat, lng);
        await(() -> mHelper.getUserById(mOther.id).getLocationUpdateTime() == mClock, "location sample taken");
    }

    private void otherSharesLocation(double lat, double lng) {
        Map<String, Object> node = new HashMap<>();
        node.put("position", lat + "," + lng + ",5.0");
        node.put("updated_at", mClock += 1000);
        firebase("users/" + mOther.id + "/location").setValue(node);
    }

    private static Firebase firebase(String path) {
        return new Firebase(System.getProperty("jink.firebase.url", "https://realtime-db.example/")).child(path);
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        return location;
    }

    /** The other user's phone, talking to the stand-in server as the app would. */
    private static final class Device {
        final String phone = "+886" + JinkTestSupport.newNationalNumber();
        final String id;
        final String token;

        Device() throws Exception {
            id = call("/users/signup", "phone", phone, "os", "android").getAsJsonObject("data")
                    .get("id").getAsString();
            token = call("/users/verify", "id", id, "verifyCode", JinkTestSupport.server().pinOf(id))
                    .getAsJsonObject("data").get("token").getAsString();
        }

        JsonObject invite(String phone) throws Exception {
            return post("/meet/invite", "phone", phone, "lat", "25.0", "lng", "121.5", "accuracy", "5");
        }

        /** The meet's state on the server, or minus the error code when it is refused. */
        int meetState(String meetId) throws Exception {
            JsonObject reply = post("/meet/resume", "id", meetId);
            return reply.get("status").getAsBoolean()
                    ? reply.getAsJsonObject("data").get("meet_state").getAsInt()
                    : -reply.getAsJsonObject("error").get("code").getAsInt();
        }

        JsonObject post(String path, String... keyValues) throws Exception {
            String[] all = new String[keyValues.length + 4];
            System.arraycopy(keyValues, 0, all, 0, keyValues.length);
            all[keyValues.length] = "user_id";
            all[keyValues.length + 1] = id;
            all[keyValues.length + 2] = "token";
            all[keyValues.length + 3] = token;
            return call(path, all);
        }

        private static JsonObject call(String path, String... keyValues) throws Exception {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("jink.backend.host") + path + query).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader).getAsJsonObject();
            }
        }
    }
}
