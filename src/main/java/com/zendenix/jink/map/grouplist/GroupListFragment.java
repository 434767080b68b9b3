/*
 * Shows a tappable list of map users, passed in as a fragment argument, with each user's avatar,
 * status, name and a background ring chosen by activity state. Tapping the current user opens
 * settings, and tapping anyone with a stored record opens their chat history; in both cases the
 * group list is hidden first. Tapping the background pops the fragment. The adapter works on the
 * same list instance as the argument field and updates its entries in place when a local user data
 * update message arrives. Rows are built with the inflater saved in onCreateView, so the adapter
 * can only draw rows after that method has run.
 */
package com.zendenix.jink.map.grouplist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MapUser;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.zendenix.jink.model.Const;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupListFragment extends AbstractJinkFragment {

    public static final String TAG = GroupListFragment.class.getSimpleName();
    /**
     * Set in onCreate only when the host is a MainActivity; a missing host or any other host type
     * makes onCreate throw IllegalStateException.
     */
    private WeakReference<MainActivity> mThisActivityRef;
    private LayoutInflater mInflater;

    private RelativeLayout mBackground;
    private ListView mListView;
    private TextView mHeaderTxt;

    private GroupListAdapter mAdapter;

    /**
     * Filled by GroupListFragmentBuilder.injectArguments from the arguments Bundle key mapUsers.
     * If that never runs, the field keeps the empty list from its initializer.
     */
    @Arg
    ArrayList<MapUser> mMapUsers = new ArrayList<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkActivity() && getActivity() instanceof MainActivity) {
            mThisActivityRef = new WeakReference<>((MainActivity) getActivity());
        } else {
            throw new IllegalStateException("Activity is not an instance of MainActivity or is null.");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_group_list, container, false);

        mBackground = (RelativeLayout)rootView.findViewById(R.id.group_list_root);
        mListView = (ListView)rootView.findViewById(R.id.group_list_listview);
        mHeaderTxt = (TextView)rootView.findViewById(R.id.user_profile_header_text);

        /* Adapter */
        mAdapter = new GroupListAdapter(mMapUsers);
        // The adapter holds a reference to mMapUsers itself, not a copy, so refreshData edits the
        // same MapUser objects the fragment holds.
        mListView.setAdapter(mAdapter);

        // The count is formatted once, when the view is created; later refreshes do not rewrite
        // this header.
        mHeaderTxt.setText(String.format(getString(R.string.event_list_jinks), mAdapter.getCount()));

        /* Click Listener */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MapUser user = (MapUser)mListView.getAdapter().getItem(position);

                // The current user goes to their own profile and anyone else with a stored record
                // to message history. The group list is hidden first in both cases.
                if (user.isUser()) {
                    Navigator.fragment().hide("FRAGMENT_GROUP_LIST");
                    Navigator.openFragment().setting();
                } else { // Other users
                    UserTable chatUser = getDataHelper().getUserById(user.getObjectId());
                    // A user with no stored record is ignored: the tap returns without hiding the
                    // list or opening anything.
                    if (chatUser == null) {
                        return;
                    }
                    /* Open messenger view */
                    Navigator.fragment().hide("FRAGMENT_GROUP_LIST"); // Close group list
                    Navigator.openFragment().chatHistory(chatUser.getChatRoomId(), true);
                }
            }
        });

        /* Background Listener to close Fragment when clicked */
        mBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the fragment off the navigator's stack, whereas the item taps only hide it
                // by name.
                Navigator.fragment().pop();
            }
        });

        return rootView;
    }

    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Const.ON_LOCAL_USER_DATA_UPDATED:
                mAdapter.refreshData();
            break;
        }
        // Returns false for every message, whether or not this fragment handled it.
        return false;
    }

    /**
     * A view holder kept in each row's tag, so rebinding a recycled row skips the findViewById
     * lookups.
     */
    private static class GroupListHolder {
        public TextView username;
        public ImageView avatar;
        public RelativeLayout avatar_circle;
        public TextView status;
    }

    /**
     * Custom List Adapter for GroupList Fragment
     */
    public class GroupListAdapter extends BaseAdapter {

        /**
         * The constructor replaces this empty initial list with the caller's list instance.
         */
        public ArrayList<MapUser> mMapUsers = new ArrayList<>();

        public GroupListAdapter(ArrayList<MapUser> mapUsers) {
            mMapUsers = mapUsers;
        }

        /**
         * Replaces each MapUser's data with the stored UserTable that has the same object id.
         * Users with no stored record keep their current data.
         */
        public void refreshData() {
            DataHelper helper = getDataHelper();

            for (MapUser mapUser : mMapUsers) {
                // Update user object (usually to get latest status)
                UserTable user = helper.getUserById(mapUser.getObjectId());
                if (user != null) {
                    mapUser.setData(user);
                }
                notifyDataSetChanged();
            }
        }

        @Override public int getCount() {
            return mMapUsers.size();
        }

        @Override public Object getItem(int position) {
            return mMapUsers.get(position);
        }

        @Override public long getItemId(int position) {
            return 0;
        }


        @Override public View getView(int position, View convertView, final ViewGroup parent) {
            GroupListHolder holder;

            if (convertView == null) {
                // mInflater comes from onCreateView, so rows can only be built after the
                // fragment's view exists.
                convertView = mInflater.inflate(R.layout.group_list_item, parent, false);
                holder = new GroupListHolder();
                holder.avatar = (ImageView)convertView.findViewById(R.id.group_list_item_avatar);
                holder.username = (TextView)convertView.findViewById(R.id.group_list_item_username);
                holder.avatar_circle = (RelativeLayout)convertView.findViewById(R.id.group_list_item_avatar_circle);
                holder.status = (TextView)convertView.findViewById(R.id.group_list_item_status);

                convertView.setTag(holder);
            } else {
                holder = (GroupListHolder)convertView.getTag();
            }

            /* Bind View Data */
            MapUser mapUser = mMapUsers.get(position);
            Bitmap mapUserBitmap = mapUser.getAvatar();
            if (mapUser != null) {
                Bitmap avatar;

                /* Get Avatar */
                if (mapUserBitmap != null && mapUserBitmap.getByteCount() != 0) {
                    // The user's bitmap is used only when it is non-null and reports a nonzero
                    // byte count; otherwise the default user drawable is decoded.
                    avatar = mapUserBitmap;
                } else {
                    avatar = BitmapFactory.decodeResource(getResources(), R.drawable.img_default_user);
                }
                holder.avatar.setImageDrawable(new RoundedAvatarDrawable(avatar, avatar.getHeight(), avatar.getWidth()));

                /* Get Status */
                if (mapUser.getStatus() != null) {
                    // A non-null status is shown even when it is empty; only a null status hides
                    // the line.
                    holder.status.setText(mapUser.getStatus());
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                }

                /* Get Active State */
                if (mapUser.getActiveState() == 1) {
                    // Active states 1, 2 and 3 each pick their own inactive ring, and every other
                    // value, including 0, falls through to the active ring.
                    holder.avatar_circle.setBackgroundResource(R.drawable.map_img_group_user_list_inactive_a);
                } else if (mapUser.getActiveState() == 2) {
                    holder.avatar_circle.setBackgroundResource(R.drawable.map_img_group_user_list_inactive_b);
                } else if (mapUser.getActiveState() == 3) {
                    holder.avatar_circle.setBackgroundResource(R.drawable.map_img_group_user_list_inactive_c);
                } else { // ACTIVE
                    holder.avatar_circle.setBackgroundResource(R.drawable.map_img_group_user_list_active);
                }

                /* Get Name */
                String mapUsername = mapUser.getName();
                // A null name and an empty name both fall back to the placeholder username string.
                if (mapUsername == null || mapUsername.isEmpty()) {
                    holder.username.setText(getString(R.string.event_list_username));
                } else {
                    holder.username.setText(mapUser.getName());
                }

                /* If user, change color! */
                if (mapUser.isUser()) {
                    // This runs after the active-state choice, so the current user's ring always
                    // replaces whichever ring was set above.
                    holder.avatar_circle.setBackgroundResource(R.drawable.map_img_group_current_user_list);
                }
            }

            return convertView;
        }
    }

}
