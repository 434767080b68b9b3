/*
 * Builds recent drawer items from a chatroom or a user record, setting the ids and the type number
 * that the adapter switches on.
 */
package com.zendenix.jink.map.recent;

import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

public class RecentDrawerChatRoomItem extends RecentDrawerItem {

    /**
     * A 1:1 room becomes a type 0 user item keyed by the other user's id, and a group room becomes
     * a type 1 item keyed by its own id. The room's last message time is stored as the interaction
     * time.
     */
    public RecentDrawerChatRoomItem(ChatRoomTable chatRoomTable) {
        setItemChatRoomId(chatRoomTable.getId());
        if (chatRoomTable.getOtherUserId() != null) { // 1:1 chatroom
            setItemObjectId(chatRoomTable.getOtherUserId());
            setItemType(0);
        } else { // group chatroom
            setItemObjectId(chatRoomTable.getId());
            setItemType(1);
        }
        setLastInteractTime(Utils.getDataHelper().getLastMessageTimeWithUser(chatRoomTable.getId()));
    }

    /**
     * The user-based item sets no last interaction time.
     */
    public RecentDrawerChatRoomItem(UserTable userTable) {
        setItemObjectId(userTable.getObjectId());
        setItemChatRoomId(userTable.getChatRoomId());
        setItemType(0);
    }
}
