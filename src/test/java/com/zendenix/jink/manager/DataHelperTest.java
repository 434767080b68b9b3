/*
 * Exercises DataHelper against the Robolectric application's database and preferences. Each test
 * stores rows through the createOrUpdate calls and reads them back through the lookup, count and
 * state methods. setUp installs a helper through Utils before each test and records "1" as the
 * current user, so messages and comments sent by "1" count as the user's own. The preferences test
 * also checks that stored values come back after destroy() and that clearAllData() empties both
 * the preferences and the tables.
 */
package com.zendenix.jink.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the screens store through DataHelper is read back from the database: users and meets,
 * chat messages with read and send state, event comments, and the preferences across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    /**
     * The helper that Utils hands out after setUp installs it; every call in a test goes through
     * this one instance.
     */
    private DataHelper mHelper;

    @Before
    public void setUp() {
        // The helper gets a Handler on the main looper, which is the thread the Robolectric test
        // itself runs on.
        Utils.setDataHelper(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        mHelper = Utils.getDataHelper();
        // The tests depend on this id. Meet 10's host, message m3 and comment c3 all use "1", and
        // the unread counts below are expected to leave out items sent by "1".
        mHelper.writeData("USER_OBJECT_ID", "1");
    }

    @Test
    public void meetWithUserIsStoredAndDeleted() {
        UserTable user = new UserTable();
        user.setObjectId("2");
        user.setName("Bob");
        user.setPhone("+15550002");
        user.setMeetId("10");
        // The user row points at meet "10" before that meet is stored. Deleting the meet later is
        // expected to clear this link.
        mHelper.createOrUpdateUser(user);
        MeetTable meet = new MeetTable("10");
        meet.setHost("1");
        meet.setParticipator("2");
        meet.setState(MeetState.ACTIVE);
        mHelper.createOrUpdateMeet(meet);

        // Precaching runs after both rows are written, so the phone and meet-id lookups below see
        // Bob and meet 10.
        mHelper.precacheAllData();
        assertEquals("Bob", mHelper.getUserByPhone("+15550002").getName());
        // The meet is found through its participator "2", not through its host.
        assertEquals(MeetState.ACTIVE, mHelper.getMeetByUserId("2").getState());
        assertEquals("2", mHelper.getUserByMeetId("10").getObjectId());

        // A successful delete returns true. User 2 is expected to survive with a null meetId, so
        // the delete unlinks the user rather than removing the user row.
        assertTrue(mHelper.delMeetByObjectId("10"));
        assertNull(mHelper.getMeetById("10"));
        assertNull(mHelper.getUserById("2").getMeetId());
    }

    @Test
    public void chatRoomMessagesAreReadBackInOrderWithState() {
        ChatRoomTable room = new ChatRoomTable();
        room.setId("room1");
        room.setName("Friends");
        room.setActiveUsers("2,3");
        mHelper.createOrUpdateChatroom(room);
        // The messages are stored out of time order (2000, 1000, 3000). The read-back below
        // therefore checks sorting by local timestamp, not insertion order.
        mHelper.createOrUpdateMessage(message("m2", "2", 2000L, MessageStatus.SUCCESS));
        mHelper.createOrUpdateMessage(message("m1", "2", 1000L, MessageStatus.SUCCESS));
        // m3 is the current user's own message and is still IN_PROGRESS. It is left out of the
        // unread count and is the one message expected to turn failed.
        mHelper.createOrUpdateMessage(message("m3", "1", 3000L, MessageStatus.IN_PROGRESS));

        assertEquals("Friends", mHelper.getChatroomById("room1").getName());
        // Picking the same members again finds the stored group room.
        mHelper.createOrUpdateUser(user("2", "+15550002"));
        mHelper.createOrUpdateUser(user("3", "+15550003"));
        mHelper.precacheAllData();
        // The phones are listed in the reverse of the room's active users "2,3". The match is
        // expected to succeed regardless of member order, once users 2 and 3 carry these phones.
        ArrayList<String> phones = new ArrayList<>(Arrays.asList("+15550003", "+15550002"));
        assertEquals("room1", mHelper.checkIfChatroomExists(phones));
        List<MessageTable> messages = mHelper.loadInitialMessages("room1");
        assertEquals(3, messages.size());
        assertEquals("m1", messages.get(0).getId());
        assertEquals("m3", messages.get(2).getId());
        assertEquals(MessageType.MESSAGE, messages.get(0).getType());
        // The last message time is the newest local timestamp, 3000 from m3, even though the
        // current user sent it.
        assertEquals(3000L, mHelper.getLastMessageTimeWithUser("room1"));
        // Only the other user's messages count as unread.
        assertEquals(2, mHelper.getUnreadMessageCount("room1"));

        // Marking the room read up to 1000 leaves one unread message: m1 (1000) now counts as
        // read, m2 (2000) does not, and m3 never counted.
        mHelper.updateMessageRead("room1", 1000L);
        assertEquals(1, mHelper.getUnreadMessageCount("room1"));
        // Only messages still in progress are expected to change. m3 becomes failed and the
        // already successful m2 stays successful.
        mHelper.markAllSendingMessageToFailed();
        assertTrue(mHelper.getSingleMessageById("m3").isFailed());
        assertTrue(mHelper.getSingleMessageById("m2").isSuccess());
    }

    @Test
    public void eventCommentsAreStoredAndCountedUnread() {
        EventTable event = new EventTable();
        event.setObjectId("e1");
        event.setTitle("Dinner");
        // The event ends an hour from now, so it is the one entry getAllRunningEvents is expected
        // to return.
        event.setEndAt(System.currentTimeMillis() + 3600000L);
        // Trace with read time 1500: c1 (1000, by "2") is earlier, c2 (2000, by "2") is unread,
        // and c3 (3000) is the user's own, giving a count of 1.
        event.setMessageReadTime(1500L);
        mHelper.createOrUpdateEvent(event);
        mHelper.createOrUpdateComment(comment("c1", "2", 1000L));
        mHelper.createOrUpdateComment(comment("c2", "2", 2000L));
        mHelper.createOrUpdateComment(comment("c3", "1", 3000L));

        assertEquals("Dinner", mHelper.getEventById("e1").getTitle());
        assertEquals(3, mHelper.getEventComments("e1").size());
        assertEquals("hi c2", mHelper.getSingleCommentById("c2").getContent());
        // Comments by others at or after the read time are unread.
        assertEquals(1, mHelper.getEventUnreadCount("e1"));
        assertEquals(1, mHelper.getAllRunningEvents().size());
    }

    @Test
    public void preferencesOutliveDestroyAndAreClearedWithData() {
        // Before any token is written, getToken() returns the empty string, not null.
        assertEquals("", mHelper.getToken());
        mHelper.writeData("USER_TOKEN", "tok");
        mHelper.writeData("JINK_COUNTER", 3);
        mHelper.writeData("USER_TOKEN_UPDATED_TIME", 123L);
        mHelper.writeData("TUTORIAL_DONE", true);
        // Each value written above is expected to read back unchanged after destroy(), for string,
        // int, long and boolean alike.
        mHelper.destroy();

        assertEquals("tok", mHelper.getToken());
        assertEquals(3, mHelper.readInt("JINK_COUNTER", 0));
        assertEquals(123L, mHelper.readLong("USER_TOKEN_UPDATED_TIME"));
        assertTrue(mHelper.readBoolean("TUTORIAL_DONE"));

        // clearToken() puts the token back to the empty string seen before any write.
        mHelper.clearToken();
        assertEquals("", mHelper.getToken());
        UserTable user = new UserTable();
        user.setObjectId("2");
        mHelper.createOrUpdateUser(user);
        // clearAllData() is expected to reset preferences (the tutorial flag reads false, the
        // current user id reads null) and also delete stored rows such as user 2.
        mHelper.clearAllData();
        assertFalse(mHelper.readBoolean("TUTORIAL_DONE"));
        assertNull(mHelper.getCurrentUserId());
        assertNull(mHelper.getUserById("2"));
    }

    /**
     * Builds a user with only id and phone, which is all the room lookup by phones uses here.
     */
    private static UserTable user(String id, String phone) {
        UserTable user = new UserTable();
        user.setObjectId(id);
        user.setPhone(phone);
        return user;
    }

    /**
     * Every message built here goes to room1 as a MESSAGE with content "hi " plus its id, so only
     * id, sender, time and status vary.
     */
    private static MessageTable message(String id, String sender, long time, MessageStatus status) {
        MessageTable message = new MessageTable();
        message.setId(id);
        message.setContent("hi " + id);
        message.setSender(sender);
        message.setReceiver("room1");
        message.setType(MessageType.MESSAGE);
        message.setStatus(status);
        message.setLocalTimeStamp(time);
        return message;
    }

    /**
     * Every comment belongs to event e1, and its content is "hi " plus its id, which the c2 lookup
     * checks.
     */
    private static EventCommentTable comment(String id, String sender, long time) {
        EventCommentTable comment = new EventCommentTable();
        comment.setId(id);
        comment.setEventId("e1");
        comment.setSender(sender);
        comment.setContent("hi " + id);
        comment.setTimeStamp(time);
        return comment;
    }
}
