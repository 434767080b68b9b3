/*
 * Binds the user's own card. It reuses or inflates the row with a SelfCardViewHolder and loads the
 * avatar in the background. The setting and avatar views report to onSettingClick and
 * onAvatarClick, and the row shows the user's name. SelfAvatarAsyncTask reuses the base loader's
 * stale-row check but reads the current user's avatar from DataHelper, using the default image
 * when there is none.
 */
package com.zendenix.jink.map.eventlist;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.Utils;

class SelfCard extends ViewDelegator {

    SelfCard(EventListAdapter adapter) {
        super(adapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelfCardViewHolder holder;
        // Rows from other card types carry no tag or a different holder, so anything but a
        // SelfCardViewHolder is inflated anew.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof SelfCardViewHolder)) {
            holder = new SelfCardViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.event_list_self_event_item, parent, false);
            holder.avatar = (ImageView) convertView.findViewById(R.id.event_list_current_user_photo_imageview);
            holder.userName = (TextView) convertView.findViewById(R.id.event_list_current_user_name_textview);
            holder.setting = (ImageView) convertView.findViewById(R.id.event_list_current_user_setting_imageview);
            convertView.setTag(holder);
        }else {
            holder = (SelfCardViewHolder) convertView.getTag();
        }

        CardData data = getAdapter().get(position);
        UserTable userTable = data.getUserTable();

        // The task's onPostExecute runs on the main thread after this bind returns, so
        // holder.position is already set when the task compares it with its own position.
        new SelfAvatarAsyncTask(position, holder).execute();

        holder.setting.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCallback != null) {
                    mCallback.onSettingClick(v);
                }
            }
        });

        // The click is forwarded even when nothing is wrong, and the fragment decides whether the
        // avatar state needs a dialog.
        holder.avatar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (mCallback != null) {
                    mCallback.onAvatarClick(v);
                }
            }
        });

        holder.userName.setText(userTable.getName());
        // Marks which row this holder now shows, which is what makes an older avatar load for a
        // recycled view be ignored.
        holder.position = position;

        return convertView;
    }

    /**
     * Adds the setting and name views to the avatar and position kept by the base holder.
     */
    static class SelfCardViewHolder extends ViewHolder {
        ImageView setting;
        TextView userName;
    }

    class SelfAvatarAsyncTask extends AvatarAsyncTask {

        SelfAvatarAsyncTask(int currentPos, ViewHolder holder) {
            super(currentPos, holder);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads the signed-in user's avatar, not the row's UserTable as the base task does.
            Bitmap b = Utils.getDataHelper().getCurrentUserAvatar();

            if (b == null) {
                b = BitmapKit.decodeResource(getContext().getResources(), R.drawable.img_default_user);
            }

            return b;
        }
    }
}
