/*
 * Groups the chat messages of one chatroom by calendar day and renders them in an expandable list,
 * with one header per day and one row per message. Messages enter through the add methods, which
 * take the server timestamp when it is positive and otherwise the local one, then either join the
 * group for that day or start a new day group at the end (new messages) or at the front (old
 * messages). getChildView picks one of six row layouts from the message type and whether the
 * current user sent it, and reuses a recycled row only when its integer layout tag matches.
 * performMessageChange moves an updated message by removing it and reinserting it by time, and
 * sender names and avatars are cached in maps shared by all rows.
 */
package com.zendenix.jink.map.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.SystemMessageCategory;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.MessageTimeComparator;
import com.zendenix.jink.utils.NotificationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the day groups in display order. Each group's messageList is the child list for that
 * group, so group and child positions index straight into mChatHistoryGroupList.
 */
public class ChatHistoryExpandableListAdapter extends BaseExpandableListAdapter {
    private static final int MAP_IMAGE_WIDTH = 240;
    private static final int MAP_IMAGE_HEIGHT = 160;

    /**
     * Layout tags stored under R.id.chat_history_child_id on each child row. Each inflated layout
     * needs its own number, because getChildView reuses a recycled row only when this tag equals
     * the tag of the layout it wants.
     */
    private static final int SYSTEM_MESSAGE_TAG = 0;

    private static final int SELF_MESSAGE_TAG = 1;
    private static final int OTHER_MESSAGE_TAG = 2;
    private static final int SELF_PING_TAG = 3;
    private static final int OTHER_PING_TAG = 4;
    private static final int OTHER_EVENT_TAG = 5;

    /**
     * Ordered by day only as far as callers keep to the add rules: new day groups are appended and
     * old ones are prepended, so feeding new messages in ascending time and old ones in descending
     * time keeps the days chronological.
     */
    private List<ChatHistoryGroup> mChatHistoryGroupList = new ArrayList<>();

    private LayoutInflater mInflater = null;
    private Context mContext = null;

    /**
     * Fixed once in the constructor, so a later change to the device's 24-hour setting shows only
     * in a newly built adapter.
     */
    private SimpleDateFormat mTimeStampFormat;
    private float mScreenDensity;

    /**
     * Used only when an event card is tapped, to close this chat before the event detail opens.
     */
    private String mChatroomId = null;

    /**
     * Caches keyed by sender id and filled lazily by setupMessageUserData. Nothing here clears
     * them, so a name or avatar already cached stays as it was for the life of the adapter.
     */
    private HashMap<String, Bitmap> mUserAvatars = new HashMap<>();
    private HashMap<String, String> mUsernames = new HashMap<>();

    public ChatHistoryExpandableListAdapter(Context context, String chatroomId) {
        mContext = context;
        mChatroomId = chatroomId;

        // Picks the row time pattern, for example 14:05 in 24-hour mode or 2:05 PM otherwise,
        // formatted with the default locale.
        if (Utils.isDefault24HourFormat(mContext)) {
            mTimeStampFormat = new SimpleDateFormat("HH:mm");
        } else {
            mTimeStampFormat = new SimpleDateFormat("h:mm aa");
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scans groups from the first and hands the message to the first group on the same local day.
     * If no group matches, a new group is appended at the end, so later days follow earlier ones.
     */
    public void addNewMessage(MessageTable message) {
        long time;
        // A server timestamp of zero or less is treated as absent. For example, server 0 and local
        // 1700000000000 puts the message on the local day of the local timestamp.
        if (message.getServerTimeStamp() > 0) {
            time = message.getServerTimeStamp();
        } else {
            time = message.getLocalTimeStamp();
        }

        for (ChatHistoryGroup group : mChatHistoryGroupList) {
            if (isSameDate(group.getCalendarDate(), time)) {
                group.addMessage(message);
                return;
            }
        }
        createAndAddGroup(time, message, true);
    }

    /**
     * isNew true appends the group, false inserts it at index 0. Either way the message becomes
     * the group's only entry.
     */
    private void createAndAddGroup(long time, MessageTable message, boolean isNew) {
        ChatHistoryGroup group = createNewGroup(time);
        if (isNew) {
            mChatHistoryGroupList.add(group);
        } else {
            mChatHistoryGroupList.add(0, group);
        }
        group.messageList.add(message);
    }

    /**
     * Same day lookup as addNewMessage, but the message is inserted at index 0 of its group, so
     * each call places the message before everything already in that day.
     */
    public void addOldMessage(MessageTable message) {
        long time;
        if (message.getServerTimeStamp() > 0) {
            time = message.getServerTimeStamp();
        } else {
            time = message.getLocalTimeStamp();
        }

        for (ChatHistoryGroup group : mChatHistoryGroupList) {
            if (isSameDate(group.getCalendarDate(), time)) {
                group.messageList.add(0, message);
                return;
            }
        }
        createAndAddGroup(time, message, false);
    }

    public void addNewMessageList(List<MessageTable> messageList) {
        for (MessageTable message : messageList) {
            addNewMessage(message);
        }
    }

    /**
     * Walks the list backwards because each addOldMessage prepends. For a same-day list [a, b, c],
     * c goes in first, then b, then a, giving [a, b, c] in front of the existing rows; new day
     * groups are likewise prepended latest-first, so earlier days end up in front.
     */
    public void addOldMessageList(List<MessageTable> messageList) {
        for (int i = messageList.size() - 1; i >= 0; i --) {
            addOldMessage(messageList.get(i));
        }
    }

    /**
     * Builds a group whose calendar holds the first message's time, used later for same-day
     * matching. The label is worked out once here: Today, Yesterday, or a short month-and-day
     * string in the default locale.
     */
    private ChatHistoryGroup createNewGroup(long groupTime) {
        Calendar groupCalendar = Calendar.getInstance();
        groupCalendar.setTimeInMillis(groupTime);

        ChatHistoryGroup chatHistoryGroup = new ChatHistoryGroup();
        chatHistoryGroup.setCalendarDate(groupCalendar);

        Calendar today = Calendar.getInstance();
        if (isSameDate(today, groupCalendar)) {
            chatHistoryGroup.setDate(mContext.getString(R.string.today));
        } else {
            Calendar yesterday = Calendar.getInstance();
            // Subtracting one day of year also rolls the year, so on January 1 this gives December
            // 31 of the previous year and the YEAR check in isSameDate still matches.
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (isSameDate(yesterday, groupCalendar)) {
                chatHistoryGroup.setDate(mContext.getString(R.string.yesterday));
            } else {
                SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("MMM d");
                chatHistoryGroup.setDate(dateSimpleDateFormat.format(groupCalendar.getTime()));
            }
        }
        Utils.printLog("ChatHistory", "creating new group with date = " + chatHistoryGroup.getDate());
        return chatHistoryGroup;
    }

    /**
     * Two moments are the same date when year and day of year agree in the default time zone.
     * Timestamps a few minutes apart on either side of local midnight therefore land in different
     * groups.
     */
    private boolean isSameDate(Calendar groupCalendar, long messageTime) {
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(messageTime);

        return groupCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR)
                && groupCalendar.get(Calendar.DAY_OF_YEAR) == messageCalendar.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isSameDate(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public int getGroupCount() {
        return mChatHistoryGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChatHistoryGroupList.get(groupPosition).messageList.size();
    }

    @Override
    public ChatHistoryGroup getGroup(int groupPosition) {
        return mChatHistoryGroupList.get(groupPosition);
    }

    @Override
    public MessageTable getChild(int groupPosition, int childPosition) {
        return mChatHistoryGroupList.get(groupPosition).messageList.get(childPosition);
    }

    /**
     * Ids carry no meaning here: every group and child returns 0, and hasStableIds reports false
     * to match.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * The header layout's root view is the TextView itself, so it is cast directly and stored in
     * the holder kept in the view's plain tag.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_chat_history_date_header, parent, false);
            holder = new GroupViewHolder();
            holder.dateTextView = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.dateTextView.setText(getGroup(groupPosition).getDate());

        return convertView;
    }

    /**
     * The layout is chosen in this order: system messages for any sender, then the current user's
     * ping or normal message, then another user's ping, event or normal message. Each branch
     * reuses convertView only when its layout tag matches and otherwise inflates, fills a new
     * holder, and sets both the plain tag and the layout tag.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final MessageTable messageTable = getChild(groupPosition, childPosition);
        boolean isSender = false;
        // Sender detection compares with the data helper's current user id, not with mChatroomId
        // passed to the constructor.
        if (messageTable.getSender().equals(Utils.getDataHelper().getCurrentUserId())) {
            isSender = true;
        }
        final MessageViewHolder holder;
        final EventViewHolder eventHolder;

        if (messageTable.getType() == MessageType.SYSTEM) {
            // Child rows always carry the layout tag, so parsing it is how a row inflated for
            // another message type is detected and replaced rather than cast to the wrong holder.
            if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == SYSTEM_MESSAGE_TAG) {
                holder = (MessageViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_chat_history_system_message, parent, false);
                holder = new MessageViewHolder();
                holder.messageContentTextView = (TextView) convertView.findViewById(R.id.chat_history_system_message_textview);
                convertView.setTag(holder);
                convertView.setTag(R.id.chat_history_child_id, SYSTEM_MESSAGE_TAG);
            }

            holder.messageContentTextView.setText(messageTable.getContent());
            // The params string picks the category styling, and null falls back to the invite
            // styling. A non-null value that matches no category leaves background and text color
            // as they were, which on a reused row are those of its previous message.
            String param = messageTable.getParams();
            if (param != null) {
                if (param.equals(SystemMessageCategory.INVITE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_invite);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_invite));
                } else if (param.equals(SystemMessageCategory.ACTIVE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_active);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_active));
                } else if (param.equals(SystemMessageCategory.DELETE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_delete);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_delete));
                } else if (param.equals(SystemMessageCategory.PAUSE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_pause);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_pause));
                } else if (param.equals(SystemMessageCategory.EXPIRE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_expire);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_expire));
                } else if (param.equals(SystemMessageCategory.COMPLETE.toString())) {
                    holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_complete);
                    holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_complete));
                }
            } else {
                holder.messageContentTextView.setBackgroundResource(R.drawable.system_message_invite);
                holder.messageContentTextView.setTextColor(mContext.getResources().getColor(R.color.system_message_invite));
            }
        } else if (isSender) {
            //current user and ping message
            if (messageTable.getType().isPing()) {
                if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == SELF_PING_TAG) {
                    holder = (MessageViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_history_current_user_ping, parent, false);
                    holder = new MessageViewHolder();
                    holder.messageContentTextView = (TextView) convertView.findViewById(R.id.chat_history_current_user_textview);
                    // Padding values are in raw pixels, not scaled by screen density.
                    holder.messageContentTextView.setPadding(0, 0, 4, 0);
                    holder.messageTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_current_user_time_textview);
                    holder.messageFailedImageButton = (ImageButton) convertView.findViewById(R.id.chat_history_current_user_failed_image_button);
                    convertView.setTag(holder);
                    convertView.setTag(R.id.chat_history_child_id, SELF_PING_TAG);
                }
            } else {//current user and normal message
                if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == SELF_MESSAGE_TAG) {
                    holder = (MessageViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_history_current_user, parent, false);
                    holder = new MessageViewHolder();
                    holder.messageContentTextView = (TextView) convertView.findViewById(R.id.chat_history_current_user_textview);
                    holder.messageTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_current_user_time_textview);
                    holder.messageBackgroundLayout = convertView.findViewById(R.id.chat_history_current_user_layout);
                    holder.messageFailedImageButton = (ImageButton) convertView.findViewById(R.id.chat_history_current_user_failed_image_button);
                    convertView.setTag(holder);
                    convertView.setTag(R.id.chat_history_child_id, SELF_MESSAGE_TAG);
                }

                // Both the row and the text view copy on long press, and the text is read from the
                // holder at press time, so it is whatever the row shows then. Returning false
                // leaves the long press unconsumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipBoard(holder.messageContentTextView.getText().toString());
                        return false;
                    }
                });
                holder.messageContentTextView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipBoard(holder.messageContentTextView.getText().toString());
                        return false;
                    }
                });
            }

            // Cleared because the row may be recycled; only the failed-state button below gets a
            // click handler in this branch.
            holder.messageContentTextView.setOnClickListener(null);
            // Own messages show the local send time once successful, a retry button when failed,
            // and the sending label while in flight. A status matching none of the three keeps the
            // recycled row's previous visibility and text.
            if (messageTable.isSuccess()) {
                holder.messageTimeTextView.setVisibility(View.VISIBLE);
                holder.messageFailedImageButton.setVisibility(View.INVISIBLE);

                holder.messageTimeTextView.setText(convertTimeText(messageTable.getLocalTimeStamp()));
            } else if (messageTable.isFailed()) {
                holder.messageTimeTextView.setVisibility(View.INVISIBLE);
                holder.messageFailedImageButton.setVisibility(View.VISIBLE);

                // Retrying marks the message in progress, saves it, then sends it again, and
                // updates the row in place instead of waiting for the adapter to rebind.
                holder.messageFailedImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataHelper helper = Utils.getDataHelper();

                        messageTable.setStatus(MessageStatus.IN_PROGRESS);

                        helper.createOrUpdateMessage(messageTable);
                        helper.firebaseSendNewMessage(messageTable);

                        holder.messageTimeTextView.setVisibility(View.VISIBLE);
                        holder.messageTimeTextView.setText(mContext.getString(R.string.sending));
                        holder.messageFailedImageButton.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (messageTable.isSending()) {
                holder.messageTimeTextView.setVisibility(View.VISIBLE);
                holder.messageFailedImageButton.setVisibility(View.INVISIBLE);
                holder.messageTimeTextView.setText(mContext.getString(R.string.sending));
            }

            holder.messageContentTextView.setText(messageTable.getContent());
        } else {
            if (messageTable.getType().isPing()) {//other user and ping message
                if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == OTHER_PING_TAG) {
                    holder = (MessageViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_history_other_user_ping, parent, false);
                    holder = new MessageViewHolder();
                    holder.messageContentTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_textview);
                    holder.messageTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_time_textview);
                    holder.messageContentTextView.setPadding(0, 0, 4, 0);
                    holder.avatarImageView = (ImageView) convertView.findViewById(R.id.chat_history_other_user_avatar_imageview);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_name_textview);
                    convertView.setTag(holder);
                    convertView.setTag(R.id.chat_history_child_id, OTHER_PING_TAG);
                }

                // Other users' rows show the server timestamp, while the current user's rows above
                // use the local one.
                holder.messageTimeTextView.setText(convertTimeText(messageTable.getServerTimeStamp()));
                holder.messageContentTextView.setText(messageTable.getContent());
                setupMessageUserData(holder, messageTable);
            } else if (messageTable.getType().isEvent()) {//other user and event message
                if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == OTHER_EVENT_TAG) {
                    eventHolder = (EventViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_history_other_user_event, parent, false);
                    eventHolder = new EventViewHolder();
                    eventHolder.eventBackgroundView = convertView.findViewById(R.id.chat_history_background_image);
                    eventHolder.actionButton = (Button) convertView.findViewById(R.id.chat_history_event_action_button);
                    eventHolder.eventTitleTextView = (TextView) convertView.findViewById(R.id.chat_history_event_title_textview);
                    eventHolder.eventAddressTextView = (TextView) convertView.findViewById(R.id.chat_history_event_address_textview);
                    eventHolder.eventTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_event_time_textview);
                    eventHolder.eventExpireView = convertView.findViewById(R.id.chat_history_event_expire_view);
                    eventHolder.messageTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_time_textview);
                    convertView.setTag(eventHolder);
                    convertView.setTag(R.id.chat_history_child_id, OTHER_EVENT_TAG);
                }

                // The message content holds the event id, looked up in the local store. When the
                // event isn't stored, a Firebase listener is registered for that id and sender,
                // and the card's fields keep whatever they held before.
                final EventTable event = getEventById(messageTable.getContent());
                if (event != null) {
                    eventHolder.messageTimeTextView.setText(convertTimeText(messageTable.getServerTimeStamp()));
                    eventHolder.eventTitleTextView.setText(event.getTitle());
                    eventHolder.eventAddressTextView.setText(event.getDestinationAddress());
                    eventHolder.eventTimeTextView.setText(StringUtils.convertEventStartTimeString(event.getStartAt()));
                    // The value 1 is the response state the Go button writes below, so an event
                    // already accepted shows the going badge and has no click handler.
                    if (event.getUserResponseState() == 1) {
                        setupEventActionGoing(eventHolder);
                    } else {
                        eventHolder.actionButton.setBackgroundResource(R.drawable.img_invite_card_action_selector);
                        eventHolder.actionButton.setText(mContext.getString(R.string.invite_card_go));
                        eventHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Runs only when the adapter's context is a MainActivity; with any
                                // other context the tap does nothing.
                                if (mContext instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) mContext;
                                    activity.addEventMarker(event);
                                    activity.addEventToRecentDrawer(event);

                                    // Flags, alarm and local save come before the Firebase
                                    // presence update, and the card switches to the going badge
                                    // last so it can't be tapped twice.
                                    event.setIsShownOnRecent(true);
                                    event.setIsSaveToMap(true);

                                    event.setUserResponseState(1);
                                    event.setHasUserResponse(true);

                                    NotificationUtils.createEventAlarmNotification(mContext, event);

                                    DataHelper helper = Utils.getDataHelper();
                                    helper.createOrUpdateEvent(event);
                                    helper.firebaseChangeEventPresent(event.getObjectId(), 1);

                                    setupEventActionGoing(eventHolder);
                                }
                            }
                        });
                    }
                    // Expired events show the overlay and lose their tap handler. Live events open
                    // event detail, adding the event to the recent drawer first if it isn't shown
                    // there.
                    if (!event.isExpired()) {
                        eventHolder.eventExpireView.setVisibility(View.GONE);
                        eventHolder.eventBackgroundView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof MainActivity) {
                                    if (!event.isShownOnRecent()) {
                                        ((MainActivity) mContext).addEventToRecentDrawer(event);
                                    }
                                    ((MainActivity) mContext).closeChatWithoutAnimation(mChatroomId);
                                    Navigator.openFragment().eventDetail(event.getObjectId(), false);
                                }
                            }
                        });
                    } else {
                        eventHolder.eventExpireView.setVisibility(View.VISIBLE);
                        eventHolder.eventBackgroundView.setOnClickListener(null);
                    }
                } else {
                    Utils.getDataHelper().firebaseAddEventListener(messageTable.getContent(), messageTable.getSender());
                }

                // Runs for both branches, so the card time ends up as the local timestamp,
                // replacing the server time set above.
                eventHolder.messageTimeTextView.setText(convertTimeText(messageTable.getLocalTimeStamp()));
            } else {//other user and normal message
                if (convertView != null && Integer.parseInt(convertView.getTag(R.id.chat_history_child_id).toString()) == OTHER_MESSAGE_TAG) {
                    holder = (MessageViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_history_other_user, parent, false);
                    holder = new MessageViewHolder();
                    holder.messageContentTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_textview);
                    holder.messageTimeTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_time_textview);
                    holder.messageBackgroundLayout = convertView.findViewById(R.id.chat_history_event_layout);
                    holder.avatarImageView = (ImageView) convertView.findViewById(R.id.chat_history_other_user_avatar_imageview);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.chat_history_other_user_name_textview);
                    convertView.setTag(holder);
                    convertView.setTag(R.id.chat_history_child_id, OTHER_MESSAGE_TAG);
                }

                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipBoard(holder.messageContentTextView.getText().toString());
                        return false;
                    }
                });
                holder.messageContentTextView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipBoard(holder.messageContentTextView.getText().toString());
                        return false;
                    }
                });

                holder.messageTimeTextView.setText(convertTimeText(messageTable.getServerTimeStamp()));
                holder.messageContentTextView.setText(messageTable.getContent());
                setupMessageUserData(holder, messageTable);
            }
        }


        return convertView;
    }

    /**
     * Shows the going badge with empty text and removes the click listener, so the accept flow
     * can't run again from this card.
     */
    private void setupEventActionGoing(EventViewHolder holder) {
        holder.actionButton.setBackgroundResource(R.drawable.img_invite_card_going);
        holder.actionButton.setOnClickListener(null);
        holder.actionButton.setText("");
    }

    /**
     * Clears avatar and name first so a recycled row never shows the previous sender. Cached
     * values fill in right away, and the database is queried only when either cache misses.
     */
    private void setupMessageUserData(MessageViewHolder holder, MessageTable messageTable) {
        holder.avatarImageView.setImageDrawable(null);
        holder.nameTextView.setText("");
        Bitmap bitmapAvatar = mUserAvatars.get(messageTable.getSender());
        if (bitmapAvatar != null) {
            holder.avatarImageView.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
        }
        String name = mUsernames.get(messageTable.getSender());
        if (name != null) {
            holder.nameTextView.setText(name);
        }
        if (bitmapAvatar != null && name != null) {
            return;
        }
        // The lookup result is cached under the user's object id, which the cache lookups above
        // expect to equal the message sender id. A missing user leaves the name blank.
        UserTable userTable = Utils.getDataHelper().getUserById(messageTable.getSender());
        if (userTable != null) {
            holder.nameTextView.setText(userTable.getName());
            mUsernames.put(userTable.getObjectId(), userTable.getName());
            // An avatar is decoded only from non-empty bytes. If decoding returns null, nothing is
            // cached, so with the name already cached every later bind of that sender misses the
            // avatar cache and queries the database again.
            byte[] userAvatar = userTable.getAvatar();
            if (userAvatar != null && userAvatar.length != 0) {
                bitmapAvatar = BitmapUtils.convertByteArrayToBitmap(userAvatar);
                if (bitmapAvatar != null) {
                    holder.avatarImageView.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
                    mUserAvatars.put(userTable.getObjectId(), bitmapAvatar);
                }
            }
        }
    }

    private EventTable getEventById(String eventId) {
        return Utils.getDataHelper().getEventById(eventId);
    }

    /**
     * Rows are never selectable; row interaction comes only from the click and long-press
     * listeners set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Removing first keeps the updated message from appearing twice. If no stored copy is found,
     * the remove does nothing and the message is simply added.
     */
    public void performMessageChange(MessageTable returnMessage) {
        removeMessageFromCurrentPosition(returnMessage);
        addMessageToNewPosition(returnMessage);
    }

    /**
     * Uses the same server-else-local timestamp rule as the add methods. A matching group gets the
     * message and is re-sorted with MessageTimeComparator; with no match, addNewMessage appends a
     * new day group.
     */
    private void addMessageToNewPosition(MessageTable returnMessage) {
        long time;
        if (returnMessage.getServerTimeStamp() > 0) {
            time = returnMessage.getServerTimeStamp();
        } else {
            time = returnMessage.getLocalTimeStamp();
        }
        ChatHistoryGroup group = checkGroup(time);
        if (group != null) {
            group.messageList.add(returnMessage);
            Collections.sort(group.messageList, new MessageTimeComparator());
        } else {
            addNewMessage(returnMessage);
        }
    }

    /**
     * Searches from the last group backwards and returns the first same-day match, or null when no
     * group holds that day.
     */
    private ChatHistoryGroup checkGroup(long messageTime) {
        ChatHistoryGroup group = null;
        for (int i = mChatHistoryGroupList.size() - 1; i >= 0; i--) {
            if (isSameDate(mChatHistoryGroupList.get(i).getCalendarDate(), messageTime)) {
                group = mChatHistoryGroupList.get(i);
                break;
            }
        }

        return group;
    }

    /**
     * Iterates over a copy of each group's list so that removing from the real list doesn't break
     * the loop. Stored messages with an id match on id; those without one match on sender plus
     * local timestamp. Only the first match is removed, then the method returns.
     */
    private void removeMessageFromCurrentPosition(MessageTable returnMessage) {
        for (ChatHistoryGroup group : mChatHistoryGroupList) {
            List<MessageTable> messageList = new ArrayList<>();
            messageList.addAll(group.messageList);

            for (MessageTable table : messageList) {
                if (table.getId() != null) {
                    if (table.getId().equals(returnMessage.getId())) {
                        group.messageList.remove(table);
                        return;
                    }
                } else if (table.getSender().equals(returnMessage.getSender()) && table.getLocalTimeStamp() == returnMessage.getLocalTimeStamp()) {
                    group.messageList.remove(table);
                    return;
                }
            }

        }
    }

    /**
     * Puts the text on the clipboard as plain text with a fixed label, then confirms with a short
     * toast.
     */
    private void copyTextToClipBoard(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(mContext, mContext.getString(R.string.message_copied_toast), Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats epoch milliseconds with the pattern chosen in the constructor; a timestamp of 0
     * gives the epoch time in the local zone.
     */
    private String convertTimeText(long messageTime) {
        return mTimeStampFormat.format(new Date(messageTime));
    }

    private static class GroupViewHolder {
        public TextView dateTextView;
    }

    /**
     * Holder for the event card layout, stored in the row's plain tag under OTHER_EVENT_TAG.
     */
    private static class EventViewHolder {
        public View eventBackgroundView;
        public Button actionButton;
        public TextView eventTitleTextView;
        public TextView eventAddressTextView;
        public TextView eventTimeTextView;
        public View eventExpireView;
        public TextView messageTimeTextView;
    }

    /**
     * Which fields are set depends on the layout that created the holder: avatar and name only for
     * other users' rows, the failed button only for the current user's rows, and the background
     * layout only for normal messages.
     */
    private static class MessageViewHolder {
        public TextView messageContentTextView;
        public TextView messageTimeTextView;
        public View messageBackgroundLayout;
        public ImageButton messageFailedImageButton;
        public ImageView messageMapImageView;
        public ImageView avatarImageView;
        public TextView nameTextView;
    }
}
