/*
 * Groups chat messages that share one date, holding the date both as a display string and as a
 * Calendar.
 */
package com.zendenix.jink.map.chat;

import com.zendenix.jink.model.dao.MessageTable;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatHistoryGroup {
    public ArrayList<MessageTable> messageList = new ArrayList<MessageTable>();
    private String date;
    private Calendar calendarDate;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Calendar getCalendarDate() {
        return calendarDate;
    }

    public void setCalendarDate(Calendar calendar) {
        this.calendarDate = calendar;
    }

    /**
     * Adds the message unless one with an equal non-null id is already in the list, scanning every
     * stored message. A message with a null id is always added.
     */
    public void checkToAddMessage(final MessageTable messagetable) {
        for (MessageTable message : messageList) {
            if (message.getId() != null && message.getId().equals(messagetable.getId()))
                return;
        }

        messageList.add(messagetable);
    }

    /**
     * Appends without the duplicate check.
     */
    public void addMessage(final MessageTable messagetable) {
        messageList.add(messagetable);
    }
}
