/*
 * Makes sure every user of a group chat room, active and pending, is in the local store, then
 * reports back once. Ids already stored are handled directly in run, and unknown ids are fetched
 * from the backend and handled in the callback. Both paths add to mCompleteCount. The completion
 * that brings the count to the list size sends RUNNABLE_CHAT_ROOM_USER_LOADED with the room
 * through the handler. Rooms of type 0 also get each user linked to the room id before saving, and
 * every user gets a backend listener.
 */
package com.zendenix.jink.map.runnable;

import android.os.Handler;

import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.manager.FirebaseUserDataCallback;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Get all the user information from active and pending in group chat.
 */

public class GroupChatUserRunnable extends AbstractJinkRunnable {

    private int mCompleteCount = 0;
    private ChatRoomTable mChatRoom;
    private String mActiveUsers;
    private String mPendingUsers;


    public GroupChatUserRunnable(Handler handler, ChatRoomTable chatRoom, String activeUsers, String pendingUsers) {
        super(handler);
        mChatRoom = chatRoom;
        mActiveUsers = activeUsers;
        mPendingUsers = pendingUsers;
    }

    @Override
    public void run() {

        Utils.printLog(getClass().getName(), "loading user data for " + mChatRoom.getId());

        final DataHelper helper = Utils.getDataHelper();

        // Pending ids follow active ids in one list. With active "a,b" and pending "c" the list is
        // [a, b, c] and userCount is 3. If both strings are null, the loop never runs and no
        // loaded message is sent.
        ArrayList<String> allUserList = new ArrayList<>();
        if (mActiveUsers != null) {
            allUserList.addAll(Arrays.asList(mActiveUsers.split(",")));
        }

        if (mPendingUsers != null) {
            allUserList.addAll(Arrays.asList(mPendingUsers.split(",")));
        }

        final int userCount = allUserList.size();

        Utils.printLog(getClass().getName(), mChatRoom.getId() + " user count = " + userCount);
        for (final String userId : allUserList) {
            final UserTable userTable = helper.getUserById(userId);
            if (userTable == null) {
                // user is not in the local repository yet, get it from backend
                Utils.printLog(getClass().getName(), "getting new user " + userId);
                helper.firebaseGetOtherUserInfo(userId, new FirebaseUserDataCallback() {
                    @Override
                    public void onUserDataObtain(UserTable userTable) {
                        // Looks the user up again by the fetched id, since it may have been stored
                        // after the first lookup, for example by an earlier callback for an id
                        // listed twice. An existing entry is kept rather than replaced by the
                        // fetched copy, and it is saved only if the room id was set on it.
                        UserTable localRepoUser = helper.getUserById(userTable.getObjectId());
                        if (localRepoUser == null) {
                            // save user to local repo
                            checkToSetUserChatroomId(mChatRoom.getId(), userTable);
                            helper.createOrUpdateUser(userTable);
                        } else if (checkToSetUserChatroomId(mChatRoom.getId(), localRepoUser)) {
                            helper.createOrUpdateUser(localRepoUser);
                        }

                        helper.firebaseListenOtherUserInfo(userTable.getObjectId());

                        // The third of those three users to finish, by either path, makes the
                        // count equal userCount and sends the loaded message.
                        mCompleteCount++;
                        Utils.printLog(getClass().getName(), mChatRoom.getId() + " user " + userId + " got, count = " + mCompleteCount + "/" + userCount);
                        if (mCompleteCount == userCount) {
                            returnDataByHandler(Const.RUNNABLE_CHAT_ROOM_USER_LOADED, mChatRoom);
                        }
                    }
                });
            } else {

                if (mChatRoom.getType() == 0) {

                    // link chat room to existing user
                    userTable.setChatRoomId(mChatRoom.getId());
                    helper.createOrUpdateUser(userTable);

                }

                helper.firebaseListenOtherUserInfo(userId);

                mCompleteCount++;

                Utils.printLog(getClass().getName(), mChatRoom.getId() + " user " + userId + " already exists, count = " + mCompleteCount + "/" + userCount);

                if (mCompleteCount == userCount) {
                    returnDataByHandler(Const.RUNNABLE_CHAT_ROOM_USER_LOADED, mChatRoom);
                }
            }
        }


    }

    /**
     * Sets the room id only when the room type is 0 and returns whether it did, so an existing
     * user is saved only when it changed.
     */
    private boolean checkToSetUserChatroomId(String chatroomId, UserTable userTable) {
        boolean isSet = false;
        if (mChatRoom.getType() == 0) {
            userTable.setChatRoomId(mChatRoom.getId());
            isSet = true;
        }
        return isSet;
    }

}
