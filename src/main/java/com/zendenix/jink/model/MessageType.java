/*
 * Chat message kinds keyed by int ids. find turns an id, or its decimal string form, back into a
 * kind, and the is-methods test identity.
 */
package com.zendenix.jink.model;

/**
 * The basic unit of Jink chat message type.
 */
public enum MessageType {
    SYSTEM(0),
    MESSAGE(10),
    PING(11),
    URL(20),
    EMOTICON(30),
    IMAGE(40),
    EVENT(50);

    private int mID;

    MessageType(int id) {
        mID = id;
    }

    public int getId() {
        return mID;
    }

    /**
     * An unmatched id, such as 12, falls back to MESSAGE.
     */
    public static MessageType find(int id) {
        for(MessageType state : values()) {
            if (state.getId() == id) {
                return state;
            }
        }
        return MESSAGE;
    }

    /**
     * Parses decimal text, so "40" gives IMAGE. Null or non-numeric text throws
     * NumberFormatException.
     */
    public static MessageType find(String id) {
        return find(Integer.parseInt(id));
    }

    public boolean isMessage() {
        return this == MESSAGE;
    }

    public boolean isURL() {
        return this == URL;
    }

    public boolean isEmoticon() {
        return this == EMOTICON;
    }

    public boolean isImage() {
        return this == IMAGE;
    }

    public boolean isSystem() {
        return this == SYSTEM;
    }

    public boolean isPing() {
        return this == PING;
    }

    public boolean isEvent() {
        return this == EVENT;
    }

}
