/*
 * Drives the chat history screen by tracking the timestamps of the oldest and newest loaded
 * messages and queuing loader runnables through ThreadUtils.addRunnable. An initial load sets both
 * bounds, and newer loads advance the newest bound. Older loads move the oldest bound back until a
 * short page marks the end of history. Each time the newest bound advances,
 * updateNewestMessageData records it as the room's read time through the data helper.
 * setChatRoomId must run before any load, and setUser must run before sendJink.
 */
package com.zendenix.jink.map.chat;

import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.MessageUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.List;

public class ChatHistoryPresenterImp implements ChatHistoryPresenter {

	private ChatHistoryViewInterface mView;
	private String mChatRoomId;
	private UserTable mUserTable;
	/**
	 * A newest value of 0 means nothing has been loaded yet; the load methods use this to choose
	 * between an initial load and an incremental one.
	 */
	private long mCurrentOldestMessageDate,mCurrentNewestMessageDate;
	/**
	 * isInitialMessageLoaded is set once the first initial load finishes, even an empty one.
	 * isReachEndOfHistory stops further paging of old messages.
	 */
	private boolean isReachEndOfHistory = false,isInitialMessageLoaded=false;


	public ChatHistoryPresenterImp(ChatHistoryViewInterface view){
		this.mView = view;
	}

	public void setChatRoomId(String chatRoomId) {
		mChatRoomId = chatRoomId;
	}

	public void setUser(UserTable userTable) {
		this.mUserTable = userTable;
	}

	@Override
	public void loadInitialMessages() {
		// Once a newest bound exists, a repeat call fetches only messages after it instead of
		// reloading from scratch.
		if(mCurrentNewestMessageDate != 0)
			loadNewMessages();
		else
			ThreadUtils.addRunnable(new LoadInitialMessageRunnable());

	}

    /**
     * Updates the cached chat room's last timestamp if the room exists. It then passes the same
     * newest stamp to the data helper's read update and its firebase read-time update.
     */
    private void updateChatRoomReadTime(){
        DataHelper dataHelper = Utils.getDataHelper();
        ChatRoomTable chatRoomTable =  dataHelper.getChatroomById(mChatRoomId);
        if(chatRoomTable != null)
            chatRoomTable.setLastMessageTimestamp(mCurrentNewestMessageDate);

        dataHelper.updateMessageRead(mChatRoomId,mCurrentNewestMessageDate);

		dataHelper.firebaseUpdateChatroomReadtime(mChatRoomId,mCurrentNewestMessageDate);

    }

	@Override
	public void loadNewMessages() {
		// With no newest bound, this reloads from scratch only after an initial load has run,
		// which covers a chat that was empty at first. Before that, it does nothing.
		if(mCurrentNewestMessageDate != 0)
			ThreadUtils.addRunnable(new LoadNewMessageRunnable());
		else if(isInitialMessageLoaded)
			ThreadUtils.addRunnable(new LoadInitialMessageRunnable());
	}

	@Override
	public void loadOldMessages() {
		if(!isReachEndOfHistory)
			ThreadUtils.addRunnable(new LoadOldMessageRunnable());
	}


	@Override
	public void addMessage(MessageTable messageTable) {
		long newMessageStamp;
		// Own messages use their local time and others use server time. The bound only moves
		// forward: with newest 500, a stamp of 650 sets it to 650 and updates the read time, while
		// a stamp of 400 changes nothing.
		if(messageTable.getSender().equals(Utils.getDataHelper().getCurrentUserId()))
			newMessageStamp = messageTable.getLocalTimeStamp();
		else
			newMessageStamp = messageTable.getServerTimeStamp();

		if(mCurrentNewestMessageDate < newMessageStamp)
			updateNewestMessageData(newMessageStamp);
	}



	@Override
	public void addMessageList(List<MessageTable> messageTableList) {
	}


	@Override
	public void onBackButtonPress() {
		Navigator.fragment().pop();
	}

	@Override
	public void sendingMessage(String message,boolean isPing) {

		MessageTable messageTable;

        // Pings and plain messages are built by different MessageUtils calls; either way, the
        // returned message goes straight to the view.
        if(isPing)
            messageTable = MessageUtils.sendPingToUser(message, mChatRoomId);
        else
            messageTable = MessageUtils.sendMessageToUser(message, mChatRoomId, MessageType.MESSAGE);

		Utils.printLog("SendMessage", "sending message " + messageTable.getId());

		mView.sendNewMessage(messageTable);
	}

	private void updateNewestMessageData(long updatestamp){
		mCurrentNewestMessageDate = updatestamp;
		updateChatRoomReadTime();
	}

	@Override
	public void onMessageSentSuccessful(String message_uuid){
	}

	@Override
	public void sendJink() {
		Utils.showProgressDialog();

		DataHelper dataHelper = Utils.getDataHelper();
		// Requires setUser first, since the meet is created for the stored user's phone number.
		dataHelper.backendAddNewMeet(mUserTable.getPhone());
	}

	@Override
	public void acceptJink(String meetId, boolean accept) {
		Utils.showProgressDialog();

		DataHelper dataHelper = Utils.getDataHelper();
		dataHelper.backendReplyInvite(meetId, accept);
	}

	@Override
	public void resumeJink(MeetTable meetTable) {
        // A null meet is ignored, without any backend call.
        if(meetTable != null) {
            DataHelper dataHelper = Utils.getDataHelper();
            dataHelper.backendResumeMeet(meetTable.getObjectId());
        }
	}

	private class LoadInitialMessageRunnable implements Runnable{
		@Override
		public void run() {
			List<MessageTable> list = Utils.getDataHelper().loadInitialMessages(mChatRoomId);
			Utils.printLog("Message", "loadInitialMessages returns" + list.size() + " messages");

			if (list.size() == 0) {
				mView.notifyNoMessageHistory();
				// Still set on an empty result, so a later loadNewMessages can retry the initial
				// load.
				isInitialMessageLoaded = true;
				return;
			} else {
				// Relies on the list being ordered oldest first: stamps 100, 200 and 300 set the
				// oldest bound to 100 and the newest to 300.
				mCurrentOldestMessageDate = list.get(0).getLocalTimeStamp();
				updateNewestMessageData(list.get(list.size() - 1).getLocalTimeStamp());
				mView.addNewMessages(list);
				isInitialMessageLoaded = true;
			}
		}
	}

	private class LoadNewMessageRunnable implements Runnable{

		@Override
		public void run() {
			List<MessageTable> list = Utils.getDataHelper().loadNewMessages(mChatRoomId, mCurrentNewestMessageDate);
			Utils.printLog("Message", "loadNewMessages returns" + list.size() + " messages");

			if (list.size() == 0) {
				return;
			} else {
				// The same oldest-first order is assumed. The last element becomes the new bound,
				// so the next call asks only for messages after it.
				updateNewestMessageData(list.get(list.size() - 1).getLocalTimeStamp());
				mView.addNewMessages(list);
			}

		}
	}

	private class LoadOldMessageRunnable implements Runnable{

		@Override
		public void run() {
			List<MessageTable> list = Utils.getDataHelper().loadSegmentMessagesHistory(mChatRoomId, mCurrentOldestMessageDate);
			Utils.printLog("Message", "loadOldMessages returns" + list.size() + " messages");

			// A page smaller than a full segment means no older messages remain
			if (list.size() < Const.LOAD_MESSAGE_HISTORY_COUNT) {
				isReachEndOfHistory = true;
				// Worked example: if LOAD_MESSAGE_HISTORY_COUNT were 20, a result of 7 would end
				// history and still add those 7, while a result of 0 returns before list.get(0) is
				// reached.
				if(list.size() == 0)
					return;
			}

			mCurrentOldestMessageDate = list.get(0).getLocalTimeStamp();

			mView.addOldMessages(list);

		}
	}

	}
