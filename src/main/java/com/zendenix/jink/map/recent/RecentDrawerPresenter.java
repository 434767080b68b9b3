/*
 * Drives the recent-items drawer list. The constructor attaches a RecentDrawerAdapter to the
 * RecyclerView and registers this presenter with the shared RecentDrawerDataManager. Item changes
 * go to the data manager, which reports back through the notify methods at the bottom; those turn
 * into adapter notifications. Taps, double taps and long presses on items arrive from the adapter.
 * They open, swap or close chat and event screens on MainActivity, send a ping with a floating hey
 * animation, or ask the map view for delete dialogs. The adapter's current displaying id decides
 * whether a tap closes the open screen or replaces it.
 */
package com.zendenix.jink.map.recent;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MapEventViewInterface;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.MessageUtils;
import com.zendenix.jink.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class RecentDrawerPresenter implements RecentDrawerPresenterInterface, RecentDrawerDataInterface, RecentDrawerAdapterInterface {

    /**
     * Duration in milliseconds of the hey overlay's AnimatorSet. It is shorter than the 600 ms
     * delay before a pinged item moves to the front.
     */
    private static final long HEY_ANIMATION_DURATION = 400l;

    /**
     * Held weakly, so the presenter does not keep the activity alive. Each use calls get() again.
     */
    private WeakReference<MainActivity> mMainActivityReference = null;

    private View mHeyAnimationView;

    private RecyclerView mRecentDrawerRecyclerView = null;
    private RecentDrawerAdapter mRecentDrawerAdapter = null;

    private MapEventViewInterface mMapViewInterface = null;
    private RecentDrawerDataManager mRecentDrawerDataManager = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter. It runs the delayed PingScaleRunnable.
     */
    private Handler mHandler = new Handler();

    public RecentDrawerPresenter(MainActivity activity, RecyclerView recentDrawerRecyclerView, View heyAnimationView,
            MapEventViewInterface mapEventViewInterface) {
        super();

        mMainActivityReference = new WeakReference<MainActivity>(activity);
        mRecentDrawerRecyclerView = recentDrawerRecyclerView;
        mHeyAnimationView = heyAnimationView;
        mMapViewInterface = mapEventViewInterface;

        mRecentDrawerDataManager = RecentDrawerDataManager.getInstance();
        // From here on, the singleton reports list changes through notifyItemAdded,
        // notifyItemRemoved, notifyItemMove and the other callbacks below.
        mRecentDrawerDataManager.setPresenter(this);

        mRecentDrawerAdapter = new RecentDrawerAdapter(activity, this);
        mRecentDrawerRecyclerView.setAdapter(mRecentDrawerAdapter);
    }

    @Override
    public void addNewItem(ChatRoomTable chatRoomTable) {
        

        // Chat rooms and users are both wrapped in RecentDrawerChatRoomItem; only events use a
        // different item class.
        mRecentDrawerDataManager.addNewItem(new RecentDrawerChatRoomItem(chatRoomTable));
    }

    @Override
    public void addNewItem(UserTable userTable) {
        
        mRecentDrawerDataManager.addNewItem(new RecentDrawerChatRoomItem(userTable));
    }

    @Override
    public void addNewItem(EventTable eventTable) {
        
        mRecentDrawerDataManager.addNewItem(new RecentDrawerEventItem(eventTable));
    }

    @Override
    public void removeEvent(String eventId) {
        mRecentDrawerDataManager.removeEventItemById(eventId);
    }

    @Override
    public void removeChatRoom(String chatRoomId) {
        mRecentDrawerDataManager.removeChatRoomItemById(chatRoomId);
    }

    @Override
    public void setInLoweredMode(boolean isLoweredMode, String currentDisplayItemId) {
        mRecentDrawerAdapter.setInLoweredMode(isLoweredMode, currentDisplayItemId);
    }

    @Override
    public void deleteChatRoomFromRecent(String chatroomId) {
        // The list row is removed first, then the stored messages are cleared. If the chat room
        // row is not found, nothing more happens. Otherwise its shown-on-recent flag is persisted
        // as false and the read time is stamped with the current time.
        removeChatRoom(chatroomId);
        Utils.getDataHelper().clearChatRoomMessages(chatroomId);
        DataHelper dataHelper = Utils.getDataHelper();
        ChatRoomTable chatRoomTable = dataHelper.getChatroomById(chatroomId);
        if (chatRoomTable != null) {
            chatRoomTable.setIsShownOnRecent(false);
            dataHelper.createOrUpdateChatroom(chatRoomTable);
            dataHelper.firebaseUpdateChatroomReadtime(chatroomId, new Date().getTime());
        }
    }

    @Override
    public void deleteEventFromRecent(String eventId) {
        // Unlike the chat room case, no messages are cleared and no read time is written; only the
        // list item and the stored flag change.
        removeEvent(eventId);
        DataHelper dataHelper = Utils.getDataHelper();
        EventTable eventTable = dataHelper.getEventById(eventId);
        if (eventTable != null) {
            eventTable.setIsShownOnRecent(false);
            dataHelper.createOrUpdateEvent(eventTable);
        }
    }

    @Override
    public void receiveNewComment(String eventId) {
        mRecentDrawerDataManager.receiveNewComment(eventId);
    }

    @Override
    public void refreshView() {
        mRecentDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setCurrentDisplayingId(String itemId) {
        mRecentDrawerAdapter.setCurrentDisplayingId(itemId);
    }

    @Override
    public String getCurrentDisplayingId() {
        return mRecentDrawerAdapter.getCurrentDisplayingId();
    }

    @Override
    public void reloadData() {
        mRecentDrawerDataManager.initiateData();
    }

    @Override
    public String getRecentUserList() {
        return mRecentDrawerDataManager.getRecentUserList();
    }

    @Override
    public void createOrMoveChatRoomItem(String chatRoomId) {
        mRecentDrawerDataManager.createOrMoveChatRoomItem(chatRoomId);
    }

    @Override
    public void onMapDetach() {
        // Empties the data manager's list; reloadData() fills it again through initiateData().
        mRecentDrawerDataManager.clear();
        
    }

    /**
     * Adapter interface implementation
     */
    @Override
    public void handleItemSingleClick(RecentDrawerItem item) {
        // Items of type 2 go through the event path; every other type is treated as a chat room
        // looked up by its chat room id.
        if (item.getItemType() == 2) {
            checkToHandleEventClick(item);
        } else {
            ChatRoomTable chatRoomTable = Utils.getDataHelper().getChatroomById(item.getItemChatRoomId());

            // Tapping the item that is already displayed closes the chat instead of reopening it.
            if (chatRoomTable.getId().equals(getCurrentDisplayingId())) {
                
                // close fragment if clicking on same item
                closeChatFragment();

            } else {

                // get current displaying item to know whether to close the last fragment or just open a new one
                RecentDrawerItem currentRecentDrawerItem = mRecentDrawerDataManager.getRecentItemById(getCurrentDisplayingId());

                // If an event detail is open, it is closed without animation before the chat
                // opens, so the two screens do not stack.
                if (currentRecentDrawerItem != null && currentRecentDrawerItem.getItemType() == 2) {
                    
                    mMainActivityReference.get().closeEventDetailWithoutAnimation();
                }

                // The second argument is true only when no drawer item matches the current
                // displaying id.
                Navigator.openFragment().chatHistory(chatRoomTable.getId(), currentRecentDrawerItem == null);
            }
        }
    }

    @Override
    public void handleItemDoubleClick(RecentDrawerItem item) {
        if (item.getItemType() == 2) {
            checkToHandleEventClick(item);
        } else {
            ChatRoomTable chatRoomTable = Utils.getDataHelper().getChatroomById(item.getItemChatRoomId());

            // Sends the localized hey string to the chat room as a ping. New messages are then
            // loaded and the ping animation runs.
            MessageUtils.sendPingToUser(mMainActivityReference.get().getString(R.string.hey), chatRoomTable.getId());

            // load any new messages in chatroom
            mMainActivityReference.get().loadNewMessages();
            // The position is looked up now, before the delayed move to the front changes it.
            sendPing(mRecentDrawerDataManager.getItemPosition(item.getItemObjectId()), item);
        }
    }

    /**
     * Plays the scale_ping animation on the row's avatar and shows the hey overlay above the row.
     * It also schedules the item to move to the front 600 ms later. If the row is off screen,
     * findViewByPosition returns null; then only the delayed move happens.
     */
    public void sendPing(int position, RecentDrawerItem item) {

        Utils.printLog("PING", "creating ping animation for position " + position);
        // add scale ping animation
        Animation animation = AnimationUtils.loadAnimation(mMainActivityReference.get(), R.anim.scale_ping);
        
        // at the same time we need to find view for specified position and display HEY animation
        View view = mRecentDrawerRecyclerView.getLayoutManager().findViewByPosition(position);
        
        //start image avatar ping animation;
        if (view != null) {
            view.findViewById(R.id.contact_drawer_image_layout).startAnimation(animation);
        }
        // The 600 ms delay outlasts the 400 ms hey animation, so the row is not reordered while
        // the overlay is still over it.
        mHandler.postDelayed(new PingScaleRunnable(item), 600);

        // start hey animation
        if (view != null) {
            displayHeyAnimation(view);
        }
    }

    /**
     * Places the overlay 75 dp above the row and 6 dp to the right of its left edge. It then
     * animates translationY toward +75 dp while scaling from 1 to 0, so the overlay falls and
     * shrinks away. For example, at density 2 with the row at window (10, 500), offsetY is 150 px,
     * X is 22 and Y is 350.
     */
    private void displayHeyAnimation(View view) {
        
        mHeyAnimationView.setVisibility(View.VISIBLE);
        
        // from dp to px
        float offsetY = 75f * mMainActivityReference.get().getResources().getDisplayMetrics().density;
        
        int[] location = new int[2];
        view.getLocationInWindow(location);
        mHeyAnimationView.setX((float) location[0] + 6f * mMainActivityReference.get().getResources().getDisplayMetrics().density);
        mHeyAnimationView.setY(((float) location[1] - offsetY));

        // The previous run ended at scale 0, so the scale is reset to full size before each run.
        mHeyAnimationView.setScaleX(1f);
        mHeyAnimationView.setScaleY(1f);

        // Given only one value, the animator starts from the view's current translationY and ends
        // at offsetY.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mHeyAnimationView, "translationY", offsetY);
        ObjectAnimator scaleXObjectAnimator = ObjectAnimator.ofFloat(mHeyAnimationView, "scaleX", 1f, 0f);
        ObjectAnimator scaleYObjectAnimator = ObjectAnimator.ofFloat(mHeyAnimationView, "scaleY", 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator, scaleXObjectAnimator, scaleYObjectAnimator);
        animatorSet.setDuration(HEY_ANIMATION_DURATION);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is hidden only when the animation ends normally.
                mHeyAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Carries the pinged item to the main-thread handler so it can be moved to the front of the
     * list after the delay.
     */
    private class PingScaleRunnable implements Runnable {

        private RecentDrawerItem mItem;

        public PingScaleRunnable(RecentDrawerItem item) {
            super();
            mItem = item;
        }

        @Override
        public void run() {
            mRecentDrawerDataManager.moveItemToFront(mItem);
        }
    }

    /**
     * Mirrors the chat tap logic for events. Tapping the displayed event closes its detail.
     * Otherwise any open chat (types 0 or 1) is closed without animation and the event detail
     * opens. The flag passed is true only when nothing matched the current displaying id.
     */
    private void checkToHandleEventClick(RecentDrawerItem item) {
        
        if (item.getItemObjectId().equals(getCurrentDisplayingId())) {
            

            // close event detail layout on click
            closeEventDetailFragment();
        } else {
            
            // there is a different object ID, it can either be a different event item or chatroom item. get current recent drawer item for displaying ID
            RecentDrawerItem currentRecentDrawerItem = mRecentDrawerDataManager.getRecentItemById(getCurrentDisplayingId());

            if (currentRecentDrawerItem != null
                    && (currentRecentDrawerItem.getItemType() == 0 || currentRecentDrawerItem.getItemType() == 1)) {
                

                // The chat is closed by its chat room id, not by the item's object id.
                mMainActivityReference.get().closeChatWithoutAnimation(currentRecentDrawerItem.getItemChatRoomId());
            }

            // open event detail view here
            mMainActivityReference.get().openEventDetailFragmet(item.getItemObjectId(), currentRecentDrawerItem == null);
        }
    }

    private void closeChatFragment() {
        
        // Skips the call once the activity has been collected.
        if (mMainActivityReference.get() != null) {
            mMainActivityReference.get().closeChatHistoryFragment();
        }
    }

    private void closeEventDetailFragment() {
        
        if (mMainActivityReference.get() != null) {
            mMainActivityReference.get().closeEventDetailFragment();
        }
    }

    @Override
    public void handleItemLongPress(RecentDrawerItem item) {
        // Type 0 items hold a user id as their object id. Such a user with a meet id gets the meet
        // alert instead of the delete dialog.
        if (item.getItemType() == 0) {

            UserTable userTable = Utils.getDataHelper().getUserById(item.getItemObjectId());

            if (userTable.getMeetId() != null) {

                mMapViewInterface.displayMeetAlertDialog();
            } else {

                // chat type displays dialog
                mMapViewInterface.displayDeleteChatRoomDialog(item.getItemChatRoomId());
            }
        } else if (item.getItemType() == 1) {

            // chat type displays dialog
            mMapViewInterface.displayDeleteChatRoomDialog(item.getItemChatRoomId());
        } else {

            // event type displays dialog
            mMapViewInterface.displayDeleteEventDialog(item.getItemObjectId());
        }
    }

    /**
     * Data Manager interface implementation
     */
    @Override
    public void notifyWhenDataIsLoaded() {
        mRecentDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * The position is ignored: the instruction visibility is updated and the whole list rebinds.
     */
    @Override
    public void notifyDataSetItemChanged(int pos) {
        checkToToggleRecentDrawerInstruction();
        mRecentDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyItemMove(int oldPos, int newPos) {
        Utils.printLog(getClass().getSimpleName(), "notifyItemMove " + oldPos + " to "
                + newPos);
        // Rebinding the old position before the move refreshes the row's content as well as its
        // place.
        mRecentDrawerAdapter.notifyItemChanged(oldPos);
        mRecentDrawerAdapter.notifyItemMoved(oldPos, newPos);
    }

    @Override
    public void notifyItemAdded(int pos) {
        Utils.printLog(getClass().getSimpleName(), "notifyItemAdded " + pos);
        mRecentDrawerAdapter.notifyItemInserted(pos);
        // After the insert, rows from pos onward rebind, passing the total list size as the count.
        // This keeps their position-dependent binding current.
        mRecentDrawerAdapter.notifyItemRangeChanged(pos, mRecentDrawerDataManager.getRecentDrawerItemSize());
        checkToToggleRecentDrawerInstruction();
    }

    @Override
    public void notifyItemRemoved(int pos) {
        Utils.printLog(getClass().getSimpleName(), "notifyItemRemoved " + pos);
        mRecentDrawerAdapter.notifyItemRemoved(pos);
        mRecentDrawerAdapter.notifyItemRangeChanged(pos, mRecentDrawerDataManager.getRecentDrawerItemSize());
        checkToToggleRecentDrawerInstruction();
    }

    /**
     * The drawer instruction shows only while the list is empty; any item hides it.
     */
    private void checkToToggleRecentDrawerInstruction() {
        if (mRecentDrawerDataManager.getRecentDrawerItemSize() > 0) {
            mMapViewInterface.dismissRecentDrawerInstruction();
        } else {
            mMapViewInterface.displayRecentDrawerInstruction();
        }
    }
}
