/*
 * RecyclerView adapter that shows one row per MemberUser. Each row has the name and a rounded
 * avatar bitmap; when there is no bitmap, a default image is shown with an abbreviation of the
 * name. A row flagged as extra instead shows a formatted count label with a fixed icon. The list
 * given to the constructor is kept by reference, so later changes to it show once the adapter is
 * notified.
 */
package com.zendenix.jink.map.component;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.GroupMemberViewHolder>{

    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private ArrayList<MemberUser> mDisplayUserList = new ArrayList<>();

    public MemberListAdapter(ArrayList<MemberUser> list){
        mDisplayUserList = list;
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_group_member, viewGroup, false);
        return new GroupMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder viewHolder, int i) {
        final MemberUser memberUser = mDisplayUserList.get(i);
        // For extra rows the name holds the count set by setupExtraUser, and that count is
        // formatted into the group_member_extra string.
        if(memberUser.isExtra()){
            viewHolder.mUserNameTextView.setText(String.format(viewHolder.mUserNameTextView.getContext()
                    .getString(R.string.group_member_extra), memberUser.getName()));
            viewHolder.mAvatarImageView.setImageResource(R.drawable.icon_group_member_extra);
            // Each branch sets the abbreviation's visibility because holders are recycled and may
            // still show it from a previous row.
            viewHolder.mAbbrTextView.setVisibility(View.GONE);
        }else{
            viewHolder.mUserNameTextView.setText(memberUser.getName());
            Bitmap bitmapAvatar = memberUser.getAvatar();

            if(bitmapAvatar != null){
                viewHolder.mAvatarImageView.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar,
                        bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
                viewHolder.mAbbrTextView.setVisibility(View.GONE);
            }else{
                viewHolder.mAvatarImageView.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
                viewHolder.mAbbrTextView.setVisibility(View.VISIBLE);
                viewHolder.mAbbrTextView.setText(AvatarUtils.obtainAvatarAbbrString(memberUser.getName()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDisplayUserList.size();
    }

    public static class GroupMemberViewHolder extends RecyclerView.ViewHolder{
        public TextView mUserNameTextView;
        public TextView mAbbrTextView;
        public ImageView mAvatarImageView;

        /**
         * The child views are looked up once per holder and reused on every bind.
         */
        public GroupMemberViewHolder(View view){
            super(view);
            mUserNameTextView = (TextView) view.findViewById(R.id.group_member_item_name_textview);
            mAbbrTextView = (TextView) view.findViewById(R.id.group_member_item_abbr_textview);
            mAvatarImageView = (ImageView) view.findViewById(R.id.group_member_item_avatar_imageview);
        }
    }
}
