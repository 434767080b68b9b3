/*
 * ORMLite-mapped row of the Event table, keyed by a non-null object id. Participants are held as
 * three comma-separated id lists (accepted, declined and not yet responded), which the count
 * methods split and getFriendsAttendingEventList merges. The start time is compared as epoch
 * milliseconds against the device clock. hasParticipators and getFriendsAttendingEventList look up
 * the current user through the DataHelper returned by Utils.getDataHelper().
 */
package com.zendenix.jink.model.dao;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.utils.Utils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@DatabaseTable(tableName = "Event")
public class EventTable {

    /**
     * Primary key, declared non-null, so each row needs an id before ORMLite can store it.
     */
    @DatabaseField(id = true, canBeNull = false)
    private String object_id;

    @DatabaseField
    private long create_at;

    @DatabaseField
    private String host_id;

    @DatabaseField
    private String destination_name;

    @DatabaseField
    private String destination_address;

    @DatabaseField
    private String destination_location;

    @DatabaseField
    private String title;

    /**
     * Milliseconds since the epoch, since isExpired and isStarted compare it with Date.getTime().
     */
    @DatabaseField
    private long start_at;

    @DatabaseField
    private long end_at;

    /**
     * This field and the next two are comma-separated user id lists. A null list counts as empty
     * in every method here.
     */
    @DatabaseField
    private String accept_user_list;

    @DatabaseField
    private String decline_user_list;

    @DatabaseField
    private String no_response_list;

    /**
     * Image bytes stored as a blob through ORMLite's BYTE_ARRAY type, as is cover_img.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] map_image;

    @DatabaseField
    private boolean is_saved_to_map;

    @DatabaseField
    private boolean is_geofence_triggered;

    @DatabaseField
    private boolean is_public;

    @DatabaseField
    private long update_at;

    @DatabaseField
    private boolean is_shown_on_recent;

    @DatabaseField
    private String cover_url;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] cover_img;

    @DatabaseField
    private int unread_message_count;

    @DatabaseField
    private boolean has_user_response;

    @DatabaseField
    private long message_read_time;

    @DatabaseField
    private long message_load_time;

    @DatabaseField
    private int user_response_state;

    public String getObjectId() {
        return object_id;
    }

    public void setObjectId(String objectId) {
        this.object_id = objectId;
    }

    public long getCreateAt() {
        return create_at;
    }

    public void setCreateAt(long createAt) {
        this.create_at = createAt;
    }

    public String getDestinationName() {
        return destination_name;
    }

    public void setDestinationName(String destinationName) {
        this.destination_name = destinationName;
    }

    public String getDestinationAddress() {
        return destination_address;
    }

    public void setDestinationAddress(String destination_address) {
        this.destination_address = destination_address;
    }

    public String getDestinationLocation() {
        return destination_location;
    }

    public void setDestinationLocation(String destinationLocation) {
        this.destination_location = destinationLocation;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public long getStartAt() {
        return start_at;
    }

    public void setStartAt(long startAt) {
        this.start_at = startAt;
    }

    public long getEndAt() {
        return end_at;
    }

    public void setEndAt(long endAt) {
        this.end_at = endAt;
    }

    public long getUpdateAt() {
        return update_at;
    }

    public void setUpdateAt(long updateAt) {
        this.update_at = updateAt;
    }

    public String getHostId() {
        return host_id;
    }

    public void setHostId(String hostId) {
        this.host_id = hostId;
    }

    public String getNoReponseUserList() {
        return no_response_list;
    }

    public void setNoResponseUserList(String participatorIDList) {
        this.no_response_list = participatorIDList;
    }

    public String getAcceptUserList() {
        return accept_user_list;
    }

    /**
     * True when the host is someone other than the current user, or when any of the three lists is
     * non-empty. For an event hosted by the current user with all lists null or empty, it is
     * false. A null host id throws NullPointerException.
     */
    public boolean hasParticipators() {
        DataHelper dataHelper = Utils.getDataHelper();
        // Because && binds tighter than ||, each null check pairs only with its own length check,
        // so a null list is never dereferenced.
        return !getHostId().equals(dataHelper.getCurrentUserId())
                || getAcceptUserList() != null && getAcceptUserList().length() > 0
                || getNoReponseUserList() != null && getNoReponseUserList().length() > 0
                || getDeclineUserList() != null && getDeclineUserList().length() > 0;
    }

    public void setAcceptUserList(String presentUserList) {
        this.accept_user_list = presentUserList;
    }

    public String getDeclineUserList() {
        return decline_user_list;
    }

    public void setDeclineUserList(String declineUserList) {
        this.decline_user_list = declineUserList;
    }

    public byte[] getMapImage() {
        return map_image;
    }

    public void setMapImage(byte[] image) {
        this.map_image = image;
    }

    public boolean isSavedToMap() {
        return is_saved_to_map;
    }

    public void setIsSaveToMap(boolean isSaveToMap){
        this.is_saved_to_map = isSaveToMap;
    }

    public boolean isExpired() {
        // A meet counts as expired 8 hours after its start time.
        long meetExpiredTime = getStartAt() + 28800000L;
        long now = new Date().getTime();
        // The comparison is strictly greater: with start_at at 1,000,000, the meet counts as
        // expired from 28,800,001 ms later onward. end_at plays no part.
        return now > meetExpiredTime;
    }

    /**
     * True once the clock is strictly past start_at; at exactly start_at it is still false.
     */
    public boolean isStarted() {
        long now = new Date().getTime();
        return now > getStartAt();
    }

    public boolean isPublic(){
        return is_public;
    }

    public void setIsPublic(boolean isPublic){
        this.is_public = isPublic;
    }

    public int getUnreadMessageCount() {
        return unread_message_count;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unread_message_count = unreadMessageCount;
    }

    public boolean isShownOnRecent() {
        return is_shown_on_recent;
    }

    public void setIsShownOnRecent(boolean isShownOnRecent) {
        this.is_shown_on_recent = isShownOnRecent;
    }

    public int getUserResponseState() {
        return user_response_state;
    }

    public void setUserResponseState(int userResponseState) {
        this.user_response_state = userResponseState;
    }

    /**
     * Sums the entries of all three lists, so accepted "a,b", declined null and no-response "c"
     * give 3. The host is not added separately, and an id present in two lists counts twice.
     * Splitting drops trailing empty entries, but an empty non-null list still counts as one.
     */
    public int getTotalUserCount() {
        int count = 0;

        if(accept_user_list != null) {
            String[] users = accept_user_list.split(",");
            count += users.length;
        }

        if(decline_user_list != null) {
            String[] users = decline_user_list.split(",");
            count += users.length;
        }

        if(no_response_list != null) {
            String[] users = no_response_list.split(",");
            count += users.length;
        }

        return count;
    }

    /**
     * Counts only the no-response list, using the same comma splitting as getTotalUserCount.
     */
    public int getPendingUserCount() {
        int count = 0;

        if(no_response_list != null) {
            String[] users = no_response_list.split(",");
            count += users.length;
        }

        return count;
    }

    /**
     * Counts only the accepted list, with the same splitting rules.
     */
    public int getActiveUserCount() {
        int count = 0;

        if(accept_user_list != null) {
            String[] users = accept_user_list.split(",");
            count += users.length;
        }

        return count;
    }

    public boolean isGeofenceTriggered() {
        return is_geofence_triggered;
    }

    public void setIsGeofenceTriggered(boolean isGeofenceTriggered) {
        this.is_geofence_triggered = isGeofenceTriggered;
    }

    public String getCoverUrl() {
        return cover_url;
    }

    public void setCoverUrl(String cover_url) {
        this.cover_url = cover_url;
    }

    public byte[] getCoverImg() {
        return cover_img;
    }

    public void setCoverImg(byte[] cover_img) {
        this.cover_img = cover_img;
    }

    public boolean hasUserResponse() {
        return has_user_response;
    }

    public void setHasUserResponse(boolean hasUserResponse) {
        this.has_user_response = hasUserResponse;
    }

    public long getMessageReadTime() {
        return message_read_time;
    }

    public void setMessageReadTime(long messageReadTime) {
        this.message_read_time = messageReadTime;
    }

    public long getMessageLoadTime() {
        return message_load_time;
    }

    public void setMessageLoadTime(long messageLoadTime) {
        this.message_load_time = messageLoadTime;
    }

    /**
     * Collects ids from the accepted list and then from the no-response list, leaving out declined
     * users and the current user. Each remaining id costs one getUserById lookup. Only ids with a
     * non-null local user record whose isUserActivated is true are kept, in list order. An id
     * present in both lists is added twice.
     */
    public ArrayList<String> getFriendsAttendingEventList(){
        ArrayList<String> friendList = new ArrayList<>();
        ArrayList<String> participatorList = new ArrayList<>();
        DataHelper dataHelper = Utils.getDataHelper();
        String currentUserId = dataHelper.getCurrentUserId();
        // Empty lists are skipped here, unlike in the count methods, so an empty string adds no
        // ids.
        if(getAcceptUserList() != null && !getAcceptUserList().isEmpty()){
            participatorList.addAll(Arrays.asList(getAcceptUserList().split(",")));
        }
        if(getNoReponseUserList() != null && !getNoReponseUserList().isEmpty()){
            participatorList.addAll(Arrays.asList(getNoReponseUserList().split(",")));
        }
        for(String userId : participatorList){
            // If the current user id is null, equals never matches and no id is skipped.
            if(!userId.equals(currentUserId)){
                UserTable user = dataHelper.getUserById(userId);
                if(user != null && user.isUserActivated()){
                    friendList.add(userId);
                }
            }
        }

        return friendList;
    }
}
