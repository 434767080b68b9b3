package com.zendenix.jink.map.component;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.Utils;

import java.util.Collection;
import java.util.Date;

public class MapUser implements ClusterItem{
    private String mObjectId;
    private String mMeetId;
    private Bitmap mAvatar;
    private boolean isUser;
    private int mActiveState = 0;
    private LatLng mPosition;
    private float mLocationAccuracy;
    private String mName;
    private String mStatus;
    private Date mPositionUpdateDate = null;
    private boolean hasMet;
    private boolean hasInvite;
    private boolean isChat = false;
    private int mOutOfMapQuadrant = -1;

    public MapUser(MapUser user){
        mObjectId = user.mObjectId;
        mMeetId = user.mMeetId;
        mAvatar = user.mAvatar;
        isUser = user.isUser;
        mActiveState = user.mActiveState;
        mPosition = user.mPosition;
        mLocationAccuracy = user.mLocationAccuracy;
        mName = user.mName;
        mPositionUpdateDate = user.mPositionUpdateDate;
        mStatus = user.mStatus;
        hasMet = user.hasMet;
        hasInvite = user.hasInvite;
    }

    public MapUser(String objectId, String meetId,Bitmap avatar, boolean user, int active, Location location, String name){
        mObjectId = objectId;
        mMeetId = meetId;
        mAvatar = avatar;
        isUser = user;
        mActiveState = active;
        mName = name;
        setPosition(location);
    }

    public Bitmap getAvatar() {
        return mAvatar;
    }

    public void setAvatar(Bitmap mAvatar) {
        this.mAvatar = mAvatar;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setUser(boolean isUser){ this.isUser = isUser; }

    public int getActiveState() {
        return mActiveState;
    }

    public void setActive(int active) {
        mActiveState = active;
    }

    public void setPosition(Location location){
        if(location != null){
            mPosition = new LatLng(location.getLatitude(), location.getLongitude());
            mLocationAccuracy = location.getAccuracy();
        }else{
            mPosition = null;
        }
    }

    public void setPosition(LatLng position) {
        this.mPosition = position;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public float getLocationAccuracy() {
        return mLocationAccuracy;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public Date getPositionUpdateDate() {
        return mPositionUpdateDate;
    }

    public void setPositionUpdateDate(Date positionUpdateDate) {
        this.mPositionUpdateDate = positionUpdateDate;
    }

    public boolean isHasMet() {
        return hasMet;
    }

    public void setHasMet(boolean hasMeet) {
        this.hasMet = hasMeet;
    }

    @Override
    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public String getMeetId() {
        return mMeetId;
    }

    public void setMeetId(String meetId) {
        this.mMeetId = meetId;
    }

    public void setData(UserTable data){
        setName(data.getName());
        setObjectId(data.getObjectId());
        setMeetId(data.getMeetId());
        if (data.getAvatar() != null){
            try{
                setAvatar(BitmapUtils.convertByteArrayToBitmap(data.getAvatar()));
            }catch (NullPointerException e){

            }
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setHasInvite(boolean hasInvite){
        this.hasInvite = hasInvite;
    }

    public boolean hasInvite(){
        return this.hasInvite;
    }

    public boolean isChat() {
        return isChat;
    }

    public void setChat(boolean isChat) {
        this.isChat = isChat;
    }

    // Messages are stored under their chat room, so the count is the user's room's.
    public int getUnreadMessageCount() {
        DataHelper helper = Utils.getDataHelper();
        UserTable userTable = helper.getUserById(this.mObjectId);
        return helper.getUnreadMessageCount(userTable == null ? null : userTable.getChatRoomId());
    }

    public int getOutOfMapQuadrant() {
        return mOutOfMapQuadrant;
    }

    public void setOutOfMapQuadrant(int OutOfMapQuadrant) {
        this.mOutOfMapQuadrant = OutOfMapQuadrant;
    }

    /**
     * check latest updated user
     * @param userSegments users to check
     * @return latest updated user
     */
    public static MapUser checkLatestUser(Collection<MapUser> userSegments){
        MapUser returnUser = null;
        for(MapUser segment : userSegments){
            if(!segment.isUser()){
                if(returnUser == null){
                    returnUser = segment;
                }else{
                    if(segment.getPositionUpdateDate() != null){
                        if(returnUser.getPositionUpdateDate() == null ||
                                segment.getPositionUpdateDate().getTime() >= returnUser.getPositionUpdateDate().getTime()){
                            returnUser = segment;
                        }
                    }
                }
            }
        }
        return returnUser;
    }

    /**
     * check if have event user in the list
     * @param userSegments users to check
     * @return only true if the list have event user
     */
    public static boolean checkIfHaveEvent(Collection<MapUser> userSegments){
        DataHelper dataHelper = Utils.getDataHelper();
        for(MapUser user : userSegments){
            if(user.getMeetId() != null){
                MeetState meetState = dataHelper.getMeetStateById(user.getMeetId());
                if(meetState.isRunning()){
                    return true;
                }
            }
        }
        return false;
    }
}
