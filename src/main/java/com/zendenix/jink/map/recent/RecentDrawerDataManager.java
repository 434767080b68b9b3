/*
 * Keeps one shared, ordered list of rows for a recent drawer and reports every change to a
 * presenter. initiateData starts a background load that reads events and chat rooms through the
 * data helper and gives each a last-interaction time. The load sorts those rows and copies them
 * into the shared list on the main thread. After that, calls driven by new comments or chat room
 * activity add, move or remove single rows at the top, and each change is followed by a matching
 * presenter notification. A presenter must be set before the load ends or a row changes, since
 * those paths call it without a null check.
 */
package com.zendenix.jink.map.recent;

import android.os.AsyncTask;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class RecentDrawerDataManager  {

    public static final int RECENT_DRAWER_LIMIT_SIZE = Integer.MAX_VALUE;
    private static final long MOVE_EVENT_TO_FRONT_TIME = 4 * 3600 * 1000; // 4 hours


    /**
     * Shared instance, created lazily by getInstance and set back to null by clear.
     */
    private static RecentDrawerDataManager sInstance;


    /**
     * The list the presenter shows, returned as is by getRecentDrawerItemList.
     */
    private ArrayList<RecentDrawerItem> mItemList;
    /**
     * Receives each add, move, remove and reload notification; it is null until setPresenter is
     * called.
     */
    private RecentDrawerDataInterface mRecentDrawerPresenterInterface = null;
    /**
     * False until a background load has delivered its list, and false again after clear.
     */
    private boolean isRecentDrawerDataLoaded;

    /**
     * Puts null entries last, then rows flagged for the front before all others. Front rows run
     * oldest time first, so events starting at 09:00 and 15:00 give 09:00 first. Other rows run
     * newest first, so times 200 and 100 give 200 then 100.
     */
    private class RecentItemComparator implements Comparator<RecentDrawerItem>{


        private final int ORDER = 1;
        @Override
        public int compare(RecentDrawerItem lhs, RecentDrawerItem rhs) {

            int result = compareNull(lhs,rhs);

            if(result ==0) {
                if (lhs.isShouldBeFront() && !rhs.isShouldBeFront()) {
                    result = -1 * ORDER;
                } else if (!lhs.isShouldBeFront() && rhs.isShouldBeFront()) {
                    result = 1 * ORDER;
                } else if (lhs.isShouldBeFront() && rhs.isShouldBeFront()) {
                    result = -1 * compareTime(lhs.getLastInteractTime(), rhs.getLastInteractTime());
                } else {
                    result = compareTime(lhs.getLastInteractTime(), rhs.getLastInteractTime());
                }
            }

            return result;
        }

        /**
         * Returns -1 when lhs is later, which gives newest-first order; the front branch negates
         * the result.
         */
        private int compareTime(long lhsTime , long rhsTime){
            if(lhsTime > rhsTime){
                return -1 * ORDER;
            }
            else if(lhsTime < rhsTime){
                return 1 * ORDER;
            }
            else
                return 0;
        }

        /**
         * Decides only when one side is null; a result of 0 means both are present, so the flag
         * and time rules apply.
         */
        private int compareNull(RecentDrawerItem lhs, RecentDrawerItem rhs){
            if(lhs == null)
                return 1 * ORDER;
            else if(rhs == null)
                return -1 * ORDER;
            else
                return 0;
        }
    }


    /**
     * After clear, the next call builds a new, empty manager.
     */
    public static RecentDrawerDataManager getInstance(){
        if(sInstance == null) {
            sInstance = new RecentDrawerDataManager();
        }
        return sInstance;
    }


    public void setPresenter(RecentDrawerDataInterface recentDrawerPresenterInterface ) {
        this.mRecentDrawerPresenterInterface = recentDrawerPresenterInterface;
    }


    public RecentDrawerDataManager() {
        this.mItemList = new ArrayList<RecentDrawerItem>();
        this.isRecentDrawerDataLoaded = false;
    }


    /**
     * Returns at once; the list is filled later, on the main thread.
     */
    public void initiateData() {
        new LoadSortedRecentItemTask().execute();
    }


    /**
     * Builds and sorts a private list off the main thread and hands it over only in onPostExecute,
     * so the shared list is changed on the main thread alone.
     */
    private class LoadSortedRecentItemTask extends AsyncTask<Void, Void, Void> {

        private final ArrayList<RecentDrawerItem> mLoadedItemList = new ArrayList<RecentDrawerItem>();

        @Override
        protected Void doInBackground(Void... params) {
            Utils.printLog(getClass().getSimpleName(), "initializing data");
            DataHelper helper = Utils.getDataHelper();

            // Each load fills a list of its own, which replaces the shown one when it is done.
            int currentDateCount = Utils.getCurrentDayCount();

            // Events are pinned only when the current day count is greater than the one stored
            // under this key. The stored count is rewritten below, so pinning happens on the first
            // load after the count moves on and not on later loads with the same count.
            boolean isNeedToMoveEventToFront = false;
            if(currentDateCount > helper.readInt("KEY_PREVIOUS_EVENT_CHECK_DATE")){
                isNeedToMoveEventToFront = true;
            }

            Collection<EventTable> listEvent = helper.getAllEvents();

            RecentDrawerItem newItem;

            for(EventTable eventTable : listEvent){
                // Expired events, and events not flagged for the recent drawer, are left out.
                if(!eventTable.isExpired() && eventTable.isShownOnRecent()) {
                    newItem = new RecentDrawerEventItem(eventTable);
                    // A pinned event sorts by its start time; any other event uses its message
                    // load time, which replaces the update time set by its constructor.
                    if(isNeedToMoveEventToFront && checkToShowAtFront(eventTable.getStartAt())){
                        newItem.setIsShouldBeFront(true);
                        newItem.setLastInteractTime(eventTable.getStartAt());
                    }
                    else {
                        newItem.setLastInteractTime(eventTable.getMessageLoadTime());
                    }
                    mLoadedItemList.add(newItem);
                }
            }

            Collection<ChatRoomTable> listChatRoom = helper.getAllChatRooms();
            for(ChatRoomTable chatRoomTable : listChatRoom){
                if(chatRoomTable.isShownOnRecent()) {
                    newItem = new RecentDrawerChatRoomItem(chatRoomTable);
                    // Chat rooms sort by the time of their last message.
                    newItem.setLastInteractTime(helper.getLastMessageTimeWithUser(chatRoomTable.getId()));
                    mLoadedItemList.add(newItem);
                }
            }

            if(isNeedToMoveEventToFront) {
                helper.writeData("KEY_PREVIOUS_EVENT_CHECK_DATE", currentDateCount);
            }

            // Sorting the private list here leaves onPostExecute only a copy to make.
            Collections.sort(mLoadedItemList, new RecentItemComparator());

            return null;
        }

        // An event is shown at the front if it starts today, or tomorrow before MOVE_EVENT_TO_FRONT_TIME
        private boolean checkToShowAtFront(long eventStartAt){

            Date currentDate = new Date();
            boolean isShowAtFront = false;

            // Events that have already started are never pinned, even if they began earlier today.
            if(eventStartAt < currentDate.getTime()){
                return false;
            }

            // Shifting by the default zone offset before dividing gives local day numbers.
            long currentLocalTime = currentDate.getTime() + TimeZone.getDefault().getOffset(currentDate.getTime());
            long eventLocalTime = eventStartAt + TimeZone.getDefault().getOffset(eventStartAt);
            // For example, in a zone two hours ahead, 23:30 UTC becomes 01:30 local and falls on
            // the next day number.
            int currentDateCount = (int)(currentLocalTime / 86400000L);
            int eventDateCount = (int) (eventLocalTime / 86400000L);


            // Milliseconds since local midnight of the event's day. For example, 03:00 is 10,800,000
            // ms, below 14,400,000, so an event at that time tomorrow qualifies.
            long timeFromStartOfTheDay = eventLocalTime - 86400000L * eventDateCount;

            boolean isBeforeFrontTime;
            // At 05:00 the offset is 18,000,000 ms, which is not below the limit, so an event at
            // that time tomorrow is not pinned.
            if(timeFromStartOfTheDay < MOVE_EVENT_TO_FRONT_TIME){
                isBeforeFrontTime = true;
            }
            else{
                isBeforeFrontTime = false;
            }

            if(eventDateCount == currentDateCount ){
                isShowAtFront = true;
            }
            else if(eventDateCount == currentDateCount + 1 && isBeforeFrontTime){
                isShowAtFront = true;
            }

            return isShowAtFront;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is cleared and refilled rather than reassigned, so the list object that
            // callers hold stays the same.
            mItemList.clear();
            mItemList.addAll(mLoadedItemList);

            // The presenter is told the load finished, then given the new size.
            isRecentDrawerDataLoaded = true;
            mRecentDrawerPresenterInterface.notifyWhenDataIsLoaded();
            notifyDataSetItemChanged();
            Utils.printLog(getClass().getSimpleName(), "finish initializing size = " + mItemList.size());
        }
    }

    public ArrayList<RecentDrawerItem> getRecentDrawerItemList() {
        return this.mItemList;
    }

    public int getRecentDrawerItemSize() {
        return this.mItemList.size();
    }

    public RecentDrawerItem getRecentDrawerItem(int position) {
        return this.mItemList.get(position);
    }



    /**
     * Skips the item when its object id matches any row's object id or chat room id. Otherwise the
     * item becomes row 0 and the presenter is told of an insert there.
     */
    public void addNewItem(RecentDrawerItem recentDrawerItem) {
        if (!isItemExist(recentDrawerItem.getItemObjectId())) {
            this.mItemList.add(0, recentDrawerItem);
            this.mRecentDrawerPresenterInterface.notifyItemAdded(0);

        }
    }

    public void removeEventItemById(String eventItemId) {
        removeItem(getRecentItemById(eventItemId));
    }


    /**
     * Returns the first row whose object id, or non-null chat room id, equals the given id, or
     * null when none does. Each row's object id must be non-null for the equals call.
     */
    public RecentDrawerItem getRecentItemById(String itemId) {
        RecentDrawerItem returnedItem = null;
        for (RecentDrawerItem item : mItemList) {
            if (item.getItemObjectId().equals(itemId) || (item.getItemChatRoomId() != null && item.getItemChatRoomId().equals(itemId))) {
                returnedItem = item;
                break;
            }
        }
        return returnedItem;
    }

    public void removeChatRoomItemById(String id) {
        removeItem(getRecentItemById(id));
    }

    /**
     * Uses the same matching rule as getRecentItemById and gives a yes or no answer.
     */
    public boolean isItemExist(String objectId) {
        boolean isItemExist = false;

        for (RecentDrawerItem recentDrawerItem : this.mItemList) {
            if (recentDrawerItem.getItemObjectId().equals(objectId) || (recentDrawerItem.getItemChatRoomId() != null && recentDrawerItem.getItemChatRoomId().equals(objectId))) {
                isItemExist = true;
                break;
            }
        }

        return isItemExist;

    }

    /**
     * The position is read before removal, because the row can no longer be found afterwards. A
     * null item, as from a lookup that found nothing, is ignored.
     */
    private void removeItem(RecentDrawerItem item) {
        if (item != null) {
            int position = getItemPosition(item.getItemObjectId());
            mItemList.remove(item);
            mRecentDrawerPresenterInterface.notifyItemRemoved(position);
        }
    }

    private void notifyDataSetItemChanged() {
        mRecentDrawerPresenterInterface.notifyDataSetItemChanged(mItemList.size());
    }

    /**
     * Returns the index of the first row that matches by object id or chat room id, or -1 when
     * none matches.
     */
    public int getItemPosition(String objectId) {
        int index = -1;
        for (int i = 0; i < mItemList.size(); i++) {
            RecentDrawerItem item = mItemList.get(i);
            if (item.getItemObjectId().equals(objectId) || (item.getItemChatRoomId() != null && item.getItemChatRoomId().equals(objectId))) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Does nothing when no item with its id is in the list. The row moved is the list's own, found
     * by id, since a reload may have replaced the item passed in.
     */
    public void moveItemToFront(RecentDrawerItem item) {

        int initialPosition = getItemPosition(item.getItemObjectId());
        if (initialPosition != -1) {
            Utils.printLog(getClass().getSimpleName(), "moveItemToFront initialPosition = " + initialPosition);
            // Removing first shifts the rows above it down by one: from position 3, rows 0 to 2
            // become 1 to 3 and the moved row takes position 0.
            item = mItemList.remove(initialPosition);
            mItemList.add(0,item);
            mRecentDrawerPresenterInterface.notifyItemMove(initialPosition, 0);
        }

    }

    public void createOrMoveChatRoomItem(String chatroomId) {
        // Does nothing until a load has finished.
        if (isRecentDrawerDataLoaded) {
            RecentDrawerItem item = getRecentItemById(chatroomId);

            // An existing row is moved to the top. Otherwise the chat room is read from storage
            // and, when found, added at the top and saved with its recent flag set, so later loads
            // include it.
            if (item != null) {
                moveItemToFront(item);

            } else {
                DataHelper dataHelper = Utils.getDataHelper();
                ChatRoomTable chatroom = dataHelper.getChatroomById(chatroomId);
                if (chatroom != null) {
                    item = new RecentDrawerChatRoomItem(chatroom);
                    addNewItem(item);
                    chatroom.setIsShownOnRecent(true);
                    dataHelper.createOrUpdateChatroom(chatroom);
                }
            }
        }
    }


    /**
     * Moves the matching row to the top; an unknown id does nothing.
     */
    public void receiveNewComment(String eventId) {
        RecentDrawerItem item = getRecentItemById(eventId);
        if (item != null) {
            moveItemToFront(item);
        }

    }

    /**
     * Builds a comma list of non-event object ids with a trailing comma: ids a and b give "a,b,".
     * With no such rows the result is an empty string.
     */
    public String getRecentUserList() {
        String recentUserList = "";
        for (RecentDrawerItem item : mItemList) {
            // type 2 marks event items
            if (item.getItemType() != 2) {
                recentUserList += item.getItemObjectId() + ",";
            }
        }
        return recentUserList;
    }

    /**
     * Drops the list and the shared instance, so callers must get a new manager from getInstance;
     * the old instance no longer holds a list.
     */
    public void clear() {
        mItemList.clear();
        mItemList = null;
        isRecentDrawerDataLoaded = false;
        sInstance = null;
    }


}
