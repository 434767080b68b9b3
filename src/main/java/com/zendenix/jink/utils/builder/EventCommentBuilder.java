/*
 * Holds one EventCommentTable record and fills it through chained setters, starting either blank
 * or from the stored comment with a given id. Each setter changes the held record in place, so a
 * loaded record is already altered before any commit. build returns that same object, commit
 * passes it to the data helper's create-or-update call, and commitAndBuild does both in that
 * order.
 */
package com.zendenix.jink.utils.builder;

import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.utils.Utils;

public class EventCommentBuilder {
    private EventCommentTable mEventCommentTable;

    public EventCommentBuilder() {
        mEventCommentTable = new EventCommentTable();
    }

    /**
     * Looks the comment up by id first; when none is stored, a new record carrying the given id is
     * started, so a later commit creates it under that id rather than failing.
     */
    public EventCommentBuilder(String id) {
        mEventCommentTable = Utils.getDataHelper().getSingleCommentById(id);
        if (mEventCommentTable == null) {
            mEventCommentTable = new EventCommentTable();
            setId(id);
        }
    }

    public EventCommentBuilder setId(String id) {
        mEventCommentTable.setId(id);
        return this;
    }

    public EventCommentBuilder setEventId(String eventId) {
        mEventCommentTable.setEventId(eventId);
        return this;
    }

    public EventCommentBuilder setContent(String content) {
        mEventCommentTable.setContent(content);
        return this;
    }

    public EventCommentBuilder setSender(String senderId) {
        mEventCommentTable.setSender(senderId);
        return this;
    }

    public EventCommentBuilder setTimeStamp(long localTimeStamp) {
        mEventCommentTable.setTimeStamp(localTimeStamp);
        return this;
    }

    public EventCommentTable build() {
        return mEventCommentTable;
    }

    public void commit() {
        Utils.getDataHelper().createOrUpdateComment(mEventCommentTable);
    }

    public EventCommentTable commitAndBuild() {
        commit();
        return mEventCommentTable;
    }
}
