package com.zendenix.jink.map.message;

/**
 * One status message: its time of day, its text, and whether the current user sent it.
 */
public class MessageHistoryInfo {
    public String time;
    public String status;
    public boolean isMyStatus;

    public void setTime(String time) {
        this.time = time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMyStatus(boolean isMyStatus) {
        this.isMyStatus = isMyStatus;
    }
}
