/*
 * Holds one row of the event list. A row is either the current user's own card, which has a user
 * only, or an event card that pairs a user with a meet. The card kind is fixed at construction. It
 * decides both the view type the adapter picks and the sort order in compareTo. Equality compares
 * the user and meet tables.
 */
package com.zendenix.jink.map.eventlist;

import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

public class CardData implements Comparable<CardData> {
    private UserTable mUserTable;
    private MeetTable mEventTable;
    private boolean mIsSelfCardType;

    /**
     * A null user throws NullPointerException at once.
     */
    public CardData(UserTable userTable) {
        if (userTable == null) {
            throw new NullPointerException("userTable cannot be null.");
        }
        mUserTable = userTable;
        mIsSelfCardType = true;
    }

    public CardData(UserTable userTable, MeetTable eventTable) {
        if (userTable == null || eventTable == null) {
            throw new NullPointerException("userTable and eventTable cannot be null.");
        }
        mEventTable = eventTable;
        mUserTable = userTable;
        mIsSelfCardType = false;
    }

    public static CardData newSelfCardData() {
        return new CardData(Utils.getDataHelper().getCurrentUserTableWithoutAvatar());
    }

    public MeetTable getEventTable() {
        return mEventTable;
    }

    public UserTable getUserTable() {
        return mUserTable;
    }

    public boolean isSelfCardType() {
        return mIsSelfCardType;
    }

    /**
     * An invite is a non-self card for a pending meet that someone other than the current user
     * hosts. The current user's id is read from the data helper on every call.
     */
    public boolean isInviteCardType() {
        return mEventTable != null && !mIsSelfCardType
                && !mEventTable.getHost()
                .equals(Utils.getDataHelper().getCurrentUserId())
                && mEventTable.getState().isPending();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        // Each side matches when its values are equal or both null. A self card has a null meet
        // and an event card never does, so a self card only equals another self card for an equal
        // user.
        if (o != null && o instanceof CardData) {
            CardData that = (CardData) o;
            boolean isSameUserTable = false;
            boolean isSameEventTable = false;
            UserTable userTable = that.getUserTable();
            MeetTable eventTable = that.getEventTable();
            if (mUserTable != null && mUserTable.equals(userTable)) {
                isSameUserTable = true;
            } else if (mUserTable == null && userTable == null) {
                isSameUserTable = true;
            }
            if (mEventTable != null && mEventTable.equals(eventTable)) {
                isSameEventTable = true;
            } else if (mEventTable == null && eventTable == null) {
                isSameEventTable = true;
            }
            if (isSameUserTable && isSameEventTable) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    /**
     * Higher order value sorts first. Ties go to the more recently created event. Two self cards
     * compare as 0.
     */
    @Override
    public int compareTo(CardData another) {
        int orderValue = -1;
        int thisValue = getOrderValue();
        int anotherValue = another.getOrderValue();
        if (mIsSelfCardType && another.mIsSelfCardType) {
            orderValue = 0;
        } else if (thisValue > anotherValue) {
            orderValue = -1;
        } else if (thisValue < anotherValue) {
            orderValue = 1;
        } else {
            // Equal order values fall back to creation time. For example, a meet created at 2000
            // ms sorts before one created at 1000 ms: time is 1000, which is greater than 0, so
            // the result is -1.
            long time = getEventCreatedAt() - another.getEventCreatedAt();
            orderValue =  time > 0 ? -1 : time < 0 ? 1 : 0;
        }
        return orderValue;
    }

    private long getEventCreatedAt() {
        return mEventTable == null ? 0 : mEventTable.getCreatedAt().getTime();
    }

    /**
     * Self cards get -9999 and invites get 9999. Other cards use the negated state id, so a lower
     * id sorts earlier: id 2 gives -2 and comes before id 5, which gives -5. Invites stay first
     * and self cards last only while state ids lie between -9998 and 9998.
     */
    private int getOrderValue() {
        return mIsSelfCardType ? -9999 : isInviteCardType() ? 9999
                : - mEventTable.getState().getId();
    }
}
