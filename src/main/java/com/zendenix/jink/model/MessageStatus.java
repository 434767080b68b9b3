/*
 * Delivery states of a chat message, keyed by an int id that find maps back to a state.
 */
package com.zendenix.jink.model;

/**
 * Delivery status of a chat message.
 */
public enum MessageStatus {
    SUCCESS(0),
    IN_PROGRESS(1),
    FAILED(2);


    private int mID;

    private MessageStatus(int status) {
        mID = status;
    }

    public int getId() {
        return mID;
    }

    /**
     * An id that matches no state, such as 5, falls back to IN_PROGRESS rather than failing.
     */
    public static MessageStatus find(int id) {
        for(MessageStatus state : values()) {
            if (state.getId() == id) {
                return state;
            }
        }

        return IN_PROGRESS;
    }



    public boolean isSuccess() {
        return mID == SUCCESS.getId();
    }

    public boolean isFailed() {
        return mID == FAILED.getId();
    }

    public boolean isSending() {
        return mID == IN_PROGRESS.getId();
    }

}
