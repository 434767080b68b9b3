/*
 * Declares what the chat history screen asks of its presenter: initial, newer and older message
 * paging, sending messages or pings, and the meet actions sendJink, acceptJink and resumeJink.
 */
package com.zendenix.jink.map.chat;

import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;

import java.util.List;

public interface ChatHistoryPresenter {

	void loadInitialMessages();
	void loadNewMessages();
	void loadOldMessages();

	void onBackButtonPress();

	void sendingMessage(String message, boolean isPing);

	void addMessage(MessageTable messageTable);
	void addMessageList(List<MessageTable> messageTableList);

	void onMessageSentSuccessful(String id);

    void sendJink();
    void acceptJink(String meetId, boolean accept);
	void resumeJink(MeetTable meetTable);
}
