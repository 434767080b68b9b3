package com.zendenix.jink.map.message;

import java.util.ArrayList;

/**
 * The status messages of one day, under the day's title.
 */
public class MessageHistoryGroup {
    public ArrayList<MessageHistoryInfo> contentInfoList = new ArrayList<MessageHistoryInfo>();
    public String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
