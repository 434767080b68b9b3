/*
 * Declares the view-side calls for the map screen. They cover moving to the current user or to a
 * set of positions, updating the recent drawer, showing meet, delete and instruction dialogs, and
 * reporting chat and event detail open or close. Many methods repeat MapEventHandlerInterface
 * signatures, such as onChatClose(boolean) and removeEventFromRecent(String).
 */
package com.zendenix.jink.map.component;

import com.google.android.gms.maps.model.LatLng;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MessageTable;

import java.util.ArrayList;

public interface MapEventViewInterface {
    void displayCurrentUser(LatLng latLng, boolean animation);

    /**
     * Accepts the same ArrayList<LatLng> type that MapEventHandlerInterface.obtainAllUserLocation
     * returns.
     */
    void displayAllMarkers(ArrayList<LatLng> allLatLngs);

    void receieveNewInteraction(String chatRoomId);

    void addEventToRecent(EventTable eventTable);

    void removeChatroomFromRecent(String chatRoomId);

    void removeEventFromRecent(String eventId);

    void addChatroomToRecent(ChatRoomTable chatRoom);

    void reloadRecentData();

    void displayMeetAlertDialog();

    void displayDeleteChatRoomDialog(String chatRoomId);

    void displayDeleteEventDialog(String eventId);

    void onEventNewComment(String eventId);

    void onChatClose(boolean redrawRecentDrawer);

    void onEventDetailClose(boolean redrawRecentDrawer);

    void onEventDetailOpen(String eventId);

    void onChatOpen(String chatRoomId);

    void refreshRecentDrawer();

    void onMessageReceive(MessageTable messageTable);

    void dismissRecentDrawerInstruction();

    void displayRecentDrawerInstruction();
}
