/*
 * Holds one MessageTable record and fills it through chained setters, starting either blank or
 * from the stored message with a given id. Setters change the held record in place. build only
 * returns it, commit writes it through the data helper's create-or-update call, and commitAndBuild
 * writes and then returns it. The static build copies an existing message's fields onto the record
 * stored under the same id.
 */
package com.zendenix.jink.utils.builder;

import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.utils.Utils;

public class MessageBuilder {
    private MessageTable mMessageTable;

    public MessageBuilder() {
        mMessageTable = new MessageTable();
    }

    /**
     * Loads the stored message by id; if none exists, a fresh record is given the id so that
     * committing it creates a new row under that id.
     */
    public MessageBuilder(String id) {
        mMessageTable = Utils.getDataHelper().getSingleMessageById(id);
        if (mMessageTable == null) {
            mMessageTable = new MessageTable();
            setId(id);
        }
    }

    public MessageBuilder setId(String id) {
        mMessageTable.setId(id);
        return this;
    }

    public MessageBuilder setContent(String content) {
        mMessageTable.setContent(content);
        return this;
    }

    public MessageBuilder setSender(String senderId) {
        mMessageTable.setSender(senderId);
        return this;
    }

    public MessageBuilder setReceiver(String receiverId) {
        mMessageTable.setReceiver(receiverId);
        return this;
    }

    public MessageBuilder setType(MessageType type) {
        mMessageTable.setType(type);
        return this;
    }

    /**
     * Two status overloads pass either a raw int or a MessageStatus straight to the record; this
     * class does no conversion between them.
     */
    public MessageBuilder setStatus(int status) {
        mMessageTable.setStatus(status);
        return this;
    }

    public MessageBuilder setStatus(MessageStatus status) {
        mMessageTable.setStatus(status);
        return this;
    }

    public MessageBuilder setLocalTimeStamp(long localTimeStamp) {
        mMessageTable.setLocalTimeStamp(localTimeStamp);
        return this;
    }

    public MessageBuilder setServerTimeStamp(long serverTimeStamp) {
        mMessageTable.setServerTimeStamp(serverTimeStamp);
        return this;
    }

    public MessageBuilder setRead(boolean read) {
        mMessageTable.setRead(read);
        return this;
    }

    public MessageBuilder setParams(String params) {
        mMessageTable.setParams(params);
        return this;
    }

    public MessageTable build() {
        return mMessageTable;
    }

    public void commit() {
        Utils.getDataHelper().createOrUpdateMessage(mMessageTable);
    }

    /**
     * Same write as commit, followed by returning the record that was written.
     */
    public MessageTable commitAndBuild() {
        Utils.getDataHelper().createOrUpdateMessage(mMessageTable);
        return mMessageTable;
    }

    /**
     * Copies type, content, status, both timestamps, sender and receiver from mt onto the record
     * for mt's id without committing. The read flag and params are not copied, so a loaded record
     * keeps its own values for those fields. A null mt throws on getId.
     */
    public static MessageTable build(MessageTable mt) {
        return new MessageBuilder(mt.getId()).setType(mt.getType())
                .setContent(mt.getContent()).setStatus(mt.getStatus())
                .setLocalTimeStamp(mt.getLocalTimeStamp())
                .setServerTimeStamp(mt.getServerTimeStamp())
                .setSender(mt.getSender()).setReceiver(mt.getReceiver()).build();
    }
}
