/*
 * Sorts messages oldest first, using one time per message: the server time stamp when it is
 * positive, otherwise the local one, so messages the server has not stamped yet sort by their
 * creation time on the device.
 */
package com.zendenix.jink.utils;

import com.zendenix.jink.model.dao.MessageTable;

import java.util.Comparator;

public class MessageTimeComparator implements Comparator<MessageTable> {

    @Override
    public int compare(MessageTable messageTable, MessageTable t1) {

        long messageTime1 = 0;
        long messageTime2 = 0;

        // Prefer the server time stamp, fall back to the local one
        if(messageTable.getServerTimeStamp() > 0){
            messageTime1 = messageTable.getServerTimeStamp();
        }else{
            messageTime1 = messageTable.getLocalTimeStamp();
        }

        // The same rule applies to the second message, so a server stamp of 0 or below selects its
        // local stamp.
        if(t1.getServerTimeStamp()>0){
            messageTime2 = t1.getServerTimeStamp();
        }else{
            messageTime2 = t1.getLocalTimeStamp();
        }
        // Equal times give 0.
        return messageTime1<messageTime2?-1:(messageTime1==messageTime2?0:1);
    }
}
