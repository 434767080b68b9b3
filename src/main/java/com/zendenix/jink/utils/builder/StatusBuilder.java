/*
 * Wraps one StatusTable and fills it through chained setters. build returns that same instance,
 * and commit and commitAndBuild hand it to the data helper's createOrUpdateStatus. The
 * two-argument constructor starts from whatever row getLastStatusByUser returns for the event and
 * user, and builds a fresh table with those two ids only when that lookup returns null.
 */
package com.zendenix.jink.utils.builder;

import com.zendenix.jink.model.dao.StatusTable;
import com.zendenix.jink.utils.Utils;

import java.util.Date;

public class StatusBuilder {
    private StatusTable mTable;

    public StatusBuilder() {
        mTable = new StatusTable();
    }

    public StatusBuilder(String eventId, String userId) {
        mTable = Utils.getDataHelper().getLastStatusByUser(eventId, userId);
        if (mTable == null) {
            mTable = new StatusTable();
            setEventId(eventId);
            setUserId(userId);
        }
    }

    public StatusBuilder setId(long id) {
        mTable.setObjectId(id);
        return this;
    }

    public StatusBuilder setUserId(String id) {
        mTable.setUserObjectId(id);
        return this;
    }

    public StatusBuilder setEventId(String id) {
        mTable.setEventId(id);
        return this;
    }

    public StatusBuilder setMessage(String message) {
        mTable.setMessage(message);
        return this;
    }

    public StatusBuilder setCreatedAt(Date date) {
        mTable.setCreatedAt(date);
        return this;
    }

    /**
     * Reads the string as epoch milliseconds. If parsing fails for any reason, including null or
     * "abc", the current time is kept instead.
     */
    public StatusBuilder setCreatedAt(String millisStr) {
        Date date = new Date();
        try {
            date = new Date(Long.parseLong(millisStr));
        } catch (Exception e) {

        }
        mTable.setCreatedAt(date);
        return this;
    }

    public StatusTable build() {
        return mTable;
    }

    public void commit() {
        Utils.getDataHelper().createOrUpdateStatus(mTable);
    }

    public StatusTable commitAndBuild() {
        Utils.getDataHelper().createOrUpdateStatus(mTable);
        return mTable;
    }

    /**
     * Loads the stored row for the same event and user if there is one, then overwrites its id,
     * message and creation date with the argument's values. The table returned is the builder's
     * own, not the argument.
     */
    public static StatusTable build(StatusTable statusTable) {
        return new StatusBuilder(statusTable.getEventId(), statusTable.getUserObjectId()).
                setId(statusTable.getObjectId()).
                setMessage(statusTable.getMessage()).
                setCreatedAt(statusTable.getCreatedAt()).
                build();

    }
}
