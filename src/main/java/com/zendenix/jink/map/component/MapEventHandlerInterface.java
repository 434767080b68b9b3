/*
 * Declares, by signature only, the operations a map handler exposes. They cover keeping the recent
 * drawer's chat rooms and events in step, taking in messages, invites, event starts, comments and
 * removals, and tracking current and other users' locations. They also cover map timers and marker
 * clustering. No behaviour is defined here, so call order and threading are left to each
 * implementation. Several methods share their name and parameters with MapEventViewInterface, such
 * as onChatOpen(String) and addEventToRecent(EventTable).
 */
package com.zendenix.jink.map.component;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;

import java.util.ArrayList;
import java.util.List;

public interface MapEventHandlerInterface {

    boolean checkIfUserExitsOnMap(String userId);

    void addChatroomToRecent(ChatRoomTable chatRoom);

    void removeChatroomFromRecent(String chatRoomId);

    void reloadRecentData();

    void updateChatRoomBadge(String userObjectId, String chatroomId);

    void addNewEvent(EventTable eventTable);

    void refreshRecentDrawer();

    void createChatUser(UserTable userTable, MessageTable message);

    void newMessageSent(String chatRoomId);

    void onInviteReceived(UserTable userTable, MeetTable meetTable);

    void onMessageReceived(MessageTable message);

    void onReturnFromStop();

    void onChatClose(boolean redrawRecentDrawer);

    void onChatOpen(String chatRoomId);

    void onEventDetailClose(boolean redrawRecentDrawer);

    void onEventDetailOpen(String eventId);

    void onEventStarted(String eventId);

    void onEventNewComment(String eventId);

    void meetFinished(String userObjectId, String meetId);

    /**
     * Takes a whole list of event ids, unlike the single-id removal methods.
     */
    void deleteMultipleEvents(ArrayList<String> eventIdList);

    void addEventToRecent(EventTable eventTable);

    void removeEventFromRecent(String eventId);

    void onEventRemove(String eventId);

    void refreshMapData();

    void stopTimer();

    void updateAllUserInfo();

    void displayUserLocation(boolean animate);

    void setDisplayAll();

    void updateUserData(UserTable userTable);

    void updateCurrentUserInfo(UserTable userTable);

    void updateOtherUserLocation(UserTable userTable);

    void updateCurrentUserLocation();

    void removeEventFromMap(String eventId);

    void setActivityVisible(boolean isVisible);

    void initiateChatUsers(List<UserTable> otherUsers);

    void clearCacheData();

    void startCheckUserState();

    /**
     * Receives the map, its ClusterManager and a MapUserRenderer in one call, so an implementation
     * can connect all three at once.
     */
    void setupClusterManager(GoogleMap googleMap, ClusterManager clusterManager, MapUserRenderer mapUserRenderer);

    void startMapClearTimer();

    void stopMapClearTimer();

    void storeMapViewLocation();

    /**
     * Its ArrayList<LatLng> result has the same type that MapEventViewInterface.displayAllMarkers
     * accepts.
     */
    ArrayList<LatLng> obtainAllUserLocation();

    void removeChatMarker(String userId);

}
