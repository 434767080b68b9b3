/*
 * Robolectric tests that drive the chat screens of a signed-in map activity against a live
 * Firebase database and an HTTP backend, whose in-memory store the test reads by reflection. Each
 * test signs in as a new user in signIn and plays the other users by posting to the backend and
 * writing Firebase nodes directly. It then polls with await or awaitFirebase until the app's local
 * tables, its views or the remote state catch up. The private helpers fall into two groups: screen
 * lookups (fragments, list rows, the last message) and remote actions (otherUser, chatFromOther,
 * otherSends, post, fb and the reflective readers of the backend store).
 */
package com.zendenix.jink.map.chat;

import static com.zendenix.jink.JinkTestSupport.addDeviceContact;
import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.awaitFirebase;
import static com.zendenix.jink.JinkTestSupport.contents;
import static com.zendenix.jink.JinkTestSupport.idle;
import static com.zendenix.jink.JinkTestSupport.messages;
import static com.zendenix.jink.JinkTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.ServerValue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MessageTable;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The chat jobs (J18-J23) from the map of a signed-in user, on the backend stand-in, which writes
 * a chat room's Firebase nodes, and Firebase's server. The test plays the other users' devices
 * (their sign-up, their calls, their name node and their messages).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Root URL of the database, which a system property can override; fb builds every node
     * reference from it, so the test and the app talk to the same database.
     */
    private static final String DB = System.getProperty("jink.firebase.url", "https://realtime-db.example/");

    /**
     * Kept so that closeApp can drive this same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Local database helper, fetched only after sign-in; the tests seed the app's tables through
     * it and read them back.
     */
    private DataHelper mHelper;
    /**
     * The signed-in user's id, used as a message sender, inside Firebase paths and as one half of
     * 1-to-1 room ids.
     */
    private String mMe;

    @Before
    public void signIn() throws Exception {
        // setup() takes the activity through create, start and resume, so sign-in runs on a live
        // activity.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // A number from newNationalNumber is used for each test, and the returned activity is the
        // one every later view lookup goes through.
        mActivity = JinkTestSupport.signIn(mController.get(), JinkTestSupport.newNationalNumber());
        mHelper = Utils.getDataHelper();
        mMe = mHelper.getCurrentUserId();
    }

    /**
     * The map's recent drawer keeps its items in a singleton until the map goes away.
     */
    @After
    public void closeApp() {
        mController.pause().stop().destroy();
    }

    @Test
    public void j18_openChatAndReadHistory() throws Exception {
        // chatFromOther returns {other user's id, room id, other user's phone}, so chat[0] is the
        // other user and chat[1] the room.
        String[] chat = chatFromOther("Olga");
        String roomId = chat[1];
        // One hour back, so that 35 messages one second apart all lie in the past; the newest, i =
        // 34, gets start + 34000.
        long start = System.currentTimeMillis() - 3600000L;
        for (int i = 0; i < 35; i++) {
            MessageTable message = new MessageTable();
            message.setId("h" + i);
            message.setContent("m" + i);
            // Even i come from the other user (18 messages) and odd i from this user (17), which
            // gives the room incoming messages.
            message.setSender(i % 2 == 0 ? chat[0] : mMe);
            message.setReceiver(roomId);
            message.setType(MessageType.MESSAGE);
            message.setStatus(MessageStatus.SUCCESS);
            // Equal local and server times one second apart fix the order m0 to m34.
            message.setLocalTimeStamp(start + i * 1000L);
            message.setServerTimeStamp(start + i * 1000L);
            mHelper.createOrUpdateMessage(message);
        }
        // Precondition: without unread messages, the zero check after opening the chat would prove
        // nothing.
        assertTrue(mHelper.getUnreadMessageCount(roomId) > 0);

        Navigator.openFragment().chatHistory(roomId, true);
        ExpandableListView list = fragment("FRAGMENT_CHAT_HISTORY").getView().findViewById(R.id.chat_history_listview);
        // The first page has to arrive before anything about read state is checked.
        await(() -> contents(list).size() >= 30, "the newest messages shown");
        // The read time written to Firebase must equal the newest message's timestamp, m34 at
        // start + 34 * 1000.
        awaitFirebase("users/" + mMe + "/chatrooms/" + roomId + "/read_time", start + 34000L);
        assertEquals(0, mHelper.getUnreadMessageCount(roomId));

        // Pages of 30: scrolling to the top brings the older ones in front.
        list.setSelection(0);
        // Moving the selection to row 0 must load m0 to m4, the five messages beyond the first
        // page of 30.
        await(() -> contents(list).size() == 35, "older messages shown");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 35; i++) expected.add("m" + i);
        // The merged list must be strictly chronological, with the older page in front and no
        // duplicates.
        assertEquals(expected, contents(list));
    }

    @Test
    public void j19_sendMessageHeyAndRetry() throws Exception {
        // A contact known from the address book; the 1-to-1 room exists on this device only.
        UserTable user = knownContact("Sam");
        String other = user.getObjectId();
        // The room id is derived from both user ids; j21 expects the same derivation for a room
        // opened from the picker.
        user.setChatRoomId(StringUtils.createChatroomId(mMe, other));
        mHelper.createOrUpdateUser(user);
        mHelper.createOrUpdateChatroom(ChatRoomTable.createChatRoomWithUser(user));
        String roomId = user.getChatRoomId();

        Navigator.openFragment().chatHistory(roomId, true);
        View chat = fragment("FRAGMENT_CHAT_HISTORY").getView();
        TextView box = chat.findViewById(R.id.chat_editText);
        Button send = chat.findViewById(R.id.chat_send_button);
        ExpandableListView list = chat.findViewById(R.id.chat_history_listview);
        // The button reads as a hey while the box is empty and switches to send as soon as there
        // is text.
        assertEquals(mActivity.getString(R.string.hey), send.getText().toString());
        box.setText("hi Sam");
        assertEquals(mActivity.getString(R.string.send), send.getText().toString());
        send.performClick();

        // The new message shows in the list at once, still marked as sending, before Firebase has
        // confirmed it.
        MessageTable sent = last(list);
        assertEquals("hi Sam", sent.getContent());
        assertTrue(sent.isSending());
        // Firebase confirms the write: the message is sent, and its push goes to the backend.
        await(() -> mHelper.getSingleMessageById(sent.getId()).getStatus() == MessageStatus.SUCCESS, "message sent");
        // read waits until the app's write reaches Firebase and returns the node as a map.
        Map<?, ?> node = (Map<?, ?>) read("messages/" + roomId + "/" + sent.getId());
        assertEquals("hi Sam", node.get("content"));
        assertEquals(mMe, node.get("sender"));
        // Numeric type the test expects for a text message; the hey below is expected to store 11.
        assertEquals(10L, node.get("type"));
        // Pushes recorded by the backend are strings ending in "(type N): content", so a suffix
        // match finds this one.
        await(() -> pushes().stream().anyMatch(push -> push.endsWith("(type 10): hi Sam")), "push of the message");
        // The first message creates the room on the backend.
        await(() -> serverRoom(roomId) != null, "room created on the backend");
        // The other user must be in the backend room's member map.
        assertTrue(serverMembers(roomId).containsKey(other));

        // An empty box sends a "hey".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", box.getText().toString());
        send.performClick();
        // Firebase's confirmation can come before the app takes up its own message's arrival.
        Thread.sleep(500);
        MessageTable hey = last(list);
        // contents(list) is the failure message, so a wrong type shows what the list held.
        assertEquals(contents(list).toString(), MessageType.PING, hey.getType());
        assertEquals(11L, ((Map<?, ?>) read("messages/" + roomId + "/" + hey.getId())).get("type"));
        await(() -> mHelper.getSingleMessageById(hey.getId()).getStatus() == MessageStatus.SUCCESS, "hey sent");

        // Without a connection no confirmation comes, so on the next start the message counts as
        // failed; its retry button writes it again, and it is sent once the phone is online.
        Firebase.goOffline();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        box.setText("still there?");
        send.performClick();
        MessageTable lost = last(list);
        assertEquals("still there?", lost.getContent());
        // Every message still in the sending state becomes failed without a restart; sent and hey
        // are already SUCCESS, so only the lost message changes.
        mHelper.markAllSendingMessageToFailed();
        // Reopening the chat rebuilds the list from the local database, so the failed state shows.
        Navigator.openFragment().chatHistory(roomId, false);
        ExpandableListView reopened = fragment("FRAGMENT_CHAT_HISTORY").getView().findViewById(R.id.chat_history_listview);
        await(() -> contents(reopened).contains("still there?"), "history reloaded");
        // row binds a fresh view through the adapter, so its visibility reflects how the adapter
        // renders this message's status.
        View retry = row(reopened, lost.getId()).findViewById(R.id.chat_history_current_user_failed_image_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The confirmed ones stay sent: no retry on them.
        for (MessageTable confirmed : new MessageTable[]{sent, hey}) {
            // Confirmed messages keep the retry button INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, row(reopened, confirmed.getId())
                    .findViewById(R.id.chat_history_current_user_failed_image_button).getVisibility());
        }
        retry.performClick();
        // The retry click puts the message back into the sending state at once, even while
        // offline.
        assertTrue(mHelper.getSingleMessageById(lost.getId()).isSending());
        // Going back online lets Firebase send the queued write, and the confirmation turns the
        // message to SUCCESS.
        Firebase.goOnline();
        await(() -> mHelper.getSingleMessageById(lost.getId()).getStatus() == MessageStatus.SUCCESS, "sent on retry");
    }

    @Test
    public void j20_receiveMessage() throws Exception {
        String[] chat = chatFromOther("Rita");
        String roomId = chat[1];
        // The shadow records the duration of the last vibration, which the test checks after the
        // message arrives.
        ShadowVibrator vibrator = shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE));

        // The location string rides on the message node, next to its content.
        otherSends(chat[0], roomId, "are you near?", "25.03,121.56,10");
        // Exactly one unread message while no chat is open.
        await(() -> mHelper.getUnreadMessageCount(roomId) == 1, "message stored unread");
        // Arrival of a message while no chat is open must vibrate for 500 ms.
        assertEquals(500L, vibrator.getMilliseconds());
        // The sender's location from the message node is copied onto that user's local row.
        assertEquals("25.03,121.56,10", mHelper.getUserById(chat[0]).getLocation());

        // With the chat open, a new message shows at once and counts as read.
        Navigator.openFragment().chatHistory(roomId, true);
        ExpandableListView list = fragment("FRAGMENT_CHAT_HISTORY").getView().findViewById(R.id.chat_history_listview);
        await(() -> contents(list).size() == 1, "history shown");
        // This second message carries no location.
        otherSends(chat[0], roomId, "I see you", null);
        await(() -> contents(list).size() == 2, "new message shown");
        assertEquals("I see you", contents(list).get(1));
        // The open chat marks the arriving message as read, so no unread count builds up.
        assertEquals(0, mHelper.getUnreadMessageCount(roomId));
    }

    @Test
    public void j21_newChatFromContactPicker() throws Exception {
        // A fresh number, so the signup creates a new backend user.
        String phone = "+886" + JinkTestSupport.newNationalNumber();
        String other = otherUser(phone, "Pat");
        // Without the address-book entry the picker would not list this user.
        addDeviceContact("Pat", phone);

        mActivity.findViewById(R.id.map_chat_button).performClick();
        Fragment picker = fragment("FRAGMENT_ALL_CONTACT");
        ExpandableListView list = picker.getView().findViewById(R.id.invite_contact_all_listview);
        await(() -> list.getExpandableListAdapter() != null, "contacts listed");
        pick(list, phone);
        picker.getView().findViewById(R.id.invite_contact_action_button).performClick();

        // The same derivation from both ids as in j19, so the room opened from the picker can be
        // predicted.
        String roomId = StringUtils.createChatroomId(mMe, other);
        await(() -> roomId.equals(openChatId()), "new chat opened");
        ChatRoomTable room = mHelper.getChatroomById(roomId);
        // The tests expect type 0 for a 1-to-1 room and type 1 for a group, matching the type
        // parameter posted to /chats.
        assertEquals(0, room.getType());
        assertEquals(other, room.getOtherUserId());
        assertEquals("Pat", mHelper.getUserById(other).getName());

        // Two people: a group, whose name is asked first.
        String kimPhone = "+886" + JinkTestSupport.newNationalNumber();
        otherUser(kimPhone, "Kim");
        addDeviceContact("Kim", kimPhone);
        // Waits MIN_CLICK_INTERVAL so this click is not within that interval of the earlier click
        // on the same button.
        Thread.sleep(OnSingleClickListener.MIN_CLICK_INTERVAL);
        mActivity.findViewById(R.id.map_chat_button).performClick();
        Fragment groupPicker = fragment("FRAGMENT_ALL_CONTACT");
        ExpandableListView groupList = groupPicker.getView().findViewById(R.id.invite_contact_all_listview);
        await(() -> groupList.getExpandableListAdapter() != null, "contacts listed");
        pick(groupList, phone);
        // Two picked contacts plus this user make three members, which is why a group name is
        // asked for.
        pick(groupList, kimPhone);
        groupPicker.getView().findViewById(R.id.invite_contact_action_button).performClick();
        // A name made only of spaces creates no room, and leaves no progress dialog up.
        AlertDialog blankDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(blankDialog).getView()).setText("   ");
        // The dialog's custom view is cast to a TextView, so the name is typed straight into it.
        blankDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The latest dialog of any kind: if a progress dialog had been shown and never closed, it
        // would be the one found still showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second interval, so the action button accepts another press and shows a new name
        // dialog.
        Thread.sleep(OnSingleClickListener.MIN_CLICK_INTERVAL);
        groupPicker.getView().findViewById(R.id.invite_contact_action_button).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(nameDialog).getView()).setText("friends");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The AtomicReference carries the id found inside the first lambda over to the second
        // await.
        AtomicReference<String> groupId = new AtomicReference<>();
        await(() -> {
            groupId.set(serverRoomNamed("Friends"));
            return groupId.get() != null;
        }, "group created on the backend");
        await(() -> groupId.get().equals(openChatId()), "new group opened");
        assertEquals(1, mHelper.getChatroomById(groupId.get()).getType());
        // The title is the group name with its member count, 3.
        assertEquals("Friends (3)", ((TextView) fragment("FRAGMENT_CHAT_HISTORY").getView()
                .findViewById(R.id.chat_history_username_textview)).getText().toString());
    }

    @Test
    public void j22_groupMembersAddMuteLeave() throws Exception {
        String annPhone = "+886" + JinkTestSupport.newNationalNumber();
        String benPhone = "+886" + JinkTestSupport.newNationalNumber();
        String calPhone = "+886" + JinkTestSupport.newNationalNumber();
        String ann = otherUser(annPhone, "Ann");
        otherUser(benPhone, "Ben");
        String cal = otherUser(calPhone, "Cal");
        // Ann makes a group with this user and Ben.
        String roomId = post("/chats?user_id=" + ann + "&type=1&name=Team" + participators(mHelper.getCurrentUserPhone(), benPhone))
                .getAsJsonObject("data").get("room_id").getAsString();
        // The app learns of the room only through remote updates, so the test waits for the local
        // row.
        await(() -> mHelper.getChatroomById(roomId) != null, "group stored");

        Navigator.openFragment().chatHistory(roomId, true);
        ChatHistoryFragment chat = (ChatHistoryFragment) fragment("FRAGMENT_CHAT_HISTORY");
        View view = chat.getView();
        // The count of 3 includes the pending member.
        assertEquals("Team (3)", ((TextView) view.findViewById(R.id.chat_history_username_textview)).getText().toString());
        // Opens the user popover whose first, second and third items are used below.
        view.findViewById(R.id.chat_history_user_status_layout).performClick();

        // People: Ann (active) beside this user, Ben pending.
        view.findViewById(R.id.chat_history_user_popover_first_item_textview).performClick();
        Fragment members = childFragment(chat, "FRAGMENT_GROUP_MEMBER");
        RecyclerView memberList = members.getView().findViewById(R.id.group_member_recyclerview);
        // The adapter is null until the members load, so it is checked before its count.
        await(() -> memberList.getAdapter() != null && memberList.getAdapter().getItemCount() == 2, "active members");
        members.getView().findViewById(R.id.group_member_pending_bar_textview).performClick();
        // The pending bar switches the same RecyclerView to the one pending member.
        await(() -> memberList.getAdapter().getItemCount() == 1, "pending members");

        // Add Cal through the contact picker.
        addDeviceContact("Cal", calPhone);
        members.getView().findViewById(R.id.group_member_add_user_button).performClick();
        Fragment picker = childFragment(chat, "FRAGMENT_ALL_CONTACT");
        ExpandableListView contacts = picker.getView().findViewById(R.id.invite_contact_all_listview);
        await(() -> contacts.getExpandableListAdapter() != null, "contacts listed");
        pick(contacts, calPhone);
        picker.getView().findViewById(R.id.invite_contact_action_button).performClick();
        // serverMembers returns a copy taken under the store's lock, so it is polled afresh each
        // time.
        await(() -> serverMembers(roomId).containsKey(cal), "Cal invited");
        // After the invite, the picker removes itself from the chat's child fragment manager.
        await(() -> chat.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALL_CONTACT") == null, "picker closed");
        await(() -> systemMessages(roomId).size() == 1, "invite system message");
        // The system message names the invited user by phone number.
        assertTrue(systemMessages(roomId).get(0).contains(calPhone));
        // Back from the members list to the chat, whose popover items are still reached through
        // view.
        chat.onBackPressed();

        // Mute.
        TextView mute = view.findViewById(R.id.chat_history_user_popover_second_item_textview);
        assertEquals(mActivity.getString(R.string.mute), mute.getText().toString());
        mute.performClick();
        // The local flag changes first; the label and the Firebase flag are checked after it.
        await(() -> !mHelper.getChatroomById(roomId).isNotificationEnabled(), "muted");
        assertEquals(mActivity.getString(R.string.unmute), mute.getText().toString());
        // The notification flag is stored false under this user's own room node in Firebase.
        awaitFirebase("users/" + mMe + "/chatrooms/" + roomId + "/notification", false);
        // Muting is expected to leave this user's entry in the backend member map at true.
        assertEquals(Boolean.TRUE, serverMembers(roomId).get(mMe));

        // Leave, after the confirmation.
        view.findViewById(R.id.chat_history_user_popover_third_item_textview).performClick();
        // The confirmation is a DialogFragment in the chat's child manager, and its button is
        // inside the dialog.
        DialogFragment confirm = (DialogFragment) childFragment(chat, "LeaveGroupFragment");
        confirm.getDialog().findViewById(R.id.delete_event_dialog_positiveButton_button).performClick();
        // Leaving deletes the local room, drops this user from the backend members and closes the
        // chat screen.
        await(() -> mHelper.getChatroomById(roomId) == null, "room removed");
        assertFalse(serverMembers(roomId).containsKey(mMe));
        assertNull(openChatId());
    }

    @Test
    public void j23_callAndDirectionsFromChat() throws Exception {
        String[] chat = chatFromOther("Dan");
        Navigator.openFragment().chatHistory(chat[1], true);
        View view = fragment("FRAGMENT_CHAT_HISTORY").getView();
        view.findViewById(R.id.chat_history_user_status_layout).performClick();
        ShadowActivity activity = shadowOf(mActivity);

        view.findViewById(R.id.chat_history_user_popover_second_item_textview).performClick();
        // getNextStartedActivity returns the intent started most recently and consumes it, so the
        // later call sees only the directions intent.
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the other user's phone, chat[2], as a tel: URI.
        assertEquals("tel:" + chat[2], call.getDataString());

        // Directions only once Dan is on the map: his message brings his location.
        TextView directions = view.findViewById(R.id.chat_history_user_popover_third_item_textview);
        assertEquals(mActivity.getString(R.string.directions), directions.getText().toString());
        // Disabled because the app has no location yet for this user.
        assertFalse(directions.isEnabled());
        otherSends(chat[0], chat[1], "here", "25.03,121.56,10");
        // The bound isEnabled method is the polled condition.
        await(directions::isEnabled, "directions enabled");
        directions.performClick();
        Intent geo = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI carries latitude and longitude twice, the second time as a query followed by
        // a label in parentheses; the third value of the location string is not in it.
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:25.03,121.56?q=25.03,121.56("));
    }

    //============================================================================================
    // The app's screens

    private Fragment fragment(String tag) throws Exception {
        // Lookups in the activity's own fragment manager, unlike childFragment.
        return fragment(mActivity.getSupportFragmentManager(), tag);
    }

    private static Fragment childFragment(Fragment parent, String tag) throws Exception {
        return fragment(parent.getChildFragmentManager(), tag);
    }

    private static Fragment fragment(FragmentManager manager, String tag) throws Exception {
        // Waits until the fragment is both added and resumed, so getView() is not null; the tag is
        // the timeout message.
        await(() -> manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).isResumed(), tag);
        return manager.findFragmentByTag(tag);
    }

    private String openChatId() {
        Fragment chat = mActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CHAT_HISTORY");
        // Null when no chat screen is attached; j22 relies on this after leaving the group.
        return chat == null ? null : ((ChatHistoryFragment) chat).getCurrentDisplayChatroomId();
    }

    /**
     * The messages a chat list shows, in their order on screen.
     */
    private static MessageTable last(ExpandableListView list) {
        // The newest message on screen; an empty list makes get(-1) throw.
        return messages(list).get(messages(list).size() - 1);
    }

    private static View row(ExpandableListView list, String messageId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Walks every group and each of its children, and expects each child to be a MessageTable.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (messageId.equals(((MessageTable) adapter.getChild(g, c)).getId())) {
                    // Builds a new view with no convertView instead of using the row on screen, so
                    // only the adapter's binding is tested.
                    return adapter.getChildView(g, c, false, null, list);
                }
            }
        }
        // Fails the test when no message has the id.
        throw new AssertionError("no message " + messageId);
    }

    private List<String> systemMessages(String roomId) {
        List<String> out = new ArrayList<>();
        for (MessageTable message : mHelper.loadInitialMessages(roomId)) {
            // Only SYSTEM messages among those loadInitialMessages returns are collected, in their
            // order.
            if (message.getType() == MessageType.SYSTEM) out.add(message.getContent());
        }
        return out;
    }


    //============================================================================================
    // The other users, the backend and Firebase

    /**
     * Another user signs up on the backend; their device has written their name to Firebase.
     */
    private static String otherUser(String phone, String name) throws Exception {
        // server() is called before the request is sent.
        JinkTestSupport.server();
        // The phone is URL-encoded because a raw '+' in a query string decodes as a space.
        String id = post("/users/signup?phone=" + URLEncoder.encode(phone, "UTF-8"))
                .getAsJsonObject("data").get("id").getAsString();
        // Writes the name node the way that user's own device would.
        fb("users/" + id + "/name").setValue(name);
        return id;
    }

    /**
     * A contact of the address book who uses the app, as the contact check stored them.
     */
    private UserTable knownContact(String name) throws Exception {
        String phone = "+886" + JinkTestSupport.newNationalNumber();
        // The local row is built around the backend id, so it matches the ids the backend and
        // Firebase use.
        UserTable user = new UserTable(otherUser(phone, name));
        user.setName(name);
        user.setPhone(phone);
        // Stored locally before any chat exists, as if the contact check had found this user.
        mHelper.createOrUpdateUser(user);
        return user;
    }

    /**
     * A contact opens a 1-to-1 chat with the signed-in user (POST /chats, after which the backend
     * writes the room's nodes). Returns {their id, room id, their phone} once the app has the room.
     */
    private String[] chatFromOther(String name) throws Exception {
        UserTable other = knownContact(name);
        // Type 0 with this user's phone as the only participator makes a 1-to-1 room.
        String roomId = post("/chats?user_id=" + other.getObjectId() + "&type=0"
                + participators(mHelper.getCurrentUserPhone())).getAsJsonObject("data").get("room_id").getAsString();
        // The app has taken up the room once the contact's row holds its id.
        await(() -> roomId.equals(mHelper.getUserById(other.getObjectId()).getChatRoomId()), "chat stored");
        // Drains queued main-thread work so views built later see the room.
        idle();
        return new String[]{other.getObjectId(), roomId, other.getPhone()};
    }

    /**
     * A message written by another user's device.
     */
    private static void otherSends(String sender, String roomId, String content, String location) {
        Map<String, Object> node = new HashMap<>();
        node.put("content", content);
        node.put("sender", sender);
        // The numeric id of MessageType.MESSAGE, as the app reads it from the node.
        node.put("type", MessageType.MESSAGE.getId());
        node.put("local_timestamp", System.currentTimeMillis());
        // Firebase replaces this placeholder with the server's own time when it stores the node.
        node.put("timestamp", ServerValue.TIMESTAMP);
        // A null location is put as a null value.
        node.put("location", location);
        // push() adds a child under a new unique key, so each call writes a new message next to
        // the earlier ones.
        fb("messages/" + roomId).push().setValue(node);
    }

    private static String participators(String... phones) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String phone : phones) {
            // %5B%5D is the encoded form of "[]", so every phone is sent as one entry of a
            // participators[] array parameter.
            query.append("&participators%5B%5D=").append(URLEncoder.encode(phone, "UTF-8"));
        }
        return query.toString();
    }

    private static JsonObject post(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("jink.backend.host") + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        // getInputStream throws on an error status, which fails the test; try-with-resources
        // closes the reader.
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Callers read their values from the "data" object of the JSON reply.
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static Firebase fb(String path) {
        // child accepts slash-separated paths, so one call reaches a nested node.
        return new Firebase(DB).child(path);
    }

    /**
     * What the app wrote at a Firebase node, once it is there.
     */
    private static Object read(String path) throws Exception {
        // Passes null as the expected value to awaitFirebase; callers cast the result, to a Map
        // for object nodes.
        return awaitFirebase(path, null);
    }

    /**
     * A chat room as the backend stand-in holds it (its fields id, name, type, hostId, members).
     */
    private static Object serverRoom(String roomId) throws Exception {
        // The backend's store is a private field, read by reflection.
        Object store = field(JinkTestSupport.server(), "mStore");
        // Locking the store's monitor makes the read coordinate with any code that locks the same
        // object.
        synchronized (store) {
            // Null while the backend has no such room, which await polls on.
            return ((Map<?, ?>) field(store, "mRooms")).get(roomId);
        }
    }

    private static String serverRoomNamed(String name) throws Exception {
        Object store = field(JinkTestSupport.server(), "mStore");
        synchronized (store) {
            for (Map.Entry<?, ?> room : ((Map<?, ?>) field(store, "mRooms")).entrySet()) {
                // Returns the first room whose name matches exactly, checked case-sensitively.
                if (name.equals(field(room.getValue(), "name"))) return (String) room.getKey();
            }
        }
        // Null when no room has the name, so the caller keeps polling.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> serverMembers(String roomId) throws Exception {
        Object store = field(JinkTestSupport.server(), "mStore");
        synchronized (store) {
            // A copy made under the lock, so callers can check it while the backend goes on
            // changing; the room must already exist, or field is called on null.
            return new HashMap<>((Map<String, Boolean>) field(serverRoom(roomId), "members"));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> pushes() throws Exception {
        Object store = field(JinkTestSupport.server(), "mStore");
        synchronized (store) {
            // A snapshot of the recorded pushes, which the caller then searches freely.
            return new ArrayList<>((List<String>) field(store, "mPushes"));
        }
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        // Needed to read private fields.
        field.setAccessible(true);
        return field.get(object);
    }
}
