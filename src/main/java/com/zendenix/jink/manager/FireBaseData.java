/*
 * Connects the app to a Firebase realtime database and turns what it reads into messages for the
 * supplied Handler. Setters write the current user's nodes, and a shared completion listener posts
 * any failure. Continuous listeners go through a keyed registry (listen, unlisten, unlistenAll),
 * which attaches each key once and detaches by exact key or by prefix such as "self/" or
 * "room/{id}/"; one-shot reads skip the registry. The self listener fills per-room read-time and
 * notification caches, which later room loads and incoming messages consult. Message sends store a
 * row as in progress and track it by key, so the message listener and the write's completion
 * update that same row. A static flag mirrors ".info/connected".
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.ErrorConstants;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.utils.builder.EventCommentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The realtime part of DataHelper, on the Firebase client. Listeners turn what they read into the
 * activity handler's messages; writes go to the nodes below. The database root is the system
 * property "jink.firebase.url", by default https://realtime-db.example/.
 *
 * <pre>
 * .info/connected                              isConnected(), FIREBASE_CONNECTION_CHANGED
 * users/{uid}/name                             own name; others: ON_RECEIVE_OTHER_NAME_CHANGE
 * users/{uid}/avatar                           avatar url; others: ON_RECEIVE_OTHER_AVATAR_CHANGE
 * users/{uid}/location/{position, updated_at}  "lat,lng,accuracy", ms; ON_RECEIVE_LOCATION_CHANGE,
 *                                              ON_RECEIVE_INVITE_LOCATION
 * users/{uid}/app_state                        AppState name; ON_RECEIVE_OTHER_APPSTATE_CHANGE
 * users/{uid}/token                            ON_RECEIVE_TOKEN_CHANGE
 * users/{uid}/meets/{meetId}/{state, host, participator, chatroom}          ON_NEW_MEET
 * users/{uid}/chatrooms/{roomId}/{read_time, notification}                   ON_NEW_CHAT
 * users/{uid}/events/{eventId}/{inviter}                                     ON_NEW_EVENT
 * meets/{meetId}/{state, host, participator, chatroom, met_time, paused}
 *                                              ON_RECEIVE_MEET_STATE_CHANGE, _MEET_MET, _MEET_PAUSE
 * chatrooms/{roomId}/{name, type, img_url, created_at, updated_at}          ON_CHAT_ROOM_INFO_LOADED
 * chatrooms/{roomId}/members/{uid}             "active" | "pending"; ON_CHAT_ROOM_USER_CHANGED
 * messages/{roomId}/{messageId}/{content, sender, type, params, local_timestamp, timestamp,
 *                                location}     ON_RECEIVE_CHAT_MESSAGE
 * events/{eventId}/info/{title, host_id, start_at, end_at, create_at, update_at, destination_name,
 *                        destination_address, destination_location, is_public, cover_url}
 *                                              ON_EVENT_DATA_LOADED, ON_EVENT_DATA_INFO_CHANGE
 * events/{eventId}/participants/{uid}/{present 0|1|2, name, avatar}
 *                                              ON_EVENT_DATA_PARTICIAPTOR_CHANGE
 * event_comments/{eventId}/{commentId}/{sender, content, timestamp}          ON_EVENT_NEW_COMMENT
 * </pre>
 * Times are epoch milliseconds. Chat room member lists and event user lists are passed on as
 * comma-separated ids, without the current user for chat rooms.
 */
public class FireBaseData {

    /**
     * Used only when the "jink.firebase.url" system property is not set.
     */
    private static final String DEFAULT_URL = "https://realtime-db.example/";

    /**
     * Static and volatile so isConnected can be read from any thread without an instance. Every
     * instance's connection listener writes it, and the last write wins.
     */
    private static volatile boolean sConnected = false;

    /**
     * Receives every what/obj pair built by post; each message is delivered on this handler's
     * looper.
     */
    private final Handler mHandler;
    /**
     * Supplies the current user's id, name and location, plus the local message store and the
     * backend push request.
     */
    private final DataHelper mDataHelper;
    private final Firebase mRoot;
    private final Firebase mConnectedRef;
    /**
     * Kept so destroy can detach it. It is not in mListeners, so removeAllListeners leaves it
     * attached.
     */
    private final ValueEventListener mConnectionListener;

    // Listeners by key, so each is attached once and can be detached by its caller. Some callers
    // run on worker threads, so the registry is used under the object's lock.
    private final HashMap<String, Registration> mListeners = new HashMap<>();
    // The current user's read time and notification flag per chat room, from the self node.
    private final HashMap<String, Long> mReadTimes = new HashMap<>();
    /**
     * A room with no entry counts as having notifications enabled in firebaseAddChatroomListener.
     */
    private final HashMap<String, Boolean> mNotifications = new HashMap<>();
    // Messages written and not yet confirmed, so the listener hands on the row whose status the
    // confirmation sets.
    private final HashMap<String, MessageTable> mSending = new HashMap<>();

    public FireBaseData(Context context, Handler handler, DataHelper dataHelper) {
        // The Firebase client needs the Android context before any Firebase reference is created,
        // so this comes first.
        Firebase.setAndroidContext(context);
        mHandler = handler;
        mDataHelper = dataHelper;
        mRoot = new Firebase(System.getProperty("jink.firebase.url", DEFAULT_URL));
        mConnectedRef = mRoot.child(".info/connected");
        // Attached in the constructor, so sConnected starts tracking the connection as soon as an
        // instance exists.
        mConnectionListener = new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Boolean.TRUE.equals treats a null or non-boolean value as disconnected.
                sConnected = Boolean.TRUE.equals(snapshot.getValue());
                post(Const.FIREBASE_CONNECTION_CHANGED, sConnected);
            }
        };
        mConnectedRef.addValueEventListener(mConnectionListener);
    }

    /**
     * False until the first .info/connected callback arrives, and the last reported value after
     * that.
     */
    public static boolean isConnected() {
        return sConnected;
    }

    public static void reconnect() {
        // Static client call, so it resumes the connection for every Firebase reference in the
        // process, not only this instance's.
        Firebase.goOnline();
    }

    //============================================================================================
    // SELF

    public void firebaseSelfListen() {
        String me = mDataHelper.getCurrentUserId();
        // Before sign-in nothing is attached. Every key starts with "self/", so
        // firebaseRemoveSelfListener detaches all four together, and calling this again while
        // attached changes nothing.
        if (me == null) {
            return;
        }
        Firebase self = user(me);
        // Both added and changed post the same ON_NEW_MEET message, so a state change on a known
        // meet is re-posted in full. postNewMeet drops entries that have no numeric state.
        listen("self/meets", self.child("meets"), new Children() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                postNewMeet(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
                postNewMeet(snapshot);
            }
        });
        listen("self/chatrooms", self.child("chatrooms"), new Children() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                // The cache is filled before posting so the posted read time comes from this
                // snapshot. A room with no read_time posts 0, not null, because number() returns
                // 0.
                keepChatroomSettings(snapshot);
                post(Const.ON_NEW_CHAT, new Object[]{snapshot.getKey(),
                        mReadTimes.get(snapshot.getKey())});
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
                // A changed room only refreshes the caches; no message is posted.
                keepChatroomSettings(snapshot);
            }
        });
        listen("self/events", self.child("events"), new Children() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                // The inviter is null when the node has no inviter child.
                post(Const.ON_NEW_EVENT, new Object[]{snapshot.getKey(),
                        string(snapshot, "inviter")});
            }
        });
        listen("self/token", self.child("token"), new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or deleted token gives a null value, and nothing is posted.
                if (snapshot.getValue() != null) {
                    post(Const.ON_RECEIVE_TOKEN_CHANGE, snapshot.getValue().toString());
                }
            }
        });
    }

    public void firebaseRemoveSelfListener() {
        unlistenAll("self/");
    }

    public void firebaseSetUserName(String name) {
        // Success is silent; a failure posts FIREBASE_SET_VAULE_FAIL through mWriteListener.
        user(mDataHelper.getCurrentUserId()).child("name").setValue(name, mWriteListener);
    }

    public void firebaseSetUserAppState(AppState appState) {
        // The activity reports its state on every stop, also before anyone has signed in.
        if (mDataHelper.getCurrentUserId() == null) {
            return;
        }
        Firebase ref = user(mDataHelper.getCurrentUserId()).child("app_state");
        // The onDisconnect write is registered before the state is set, so the server stores the
        // disconnect state when this client's connection drops. It is registered again on every
        // call.
        ref.onDisconnect().setValue(AppState.disconnect.toString());
        ref.setValue(appState.toString(), mWriteListener);
    }

    public void firebaseSetLocation() {
        Map<String, Object> location = new HashMap<>();
        // The position is the string form from LocationUtils, the same text postLocation later
        // passes on unparsed.
        location.put("position", LocationUtils.convertLocationToString(mDataHelper.getLocation()));
        // The server replaces this placeholder with its own epoch milliseconds, so updated_at
        // follows the server clock, not the device clock.
        location.put("updated_at", ServerValue.TIMESTAMP);
        user(mDataHelper.getCurrentUserId()).child("location").setValue(location, mWriteListener);
    }

    //============================================================================================
    // OTHER USERS

    public void firebaseGetOtherUserInfo(final String uid, final FirebaseUserDataCallback callback) {
        // A one-shot read of the whole user node, outside the registry. The callback runs even
        // when the node is absent, and then gets a UserTable with only the id set.
        user(uid).addListenerForSingleValueEvent(new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserTable userTable = new UserTable();
                userTable.setObjectId(uid);
                userTable.setName(string(snapshot, "name"));
                userTable.setAvatarUrl(string(snapshot, "avatar"));
                callback.onUserDataObtain(userTable);
            }
        });
    }

    public void firebaseListenOtherUserInfo(final String uid) {
        // Keyed per uid, so repeated calls attach one listener each. No prefix used by unlistenAll
        // matches "name/" or "avatar/", so only removeAllListeners or destroy detach these.
        listen("name/" + uid, user(uid).child("name"), new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    post(Const.ON_RECEIVE_OTHER_NAME_CHANGE,
                            new Object[]{uid, snapshot.getValue().toString()});
                }
            }
        });
        listen("avatar/" + uid, user(uid).child("avatar"), new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    post(Const.ON_RECEIVE_OTHER_AVATAR_CHANGE,
                            new Object[]{uid, snapshot.getValue().toString()});
                }
            }
        });
    }

    public void firebaseListenOtherLocation(final String uid) {
        // The key "location/{uid}" is shared with firebaseOnMeetActivated. Both callers use one
        // listener, and either firebaseOnMeetFinished or firebaseRemoveOtherUserLocationListener
        // detaches it for both.
        listen("location/" + uid, user(uid).child("location"), new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                postLocation(Const.ON_RECEIVE_LOCATION_CHANGE, uid, snapshot);
            }
        });
    }

    public void firebaseListenOtherLocationOnce(final String uid) {
        // Read once and posted as ON_RECEIVE_INVITE_LOCATION. It is not in the registry, so it
        // cannot be cancelled.
        user(uid).child("location").addListenerForSingleValueEvent(new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                postLocation(Const.ON_RECEIVE_INVITE_LOCATION, uid, snapshot);
            }
        });
    }

    public void firebaseRemoveOtherUserLocationListener(String uid) {
        unlisten("location/" + uid);
    }

    //============================================================================================
    // MEETS

    public void firebaseMeetListen(final String meetId) {
        listen("meet/" + meetId, meet(meetId), new Value() {
            // The last values passed on, so each change is posted once.
            private Object mState, mMetTime, mPaused;

            // The remembered values start as null, so the first snapshot posts every field that is
            // present with the right type. Removing a field does not reset its memory. For
            // example, state 1, then deleted, then 1 again posts only the first 1.
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object state = snapshot.child("state").getValue();
                // Compared with equals, so a snapshot fired for a change to another field does not
                // re-post an unchanged state. A Long 1 and a Double 1.0 count as different.
                if (state instanceof Number && !state.equals(mState)) {
                    mState = state;
                    post(Const.ON_RECEIVE_MEET_STATE_CHANGE,
                            new Object[]{meetId, ((Number) state).intValue()});
                }
                Object metTime = snapshot.child("met_time").getValue();
                if (metTime instanceof Number && !metTime.equals(mMetTime)) {
                    mMetTime = metTime;
                    post(Const.ON_RECEIVE_MEET_MET,
                            new Object[]{meetId, ((Number) metTime).longValue()});
                }
                Object paused = snapshot.child("paused").getValue();
                // Only a Boolean is posted. A deleted paused node reads as null, which is ignored,
                // and mPaused keeps the last value.
                if (paused instanceof Boolean && !paused.equals(mPaused)) {
                    mPaused = paused;
                    post(Const.ON_RECEIVE_MEET_PAUSE, new Object[]{meetId, paused});
                }
            }
        });
    }

    public void firebaseRemoveMeetListener(String meetId) {
        // Detaches only the meet node listener. The other user's location and app-state listeners
        // are removed by firebaseOnMeetFinished.
        unlisten("meet/" + meetId);
    }

    public void firebaseSetMeetActive(String meetId) {
        meet(meetId).child("state").setValue(MeetState.ACTIVE.getId(), mWriteListener);
    }

    public void firebaseSetMeetStart(String meetId) {
        meet(meetId).child("state").setValue(MeetState.START.getId(), mWriteListener);
    }

    public void firebaseMeetResume(String meetId) {
        // Clears the pause flag. The meet listener then posts ON_RECEIVE_MEET_PAUSE with false
        // only if it last saw true.
        meet(meetId).child("paused").setValue(false, mWriteListener);
    }

    /**
     * A running meet follows the other user's location and app state until it finishes.
     */
    public void firebaseOnMeetActivated(final String otherUid, final String meetId) {
        firebaseListenOtherLocation(otherUid);
        // The key includes the meet id, so two meets with the same user keep separate app-state
        // listeners. The posted array puts the state first and the meet id second, unlike the
        // id-first arrays posted elsewhere.
        listen("app_state/" + meetId + "/" + otherUid, user(otherUid).child("app_state"),
                new Value() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            post(Const.ON_RECEIVE_OTHER_APPSTATE_CHANGE,
                                    new Object[]{snapshot.getValue().toString(), meetId});
                        }
                    }
                });
    }

    public void firebaseOnMeetFinished(String meetId, String otherUid) {
        // The location key does not include the meet, so finishing any meet stops location updates
        // for that user for every caller.
        unlisten("location/" + otherUid);
        unlisten("app_state/" + meetId + "/" + otherUid);
    }

    public void firebaseRemoveUserMeetNode(String meetId) {
        // Removes only the current user's reference to the meet; meets/{meetId} itself stays.
        user(mDataHelper.getCurrentUserId()).child("meets").child(meetId).removeValue();
    }

    //============================================================================================
    // CHAT ROOMS

    public void firebaseAddChatroomListener(final String chatroomId, final long readTime) {
        // A one-shot read outside the registry. The readTime argument, not the cached one, becomes
        // the room's last message timestamp.
        mRoot.child("chatrooms").child(chatroomId).addListenerForSingleValueEvent(new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    return;
                }
                String[] members = members(snapshot.child("members"));
                ChatRoomTable chatRoom = new ChatRoomTable();
                chatRoom.setId(chatroomId);
                chatRoom.setName(string(snapshot, "name"));
                // A missing type reads as 0, so such a room takes the one-to-one branch below.
                chatRoom.setType((int) number(snapshot, "type"));
                chatRoom.setImgUrl(string(snapshot, "img_url"));
                chatRoom.setCreatedAt(number(snapshot, "created_at"));
                chatRoom.setUpdatedAt(number(snapshot, "updated_at"));
                chatRoom.setActiveUsers(members[0]);
                chatRoom.setPendingUsers(members[1]);
                // members[0] is the whole comma-joined active list, which is a single id only when
                // one other member is active. Example: members {me: "active", u2: "pending"} gives
                // active null, so the other user is u2.
                if (chatRoom.getType() == 0) {
                    chatRoom.setOtherUserId(members[0] != null ? members[0] : members[1]);
                }
                Boolean notification = mNotifications.get(chatroomId);
                // Until the self listener has delivered this room, there is no cached flag and
                // notifications count as enabled.
                chatRoom.setNotificationEnabled(notification == null || notification);
                chatRoom.setLastMessageTimestamp(readTime);
                chatRoom.setIsChatRoomCreated(true);
                post(Const.ON_CHAT_ROOM_INFO_LOADED, chatRoom);
            }
        });
    }

    public void firebaseChangeChatroomListener(final String chatroomId) {
        // A value listener on the whole members node, so every change re-posts the full active and
        // pending lists, not a difference.
        listen("room/" + chatroomId + "/members", chatroom(chatroomId).child("members"),
                new Value() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String[] members = members(snapshot);
                        post(Const.ON_CHAT_ROOM_USER_CHANGED,
                                new Object[]{chatroomId, members[0], members[1]});
                    }
                });
    }

    public void firebaseAddChatroomMessageListener(final String chatroomId, long fromTime) {
        // startAt(fromTime + 1) skips the message at exactly fromTime. For example, fromTime 1000
        // delivers messages from 1001 on. The key is fixed per room, so a second call with another
        // fromTime is ignored while the first listener is attached.
        Query query = mRoot.child("messages").child(chatroomId).orderByChild("timestamp")
                .startAt(fromTime + 1);
        listen("room/" + chatroomId + "/messages", query, new Children() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                // readMessage reuses the row held in mSending or the stored row when there is one,
                // so this post can carry an existing object.
                post(Const.ON_RECEIVE_CHAT_MESSAGE, new Object[]{
                        readMessage(chatroomId, snapshot), string(snapshot, "location")});
            }

            // A message sent from here changes when the server sets its time in place of the
            // local estimate, so the stored message and the room's load timestamp get that time.
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
                // Changes to other users' messages are ignored; only the current user's own
                // messages are handed on again with their server time.
                if (mDataHelper.getCurrentUserId().equals(string(snapshot, "sender"))) {
                    onChildAdded(snapshot, previous);
                }
            }
        });
    }

    public void firebaseClearChatroomListener(String chatroomId) {
        // The "room/{id}/" prefix removes both the members and the messages listeners. The info
        // read is one-shot, so it has nothing to detach.
        unlistenAll("room/" + chatroomId + "/");
    }

    public void firebaseRemoveChatroomNode(String chatroomId) {
        user(mDataHelper.getCurrentUserId()).child("chatrooms").child(chatroomId).removeValue();
    }

    public void firebaseChangeChatroomNotification(String chatroomId, boolean enabled) {
        // The cache is updated before the write, so a later firebaseAddChatroomListener sees the
        // new flag even before the round trip.
        mNotifications.put(chatroomId, enabled);
        user(mDataHelper.getCurrentUserId()).child("chatrooms").child(chatroomId)
                .child("notification").setValue(enabled, mWriteListener);
    }

    /**
     * The current user has loaded the room, so they count as an active member.
     */
    public void firebaseChangeChatroomPresentState(String chatroomId) {
        // members() treats any value other than "pending" as active, so this moves the user into
        // the active list.
        chatroom(chatroomId).child("members").child(mDataHelper.getCurrentUserId())
                .setValue("active", mWriteListener);
    }

    public void firebaseUpdateChatroomReadtime(String chatroomId, long readTime) {
        // The cache is updated first, so readMessage marks later-arriving messages at or before
        // this time as read.
        mReadTimes.put(chatroomId, readTime);
        user(mDataHelper.getCurrentUserId()).child("chatrooms").child(chatroomId)
                .child("read_time").setValue(readTime, mWriteListener);
    }

    /**
     * Writes the message, with a new id when it has none, and stores it as sending. Once Firebase
     * confirms the write, its status becomes success or failed, the chat is told, and the push
     * notification for the other members is requested.
     */
    public void firebaseSendNewMessage(MessageTable message) {
        writeMessage(message, true);
    }

    /**
     * As firebaseSendNewMessage, with no return message and no push notification.
     */
    public void firebaseSendNewMessageWithoutReturn(MessageTable message) {
        writeMessage(message, false);
    }

    //============================================================================================
    // EVENTS

    public void firebaseAddEventListener(final String eventId, final String inviterId) {
        // A one-shot read of the whole event. Without an info child nothing is posted.
        event(eventId).addListenerForSingleValueEvent(new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.child("info").exists()) {
                    return;
                }
                EventTable eventTable = readEvent(eventId, snapshot.child("info"));
                // readParticipants also fills the accept, decline and no-response lists on
                // eventTable as a side effect.
                ArrayList<UserTable> users = readParticipants(eventTable,
                        snapshot.child("participants"));
                post(Const.ON_EVENT_DATA_LOADED, new Object[]{eventTable, users, inviterId});
            }
        });
    }

    public void firebaseAddEventInfoListener(final String eventId) {
        // All three keys share the "event/{id}/" prefix, so firebaseRemoveEventListeners detaches
        // info, participants and comments together.
        listen("event/" + eventId + "/info", event(eventId).child("info"), new Value() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    post(Const.ON_EVENT_DATA_INFO_CHANGE, readEvent(eventId, snapshot));
                }
            }
        });
        listen("event/" + eventId + "/participants", event(eventId).child("participants"),
                new Value() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // This EventTable carries only the id and the three participant lists;
                        // every other field keeps its default.
                        EventTable eventTable = new EventTable();
                        eventTable.setObjectId(eventId);
                        ArrayList<UserTable> users = readParticipants(eventTable, snapshot);
                        post(Const.ON_EVENT_DATA_PARTICIAPTOR_CHANGE,
                                new Object[]{eventTable, users});
                    }
                });
    }

    /**
     * Incoming comments are stored here, as the screens read them from the local table.
     */
    public void firebaseAddEventMessageListener(final String eventId, long fromTime) {
        Query query = mRoot.child("event_comments").child(eventId).orderByChild("timestamp")
                .startAt(fromTime);
        listen("event/" + eventId + "/comments", query, new Children() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                EventCommentTable comment = new EventCommentBuilder(snapshot.getKey())
                        .setEventId(eventId)
                        .setSender(string(snapshot, "sender"))
                        .setContent(string(snapshot, "content"))
                        .setTimeStamp(number(snapshot, "timestamp"))
                        .commitAndBuild();
                post(Const.ON_EVENT_NEW_COMMENT, comment);
            }
        });
    }

    public void firebaseAddEventComment(EventCommentTable comment) {
        Firebase comments = mRoot.child("event_comments").child(comment.getEventId());
        // push creates a fresh child key; an existing id rewrites that comment in place.
        Firebase ref = comment.getId() == null ? comments.push() : comments.child(comment.getId());
        Map<String, Object> node = new HashMap<>();
        node.put("sender", comment.getSender());
        node.put("content", comment.getContent());
        // The comment's own timestamp is written, not a server value, so ordering follows the
        // sender's clock.
        node.put("timestamp", comment.getTimeStamp());
        ref.setValue(node, mWriteListener);
    }

    /**
     * Writes the current user's answer: 0 no answer, 1 going, 2 not going.
     */
    public void firebaseChangeEventPresent(String eventId, int present) {
        Map<String, Object> node = new HashMap<>();
        // updateChildren changes only present and name, and keeps the participant's avatar and any
        // other children.
        node.put("present", present);
        node.put("name", mDataHelper.getCurrentUserName());
        event(eventId).child("participants").child(mDataHelper.getCurrentUserId())
                .updateChildren(node, mWriteListener);
    }

    public void firebaseRemoveEventListeners(String eventId) {
        // The prefix matches the info, participants and comments keys of this event only.
        unlistenAll("event/" + eventId + "/");
    }

    public void firebaseRemoveUserEventNode(String eventId) {
        user(mDataHelper.getCurrentUserId()).child("events").child(eventId).removeValue();
    }

    //============================================================================================
    // LIFETIME

    public synchronized void removeAllListeners() {
        // Each listener is detached before the map is cleared. The connection listener is not in
        // the map and stays until destroy.
        for (Registration registration : mListeners.values()) {
            registration.remove();
        }
        mListeners.clear();
    }

    public void destroy() {
        removeAllListeners();
        // Detached last, so connection changes keep posting until the registry is empty.
        mConnectedRef.removeEventListener(mConnectionListener);
    }

    //============================================================================================
    // HELPERS

    private Firebase user(String uid) {
        return mRoot.child("users").child(uid);
    }

    private Firebase meet(String meetId) {
        return mRoot.child("meets").child(meetId);
    }

    private Firebase chatroom(String chatroomId) {
        return mRoot.child("chatrooms").child(chatroomId);
    }

    private Firebase event(String eventId) {
        return mRoot.child("events").child(eventId);
    }

    private void post(int what, Object obj) {
        // obtainMessage fills what and obj; sendToTarget queues it on mHandler.
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    private void postNewMeet(DataSnapshot snapshot) {
        // Entries without a numeric state, such as a partly written meet, are not posted.
        Object state = snapshot.child("state").getValue();
        if (state instanceof Number) {
            post(Const.ON_NEW_MEET, new Object[]{snapshot.getKey(), ((Number) state).intValue(),
                    string(snapshot, "host"), string(snapshot, "participator"),
                    string(snapshot, "chatroom")});
        }
    }

    private void postLocation(int what, String uid, DataSnapshot snapshot) {
        String position = string(snapshot, "position");
        // Without a position nothing is posted. A missing updated_at is sent as 0.
        if (position != null) {
            post(what, new Object[]{uid, position, number(snapshot, "updated_at")});
        }
    }

    private void keepChatroomSettings(DataSnapshot snapshot) {
        // A missing read_time stores 0, not null. readMessage then marks as read only messages
        // whose server time is 0 or less.
        mReadTimes.put(snapshot.getKey(), number(snapshot, "read_time"));
        Object notification = snapshot.child("notification").getValue();
        // A notification value that is not a Boolean leaves the previously cached flag in place.
        if (notification instanceof Boolean) {
            mNotifications.put(snapshot.getKey(), (Boolean) notification);
        }
    }

    /**
     * Splits a members node into {active ids, pending ids} without the current user, each
     * comma-separated or null when empty.
     */
    private String[] members(DataSnapshot snapshot) {
        String me = mDataHelper.getCurrentUserId();
        List<String> active = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        for (DataSnapshot member : snapshot.getChildren()) {
            // When no user is signed in, me is null and equals(null) is false, so nobody is
            // skipped.
            if (member.getKey().equals(me)) {
                continue;
            }
            // Only the exact string "pending" counts as pending. Example: {a: "active", b:
            // "pending", me: "active"} gives {"a", "b"}.
            if ("pending".equals(member.getValue())) {
                pending.add(member.getKey());
            } else {
                active.add(member.getKey());
            }
        }
        return new String[]{join(active), join(pending)};
    }

    /**
     * A message already stored keeps its status and read flag; a new one is a delivered message,
     * read when it is the current user's own or not newer than the room's read time.
     */
    private MessageTable readMessage(String chatroomId, DataSnapshot snapshot) {
        String sender = string(snapshot, "sender");
        long serverTime = number(snapshot, "timestamp");
        // A row still being sent is preferred, so the same object that the completion listener
        // later updates gets the server time. Otherwise the stored row is looked up.
        MessageTable message = mSending.containsKey(snapshot.getKey())
                ? mSending.get(snapshot.getKey()) : mDataHelper.getSingleMessageById(snapshot.getKey());
        // A new row counts as read when there is no sender, when it is the user's own, or when its
        // server time is at or before the cached read time. Example: with read time 2000, another
        // user's message at 1500 is read, one at 2500 is unread, and with no cached time it is
        // unread.
        if (message == null) {
            message = new MessageTable();
            message.setId(snapshot.getKey());
            message.setStatus(MessageStatus.SUCCESS);
            Long readTime = mReadTimes.get(chatroomId);
            message.setRead(sender == null || sender.equals(mDataHelper.getCurrentUserId())
                    || (readTime != null && serverTime <= readTime));
        }
        // An existing row is overwritten with the snapshot's fields but keeps its status and read
        // flag.
        message.setContent(string(snapshot, "content"));
        message.setSender(sender);
        message.setReceiver(chatroomId);
        // A missing type is looked up as 0.
        message.setType(MessageType.find((int) number(snapshot, "type")));
        message.setParams(string(snapshot, "params"));
        message.setLocalTimeStamp(number(snapshot, "local_timestamp"));
        message.setServerTimeStamp(serverTime);
        return message;
    }

    private void writeMessage(final MessageTable message, final boolean withReturn) {
        final String chatroomId = message.getReceiver();
        Firebase messages = mRoot.child("messages").child(chatroomId);
        // The id is taken from push before the write, so the listener and the completion handler
        // can both find the row in mSending by that key.
        Firebase ref = message.getId() == null ? messages.push() : messages.child(message.getId());
        message.setId(ref.getKey());
        message.setStatus(MessageStatus.IN_PROGRESS);
        mDataHelper.createOrUpdateMessage(message);
        // Added before setValue, because Firebase raises child-added for a local write before the
        // server confirms it, and readMessage must find this row then.
        mSending.put(message.getId(), message);

        Location location = mDataHelper.getLocation();
        Map<String, Object> node = new HashMap<>();
        node.put("content", message.getContent());
        node.put("sender", message.getSender());
        node.put("type", message.getType().getId());
        node.put("params", message.getParams());
        node.put("local_timestamp", message.getLocalTimeStamp());
        // The first local event carries the client's estimate. The server value arrives later
        // through onChildChanged.
        node.put("timestamp", ServerValue.TIMESTAMP);
        // A null map value leaves location absent from the written node.
        node.put("location", location != null ? LocationUtils.convertLocationToString(location) : null);
        ref.setValue(node, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase firebase) {
                MessageStatus status = error == null ? MessageStatus.SUCCESS : MessageStatus.FAILED;
                // Removed first, so later snapshots of this message fall back to the stored-row
                // lookup.
                mSending.remove(message.getId());
                // The message listener has handed on this same row, with the server time.
                message.setStatus(status);
                mDataHelper.createOrUpdateMessage(message);
                // Without a return, the status is still saved, but nothing is posted and no push
                // is requested.
                if (withReturn) {
                    post(Const.ACTION_MESSAGE_SEND_RETURN, new Object[]{chatroomId, message});
                    if (error == null) {
                        // Requested only after a successful write.
                        mDataHelper.backendSendMessageNotification(message);
                    }
                }
            }
        });
    }

    private EventTable readEvent(String eventId, DataSnapshot info) {
        EventTable eventTable = new EventTable();
        eventTable.setObjectId(eventId);
        eventTable.setTitle(string(info, "title"));
        eventTable.setHostId(string(info, "host_id"));
        eventTable.setStartAt(number(info, "start_at"));
        eventTable.setEndAt(number(info, "end_at"));
        eventTable.setCreateAt(number(info, "create_at"));
        eventTable.setUpdateAt(number(info, "update_at"));
        eventTable.setDestinationName(string(info, "destination_name"));
        eventTable.setDestinationAddress(string(info, "destination_address"));
        eventTable.setDestinationLocation(string(info, "destination_location"));
        // Only a Boolean true makes the event public; a missing or other value means not public.
        eventTable.setIsPublic(Boolean.TRUE.equals(info.child("is_public").getValue()));
        eventTable.setCoverUrl(string(info, "cover_url"));
        return eventTable;
    }

    /**
     * Fills the event's accept (1), decline (2) and no-response (0) lists and returns the
     * participants as users.
     */
    private ArrayList<UserTable> readParticipants(EventTable eventTable, DataSnapshot participants) {
        ArrayList<UserTable> users = new ArrayList<>();
        List<String> accept = new ArrayList<>();
        List<String> decline = new ArrayList<>();
        List<String> noResponse = new ArrayList<>();
        for (DataSnapshot participant : participants.getChildren()) {
            String uid = participant.getKey();
            // A missing present reads as 0. Any value other than 1 or 2 lands in no response.
            // Example: {a: 1, b: 2, c: none} gives accept "a", decline "b", no response "c".
            int present = (int) number(participant, "present");
            if (present == 1) {
                accept.add(uid);
            } else if (present == 2) {
                decline.add(uid);
            } else {
                noResponse.add(uid);
            }
            UserTable userTable = new UserTable();
            userTable.setObjectId(uid);
            userTable.setName(string(participant, "name"));
            userTable.setAvatarUrl(string(participant, "avatar"));
            users.add(userTable);
        }
        eventTable.setAcceptUserList(join(accept));
        eventTable.setDeclineUserList(join(decline));
        eventTable.setNoResponseUserList(join(noResponse));
        return users;
    }

    private static String join(List<String> ids) {
        // An empty list gives null, not an empty string. ["a", "b"] gives "a,b".
        if (ids.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    private static String string(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Uses toString, so a numeric child comes back as its text, and a missing child gives
        // null.
        return value != null ? value.toString() : null;
    }

    private static long number(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Anything that is not a Number, including a numeric string such as "5", reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    //--------------------------------------------------------------------------------------------
    // Listener registry and listener bases

    private synchronized void listen(String key, Query query, ValueEventListener listener) {
        // A key already present is ignored even if the query differs, for example a new start
        // time.
        if (!mListeners.containsKey(key)) {
            query.addValueEventListener(listener);
            mListeners.put(key, new Registration(query, listener, null));
        }
    }

    private synchronized void listen(String key, Query query, ChildEventListener listener) {
        if (!mListeners.containsKey(key)) {
            query.addChildEventListener(listener);
            mListeners.put(key, new Registration(query, null, listener));
        }
    }

    private synchronized void unlisten(String key) {
        // An unknown key does nothing.
        Registration registration = mListeners.remove(key);
        if (registration != null) {
            registration.remove();
        }
    }

    private synchronized void unlistenAll(String prefix) {
        // Removal goes through the iterator, which avoids a ConcurrentModificationException while
        // the map is being walked.
        Iterator<Map.Entry<String, Registration>> iterator = mListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Registration> entry = iterator.next();
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().remove();
                iterator.remove();
            }
        }
    }

    /**
     * Exactly one of the two listeners is non-null, as the two listen overloads build it, and
     * remove picks that one.
     */
    private static class Registration {
        private final Query mQuery;
        private final ValueEventListener mValueListener;
        private final ChildEventListener mChildListener;

        Registration(Query query, ValueEventListener valueListener,
                     ChildEventListener childListener) {
            mQuery = query;
            mValueListener = valueListener;
            mChildListener = childListener;
        }

        void remove() {
            if (mValueListener != null) {
                mQuery.removeEventListener(mValueListener);
            } else {
                mQuery.removeEventListener(mChildListener);
            }
        }
    }

    private void postError(int code, FirebaseError error) {
        // Logs the message, then posts it to the handler as a one-element array under the given
        // code.
        Utils.printLog("FireBaseData", error.getMessage());
        post(code, new Object[]{error.getMessage()});
    }

    /**
     * Shared by every plain write. Success posts nothing.
     */
    private final Firebase.CompletionListener mWriteListener = new Firebase.CompletionListener() {
        @Override
        public void onComplete(FirebaseError error, Firebase firebase) {
            if (error != null) {
                postError(ErrorConstants.FIREBASE_SET_VAULE_FAIL, error);
            }
        }
    };

    /**
     * Subclasses implement only onDataChange. A cancelled read, such as one refused by database
     * rules, posts FIREBASE_CANCEL_FAIL.
     */
    private abstract class Value implements ValueEventListener {
        @Override
        public void onCancelled(FirebaseError error) {
            postError(ErrorConstants.FIREBASE_CANCEL_FAIL, error);
        }
    }

    /**
     * Empty defaults, so subclasses override only what they need. None of the child listeners here
     * override onChildRemoved, so deleted meets, rooms, events, messages and comments produce no
     * message.
     */
    private abstract class Children implements ChildEventListener {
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
            postError(ErrorConstants.FIREBASE_CANCEL_FAIL, error);
        }
    }
}
