/*
 * Shows the members of one chat room in two tabs, active and pending, and sends back and add-user
 * taps to the chat history fragment. refreshData reads the room record, sets the title and starts
 * a LoadUserDataRunnable for the selected tab. The runnable turns the room's comma-separated id
 * string into MemberUser items and posts them back with RUNNABLE_GROUP_MEMBER_COMPLETE.
 * handleMessage then shows the list or an empty-state text. mLatestLoadRunnable is shared between
 * requests and replies so that only the newest load is drawn, and ON_CHAT_ROOM_USER_CHANGED
 * restarts the whole refresh.
 */
package com.zendenix.jink.map.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MemberListAdapter;
import com.zendenix.jink.map.component.MemberUser;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.util.ArrayList;

public class GroupChatMemberFragment extends AbstractJinkFragment {

    /**
     * Chat room id; GroupChatMemberFragmentBuilder puts it in the arguments Bundle under
     * "chatroomId" and its injectArguments copies it here.
     */
    @Arg String mChatroomId;
    /**
     * Reloaded on every refreshData; checkForDisplayList and setupTitle both read it, so they must
     * run after it is set.
     */
    private ChatRoomTable mChatroom = null;
    private RecyclerView mRecyclerView = null;
    private TextView mEmptyGroupView = null;
    private MemberListAdapter mMemberListAdapter = null;
    /**
     * Newest load request; handleMessage drops any result list that is not this runnable's own
     * list.
     */
    private LoadUserDataRunnable mLatestLoadRunnable = null;
    /**
     * True when the active tab is selected, false for pending; it starts true, matching the
     * disabled active toggle set in onCreateView.
     */
    private boolean isActiveSelected = true;
    private TextView mActiveToggleTextView = null;
    private TextView mPendingToggleTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_member, container, false);
        view.findViewById(R.id.group_member_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the chat history fragment being registered under this tag, since the
                // result is cast and used without a check.
                ChatHistoryFragment fragment = (ChatHistoryFragment)Navigator.fragment().find("FRAGMENT_CHAT_HISTORY");
                fragment.closeGroupChatMemberFragment();
            }
        });

        view.findViewById(R.id.group_member_add_user_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHistoryFragment fragment = (ChatHistoryFragment)Navigator.fragment().find("FRAGMENT_CHAT_HISTORY");
                fragment.openContactFragment();
            }
        });
        mRecyclerView = (RecyclerView)view.findViewById(R.id.group_member_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mEmptyGroupView = (TextView)view.findViewById(R.id.group_member_empty_textview);

        mActiveToggleTextView = (TextView)view.findViewById(R.id.group_member_active_bar_textview);
        mActiveToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only on a real switch, so a repeat tap on the selected tab neither reloads
                // nor flips the state.
                if (!isActiveSelected) {
                    isActiveSelected = true;
                    switchDisplayBar();
                    checkForDisplayList();
                }
            }
        });
        // Only the unselected tab's toggle is clickable; switchDisplayBar keeps this true after
        // each switch.
        mActiveToggleTextView.setEnabled(false);

        mPendingToggleTextView = (TextView)view.findViewById(R.id.group_member_pending_bar_textview);
        mPendingToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isActiveSelected) {
                    isActiveSelected = false;
                    switchDisplayBar();
                    checkForDisplayList();
                }
            }
        });
        mPendingToggleTextView.setEnabled(true);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because setupTitle finds the title through
        // getView, which is only set once onCreateView has returned.
        refreshData();
    }

    private void switchDisplayBar() {
        if (isActiveSelected) {
            mActiveToggleTextView.setBackgroundResource(R.drawable.btn_group_member_toggle_on);
            mPendingToggleTextView.setBackgroundResource(R.drawable.btn_group_member_toggle_off);
        }
        else {
            mActiveToggleTextView.setBackgroundResource(R.drawable.btn_group_member_toggle_off);
            mPendingToggleTextView.setBackgroundResource(R.drawable.btn_group_member_toggle_on);
        }

        mActiveToggleTextView.setEnabled(!isActiveSelected);
        mPendingToggleTextView.setEnabled(isActiveSelected);
    }

    private void refreshData() {
        // A room must exist for mChatroomId, since the result is dereferenced in
        // checkForDisplayList and setupTitle.
        mChatroom = getDataHelper().getChatroomById(mChatroomId);
        checkForDisplayList();
        setupTitle();
    }

    private void setupTitle() {
        TextView titleTextView = (TextView)getView().findViewById(R.id.group_member_title_text);
        // With a room name of Team and a count of 3 the title reads "Team (3)"; %d needs
        // getUserCount to return an integer type.
        titleTextView.setText(String.format("%s (%d)", mChatroom.getName(), mChatroom.getUserCount()));
    }

    private void checkForDisplayList() {
        String userData;
        // The raw id string of the selected tab is handed over unparsed; splitting happens in
        // LoadUserDataRunnable.run.
        if (isActiveSelected) {
            userData = mChatroom.getActiveUsers();
        }
        else {
            userData = mChatroom.getPendingUsers();
        }

        // Each call replaces the reference, so a load started for the other tab or by an earlier
        // refresh becomes stale and its reply is ignored, even if it arrives last.
        mLatestLoadRunnable = new LoadUserDataRunnable(mHandler, userData);
        ThreadUtils.addRunnable(mLatestLoadRunnable);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            // Member list loaded in the background
            case Const.RUNNABLE_GROUP_MEMBER_COMPLETE:
                // The list is the runnable's own mUserList object, which is why the check below
                // compares references rather than contents.
                ArrayList<MemberUser> userTableArrayList = (ArrayList<MemberUser>)msg.obj;
                // Only the most recently requested load matches the selected tab.
                if (mLatestLoadRunnable == null || userTableArrayList != mLatestLoadRunnable.mUserList) {
                    break;
                }

                // Read at reply time; this still matches the request because every tab switch
                // starts a new load that supersedes the old one.
                if (isActiveSelected) {
                    // Add in current user as the first item
                    MemberUser currentUser = new MemberUser();
                    // The current user goes in at index 0, ahead of the users loaded from the
                    // room's active list.
                    currentUser.setupUser(getDataHelper().getCurrentUserTable());
                    userTableArrayList.add(0, currentUser);
                }

                // On the pending tab, an empty id list or ids with no stored user give size 0 and
                // show the pending empty text.
                if (userTableArrayList.size() > 0) {
                    mEmptyGroupView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is built for each accepted load instead of updating the
                    // previous one.
                    mMemberListAdapter = new MemberListAdapter(userTableArrayList);
                    mRecyclerView.setAdapter(mMemberListAdapter);
                }
                else {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyGroupView.setVisibility(View.VISIBLE);
                    if (isActiveSelected) {
                        mEmptyGroupView.setText(R.string.group_member_empty_join);
                    }
                    else {
                        mEmptyGroupView.setText(R.string.group_member_empty_pending);
                    }
                }
                break;

            // Data refresh request
            case Const.ON_CHAT_ROOM_USER_CHANGED:
                // Reloads the room, restarts the load for whichever tab is selected and rewrites
                // the title.
                refreshData();
                break;

            default:

                break;
        }
        // False is returned for every message, handled or not.
        return false;
    }

    /**
     * Static, so it holds no reference to the fragment and reports only through the handler passed
     * in.
     */
    private static class LoadUserDataRunnable extends AbstractJinkRunnable {

        /**
         * Created once per runnable, filled in run and sent as the reply object; its identity ties
         * a reply to its request.
         */
        private final ArrayList<MemberUser> mUserList = new ArrayList<MemberUser>();

        public LoadUserDataRunnable(Handler returnHandler, Object data) {
            super(returnHandler, data);
        }

        @Override
        public void run() {
            ArrayList<MemberUser> userTableArrayList = mUserList;
            // A null id string skips parsing but still replies, with an empty list.
            if (mData != null) {
                String userData = (String)mData;
                // Ids are not trimmed: "u1,u2" gives two ids, "u1, u2" gives "u1" and " u2", and
                // "," gives an empty array because String.split drops trailing empty strings.
                String[] userIdArray = userData.split(",");
                if (userIdArray.length > 0) {
                    DataHelper dataHelper = Utils.getDataHelper();
                    for (String userId: userIdArray) {
                        UserTable userTable;
                        // The current user's id is answered from getCurrentUserTable instead of
                        // the general lookup by id.
                        if (userId.equals(dataHelper.getCurrentUserId())) {
                            userTable = dataHelper.getCurrentUserTable();
                        }
                        else {
                            userTable = dataHelper.getUserById(userId);
                        }

                        // Ids with no user record are skipped, so the list can be shorter than the
                        // number of ids.
                        if (userTable != null) {
                            MemberUser memberUser = new MemberUser();
                            memberUser.setupUser(userTable);
                            userTableArrayList.add(memberUser);
                        }
                    }
                }
            }

            // Replies in every case, including with an empty list, so the tab always gets either
            // members or its empty-state text.
            returnDataByHandler(Const.RUNNABLE_GROUP_MEMBER_COMPLETE, userTableArrayList);
        }
    }
}
