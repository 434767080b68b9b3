package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Former name of a meet reply; GsonMeet extends it, so a meet reply can be read as this type.
 */
public class GsonEvent {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("participator")
    @Expose
    private GsonUser participator;

    public String getId() {
        return id;
    }

    public GsonUser getParticipator() {
        return participator;
    }
}
