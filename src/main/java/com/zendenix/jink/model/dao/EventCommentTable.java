/*
 * An ORMLite entity: each annotated field is a column named after the field, and the camelCase
 * getters and setters read and write the snake_case fields directly, with no checks or conversion.
 */
package com.zendenix.jink.model.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table "EventComment": one comment of a group event. time_stamp is epoch milliseconds,
 * compared with EventTable's message_read_time.
 */
@DatabaseTable(tableName = "EventComment")
public class EventCommentTable {
    /**
     * The primary key, so ORMLite finds, updates and deletes rows by this value.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String event_id;
    @DatabaseField
    private String sender;
    @DatabaseField
    private String content;
    @DatabaseField
    private long time_stamp;

    /**
     * ORMLite builds the rows it reads through this no-argument constructor before filling the
     * fields.
     */
    public EventCommentTable() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return event_id;
    }

    public void setEventId(String eventId) {
        this.event_id = eventId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimeStamp() {
        return time_stamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.time_stamp = timeStamp;
    }
}
