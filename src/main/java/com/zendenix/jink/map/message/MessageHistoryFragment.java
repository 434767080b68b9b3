/*
 * Shows the status messages of one event as an expandable list grouped by day. Each day is a
 * header, and each message is a row with its time and an icon telling whether the current user
 * wrote it. injectArguments in MessageHistoryFragmentBuilder copies the fragment arguments into
 * the three @Arg fields. onCreateView then wires the buttons, sets the back arrow and title, fills
 * the adapter through setData and expands every group. Messages arriving through handleMessage go
 * to ContentListAdapter.addChild, which appends to the matching day group or rebuilds all groups,
 * and shows a temporary banner when the list is not scrolled to the end.
 */
package com.zendenix.jink.map.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.StatusTable;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHistoryFragment extends AbstractJinkFragment {
    /**
     * Event whose statuses are listed: setData queries by it, and addChild drops statuses that
     * belong to other events.
     */
    @Arg
    String mEventId;

    /**
     * Controls whether the back arrow is visible and whether finish shows the group list before
     * popping.
     */
    @Arg
    boolean mIsGroup;

    /**
     * Used as the title text; null falls back to the default history title string.
     */
    @Arg
    String mUserName;

    private View view;
    private ExpandableListView mContentListView = null;
    private ContentListAdapter mContentListAdapter = null;
    /**
     * Shown in place of the whole list layout when the event has no statuses.
     */
    private View mMessageEmptyView = null;

    //set when a new message arrives while the list is not scrolled to the end
    private boolean mShowNewMessageBanner = false;
    //jump into the last element
    private boolean mOnlySrollToBottom = false;
    //display time for new message
    private int MESSAGE_DISPLAY_TIME = 3000; //ms

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message_history,container,false);

        view.findViewById(R.id.message_history_back_imagebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        view.findViewById(R.id.message_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.fragment().popUntilSolo();
            }
        });
        mContentListView = (ExpandableListView) view.findViewById(R.id.message_history_listview);
        mMessageEmptyView = view.findViewById(R.id.message_history_empty_layout);
        mContentListAdapter = new ContentListAdapter();
        mContentListView.setAdapter(mContentListAdapter);

        // Order matters here. setData fills groups into the adapter already attached to the list,
        // and expandAll must run after it because it only expands groups that exist.
        isDisplayArrow();
        setTitle();
        setData();
        expandAll();

        return view;
    }

    /**
     * For a group conversation the group list fragment is shown first, and then this fragment is
     * popped.
     */
    public void finish() {
        if (mIsGroup) {
            Navigator.fragment().show("FRAGMENT_GROUP_LIST");
        }
        Navigator.fragment().pop();
    }

    private void isDisplayArrow() {
        if (mIsGroup) {
            view.findViewById(R.id.message_history_back_imagebtn).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.message_history_back_imagebtn).setVisibility(View.INVISIBLE);
        }
    }

    private void setTitle() {
        TextView title = ((TextView) view.findViewById(R.id.message_history_title_textview));
        if (mUserName != null) {
            title.setText(mUserName);
        } else {
            title.setText(getString(R.string.message_history_title));
        }
    }

    /**
     * Walks the event's statuses in the order the data helper returns them and starts a new group
     * each time the formatted day changes, so each group is one contiguous run of a single day.
     * For example, statuses on days A, A, B give two groups with 2 and 1 rows.
     */
    private void setData() {
        String createdAt = "";
        // skipFirstTime stops the still-empty initial group from being added before any day is
        // seen.
        boolean skipFirstTime = true;
        MessageHistoryGroup group = new MessageHistoryGroup();
        // Day headers use this format. Today's date in the same format is compared against each
        // day so today's header gets the localized today string instead.
        SimpleDateFormat dayFormat = new SimpleDateFormat("E MM/dd");
        SimpleDateFormat hourFormat;
        // Row times follow the device's 24-hour setting.
        if (Utils.isDefault24HourFormat(getActivity())) {
            hourFormat = new SimpleDateFormat("HH:mm");
        } else {
            hourFormat = new SimpleDateFormat("h:mm");
        }
        String today = dayFormat.format(new Date());

        DataHelper dataHelper = getDataHelper();
        // A status counts as the current user's when its user object id equals this stored id.
        String userObjectId = dataHelper.readString("USER_OBJECT_ID");
        List<StatusTable> allStatus = dataHelper.getStatusByEventId(mEventId);
        RelativeLayout layout = ((RelativeLayout)view.findViewById(R.id.message_history_layout));
        // With no statuses, the empty view replaces the list layout and no group is added.
        if (allStatus.size() == 0) {
            mMessageEmptyView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        } else {
            mMessageEmptyView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            for (StatusTable table : allStatus) {
                String day = dayFormat.format(table.getCreatedAt());
                if (!createdAt.equals(day)) {
                    if(!skipFirstTime)
                    {
                        mContentListAdapter.addGroup(group);
                        group = new MessageHistoryGroup();
                    }
                    skipFirstTime = false;
                    createdAt = day;
                    if (today.equals(day)) {
                        group.setTitle(getResources().getString(R.string.today));
                    } else {
                        group.setTitle(day);
                    }
                }

                MessageHistoryInfo info = new MessageHistoryInfo();
                info.setTime(hourFormat.format(table.getCreatedAt()));
                if (userObjectId.equals(table.getUserObjectId())) {
                    info.setMyStatus(true);
                } else {
                    info.setMyStatus(false);
                }
                info.setStatus(table.getMessage());

                group.contentInfoList.add(info);
            }
            // Adds the final group, which the loop never adds because it only flushes a group when
            // the day changes.
            mContentListAdapter.addGroup(group);
        }
    }

    /**
     * Expands every group and makes group clicks return true so headers cannot collapse. It then
     * selects past the last row so the newest messages are visible.
     */
    private void expandAll() {
        int count = mContentListAdapter.getGroupCount();
        for(int i = 0; i < count; i++)
        {
            mContentListView.expandGroup(i);
            mContentListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
        mContentListView.setSelection(mContentListView.getCount());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // msg.obj must be a StatusTable for this action.
            case Const.ACTION_ADD_MESSAGE_TO_HISTORY:
                StatusTable table = (StatusTable) msg.obj;
                mContentListAdapter.addChild(table);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Keeps the day groups in mDisplayList and builds every view straight from it by position.
     * getGroup, getChild and the id methods just return 0.
     */
    private class ContentListAdapter extends BaseExpandableListAdapter {
        private ArrayList<MessageHistoryGroup> mDisplayList = new ArrayList<>();
        /**
         * The pending banner-hide task, kept so that a newer message can cancel the previous
         * timer.
         */
        private Runnable mHideNewMessage = null;
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getGroupCount() {
            return mDisplayList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mDisplayList.get(groupPosition).contentInfoList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return 0;
        }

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

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_history_date_header, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.message_history_header_textview);
            textView.setText(mDisplayList.get(groupPosition).title);
            return convertView;
        }

        /**
         * Adds one incoming status. It scans the groups for one whose title matches the status's
         * day and appends the status there. Reaching the last group without a match rebuilds every
         * group from the stored statuses instead.
         */
        public void addChild(StatusTable table) {
            final TextView newMessage = (TextView)view.findViewById(R.id.message_history_new_message);
            // Statuses for another event are ignored.
            if(!table.getEventId().equals(mEventId))
            {
                return;
            }
            SimpleDateFormat dayFormat = new SimpleDateFormat("E MM/dd");
            SimpleDateFormat hourFormat;
            if (Utils.isDefault24HourFormat(getActivity())) {
                hourFormat = new SimpleDateFormat("HH:mm");
            } else {
                hourFormat = new SimpleDateFormat("h:mm");
            }

            String day = dayFormat.format(table.getCreatedAt());
            for(MessageHistoryGroup group : mDisplayList)
            {
                // Today's group carries the localized today title, so the day key is swapped to
                // that string before titles are compared.
                if (day.equals(dayFormat.format(new Date()))) {
                    day = getResources().getString(R.string.today);
                }
                if(group.getTitle().equals(day))
                {
                    MessageHistoryInfo info = new MessageHistoryInfo();
                    info.setStatus(table.getMessage());
                    info.setMyStatus(false);
                    info.setTime(hourFormat.format(table.getCreatedAt()));

                    group.contentInfoList.add(info);
                    // If the last list row was visible before the append, the list simply scrolls
                    // to the new end. Otherwise the banner is shown and the current scroll
                    // position is kept.
                    if(mContentListView.getLastVisiblePosition() == mContentListView.getAdapter().getCount() - 1)
                    {
                        mOnlySrollToBottom = true;
                    }
                    else
                    {
                        mShowNewMessageBanner = true;
                    }


                    // Tapping the banner scrolls to the end and hides it; otherwise it hides
                    // itself after MESSAGE_DISPLAY_TIME (3000 ms). Any earlier pending hide is
                    // removed first, so each new message gets the full display time.
                    if(mShowNewMessageBanner && !mOnlySrollToBottom)
                    {
                        newMessage.setText(table.getMessage());
                        newMessage.setVisibility(View.VISIBLE);
                        newMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContentListView.smoothScrollToPosition(mContentListView.getAdapter().getCount());
                                newMessage.setVisibility(View.INVISIBLE);
                            }
                        });
                        if (mHideNewMessage != null) {
                            mHandler.removeCallbacks(mHideNewMessage);
                        }
                        mHideNewMessage = new Runnable() {
                            @Override
                            public void run() {
                                if(newMessage.getVisibility() == View.VISIBLE)
                                {
                                    newMessage.setVisibility(View.INVISIBLE);
                                }
                            }
                        };
                        mHandler.postDelayed(mHideNewMessage, MESSAGE_DISPLAY_TIME);
                        // Both flags are reset once acted on, so the next message decides afresh.
                        mShowNewMessageBanner = false;
                    }
                    // The adapter is notified before scrolling so that the list count includes the
                    // new row.
                    notifyDataSetChanged();
                    if(mOnlySrollToBottom)
                    {
                        mContentListView.smoothScrollToPosition(mContentListView.getCount());
                        mOnlySrollToBottom = false;
                    }
                    break;
                }
                else if(group == mDisplayList.get(mDisplayList.size() - 1))
                {
                    mDisplayList.clear();
                    setData();
                    expandAll();
                    break;
                }
            }

            // With no groups the loop body never runs, so an empty list is filled from setData
            // here.
            if(mDisplayList.size() == 0)
            {
                setData();
                expandAll();
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_history_item, null);
            }

            // The current user's rows get a distinct icon. The time and status text come from the
            // same info entry.
            if (mDisplayList.get(groupPosition).contentInfoList.get(childPosition).isMyStatus) {
                ((ImageView)convertView.findViewById(R.id.message_history_item_icon_imageview)).setImageResource(R.drawable.message_history_img_current_user);
            } else {
                ((ImageView)convertView.findViewById(R.id.message_history_item_icon_imageview)).setImageResource(R.drawable.message_history_img_user);
            }

            ((TextView)convertView.findViewById(R.id.message_history_item_time_textview)).setText(mDisplayList.get(groupPosition).contentInfoList.get(childPosition).time);
            ((TextView)convertView.findViewById(R.id.message_history_item_status_textview)).setText(mDisplayList.get(groupPosition).contentInfoList.get(childPosition).status);


            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Called by setData; each add refreshes the list.
         */
        public void addGroup(MessageHistoryGroup item) {
            mDisplayList.add(item);
            notifyDataSetChanged();
        }
    }
}
