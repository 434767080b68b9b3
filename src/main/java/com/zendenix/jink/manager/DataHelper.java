/*
 * Wraps four collaborators built in the constructor and passes most calls straight through,
 * filling in the current user's id, and for some calls the stored location, from the LocalData
 * state it inherits. Those values are read at call time, so a sign-in or location change after
 * construction is picked up. Besides the pass-throughs, it keeps an in-memory list of status
 * messages that only this object holds, so it is lost when the helper goes away. Construction
 * order matters: the token connector and FireBaseData both call back into this helper, and destroy
 * stops only the Firebase side.
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zendenix.jink.components.AddressBook;
import com.zendenix.jink.components.backend.PushNotificationResultListener;
import com.zendenix.jink.components.backend.UserAvatarResultListener;
import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.components.network.OkhttpBase.Params;
import com.zendenix.jink.map.event.CreateEventPlace;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.SendStatus;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.StatusTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.utils.builder.StatusBuilder;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The one data entry point of the app (Utils.getDataHelper()). The local store, cache and
 * preferences come from LocalData; the backend* calls go to JinkBackend with the current user's
 * id, token and location filled in; the firebase* calls go to FireBaseData; feedback goes to
 * Zendesk and contacts to AddressBook. Results reach the activity's handler as Message codes.
 * The constructor does not touch the database, which opens on first use.
 */
public class DataHelper extends LocalData {

    /**
     * The four collaborators are set once in the constructor and not replaced anywhere in this
     * class.
     */
    private JinkBackend mJinkBackend;
    private FireBaseData mFireBaseData;
    private Zendesk mZendesk;
    private AddressBook mAddressBook;
    // Status messages of the old version; their table was dropped (DB v2), so they live here.
    private final List<StatusTable> mStatusList = new ArrayList<>();

    /**
     * FireBaseData receives this helper before mZendesk and mAddressBook are assigned, so anything
     * it reaches through the helper from its own constructor would find those two fields still
     * null.
     */
    public DataHelper(Context context, Handler activityHandler) {
        super(context, activityHandler);
        mJinkBackend = new JinkBackend(context, activityHandler);
        // The connector is asked each time it is used, so a token stored or cleared after
        // construction is seen without rebuilding JinkBackend.
        mJinkBackend.setTokenConnector(new JinkBackend.TokenConnector() {
            @Override
            public String getToken() {
                // null, as the backend's own default, while there is no session token.
                String token = DataHelper.this.getToken();
                // For example, a stored "" reaches the backend as null, and a stored "abc" is
                // passed on unchanged.
                return token.isEmpty() ? null : token;
            }
        });
        mFireBaseData = new FireBaseData(context, activityHandler, this);
        mZendesk = new Zendesk(context, activityHandler);
        mAddressBook = new AddressBook(context, activityHandler);
    }

    /**
     * Stops the Firebase listeners of this helper. The database and the preferences stay usable.
     */
    public void destroy() {
        // JinkBackend, Zendesk and AddressBook are not stopped here. removeAllListeners is a
        // separate call that also reaches FireBaseData.
        mFireBaseData.destroy();
    }

    //============================================================================================
    // TOKEN

    // The session token, "" when there is none.
    public String getToken() {
        // Shares the "USER_TOKEN" key with clearToken, so after clearToken this returns the ""
        // default and the token connector hands the backend null.
        return readString("USER_TOKEN", "");
    }

    public void clearToken() {
        clearData("USER_TOKEN");
    }

    //============================================================================================
    // BACKEND

    public void backendRegisterUser(String phone) {
        mJinkBackend.registerUser(phone);
    }

    public void backendVerifyUser(String uid, String verifyCode) {
        mJinkBackend.verifyUser(uid, verifyCode);
    }

    public void backendResendPin(String phone, boolean isCall) {
        mJinkBackend.resendPin(phone, isCall);
    }

    public void backendMigrateUser(String phone) {
        mJinkBackend.migrateUser(phone);
    }

    public void backendUpgrade() {
        mJinkBackend.upgrade();
    }

    /**
     * The user id is read at the moment of the call, so sign out before clearing the stored user,
     * or the backend gets whatever id remains.
     */
    public void backendSignOut() {
        mJinkBackend.signOut(getCurrentUserId());
    }

    public void backendSyncUser(String userId, String meetId) {
        mJinkBackend.syncUser(userId, meetId);
    }

    public void backendGetUserAvatar(String userId, UserAvatarResultListener listener) {
        mJinkBackend.getUserAvatar(userId, listener);
    }

    public void backendUpdateUserAvatar(String uid, Bitmap avatar) {
        // The bitmap is turned into a byte array by BitmapUtils before upload, so the backend
        // never sees the Bitmap itself.
        mJinkBackend.updateUserAvatar(uid, BitmapUtils.convertBitmapToByteArray(avatar));
    }

    public void backendUpdateUserName(String uid, UserTable userTable) {
        mJinkBackend.updateUserName(uid, userTable);
    }

    // The result is posted under the given message code.
    public void backendUpdateUserName(String uid, UserTable userTable, int what) {
        mJinkBackend.updateUserName(uid, userTable, what);
    }

    public void backendUpdateUserSilent(String uid, Params params) {
        mJinkBackend.updateUserSilent(uid, params);
    }

    public void backendCheckContact(ArrayList<String> phoneList) {
        // The current user's id goes in front of the phone list that the caller supplies.
        mJinkBackend.checkContacts(getCurrentUserId(), phoneList);
    }

    public void backendAddNewMeet(String phone) {
        // The location is taken from the stored state when the call is made, not when the user
        // picked the phone.
        mJinkBackend.addNewMeet(getCurrentUserId(), getLocation(), phone);
    }

    public void backendReplyInvite(String meetId, boolean isAccept) {
        mJinkBackend.replyInvite(getCurrentUserId(), meetId, isAccept);
    }

    public void backendResumeMeet(String meetId) {
        mJinkBackend.resumeMeet(getCurrentUserId(), meetId);
    }

    public void backendFinishMeet(String meetId, MeetState meetState) {
        // Same arguments as backendfinishMeetSilent below; the two differ only in which
        // JinkBackend method they reach.
        mJinkBackend.finishMeet(getCurrentUserId(), meetId, meetState);
    }

    public void backendfinishMeetSilent(String meetId, MeetState meetState) {
        mJinkBackend.finishMeetSilent(getCurrentUserId(), meetId, meetState);
    }

    public void backendAutoMeet(String meetId) {
        mJinkBackend.autoMeet(getCurrentUserId(), meetId);
    }

    public void backendAddNewChat(String title, ArrayList<String> phoneList, int chatType) {
        // The argument order differs between the two methods: this method takes the title first,
        // but createChatRoom takes the phone list before the title.
        mJinkBackend.createChatRoom(getCurrentUserId(), phoneList, title, chatType);
    }

    public void backendMuteChatRoom(String chatroomId, boolean status) {
        mJinkBackend.muteChats(getCurrentUserId(), chatroomId, status);
    }

    public void backendLeaveChat(String chatroomId) {
        mJinkBackend.leaveChat(getCurrentUserId(), chatroomId);
    }

    public void backendChatInvite(String chatroomId, ArrayList<String> phoneList) {
        mJinkBackend.chatInvite(getCurrentUserId(), chatroomId, phoneList);
    }

    /**
     * The push for a chat message that was written to Firebase. The push outcome changes nothing
     * locally: the message is already stored as sent.
     */
    public void backendSendMessageNotification(MessageTable message) {
        // The message's receiver is used as the chat room id. If no room with that id is stored
        // locally, roomType falls back to 0.
        ChatRoomTable chatRoom = getChatroomById(message.getReceiver());
        int roomType = chatRoom != null ? chatRoom.getType() : 0;
        // The message's type, content and receiver, plus the current location, all go into the
        // push request.
        mJinkBackend.sendMessageNotification(getCurrentUserId(), message.getReceiver(),
                message.getType(), getLocation(), message.getContent(), roomType,
                new PushNotificationResultListener() {
                    // Nothing to do on success, because the message was already stored before the
                    // push.
                    @Override
                    public void OnNotificationSuccess() {
                    }

                    @Override
                    public void OnNotificationFailed() {
                        // A failed push is only logged: no message is sent to the handler and the
                        // stored message is not changed.
                        Utils.printLog("Message", "push notification failed");
                    }
                });
    }

    public void backendSearchPlaces(String coordinate, String term) {
        mJinkBackend.searchPlaces(getCurrentUserId(), coordinate, term);
    }

    public void backendCreateEvent(CreateEventPlace place, String title, ArrayList<String> phoneList,
                                   long startTime) {
        mJinkBackend.createEvent(getCurrentUserId(), getLocation(), place, title, phoneList, startTime);
    }

    public void backendEditEvent(String eventId, CreateEventPlace place, String title,
                                 ArrayList<String> phoneList, long startTime) {
        // The event id comes before the user id here, while createEvent starts with the user id.
        mJinkBackend.editEvent(eventId, getCurrentUserId(), getLocation(), place, title, phoneList,
                startTime);
    }

    public void backendEventInvite(String eventId, ArrayList<String> phoneList) {
        // Here the location goes last, after the phone list, unlike createEvent and editEvent.
        mJinkBackend.eventInvite(getCurrentUserId(), eventId, phoneList, getLocation());
    }

    public void backendRetrieveEvent() {
        mJinkBackend.retrieveEvent(getCurrentUserId());
    }

    public void backendBroadcastArrive(String eventId, ArrayList<String> friendIds) {
        mJinkBackend.broadcastArrive(getCurrentUserId(), eventId, friendIds);
    }

    public void backendAddEventComment(String eventId, String content) {
        mJinkBackend.addEventComment(getCurrentUserId(), eventId, content);
    }

    //============================================================================================
    // ZENDESK

    public void zendeskSend(String email, String name, String message) {
        mZendesk.send(getCurrentUserId(), email, name, message);
    }

    //============================================================================================
    // ADDRESS BOOK

    // True when a background load of the contacts started; the list then arrives by message.
    public boolean getAddressBook(boolean isForce) {
        // A false return means no load was started, so the caller should not wait for a message.
        return mAddressBook.getAllContact(isForce);
    }

    public ArrayList<ContactGroup> getAllContacts() {
        return mAddressBook.getAllContacts();
    }

    public String getProfileName() {
        return mAddressBook.getProfileName();
    }

    public String getUserContactNameByPhone(String phone) {
        return mAddressBook.searchNameByPhone(phone);
    }

    //============================================================================================
    // FIREBASE

    public void firebaseSelfListen() {
        mFireBaseData.firebaseSelfListen();
    }

    public void firebaseRemoveSelfListener() {
        mFireBaseData.firebaseRemoveSelfListener();
    }

    public void firebaseSetUserName(String name) {
        mFireBaseData.firebaseSetUserName(name);
    }

    public void firebaseSetUserAppState(AppState appState) {
        mFireBaseData.firebaseSetUserAppState(appState);
    }

    public void firebaseSetLocation() {
        mFireBaseData.firebaseSetLocation();
    }

    public void firebaseGetOtherUserInfo(String uid, FirebaseUserDataCallback callback) {
        mFireBaseData.firebaseGetOtherUserInfo(uid, callback);
    }

    public void firebaseListenOtherUserInfo(String uid) {
        mFireBaseData.firebaseListenOtherUserInfo(uid);
    }

    public void firebaseListenOtherLocation(String uid) {
        mFireBaseData.firebaseListenOtherLocation(uid);
    }

    public void firebaseListenOtherLocationOnce(String uid) {
        mFireBaseData.firebaseListenOtherLocationOnce(uid);
    }

    public void firebaseRemoveOtherUserLocationListener(String uid) {
        mFireBaseData.firebaseRemoveOtherUserLocationListener(uid);
    }

    public void firebaseMeetListen(String meetId) {
        mFireBaseData.firebaseMeetListen(meetId);
    }

    public void firebaseRemoveMeetListener(String meetId) {
        mFireBaseData.firebaseRemoveMeetListener(meetId);
    }

    public void firebaseSetMeetActive(String meetId) {
        mFireBaseData.firebaseSetMeetActive(meetId);
    }

    public void firebaseSetMeetStart(String meetId) {
        mFireBaseData.firebaseSetMeetStart(meetId);
    }

    public void firebaseMeetResume(String meetId) {
        mFireBaseData.firebaseMeetResume(meetId);
    }

    public void firebaseOnMeetActivated(String otherUid, String meetId) {
        mFireBaseData.firebaseOnMeetActivated(otherUid, meetId);
    }

    public void firebaseOnMeetFinished(String meetId, String otherUid) {
        mFireBaseData.firebaseOnMeetFinished(meetId, otherUid);
    }

    public void firebaseRemoveUserMeetNode(String meetId) {
        mFireBaseData.firebaseRemoveUserMeetNode(meetId);
    }

    public void firebaseAddChatroomListener(String chatroomId, long readTime) {
        mFireBaseData.firebaseAddChatroomListener(chatroomId, readTime);
    }

    public void firebaseChangeChatroomListener(String chatroomId) {
        mFireBaseData.firebaseChangeChatroomListener(chatroomId);
    }

    public void firebaseAddChatroomMessageListener(String chatroomId, long fromTime) {
        mFireBaseData.firebaseAddChatroomMessageListener(chatroomId, fromTime);
    }

    public void firebaseClearChatroomListener(String chatroomId) {
        mFireBaseData.firebaseClearChatroomListener(chatroomId);
    }

    public void firebaseRemoveChatroomNode(String chatroomId) {
        mFireBaseData.firebaseRemoveChatroomNode(chatroomId);
    }

    public void firebaseChangeChatroomNotification(String chatroomId, boolean enabled) {
        mFireBaseData.firebaseChangeChatroomNotification(chatroomId, enabled);
    }

    public void firebaseChangeChatroomPresentState(String chatroomId) {
        mFireBaseData.firebaseChangeChatroomPresentState(chatroomId);
    }

    public void firebaseUpdateChatroomReadtime(String chatroomId, long readTime) {
        mFireBaseData.firebaseUpdateChatroomReadtime(chatroomId, readTime);
    }

    public void firebaseSendNewMessage(MessageTable message) {
        mFireBaseData.firebaseSendNewMessage(message);
    }

    public void firebaseSendNewMessageWithoutReturn(MessageTable message) {
        mFireBaseData.firebaseSendNewMessageWithoutReturn(message);
    }

    public void firebaseAddEventListener(String eventId, String inviterId) {
        mFireBaseData.firebaseAddEventListener(eventId, inviterId);
    }

    public void firebaseAddEventInfoListener(String eventId) {
        mFireBaseData.firebaseAddEventInfoListener(eventId);
    }

    public void firebaseAddEventMessageListener(String eventId, long fromTime) {
        mFireBaseData.firebaseAddEventMessageListener(eventId, fromTime);
    }

    public void firebaseAddEventComment(EventCommentTable comment) {
        mFireBaseData.firebaseAddEventComment(comment);
    }

    public void firebaseChangeEventPresent(String eventId, int present) {
        mFireBaseData.firebaseChangeEventPresent(eventId, present);
    }

    public void firebaseRemoveEventListeners(String eventId) {
        mFireBaseData.firebaseRemoveEventListeners(eventId);
    }

    public void firebaseRemoveUserEventNode(String eventId) {
        mFireBaseData.firebaseRemoveUserEventNode(eventId);
    }

    public void removeAllListeners() {
        mFireBaseData.removeAllListeners();
    }

    //============================================================================================
    // OLD VERSION: status messages and the invite hub's chat redirect

    public void createOrUpdateStatus(StatusTable status) {
        // Duplicates are judged by StatusTable.equals. An equal entry already in the list stays as
        // it is and is not replaced by the new object.
        if (!mStatusList.contains(status)) {
            mStatusList.add(status);
        }
    }

    public StatusTable getLastStatusByUser(String eventId, String userId) {
        // Scans from the end so that the entry added most recently wins. eventId and userId must
        // be non-null, because equals is called on them.
        for (int i = mStatusList.size() - 1; i >= 0; i--) {
            StatusTable status = mStatusList.get(i);
            if (eventId.equals(status.getEventId()) && userId.equals(status.getUserObjectId())) {
                return status;
            }
        }
        return null;
    }

    // Oldest first.
    public List<StatusTable> getStatusByEventId(String eventId) {
        // Builds a new list on each call, in the order the entries were added, so the caller may
        // change it without affecting mStatusList.
        List<StatusTable> list = new ArrayList<>();
        for (StatusTable status : mStatusList) {
            if (eventId.equals(status.getEventId())) {
                list.add(status);
            }
        }
        return list;
    }

    public void firebaseSendStatus(List<SendStatus> selected, String status, boolean preloaded) {
        // Ids start at the current time in milliseconds and go up by one per entry. For example,
        // three selections at time 1000 get the ids 1000, 1001 and 1002, so they stay distinct
        // within one call. An empty selection posts nothing.
        long id = System.currentTimeMillis();
        for (SendStatus sendStatus : selected) {
            StatusTable table = new StatusBuilder().setId(id++).setEventId(sendStatus.getEventId())
                    .setUserId(getCurrentUserId()).setMessage(status).setCreatedAt(new Date())
                    .commitAndBuild();
            // Each built status is only posted to the activity handler. It is not added to
            // mStatusList here, so getStatusByEventId does not see it unless createOrUpdateStatus
            // is called with it.
            mActivityHandler.obtainMessage(Const.ACTION_ADD_MESSAGE_TO_HISTORY, table).sendToTarget();
        }
    }

    // Opens the chat with the user of this phone, or creates the private chat room.
    public void redirectToChatroom(String phone) {
        // Copied into an ArrayList because Collections.singletonList is fixed-size, and
        // backendAddNewChat takes an ArrayList.
        ArrayList<String> phones = new ArrayList<>(Collections.singletonList(phone));
        String chatroomId = checkIfChatroomExists(phones);
        if (chatroomId != null) {
            // An existing room is opened right away, with no backend call.
            Navigator.openFragment().chatHistory(chatroomId, true);
        } else {
            // Creates a room with no title and chat type 0. In this branch nothing is opened here.
            backendAddNewChat(null, phones, 0);
        }
    }
}
