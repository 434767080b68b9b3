/*
 * Lists the event lifecycle states, each with an integer id that rises as the event moves forward,
 * plus lookups by id or by name that fall back to UNKNOWN and predicates that group the states.
 * The range checks depend on the order of the ids: isLive holds for WAITING, INITIATING, ACTIVE
 * and START, whose ids lie strictly between 0 and 50, and the isPre* checks compare against a
 * threshold, so UNKNOWN at -1 counts as before every stage.
 */
package com.zendenix.jink.model;

public enum EventState {

    UNKNOWN(-1),
    PENDING(0),
    WAITING(10),
    INITIATING(20),
    ACTIVE(30),
    START(40),
    MEET(50),
    DELETED(60),
    DECLINED(70),
    FINISHED(80),
    EXPIRE(90),
    PENDING_EXPIRE(91);

    private int mID;

    private EventState(final int id) {
        mID = id;
    }

    public int getId() {
        return mID;
    }

    /**
     * A linear scan over all constants; an unlisted id such as 35 returns UNKNOWN, and so does -1,
     * which is UNKNOWN's own id.
     */
    public static EventState find(final int id) {
        for (EventState e : EventState.values()) {
            if (e.getId() == id)
                return e;
        }
        return UNKNOWN;
    }

    /**
     * Matches the constant's exact name, so "ACTIVE" finds ACTIVE while "active" or null returns
     * UNKNOWN.
     */
    public static EventState find(final String eventState) {
        for (EventState e : EventState.values()) {
            if (e.toString().equals(eventState))
                return e;
        }
        return UNKNOWN;
    }

    /**
     * isDefined(-1) is false, since -1 resolves to UNKNOWN.
     */
    public static boolean isDefined(final int id) {
        return !EventState.find(id).isUnknown();
    }

    public boolean isLive() {
        return mID > PENDING.getId() && mID < MEET.getId();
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

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public boolean isDefined() {
        return this != UNKNOWN;
    }

    public boolean isDead() {
        return this == DELETED || this == DECLINED || this == FINISHED || this == EXPIRE ||
                this == PENDING_EXPIRE;
    }

    /**
     * MEET counts as running but not as live, because isLive stops below MEET's id of 50.
     */
    public boolean isRunning() {
        return this == INITIATING || this == ACTIVE || this == START || this == MEET;
    }

    /**
     * For example, both UNKNOWN and PENDING are pre-waiting, and isPreStart is true for every id
     * below 40.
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
