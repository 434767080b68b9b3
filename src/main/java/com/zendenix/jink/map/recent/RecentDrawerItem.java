/*
 * Holds the fields that the recent drawer's manager sorts rows by and looks them up by. These are
 * an object id, an optional chat room id (both matched against lookup ids), a type number, a
 * last-interaction time and a front flag. A new instance has null ids, time zero and the flag off,
 * and subclasses such as the event item set the fields in their constructors.
 */
package com.zendenix.jink.map.recent;

public abstract class RecentDrawerItem {

    private String mItemObjectId;
    private String mItemChatRoomId;
    private int mItemType;
    private long mLastInteractTime;
    private boolean isShouldBeFront;


    public RecentDrawerItem() {
        mItemObjectId = null;
        mItemChatRoomId = null;
        mLastInteractTime = 0;
        isShouldBeFront = false;
    }


    public String getItemObjectId() {
        return mItemObjectId;
    }

    public void setItemObjectId(String itemObjectId) {
        mItemObjectId = itemObjectId;
    }

    public String getItemChatRoomId() {
        return mItemChatRoomId;
    }

    public void setItemChatRoomId(String itemChatRoomId) {
        mItemChatRoomId = itemChatRoomId;
    }


    public long getLastInteractTime() {
        return mLastInteractTime;
    }

    public void setLastInteractTime(long lastInteractTime) {
        mLastInteractTime = lastInteractTime;
    }


    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public boolean isShouldBeFront() {
        return isShouldBeFront;
    }

    public void setIsShouldBeFront(boolean isShouldBeFront) {
        this.isShouldBeFront = isShouldBeFront;
    }

}
