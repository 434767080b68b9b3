/*
 * Shows the users returned by the data helper's getAllSortedUsers as a list of avatars and names,
 * and opens an invite detail screen for the tapped user. onCreateView loads the users once and
 * either shows the empty layout or attaches a RecentListAdapter that reads the same mRecentUsers
 * list. onItemClick indexes that list by the tapped position. handleMessage reloads the list and
 * rebuilds the adapter when its message code arrives, so the adapter and the click lookup always
 * use the same list.
 */
package com.zendenix.jink.map.invite;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.List;

public class InviteRecentFragment extends AbstractJinkFragment implements AdapterView.OnItemClickListener {
    private ListView mRecentListView = null;
    private RecentListAdapter mRecentListAdapter = null;
    /**
     * Shared by the adapter and onItemClick, and list positions index into it directly, so it has
     * to be replaced together with the adapter.
     */
    private List<UserTable> mRecentUsers = null;
    private LinearLayout mEmptyLayout;
    private View view;

    public static final InviteRecentFragment newInstance() {
        return new InviteRecentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_invite_recent, container, false);
        //init list view
        mRecentListView = (ListView) view.findViewById(R.id.invite_recent_listview);
        mRecentUsers = getDataHelper().getAllSortedUsers();
        mEmptyLayout = (LinearLayout)view.findViewById(R.id.invite_recent_empty_layout);
        // An empty result hides the list and shows the empty layout. No adapter or click listener
        // is attached in that case, so mRecentListAdapter stays null until handleMessage builds
        // one.
        if (mRecentUsers.size() == 0) {
            mRecentListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mRecentListAdapter = new RecentListAdapter();
            mRecentListView.setAdapter(mRecentListAdapter);
            mRecentListView.setOnItemClickListener(this);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position maps straight into mRecentUsers because the adapter serves the same list in
        // the same order.
        UserTable userTable = mRecentUsers.get(position);
        // Builds a ContactInfo holding the user's name and a one-element phone list. The raw
        // avatar bytes are passed to the detail screen separately.
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.name = userTable.getName();
        contactInfo.phoneNumbers = new ArrayList<String>();
        contactInfo.phoneNumbers.add(userTable.getPhone());
        Navigator.openFragment().inviteDetail(contactInfo, InviteBaseFragment.TAB_INDEX_RECENT, userTable.getAvatar());
    }

    private class RecentListAdapter extends BaseAdapter {
        /**
         * Obtained from the activity when the adapter is constructed, so the adapter can only be
         * created while the fragment is attached.
         */
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mRecentUsers.size();
        }

        @Override
        public UserTable getItem(int position) {
            return mRecentUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are resolved by position rather than by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only for newly
            // inflated rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invite_recent_item, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.invite_recent_item_avatar_imageview);
                holder.name = (TextView) convertView.findViewById(R.id.invite_recent_item_nickname_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserTable user = getItem(position);

            Bitmap bitmapAvatar = null;
            byte[] avatar = user.getAvatar();
            // Avatar bytes are decoded again on every bind. Null or zero-length bytes fall back to
            // the default user image.
            if (avatar != null && avatar.length != 0) {
                bitmapAvatar = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            } else {
                bitmapAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.img_default_user);
            }
            RoundedAvatarDrawable roundDrawble = new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth());

            holder.avatar.setImageDrawable(roundDrawble);
            // A null name shows the phone number in its place.
            if (user.getName() != null) {
                holder.name.setText(user.getName());
            } else {
                holder.name.setText(user.getPhone());
            }
            return convertView;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // For this code the users are reloaded, the empty layout is hidden, and a fresh
            // adapter and click listener are attached. This also covers the case where
            // onCreateView found no users and attached neither.
            case 805306375:
                mRecentUsers.clear();
                mRecentUsers = getDataHelper().getAllSortedUsers();
                mRecentListView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
                mRecentListAdapter = new RecentListAdapter();
                mRecentListView.setAdapter(mRecentListAdapter);
                mRecentListView.setOnItemClickListener(this);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Holds the two row views, found once per inflated row and stored in the row's tag.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public TextView name;
    }
}
