package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data of the create chat room reply: {"room_id": str}.
 */
public class GsonChatRoom {

    @SerializedName("room_id")
    @Expose
    private String roomId;

    public String getRoomId() {
        return roomId;
    }
}
