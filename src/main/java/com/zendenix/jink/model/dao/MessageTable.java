/*
 * An ORMLite entity for a chat message whose enum columns are stored by name, with MESSAGE and
 * IN_PROGRESS used wherever a type or status is null or unknown. The getters apply the same
 * defaults, so isSuccess, isFailed and isSending always have a status to ask.
 */
package com.zendenix.jink.model.dao;

import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table "Message": one chat message. receiver holds the chat room id; times are epoch
 * milliseconds, serverTimeStamp 0 until the server has stamped the message.
 */
@DatabaseTable(tableName = "Message")
public class MessageTable {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String content;
    @DatabaseField
    private String sender;
    @DatabaseField
    private String receiver;
    /**
     * A name in this column that MessageType does not have is read back as MESSAGE instead of
     * failing the query.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING, unknownEnumName = "MESSAGE")
    private MessageType type;
    /**
     * Likewise, an unknown status name reads back as IN_PROGRESS.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING, unknownEnumName = "IN_PROGRESS")
    private MessageStatus status;
    @DatabaseField
    private long localTimeStamp;
    @DatabaseField
    private long serverTimeStamp;
    @DatabaseField
    private boolean read;
    @DatabaseField
    private String params;

    /**
     * ORMLite needs this constructor to create instances when it reads rows.
     */
    public MessageTable() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * A row saved without a type has a null column; callers get MESSAGE instead of null.
     */
    public MessageType getType() {
        return type == null ? MessageType.MESSAGE : type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public MessageStatus getStatus() {
        return status == null ? MessageStatus.IN_PROGRESS : status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    /**
     * Takes the numeric status code and stores the enum that MessageStatus.find returns for it.
     */
    public void setStatus(int status) {
        this.status = MessageStatus.find(status);
    }

    /**
     * Goes through getStatus, so a message with no stored status answers as IN_PROGRESS does.
     */
    public boolean isSuccess() {
        return getStatus().isSuccess();
    }

    public boolean isFailed() {
        return getStatus().isFailed();
    }

    public boolean isSending() {
        return getStatus().isSending();
    }

    public long getLocalTimeStamp() {
        return localTimeStamp;
    }

    public void setLocalTimeStamp(long localTimeStamp) {
        this.localTimeStamp = localTimeStamp;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
