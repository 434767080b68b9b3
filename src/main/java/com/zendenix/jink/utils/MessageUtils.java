/*
 * Builds message records from the current user to a chatroom and, for most kinds, hands them to
 * the data helper's Firebase send. Pings and typed messages are built the same way, get the
 * device's current time and IN_PROGRESS status, and go through checkToSendMessage. System messages
 * also carry a category in their params and let the caller choose between the send that listens
 * for a return and the one that does not. Event messages are built with commitAndBuild and SUCCESS
 * status and are never passed to a send call.
 */
package com.zendenix.jink.utils;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.builder.MessageBuilder;

import java.util.Date;

public class MessageUtils {

    private static String[] MRJINK_RESPONSE_MESSAGE;
    private static int RESPONSE_MESSAGE_COUNT = 0;

    /**
     * The returned object is the same instance given to the send call, so the caller holds the
     * record that was sent.
     */
    public static MessageTable sendPingToUser(String content, String chatroomId){

        // The local time stamp is in milliseconds since the epoch from the device clock, and it
        // orders the message until a server stamp arrives.
        Date date = new Date();
        DataHelper helper = Utils.getDataHelper();
        String currentUserId = helper.getCurrentUserId();

        MessageTable newMessage = new MessageBuilder()
                .setContent(content)
                .setLocalTimeStamp(date.getTime())
                .setSender(currentUserId)
                .setReceiver(chatroomId)
                .setType(MessageType.PING)
                .setStatus(MessageStatus.IN_PROGRESS)
                .build();

        checkToSendMessage(newMessage, chatroomId);

        return newMessage;
    }

    /**
     * Same path as sendPingToUser, except that the caller supplies the type.
     */
    public static MessageTable sendMessageToUser(String content, String chatroomId, MessageType type){

        Date date = new Date();
        DataHelper helper = Utils.getDataHelper();
        String currentUserId = helper.getCurrentUserId();

        MessageTable newMessage = new MessageBuilder()
                .setContent(content)
                .setLocalTimeStamp(date.getTime())
                .setSender(currentUserId)
                .setReceiver(chatroomId)
                .setType(type)
                .setStatus(MessageStatus.IN_PROGRESS)
                .build();

        checkToSendMessage(newMessage, chatroomId);

        return newMessage;
    }

    /**
     * This is the one place where pings and typed messages reach firebaseSendNewMessage, so the
     * send for both can be changed here.
     */
    private static void checkToSendMessage(final MessageTable message, final String chatroomId){

        Utils.getDataHelper().firebaseSendNewMessage(message);
    }

    /**
     * The time stamp comes from the event's creation time, not from now, so a time-sorted list
     * places the message where the event was created. The sender is the given user and the
     * receiver is that user's own chatroom. The read flag is passed through unchanged.
     */
    public static MessageTable createEventMessage(EventTable eventTable, UserTable userTable, boolean read){

        return new MessageBuilder()
                .setContent(eventTable.getObjectId())
                .setLocalTimeStamp(eventTable.getCreateAt())
                .setSender(userTable.getObjectId())
                .setReceiver(userTable.getChatRoomId())
                .setType(MessageType.EVENT)
                .setRead(read)
                .setStatus(MessageStatus.SUCCESS)
                .commitAndBuild();
    }

    public static MessageTable createSystemMessage(String chatroomId, String content, String category, boolean listenReturn){

        Date date = new Date();
        DataHelper helper = Utils.getDataHelper();
        String currentUserId = helper.getCurrentUserId();

        MessageTable newMessage = new MessageBuilder()
                .setContent(content)
                .setLocalTimeStamp(date.getTime())
                .setSender(currentUserId)
                .setReceiver(chatroomId)
                .setType(MessageType.SYSTEM)
                .setParams(category)
                .setStatus(MessageStatus.IN_PROGRESS)
                .build();

        // When listenReturn is true the message goes through the same send as user messages,
        // otherwise through the variant without a return.
        if(listenReturn) {
            helper.firebaseSendNewMessage(newMessage);
        }else{
            helper.firebaseSendNewMessageWithoutReturn(newMessage);
        }

        return newMessage;
    }
}
