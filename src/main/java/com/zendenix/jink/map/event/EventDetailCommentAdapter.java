/*
 * Backs a list of event comments, drawing each row with the sender's avatar, name, comment text
 * and formatted time. Sender profiles are cached in a map by sender id. On a cache miss the
 * adapter checks the current user, then the local database. If neither has the sender, it makes an
 * asynchronous request whose callback caches the result, stores it through the data helper and
 * refreshes the list. Rows keep a view holder in their tag, so recycled rows skip the child view
 * lookups. setCommentList replaces all comments and addComment appends one.
 */
package com.zendenix.jink.map.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.manager.FirebaseUserDataCallback;
import com.zendenix.jink.map.component.JinkUserImageLoadingListener;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDetailCommentAdapter extends BaseAdapter
{
    private ArrayList<EventCommentTable> mCommentList = new ArrayList<>();
    private LayoutInflater mLayoutInflater = null;

    /**
     * Sender id to profile cache. Nothing in this adapter removes entries, so a profile found once
     * is reused for the adapter's lifetime.
     */
    private HashMap<String, UserTable> mUserData = new HashMap<>();

    public EventDetailCommentAdapter(Context context)
    {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setCommentList(List<EventCommentTable> commentList)
    {
        // Copies the given items into the adapter's own list, so later adds or removes on the
        // caller's list are not seen until this is called again.
        mCommentList.clear();
        mCommentList.addAll(commentList);

        notifyDataSetChanged();
    }

    public void addComment(EventCommentTable newComment)
    {
        mCommentList.add(newComment);

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mCommentList.size();
    }

    @Override
    public EventCommentTable getItem(int position)
    {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        EventDetailCommentHolder holder;

        // A null view means no recycled row is available, so a new one is inflated and its
        // children are cached in a holder.
        if (view == null)
        {
            view = mLayoutInflater.inflate(R.layout.list_event_comment, viewGroup, false);

            holder = new EventDetailCommentHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.event_comment_user_avatar_imageview);
            holder.name = (TextView) view.findViewById(R.id.event_comment_user_name_text);
            holder.comment = (TextView) view.findViewById(R.id.event_comment_content_text);
            holder.time = (TextView) view.findViewById(R.id.event_comment_time_text);
            holder.abbr = (TextView) view.findViewById(R.id.event_comment_user_abbr_textview);

            view.setTag(holder);
        }
        else
        {
            holder = (EventDetailCommentHolder) view.getTag();
        }

        final EventCommentTable comment = getItem(position);
        final String senderId = comment.getSender();

        // On a cache miss, the current user is read through its own helper call and any other
        // sender through a local lookup by id.
        UserTable userTable = mUserData.get(comment.getSender());
        if (userTable == null)
        {
            if (senderId.equals(Utils.getDataHelper().getCurrentUserId()))
            {
                // Get current user
                userTable = Utils.getDataHelper().getCurrentUserTable();
            }
            else
            {
                userTable = Utils.getDataHelper().getUserById(senderId);
            }

            if (userTable != null)
            {
                // Found user within local database
                mUserData.put(senderId, userTable);
            }
            else
            {
                // Get data from firebase if not existed in local database
                Utils.getDataHelper().firebaseGetOtherUserInfo(senderId, new FirebaseUserDataCallback()
                {
                    @Override
                    public void onUserDataObtain(UserTable userTable)
                    {
                        mUserData.put(senderId, userTable);

                        // Stores the fetched profile through the data helper as well as in the
                        // in-memory cache.
                        Utils.getDataHelper().createOrUpdateUser(userTable);
                        // Update the view
                        notifyDataSetChanged();
                    }
                });
            }
        }

        // While the sender is still unknown, a recycled row shows the default avatar and no name.
        if (userTable != null)
        {
            byte[] avatarData = userTable.getAvatar();
            // Null and empty avatar bytes are treated alike: the default image is shown with the
            // name's abbreviation, then the avatar URL is loaded if one is set.
            if (avatarData == null || avatarData.length == 0)
            {
                setupDefaultAvatar(holder.avatar, holder.abbr, userTable.getName());

                // Load avatar from its URL
                if (userTable.getAvatarUrl() != null)
                {
                    // The loading listener receives the profile and this row's avatar and
                    // abbreviation views.
                    ImageLoader.getInstance().loadImage(userTable.getAvatarUrl(),
                            new JinkUserImageLoadingListener(userTable, holder.avatar, holder.abbr));
                }
            }
            else
            {
                Bitmap bitmapAvatar = BitmapUtils.convertByteArrayToBitmap(avatarData);
                // The abbreviation is hidden whenever avatar bytes exist, even if they fail to
                // decode and the default image is shown instead.
                holder.abbr.setVisibility(View.INVISIBLE);

                if (bitmapAvatar != null)
                {
                    holder.avatar.setImageDrawable(new RoundedAvatarDrawable(bitmapAvatar, bitmapAvatar.getHeight(), bitmapAvatar.getWidth()));
                }
                else
                {
                    holder.avatar.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
                }
            }

            holder.name.setText(userTable.getName());
        }
        else
        {
            holder.avatar.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
            // Clears any user-id tag a previous row left on the recycled avatar view, the same as
            // setupDefaultAvatar does.
            holder.avatar.setTag(R.id.recent_drawer_contact_user_id, null);
            holder.abbr.setVisibility(View.INVISIBLE);
            holder.name.setText("");
        }

        holder.comment.setText(comment.getContent());
        // The comment's timestamp is turned into display text by StringUtils.
        holder.time.setText(StringUtils.convertEventCommentTimeString(comment.getTimeStamp()));

        return view;
    }

    /**
     * Resets the avatar view to the default image with no user-id tag and shows the name's
     * abbreviation over it.
     */
    private void setupDefaultAvatar(ImageView avatarView, TextView avatarText, String userName)
    {
        avatarView.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
        avatarView.setTag(R.id.recent_drawer_contact_user_id, null);
        setAvatarAbbrText(avatarText, userName);
    }

    private void setAvatarAbbrText(TextView avatarText, String userName)
    {
        avatarText.setVisibility(View.VISIBLE);
        avatarText.setText(AvatarUtils.obtainAvatarAbbrString(userName));
    }


    /**
     * Child views of one row, stored as the row view's tag by getView.
     */
    private static class EventDetailCommentHolder
    {
        public ImageView avatar;
        public TextView name;
        public TextView comment;
        public TextView time;
        public TextView abbr;
    }
}
