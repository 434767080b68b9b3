/*
 * Binds rows of the recent drawer list from the shared RecentDrawerDataManager singleton:
 * getItemCount and onBindViewHolder both read its list by position. Each bound row is filled by
 * one of three setup methods chosen by the item's type, which look up the user, chatroom or event
 * record through the data helper. A lowered mode, switched by setInLoweredMode, hides names and
 * masks every avatar except the row whose object or chatroom id equals mCurrentDisplayingId. Taps,
 * double taps and long presses on a row are passed to the RecentDrawerAdapterInterface given to
 * the constructor.
 */
package com.zendenix.jink.map.recent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnDoubleClickListener;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

public class RecentDrawerAdapter extends RecyclerView.Adapter<RecentDrawerViewHolder> {

    /**
     * Delay before a single tap is reported, so that onDoubleClick, if it comes within this
     * window, can still remove the pending single click.
     */
    private static final long ITEM_CLICK_DELAY_INTERVAL = 300; // In millisecond

    private Context mContext = null;
    /**
     * Shared singleton that owns the item list; the adapter keeps no copy and reads items by
     * position on every bind.
     */
    private RecentDrawerDataManager mRecentDrawerDataManager;
    private RecentDrawerAdapterInterface mRecentDrawerAdapterInterface;

    // Indicate whether the adapter is in lowered mode, in which the avatar will be masked with black overlay view
    // except the item with the object id which is specified by mCurrentDisplayingId
    private boolean isInLoweredMode = false;
    // The chatroom id or user id which indicates the current displaying chatroom,
    // and the mask should not be on the item with this id if adapter in lowered mode
    private String mCurrentDisplayingId = null;

    public void setCurrentDisplayingId(String currentDisplayingId) {
        mCurrentDisplayingId = currentDisplayingId;
    }

    public String getCurrentDisplayingId() {
        return mCurrentDisplayingId;
    }

    public RecentDrawerAdapter(Context context, RecentDrawerAdapterInterface recentDrawerAdapterInterface) {
        mContext = context;
        mRecentDrawerAdapterInterface = recentDrawerAdapterInterface;
        mRecentDrawerDataManager = RecentDrawerDataManager.getInstance();
    }

    /**
     * All rows are rebound when the lowered flag flips, or when the displaying id changes while
     * lowered.
     */
    public void setInLoweredMode(boolean isLowered, String currentDisplayingId) {
        // A null stored id with a null new id counts as unchanged, and the null test keeps equals
        // from being called on null. For example, if lowered stays true and the id goes from a
        // room id to a user id, changed is true; if lowered stays false and the id changes, the id
        // is stored but no rows rebind.
        boolean changed = isInLoweredMode != isLowered
                || (isLowered && (mCurrentDisplayingId == null
                        ? currentDisplayingId != null : !mCurrentDisplayingId.equals(currentDisplayingId)));
        // Both fields are updated even when nothing visible changed, so the new id is already in
        // place for the next lowered-mode bind.
        isInLoweredMode = isLowered;
        mCurrentDisplayingId = currentDisplayingId;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public RecentDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_drawer_item, parent, false);
        return new RecentDrawerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentDrawerViewHolder holder, int position) {
        // The position indexes straight into the data manager's list, so it must stay within the
        // size getItemCount reported.
        final RecentDrawerItem item = mRecentDrawerDataManager.getRecentDrawerItem(position);

        // Every visibility and background is set in both branches because a recycled holder keeps
        // whatever state the row it showed before left behind.
        if (isInLoweredMode) {
            holder.nameText.setVisibility(View.GONE);
            // If mCurrentDisplayingId is null, no item matches, so in lowered mode every row is
            // masked.
            if (isCurrentShowingItem(item)) {
                holder.maskImage.setVisibility(View.GONE);
                holder.avatarImage.setBackgroundResource(R.color.transparent);
                holder.backgroundImage.setVisibility(View.VISIBLE);
            } else {
                holder.maskImage.setVisibility(View.VISIBLE);
                holder.avatarImage.setBackgroundResource(R.drawable.recent_drawer_contact_shadow);
                holder.backgroundImage.setVisibility(View.GONE);
            }
            holder.nameText.setVisibility(View.INVISIBLE);  // Always keep the position of name area
        } else {
            holder.maskImage.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.avatarImage.setBackgroundResource(R.drawable.recent_drawer_contact_shadow);
            holder.backgroundImage.setVisibility(View.GONE);
        }

        // Type 0 is a user or 1:1 chatroom, 1 a group chatroom and 2 an event. Any other value
        // leaves the content views as the recycled holder had them, while the listeners below are
        // still attached.
        switch (item.getItemType()) {
            case 0: // user
                setupRecentDrawerUserItem(holder, item);
                break;
            case 1: // group chatroom
                setupRecentDrawerChatRoomItem(holder, item);
                break;
            case 2: // event
                setupRecentDrawerEventItem(holder, item);
                break;
        }

        // A new listener with its own Handler is built on each bind and captures this row's item,
        // so a pending single click reports the item bound when the tap happened.
        holder.itemLayout.setOnClickListener(new OnDoubleClickListener() {
            private Handler mHandler = new Handler();
            private Runnable mSingleClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mRecentDrawerAdapterInterface.handleItemSingleClick(item);
                }
            };
            public void onSingleClick(View v) {
                // The single click is reported only after ITEM_CLICK_DELAY_INTERVAL; until then
                // onDoubleClick can still remove it.
                mHandler.postDelayed(mSingleClickRunnable, ITEM_CLICK_DELAY_INTERVAL);
            }

            @Override
            public void onDoubleClick(View v) {
                // Removing the pending runnable first means a double tap inside the delay reports
                // only the double click, not a single click as well.
                mHandler.removeCallbacks(mSingleClickRunnable);
                mRecentDrawerAdapterInterface.handleItemDoubleClick(item);
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mRecentDrawerAdapterInterface.handleItemLongPress(item);
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

    }

    private boolean isCurrentShowingItem(RecentDrawerItem item) {
        // An item matches if either its object id or its chatroom id equals mCurrentDisplayingId,
        // so the displaying id may be a user id or a chatroom id, and a 1:1 room item can match on
        // either.
        return    item.getItemObjectId().equals(mCurrentDisplayingId)
                || (item.getItemChatRoomId() != null && item.getItemChatRoomId().equals(mCurrentDisplayingId));
    }

    private void setupRecentDrawerUserItem(RecentDrawerViewHolder holder, RecentDrawerItem item) {
        UserTable userTable = Utils.getDataHelper().getUserById(item.getItemObjectId());
        String username;
        // Only the first word of the name is shown, so "Ann Lee" becomes "Ann"; a user with no
        // name shows the phone number instead.
        if (userTable.getName() != null) {
            username = userTable.getName().split(" ")[0];    // Get first name only.
        } else {
            username = userTable.getPhone();
        }
        holder.nameText.setText(username);

        // The default avatar with an abbreviation of the shown name is used when no avatar bytes
        // are stored or when they fail to decode. abbrText visibility is set in every branch so
        // recycled holders do not keep an old abbreviation.
        byte[] avatarRaw = userTable.getAvatar();
        if (avatarRaw == null || avatarRaw.length == 0){
            // Use abbr text.
            holder.avatarImage.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
            holder.abbrText.setVisibility(View.VISIBLE);
            holder.abbrText.setText(AvatarUtils.obtainAvatarAbbrString(username));
        } else {
            // Use roundCornerImage.
            Bitmap avatarBitmap = BitmapUtils.convertByteArrayToBitmap(avatarRaw);
            if (avatarBitmap != null) {
                holder.avatarImage.setImageDrawable(new RoundedAvatarDrawable(
                        avatarBitmap, avatarBitmap.getHeight(), avatarBitmap.getWidth()));
                holder.abbrText.setVisibility(View.GONE);
            } else {
                // Use abbr text when avatar bitmap invalid.
                holder.avatarImage.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
                holder.abbrText.setVisibility(View.VISIBLE);
                holder.abbrText.setText(AvatarUtils.obtainAvatarAbbrString(username));
            }
        }
        // The badge and the name colour are refreshed on every bind because the unread and meet
        // state can change between binds.
        AvatarUtils.setupBadgeTextView(mContext.getResources(), holder.badgeText, userTable);
        updateUserNameColor(holder.nameText, userTable);
    }

    private void updateUserNameColor(TextView nameTxt, UserTable userTable) {
        Resources resources = mContext.getResources();
        DataHelper dataHelper = Utils.getDataHelper();
        // Colour precedence: a running meet gives the event colour, otherwise unread messages or a
        // pending meet give the unread colour, otherwise black.
        int unreadCount = dataHelper.getUnreadMessageCount(userTable.getChatRoomId());
        MeetTable meet = dataHelper.getMeetById(userTable.getMeetId());
        MeetState meetState = dataHelper.getMeetStateById(userTable.getMeetId());

        if ((meet != null) && meetState.isRunning()) {
            nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_event));
        } else if ((unreadCount > 0) || meetState.isPending()) {
            nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_unread));
        } else {
            nameTxt.setTextColor(resources.getColor(R.color.black));
        }
    }

    /**
     * Group rows always show the group image and never the abbreviation, and are looked up by the
     * item's chatroom id.
     */
    private void setupRecentDrawerChatRoomItem(RecentDrawerViewHolder holder, RecentDrawerItem item) {
        holder.avatarImage.setImageResource(R.drawable.img_recent_drawer_group);
        holder.abbrText.setVisibility(View.GONE);
        ChatRoomTable chatRoomTable = Utils.getDataHelper().getChatroomById(item.getItemChatRoomId());
        holder.nameText.setText(chatRoomTable.getName());
        AvatarUtils.setupBadgeTextView(mContext.getResources(), holder.badgeText, chatRoomTable);
        updateChatroomNameColor(holder.nameText, chatRoomTable);
    }

   private void updateChatroomNameColor(TextView nameTxt, ChatRoomTable chatRoomTable) {
       Resources resources = mContext.getResources();
       DataHelper dataHelper = Utils.getDataHelper();
       int unreadCount = dataHelper.getUnreadMessageCount(chatRoomTable.getId());
       String otherUserId = chatRoomTable.getOtherUserId();
       // A 1:1 room is coloured by the other user's meet state. If that user is not stored, the
       // unread count alone sets the colour.
       if (otherUserId != null) {
           UserTable userTable = dataHelper.getUserById(otherUserId);
           if (userTable != null) {
               MeetTable meet = dataHelper.getMeetById(userTable.getMeetId());
               MeetState meetState = dataHelper.getMeetStateById(userTable.getMeetId());
               if ((meet != null) && meetState.isRunning()) {
                   nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_event));
               } else if ((unreadCount != 0) || meetState.isPending()) {
                   nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_unread));
               } else {
                   nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_simple));
               }
           } else {
               nameTxt.setTextColor(resources.getColor(unreadCount > 0
                       ? R.color.recent_drawer_name_unread : R.color.recent_drawer_name_simple));
           }
       } else  {
           // A group room has no other user, so only the unread count decides between the unread
           // and simple colours.
           if (unreadCount > 0) {
               nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_unread));
           } else {
               nameTxt.setTextColor(resources.getColor(R.color.recent_drawer_name_simple));
           }
       }
    }

    /**
     * Event rows use a fixed image and the simple name colour. The badge shows the event's unread
     * count (3 shows "3") and is hidden at zero, so a recycled row loses any old badge.
     */
    private void setupRecentDrawerEventItem(RecentDrawerViewHolder holder, RecentDrawerItem item) {
        holder.avatarImage.setImageResource(R.drawable.img_recent_drawer_event);
        holder.abbrText.setVisibility(View.GONE);
        EventTable eventTable = Utils.getDataHelper().getEventById(item.getItemObjectId());
        holder.nameText.setText(eventTable.getTitle());
        holder.nameText.setTextColor(mContext.getResources().getColor(R.color.recent_drawer_name_simple));
        int eventUnreadCount = Utils.getDataHelper().getEventUnreadCount(item.getItemObjectId());
        if (eventUnreadCount > 0) {
            holder.badgeText.setVisibility(View.VISIBLE);
            holder.badgeText.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.map_badge_unread));
            holder.badgeText.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.badgeText.setText(String.format("%d", eventUnreadCount));
        } else {
            holder.badgeText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size from the same shared list that onBindViewHolder indexes by position.
        return mRecentDrawerDataManager.getRecentDrawerItemList().size();
    }

}
