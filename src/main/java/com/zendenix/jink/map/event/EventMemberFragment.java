/*
 * Shows the members of one event split into three lists (accepted, no response and declined),
 * chosen with a row of three toggles. The event is read by id through the data helper. The
 * selected list's comma-separated user id string is queued through ThreadUtils in a
 * LoadUserDataRunnable, which builds MemberUser rows and sends them back through the handler
 * together with that same string. handleMessage keeps a result only while the string still equals
 * mPendingUserData, so a late load for a list that is no longer selected is dropped. An
 * ON_EVENT_DATA_LOADED message rereads the event and reloads the list and the title.
 */
package com.zendenix.jink.map.event;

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
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.util.ArrayList;

public class EventMemberFragment extends AbstractJinkFragment {

    /**
     * Id of the event to show, set from the fragment arguments under the key eventId by the
     * builder's injectArguments.
     */
    @Arg
    String mEventId;

    /**
     * Read in onCreateView and again in refreshData, and used without a null check, so mEventId
     * must resolve to a stored event.
     */
    private EventTable mEventTable = null;

    private RecyclerView mRecyclerView = null;
    private View mEmptyGroupView = null;
    private MemberListAdapter mMemberListAdapter = null;
    private TextView mTitleTextView = null;

    // The id string of the latest list asked for; a result for any other string is ignored.
    private String mPendingUserData = null;

    /**
     * Any value other than 0 or 1 is treated as declined by both switchDisplayBar and
     * checkForDisplayList.
     */
    private int mCurrentSelected = 0; // 0 = active 1 = pending 2 = decline

    /**
     * The toggle for the list being shown is disabled so it cannot be tapped again, and the other
     * two stay enabled.
     */
    private TextView mActiveToggleTextView = null;
    private TextView mPendingToggleTextView = null;
    private TextView mDeclineToggleTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_member, container, false);

        mEventTable = Utils.getDataHelper().getEventById(mEventId);

        mTitleTextView = (TextView)view.findViewById(R.id.event_member_title_text);

        view.findViewById(R.id.event_member_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this view and opening the contact picker are both handled by the event
                // detail fragment, which is found by its tag.
                getEventDetailFragment().closeEventMemberFragment();
            }
        });

        view.findViewById(R.id.event_member_add_user_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEventDetailFragment().setupSelectContactFragment();
            }
        });

        mRecyclerView = (RecyclerView)view.findViewById(R.id.event_member_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mEmptyGroupView = view.findViewById(R.id.event_member_empty_layout);

        mActiveToggleTextView = (TextView)view.findViewById(R.id.event_member_active_bar_textview);
        mActiveToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard skips a reload when the shown list is tapped again. Otherwise the new
                // index is stored first, because switchDisplayBar and checkForDisplayList both
                // read it.
                if(mCurrentSelected != 0) {
                    mCurrentSelected = 0;
                    switchDisplayBar();
                    checkForDisplayList();
                }
            }
        });
        // The starting state matches mCurrentSelected = 0: the active list is shown, so its toggle
        // starts disabled while pending and declined start enabled.
        mActiveToggleTextView.setEnabled(false);

        mPendingToggleTextView = (TextView)view.findViewById(R.id.event_member_pending_bar_textview);
        mPendingToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCurrentSelected != 1) {
                    mCurrentSelected = 1;
                    switchDisplayBar();
                    checkForDisplayList();
                }
            }
        });
        mPendingToggleTextView.setEnabled(true);

        mDeclineToggleTextView = (TextView)view.findViewById(R.id.event_member_decline_bar_textview);
        mDeclineToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentSelected != 2) {
                    mCurrentSelected = 2;
                    switchDisplayBar();
                    checkForDisplayList();
                }
            }
        });
        mDeclineToggleTextView.setEnabled(true);

        return view;
    }

    private EventDetailFragment getEventDetailFragment() {
        // The detail fragment is looked up by tag on every call rather than kept in a field.
        return (EventDetailFragment)Navigator.fragment().find("FRAGMENT_EVENT_DETAIL");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView's caller chain because refreshData writes to the
        // title and list views, which must already exist.
        refreshData();
    }

    /**
     * Reads the event again so the lists and the count match the stored data. Runs on first
     * display and on message ON_EVENT_DATA_LOADED.
     */
    private void refreshData() {
        mEventTable = Utils.getDataHelper().getEventById(mEventId);
        checkForDisplayList();
        setupTitleText();
    }

    private void setupTitleText() {
        // The resource format string receives the event's total user count; for example, a count
        // of 5 fills its placeholder with 5.
        mTitleTextView.setText(String.format(getString(R.string.event_detail_member_title),
                mEventTable.getTotalUserCount()));
    }

    private void switchDisplayBar() {
        if(mCurrentSelected == 0) {
            mActiveToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_on);
            mPendingToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
            mDeclineToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
        } else if(mCurrentSelected == 1) {
            mActiveToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
            mPendingToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_on);
            mDeclineToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
        } else {
            mActiveToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
            mPendingToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_off);
            mDeclineToggleTextView.setBackgroundResource(R.drawable.btn_event_member_toggle_on);
        }

        // Keeps the enabled states in step with the backgrounds set above.
        mActiveToggleTextView.setEnabled(mCurrentSelected != 0);
        mPendingToggleTextView.setEnabled(mCurrentSelected != 1);
        mDeclineToggleTextView.setEnabled(mCurrentSelected != 2);
    }

    /**
     * Picks the id string for the selected list. It either queues a load or, when the string is
     * null or empty, shows the empty layout straight away.
     */
    private void checkForDisplayList() {
        String userData;
        if(mCurrentSelected == 0) {
            userData = mEventTable.getAcceptUserList();
        } else if(mCurrentSelected == 1) {
            userData = mEventTable.getNoReponseUserList();
        } else {
            userData = mEventTable.getDeclineUserList();
        }
        // The string is recorded before any load starts so handleMessage can match the result. The
        // empty case records its string too, so a late result for an earlier list no longer
        // matches and is dropped.
        mPendingUserData = userData;
        if (userData != null && userData.length() > 0) {
            ThreadUtils.addRunnable(new LoadUserDataRunnable(mHandler, userData));
        } else {
            // No runnable is queued in this case, so the views are switched here directly.
            mRecyclerView.setVisibility(View.GONE);
            mEmptyGroupView.setVisibility(View.VISIBLE);
        }
    }

    // handle message function
    @Override
    public boolean handleMessage(Message message) {

        switch (message.what) {
            case Const.RUNNABLE_EVENT_MEMBER_COMPLETE:
                // result[0] is the id string the runnable was given and result[1] is its member
                // list, packed this way in LoadUserDataRunnable.run.
                Object[] result = (Object[])message.obj;
                // Example: the user taps pending and then declined quickly. The pending result
                // arrives carrying the pending string while mPendingUserData holds the declined
                // one, so it is skipped.
                if(!((String)result[0]).equals(mPendingUserData)) {
                    break;
                }
                ArrayList<MemberUser> userTableArrayList = (ArrayList<MemberUser>)result[1];
                mEmptyGroupView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                // Each accepted result gets a new adapter instead of an update to the old one.
                mMemberListAdapter = new MemberListAdapter(userTableArrayList);
                mRecyclerView.setAdapter(mMemberListAdapter);
                break;

            case Const.ON_EVENT_DATA_LOADED:
                refreshData();
                break;

            default:
                break;
        }
        // Returns false for every message, including the ones handled here.
        return false;
    }

    /**
     * Turns a comma-separated id string into list rows and returns them, together with the
     * original string, through the handler it was given.
     */
    private static class LoadUserDataRunnable extends AbstractJinkRunnable {


        public LoadUserDataRunnable(Handler returnHandler, Object data) {
            super(returnHandler, data);
        }

        @Override
        public void run() {

            ArrayList<MemberUser> userTableArrayList = new ArrayList<>();
            // Example: "u1,u2,u3" yields three lookups. Each id is used exactly as split, with no
            // trimming.
            String[] userIdArray = ((String)mData).split(",");
            DataHelper dataHelper = Utils.getDataHelper();
            int extraUserCount = 0;
            for(String eachUser : userIdArray) {
                UserTable userTable;
                // The current user is taken from getCurrentUserTable rather than looked up by id.
                if(eachUser.equals(dataHelper.getCurrentUserId())) {
                    userTable = dataHelper.getCurrentUserTable();
                } else {
                    userTable = dataHelper.getUserById(eachUser);
                }

                // Ids with no stored user are skipped and are not counted as extra.
                if(userTable != null) {
                    // The current user is listed even when not activated. Any other user who is
                    // not activated only raises extraUserCount.
                    if(userTable.isUserActivated() || eachUser.equals(dataHelper.getCurrentUserId())) {
                        MemberUser user = new MemberUser();
                        user.setupUser(userTable);
                        userTableArrayList.add(user);
                    } else {
                        // count waiting invite ...
                        extraUserCount++;
                    }
                }
            }

            // add extra user data here
            if(extraUserCount > 0) {
                // Example: for ids a,b,c where b and c are not activated and neither is the
                // current user, the list gets a row for a plus one extra row built with the count
                // 2.
                MemberUser user = new MemberUser();
                user.setupExtraUser(extraUserCount);
                userTableArrayList.add(user);
            }

            // mData travels back with the list so handleMessage can tell which request this result
            // answers.
            returnDataByHandler(Const.RUNNABLE_EVENT_MEMBER_COMPLETE, new Object[]{mData, userTableArrayList});
        }
    }
}
