/*
 * Declares the operations the map screen calls on the recent drawer. These include adding chat
 * room, user or event items, removing or deleting them from recent, tracking the displayed item
 * id, reloading, and clearing on map detach.
 */
package com.zendenix.jink.map.recent;

import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.UserTable;

public interface RecentDrawerPresenterInterface {

    void addNewItem(ChatRoomTable chatRoomTable);

    void addNewItem(UserTable userTable);

    void addNewItem(EventTable eventTable);

    void removeEvent(String eventId);

    void removeChatRoom(String chatroomId);

    void setInLoweredMode(boolean isLoweredMode, String currentDisplayItemId);

    void deleteChatRoomFromRecent(String chatroomId);

    void deleteEventFromRecent(String eventId);

    void receiveNewComment(String eventId);

    void refreshView();

    /**
     * The id set here lets the presenter tell whether a tap should close the open screen or switch
     * to another.
     */
    void setCurrentDisplayingId(String id);

    String getCurrentDisplayingId();

    void reloadData();

    String getRecentUserList();

    void createOrMoveChatRoomItem(String chatRoomId);

    void onMapDetach();
}
