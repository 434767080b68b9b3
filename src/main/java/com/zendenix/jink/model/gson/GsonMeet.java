package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A meet reply: {"id", "meet_state" (MeetState id), "host" {user}, "participator" {user},
 * "created_at", "updated_at"}. Id and participator are held by GsonEvent.
 */
public class GsonMeet extends GsonEvent {

    @SerializedName("host")
    @Expose
    private GsonUser host;

    @SerializedName("meet_state")
    @Expose
    private int meetState;

    @SerializedName("created_at")
    @Expose
    private String created_at;

    @SerializedName("updated_at")
    @Expose
    private String updated_at;

    public GsonUser getHost() {
        return host;
    }

    public int getMeetState() {
        return meetState;
    }

    /**
     * Same format as GsonUser: UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", the current time when it does
     * not parse.
     */
    public Date getCreatedAt() {
        return parseDate(created_at);
    }

    public Date getUpdatedAt() {
        return parseDate(updated_at);
    }

    private static Date parseDate(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(value);
        } catch (ParseException | NullPointerException e) {
            return new Date();
        }
    }
}
