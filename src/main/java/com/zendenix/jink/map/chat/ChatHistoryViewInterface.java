/*
 * Lists the updates the chat history presenter pushes to its view: batches of new or older
 * messages, an empty history, and single sent or received messages.
 */
package com.zendenix.jink.map.chat;

import com.zendenix.jink.model.dao.MessageTable;

import java.util.List;

public interface ChatHistoryViewInterface {
	void addNewMessages(List<MessageTable> messageTableList);
	void notifyNoMessageHistory();
	void addOldMessages(List<MessageTable> list);
	void sendNewMessage(MessageTable messageTable);
	void receiveNewMessage(MessageTable messageTable);
}
