/*
 * Lifecycle states of a meet. Each state carries a numeric id spaced in steps of ten, so id order
 * follows the lifecycle from PENDING to EXPIRE, with PENDING_EXPIRE at 91 and UNKNOWN at -1 as the
 * fallback. The find methods map an int id or a constant name back to a state. The predicates
 * either test identity or compare ids against one stage's id.
 */
package com.zendenix.jink.model;

/**
 * State of a meet, identified by a numeric id.
 */
public enum MeetState {
    UNKNOWN      (-1),
    PENDING      (0),
    WAITING      (10),
    INITIATING   (20),
    ACTIVE       (30),
    START        (40),
    MEET         (50),
    DELETED      (60),
    DECLINED     (70),
    FINISHED     (80),
    EXPIRE       (90),
    PENDING_EXPIRE   (91);


    private int mID;

    private MeetState(int id) {
        mID = id;
    }

    public int getId() {
        return mID;
    }

    /**
     * Scans values() linearly. An id that matches no state, such as 15, returns UNKNOWN, which is
     * the same result as find(-1).
     */
    public static MeetState find(int id) {
        for(MeetState state : values()) {
            if (state.getId() == id) {
                return state;
            }
        }

        return UNKNOWN;
    }
    /**
     * Matches the constant name, since toString is not overridden. "ACTIVE" matches, but "30",
     * "active" and null all return UNKNOWN.
     */
    public static MeetState find(String id) {
        for(MeetState state : values()) {
            if (state.toString().equals(id)) {
                return state;
            }
        }

        return UNKNOWN;
    }

    public static boolean isDefined(int id) {
        return !find(id).isUnknown();
    }

    /**
     * True only for WAITING, INITIATING, ACTIVE and START, the ids strictly between 0 and 50.
     * Unlike isRunning, it excludes MEET and includes WAITING.
     */
    public boolean isLive() {
        return ((mID > PENDING.getId()) &&
                (mID < MEET.getId()));
    }

    public boolean isPending() {
        return this == PENDING;
    }

    public boolean isWaiting() {
        return this == WAITING;
    }

    public boolean isInitiating() {
        return this == INITIATING;
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isStart() {
        return this == START;
    }

    public boolean isMeet() {
        return this == MEET;
    }

    public boolean isDeleted() {
        return this == DELETED;
    }

    public boolean isDeclined() {
        return this == DECLINED;
    }

    public boolean isFinished() {
        return this == FINISHED;
    }

    public boolean isExpire() {
        return this == EXPIRE || this == PENDING_EXPIRE;
    }

    public boolean isPendingExpire() {
        return this == PENDING_EXPIRE;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public boolean isDefined() {
        return this != UNKNOWN;
    }

    public boolean isDead() {
        return (this == DELETED) ||
               (this == DECLINED) ||
               (this == FINISHED) ||
               (this == EXPIRE) ||
               (this == PENDING_EXPIRE);
    }

    public boolean isRunning() {
        return (this == INITIATING) ||
               (this == ACTIVE) ||
               (this == START) ||
               (this == MEET);
    }

    /**
     * UNKNOWN has id -1, so in these id comparisons it counts as before every stage, as PENDING
     * does.
     */
    public boolean isPreWaiting() {
        return mID < WAITING.getId();
    }

    public boolean isPreInitiating() {
        return mID < INITIATING.getId();
    }

    public boolean isPreActive() {
        return mID < ACTIVE.getId();
    }

    public boolean isPreStart() {
        return mID < START.getId();
    }
}
