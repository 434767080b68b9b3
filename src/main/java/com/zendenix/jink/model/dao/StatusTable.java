/*
 * Maps rows of the ORMLite table named Status to a plain object. Each column is a public field
 * with a matching getter and setter, so callers can read and write it either way.
 */
package com.zendenix.jink.model.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Status")
public class StatusTable {
    /**
     * Primary key, which the row supplies itself. The column rejects null, so objectId must be set
     * before a row is saved.
     */
    @DatabaseField(canBeNull = false, id = true)
    public Long objectId;
    @DatabaseField
    public String message;
    @DatabaseField
    public String userObjectId;
    /**
     * Saved as text in this pattern, which keeps milliseconds. The fields are fixed width with a
     * 24-hour clock, so the strings sort in time order.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    public Date createdAt;
    @DatabaseField
    public String eventId;

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
