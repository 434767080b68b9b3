package com.zendenix.jink.model;

/**
 * One meet partner offered in the status list: user, shown name, meet id and whether the status
 * goes to them.
 */
public class SendStatus {
    private String mUserId;
    private String mName;
    private String mEventId;
    private boolean mSelect;

    public SendStatus(String userId, String name, String eventId, boolean select) {
        mUserId = userId;
        mName = name;
        mEventId = eventId;
        mSelect = select;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getEventId() {
        return mEventId;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }
}
