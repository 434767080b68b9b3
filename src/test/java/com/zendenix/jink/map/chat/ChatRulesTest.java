/*
 * Checks, under Robolectric, the chat rules that several screens depend on. These are the private
 * room id both users derive, the order of messages by server or local time, and how the chat
 * history adapter merges newer and older pages into day groups and moves a sent message. They also
 * cover how the read marker lowers the unread count and how a set of picked phone numbers maps to
 * an existing room. setUp installs the app's DataHelper and makes user "1" current, and the
 * message helper builds rows in one room, so own and other messages differ only by sender.
 */
package com.zendenix.jink.map.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.zendenix.jink.R;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.MessageTimeComparator;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The rules under the chat jobs: room ids, message order and paging in the chat list, the read
 * marker, and finding the room of a picked set of people.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    // Other tests share the app's database: ids of their own.
    private static final String ROOM = "rules-room";

    /**
     * The app-wide DataHelper installed in setUp; the tests write rows through it and read counts
     * and room lookups back.
     */
    private DataHelper mHelper;

    @Before
    public void setUp() {
        // Installs the DataHelper with a Handler on the main looper before any test touches the
        // database; getDataHelper then returns that instance.
        Utils.setDataHelper(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        mHelper = Utils.getDataHelper();
        // Makes "1" the current user id, so messages built with sender "1" are own messages and
        // those with sender "2" belong to another user.
        mHelper.writeData("USER_OBJECT_ID", "1");
    }

    //============================================================================================
    // Chat room ids

    @Test
    public void privateRoomIdIsSha1OfNumericallyOrderedIds() throws Exception {
        // "5" sorts after "12" as text; both users must still derive the same room.
        String expected = String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest("5,12".getBytes(StandardCharsets.ISO_8859_1))));
        // Argument order must not matter: "12","5" and "5","12" both hash "5,12", the two ids in
        // numeric order joined by a comma, printed as 40 hex digits.
        assertEquals(expected, StringUtils.createChatroomId("12", "5"));
        assertEquals(expected, StringUtils.createChatroomId("5", "12"));
        // A missing partner id gives no room id.
        assertNull(StringUtils.createChatroomId("5", null));
    }

    //============================================================================================
    // Message order

    @Test
    public void messagesSortByServerTimeElseLocalTime() {
        // Arguments are id, sender, local time and server time; a server time of 0 means none, so
        // the comparator must fall back to local time.
        MessageTable late = message("late", "2", 500L, 3000L);
        MessageTable sending = message("sending", "1", 2000L, 0L);
        MessageTable early = message("early", "2", 5000L, 1000L);
        List<MessageTable> list = new ArrayList<>(Arrays.asList(late, sending, early));
        Collections.sort(list, new MessageTimeComparator());
        // Sort keys traced: early 1000 (server), sending 2000 (local, as its server time is 0),
        // late 3000 (server); the local times 500 and 5000 are ignored once a server time is
        // present.
        assertEquals(Arrays.asList(early, sending, late), list);
    }

    @Test
    public void olderPagesGoInFrontWithinTheirDays() {
        // Noon keeps each stamp well inside its day, so stepping one or two minutes back never
        // crosses midnight.
        long today = noon(0), yesterday = noon(-1), before = noon(-2);
        ChatHistoryExpandableListAdapter adapter =
                new ChatHistoryExpandableListAdapter(RuntimeEnvironment.getApplication(), ROOM);
        // The newer page goes in first; the older one then arrives through addOldMessageList, the
        // path under test.
        adapter.addNewMessageList(Arrays.asList(message("y1", "2", 0L, yesterday), message("t1", "2", 0L, today)));
        // The old page mixes days: d1 is two days back, while y0 and y00 fall two and one minutes
        // before y1 on yesterday.
        adapter.addOldMessageList(Arrays.asList(message("d1", "2", 0L, before),
                message("y0", "2", 0L, yesterday - 120000L), message("y00", "2", 0L, yesterday - 60000L)));

        // Expected flat order is d1 (day −2), y0 and y00 ahead of y1 inside yesterday, then t1
        // today: one group per day, three groups.
        assertEquals(Arrays.asList("d1", "y0", "y00", "y1", "t1"), ids(adapter));
        assertEquals(3, adapter.getGroupCount());
        // Group 0 holds the older date; groups 1 and 2 carry the yesterday and today labels from
        // resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yesterday), adapter.getGroup(1).getDate());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.today), adapter.getGroup(2).getDate());
    }

    @Test
    public void sentMessageReturnsToItsPlaceOnce() {
        long today = noon(0);
        ChatHistoryExpandableListAdapter adapter =
                new ChatHistoryExpandableListAdapter(RuntimeEnvironment.getApplication(), ROOM);
        // Own unsent message, placed by its local time today+1000 while its server time is 0.
        adapter.addNewMessage(message("s1", "1", today + 1000L, 0L));
        // The other user's message sorts by server time today+2000; its local time today−5000 is
        // not used.
        adapter.addNewMessage(message("o1", "2", today - 5000L, today + 2000L));
        // An own row without an id yet, at local time today+1500; before the changes the order is
        // s1, this row, o1.
        adapter.addNewMessage(message(null, "1", today + 1500L, 0L));

        // Sent: the server's time puts it after the other user's message.
        adapter.performMessageChange(message("s1", "1", today + 1000L, today + 3000L));
        // A row kept without an id is found by sender and local time.
        adapter.performMessageChange(message("n1", "1", today + 1500L, today + 4000L));
        // After the changes o1 (+2000), s1 (+3000), n1 (+4000), each exactly once: the changed
        // rows replace their earlier entries rather than being added again.
        assertEquals(Arrays.asList("o1", "s1", "n1"), ids(adapter));
    }

    //============================================================================================
    // Read marker

    @Test
    public void readMarkerTakesOwnLocalTimeAndOthersServerTime() {
        // Three messages from the other user at server times 900, 1900 and 2900, all unread at the
        // start.
        mHelper.createOrUpdateMessage(message("ra", "2", 900L, 900L));
        mHelper.createOrUpdateMessage(message("rb", "2", 1900L, 1900L));
        mHelper.createOrUpdateMessage(message("rc", "2", 2900L, 2900L));
        // The presenter gets no view; only its effect on the stored read marker is checked.
        ChatHistoryPresenterImp presenter = new ChatHistoryPresenterImp(null);
        presenter.setChatRoomId(ROOM);

        // Own message: local time, whatever the server says.
        presenter.addMessage(message("own", "1", 1000L, 5000L));
        // The marker goes to own local time 1000, not to server time 5000, so only ra (900) counts
        // as read and two remain; at 5000 none would remain.
        assertEquals(2, mHelper.getUnreadMessageCount(ROOM));
        // Another user's message moves the marker by server time 1900, not local 500, so ra and rb
        // are read and only rc is left.
        presenter.addMessage(message("rb", "2", 500L, 1900L));
        assertEquals(1, mHelper.getUnreadMessageCount(ROOM));
    }

    //============================================================================================
    // Finding the room of the picked people

    @Test
    public void pickedPeopleMatchARoomOnlyWithExactlyTheSameMembers() {
        // Two users known by id and phone; rules-83 becomes a pending member of the group below.
        mHelper.createOrUpdateUser(user("rules-82", "+15550082"));
        mHelper.createOrUpdateUser(user("rules-83", "+15550083"));
        ChatRoomTable group = new ChatRoomTable();
        group.setId("rules-group");
        group.setType(1);
        // The group lists rules-82 as active and rules-83 as pending.
        group.setActiveUsers("rules-82");
        group.setPendingUsers("rules-83");
        mHelper.createOrUpdateChatroom(group);
        // Bob's private room id is set on the user before the room is built from him.
        UserTable bob = mHelper.getUserById("rules-82");
        bob.setChatRoomId("rules-private");
        mHelper.createOrUpdateChatroom(ChatRoomTable.createChatRoomWithUser(bob));
        // Refreshes the cached data after all writes and before the lookups.
        mHelper.precacheAllData();

        // One phone matches the one-to-one room with bob.
        assertEquals("rules-private", mHelper.checkIfChatroomExists(phones("+15550082")));
        // Pending members count as members.
        assertEquals("rules-group", mHelper.checkIfChatroomExists(phones("+15550083", "+15550082")));
        // rules-83 alone matches nothing: the group also holds rules-82, and rules-83 has no
        // private room.
        assertNull(mHelper.checkIfChatroomExists(phones("+15550083")));
        // Someone not yet known to the app: a new room is needed.
        assertNull(mHelper.checkIfChatroomExists(phones("+15550082", "+15550089")));
    }

    //============================================================================================

    private static long noon(int dayOffset) {
        // Today's date at 12:00, with seconds and milliseconds left as they are, moved by
        // dayOffset days.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * Flattens the adapter group by group into message ids, so one list checks both order and
     * grouping.
     */
    private static List<String> ids(ChatHistoryExpandableListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                ids.add(adapter.getChild(g, c).getId());
            }
        }
        return ids;
    }

    private static ArrayList<String> phones(String... phones) {
        return new ArrayList<>(Arrays.asList(phones));
    }

    private static UserTable user(String id, String phone) {
        UserTable user = new UserTable(id);
        user.setPhone(phone);
        return user;
    }

    /**
     * Every message is in ROOM, of type MESSAGE with status SUCCESS, and has content "hi " plus
     * the id (so a null id gives "hi null").
     */
    private static MessageTable message(String id, String sender, long localTime, long serverTime) {
        MessageTable message = new MessageTable();
        message.setId(id);
        message.setContent("hi " + id);
        message.setSender(sender);
        message.setReceiver(ROOM);
        message.setType(MessageType.MESSAGE);
        message.setStatus(MessageStatus.SUCCESS);
        message.setLocalTimeStamp(localTime);
        message.setServerTimeStamp(serverTime);
        return message;
    }
}
