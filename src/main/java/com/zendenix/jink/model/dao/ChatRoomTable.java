/*
 * ORMLite-mapped row of the ChatRoom table, one object per chat room, with the room id as primary
 * key. Member lists are kept as comma-separated id strings that getUserCount splits, and
 * timestamps are long values. createChatRoomWithUser builds a new one-to-one room object from a
 * UserTable without touching the database.
 */
package com.zendenix.jink.model.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "ChatRoom")
public class ChatRoomTable {

    /**
     * Primary key: ORMLite creates, updates and deletes rows by this value, so two objects with
     * the same id address the same row.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private long created_at;

    @DatabaseField
    private long updated_at;

    /**
     * Comma-separated user ids; getUserCount splits this list and pending_users on commas.
     */
    @DatabaseField
    private String active_users;

    @DatabaseField
    private String pending_users;

    @DatabaseField
    private boolean notification_enabled;

    @DatabaseField
    private String img_url;

    /**
     * Stored as a raw byte blob through ORMLite's BYTE_ARRAY type.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] img;

    @DatabaseField
    private int type;

    @DatabaseField
    private String last_message_id;

    @DatabaseField
    private long last_message_timestamp;

    @DatabaseField
    private long last_load_timestamp;

    @DatabaseField
    private String other_user_id;

    /**
     * These initial values only apply to objects built with new. Rows loaded by ORMLite get their
     * stored column values instead.
     */
    @DatabaseField
    private boolean is_chat_room_created = false;

    @DatabaseField
    private boolean is_shown_on_recent = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    public String getActiveUsers() {
        return active_users;
    }

    public void setActiveUsers(String active_users) {
        this.active_users = active_users;
    }

    public String getPendingUsers() {
        return pending_users;
    }

    public void setPendingUsers(String pending_users) {
        this.pending_users = pending_users;
    }

    public boolean isNotificationEnabled() {
        return notification_enabled;
    }

    public void setNotificationEnabled(boolean notification_enabled) {
        this.notification_enabled = notification_enabled;
    }

    public String getImgUrl() {
        return img_url;
    }

    public void setImgUrl(String img_url) {
        this.img_url = img_url;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLastMessageId() {
        return last_message_id;
    }

    public void setLastMessageId(String last_message_id) {
        this.last_message_id = last_message_id;
    }

    public long getLastMessageTimestamp() {
        return last_message_timestamp;
    }

    public void setLastMessageTimestamp(long last_message_timestamp) {
        this.last_message_timestamp = last_message_timestamp;
    }

    public String getOtherUserId() { return other_user_id; }

    public void setOtherUserId(String other_user_id) {
        this.other_user_id = other_user_id;
    }


    public long getLastLoadTimestamp() {
        return last_load_timestamp;
    }

    public void setLastLoadTimestamp(long lastLoadTimestamp) {
        this.last_load_timestamp = lastLoadTimestamp;
    }

    public boolean isShownOnRecent() {
        return is_shown_on_recent;
    }

    public void setIsShownOnRecent(boolean isShownOnRecent) {
        this.is_shown_on_recent = isShownOnRecent;
    }

    /**
     * Starts at 1 for the current user and adds the number of comma-separated entries in each
     * non-null list, so active "a,b" with null pending gives 3. Splitting drops trailing empty
     * entries, so "a," counts once, but an empty non-null string still counts as one entry.
     */
    public int getUserCount() {
        int count = 1;     // Include current user.

        if(getActiveUsers() != null) {
            String[] users = getActiveUsers().split(",");
            count += users.length;
        }

        if(getPendingUsers() != null) {
            String[] users = getPendingUsers().split(",");
            count += users.length;
        }

        return count;
    }

    public boolean isChatRoomCreated() {
        return is_chat_room_created;
    }

    public void setIsChatRoomCreated(boolean is_chat_room_created) {
        this.is_chat_room_created = is_chat_room_created;
    }

    /**
     * Builds a one-to-one room with the given user. The room id comes from the user's chat room
     * id, and the user's object id is both the other user and the only active user, so
     * getUserCount returns 2. Both timestamps come from one clock reading and are equal. A null
     * user throws NullPointerException.
     */
    public static ChatRoomTable createChatRoomWithUser(UserTable user) {
        long currentDate = new Date().getTime();
        ChatRoomTable chatRoom = new ChatRoomTable();
        chatRoom.setId(user.getChatRoomId());
        chatRoom.setNotificationEnabled(true);
        chatRoom.setLastLoadTimestamp(currentDate);
        chatRoom.setLastMessageTimestamp(currentDate);
        // Type 0 is the only type value set anywhere in this class.
        chatRoom.setType(0);
        chatRoom.setOtherUserId(user.getObjectId());
        chatRoom.setActiveUsers(user.getObjectId());
        chatRoom.setIsChatRoomCreated(false);
        chatRoom.setIsShownOnRecent(true);
        return chatRoom;
    }
}
