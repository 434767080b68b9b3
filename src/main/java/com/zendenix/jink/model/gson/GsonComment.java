package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One element of the comment list that the add comment reply carries. "current" marks the
 * comment that the request created; "timestamp" is in epoch milliseconds.
 */
public class GsonComment {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("event_id")
    @Expose
    private String eventId;

    @SerializedName("user_id")
    @Expose
    private String userId;

    @SerializedName("content")
    @Expose
    private String content;

    @SerializedName("timestamp")
    @Expose
    private long timestamp;

    @SerializedName("current")
    @Expose
    private boolean current;

    public String getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCurrent() {
        return current;
    }
}
