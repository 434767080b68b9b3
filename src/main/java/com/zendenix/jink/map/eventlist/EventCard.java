/*
 * Builds and fills the list row for an ordinary event card, reusing a recycled row when its tag
 * holds this holder type. Each call binds the user's name or phone, starts an avatar task, and
 * sets the status text and colour from the meet state. It also wires the delete, phone and map
 * buttons to the shared callback. Ended states report the meet through onPendingToDelete while the
 * row is bound, so that report repeats each time such a row is drawn again.
 */
package com.zendenix.jink.map.eventlist;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

class EventCard extends ViewDelegator {
    EventCard(EventListAdapter adapter) {
        super(adapter);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EventCardViewHolder holder;
        // A recycled row is reused only when its tag is an EventCardViewHolder. Otherwise a fresh
        // row is inflated, and its child views are looked up once and kept in the holder.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof EventCardViewHolder) {
            holder = (EventCardViewHolder) convertView.getTag();
        } else {
            holder = new EventCardViewHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the list.
            convertView = getLayoutInflater().inflate(R.layout.event_list_pending_item, parent,
                    false);
            holder.avatar = (ImageView) convertView.findViewById(
                    R.id.event_list_pending_avatar_imageview);
            holder.userName = (TextView) convertView.findViewById(
                    R.id.event_list_pending_username_textview);
            holder.status = (TextView) convertView.findViewById(
                    R.id.event_list_pending_status_textview);
            holder.delete = (ImageView) convertView.findViewById(
                    R.id.event_list_pending_delete_button);
            holder.phone = (ImageView) convertView.findViewById(
                    R.id.event_list_pending_phone_imageview);
            holder.map = (ImageView) convertView.findViewById(
                    R.id.event_list_pending_map_imageview);

            final View deleteParent = (View) holder.delete.getParent();
            deleteParent.post(new Runnable() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                @Override
                public void run() {
                    Rect deleteRect = new Rect();
                    holder.delete.getHitRect(deleteRect);
                    // Widens the delete button's touch area by 50 pixels on each side, so a 40x40
                    // hit rect becomes 140x140. The parent then forwards touches in that area to
                    // the button.
                    deleteRect.top -= 50;
                    deleteRect.bottom += 50;
                    deleteRect.left -= 50;
                    deleteRect.right += 50;
                    deleteParent.setTouchDelegate(new TouchDelegate(deleteRect, holder.delete));
                }
            });

            convertView.setTag(holder);
        }

        CardData cardData = getAdapter().get(position);
        final UserTable userTable = cardData.getUserTable();
        final MeetTable eventTable = cardData.getEventTable();
        // A new avatar task starts on every bind, including binds of reused rows. It receives this
        // position and the holder.
        new AvatarAsyncTask(position, holder).execute();
        if (userTable.getName() != null) {
            holder.userName.setText(userTable.getName());
        } else {
            holder.userName.setText(userTable.getPhone());
        }

        //check map button is enable
        if (userTable.getLocation() != null) {
            holder.map.setEnabled(true);
        } else {
            holder.map.setEnabled(false);
        }

        // Runs after the map button has been enabled from the location, because ended states turn
        // the map button off again. Swapping these two steps would leave an active map button on
        // an ended meet whenever the user has a location.
        updateEventState(cardData, holder);

        // These listeners capture this bind's user and meet and are replaced on every bind, so a
        // reused row never acts on its earlier item. mCallback is read at click time, so a
        // callback set after binding still takes effect.
        holder.delete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCallback != null) {
                    mCallback.onDeleteClick(v, eventTable);
                }
            }
        });

        holder.phone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCallback != null) {
                    mCallback.onPhoneClick(v, userTable);
                }
            }
        });

        holder.map.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCallback != null) {
                    mCallback.onMapClick(v, userTable);
                }
            }
        });

        // Both branches set visibility and enabled state, because a reused row may arrive in
        // either state.
        if (eventTable.getState().isDead()) {
            holder.delete.setVisibility(View.GONE);
            holder.delete.setEnabled(false);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setEnabled(true);
        }

        holder.position = position;

        return convertView;
    }

    private void updateEventState(CardData cardData, EventCardViewHolder holder) {
        Resources resources = getContext().getResources();
        MeetTable eventTable = cardData.getEventTable();
        // The switch has no default, so a state not listed keeps the status text and colour the
        // reused row showed before.
        switch (eventTable.getState()) {
            case PENDING:
                holder.status.setText(getContext().getString(R.string.event_list_pending));
                holder.status.setTextColor(resources.getColor(R.color.event_list_pending));
                break;
            case ACTIVE:
            // These three states share the start label, which checkInactive may then replace.
            case INITIATING:
            case START:
                holder.status.setText(getContext().getString(R.string.event_list_start));
                holder.status.setTextColor(resources.getColor(R.color.event_list_start));
                checkInactive(cardData, holder.status);
                break;
            case MEET:
                // Shows a time five minutes after the meet's last update, placed into the meet
                // string.
                StringBuffer meetTime = new StringBuffer();
                meetTime.append(getNowTime(cardData));
                holder.status.setText(String.format(getContext()
                        .getString(R.string.event_list_meet), meetTime));
                holder.status.setTextColor(resources.getColor(R.color.event_list_meet));
                break;
            case DELETED:
                holder.status.setText(getContext().getString(R.string.event_list_deleted));
                // Each ended state (deleted, declined, finished, expired) reports the meet to the
                // callback and disables the map button.
                putToDeleteList(eventTable);
                holder.status.setTextColor(resources.getColor(R.color.event_list_deleted));
                holder.map.setEnabled(false);
                break;
            case DECLINED:
                holder.status.setText(getContext().getString(R.string.event_list_declined));
                putToDeleteList(eventTable);
                holder.status.setTextColor(resources.getColor(R.color.event_list_declined));
                holder.map.setEnabled(false);
                break;
            case FINISHED:
                holder.status.setText(R.string.event_list_finish);
                putToDeleteList(eventTable);
                holder.status.setTextColor(resources.getColor(R.color.event_list_finished));
                holder.map.setEnabled(false);
                break;
            case EXPIRE:
            case PENDING_EXPIRE:
                holder.status.setText(getContext().getString(R.string.event_list_expire));
                putToDeleteList(eventTable);
                holder.status.setTextColor(resources.getColor(R.color.event_list_expire));
                holder.map.setEnabled(false);
                break;
        }
    }

    /**
     * When the meet is not active, the start label is replaced by the inactive label followed by
     * the user's meet update time.
     */
    private void checkInactive(CardData cardData, TextView status) {
        if (!cardData.getEventTable().isActive()) {
            status.setText(getContext().getString(R.string.event_list_inactive)
                    + getInactiveTime(cardData));
            status.setTextColor(getContext().getResources().getColor(
                    R.color.event_list_inactive));
        }
    }

    private String getInactiveTime(CardData cardData) {
        Date eventUpdateTime = cardData.getUserTable().getMeetUpdateTime();
        SimpleDateFormat simpleDateFormat;
        // Follows the device's clock setting, so the same moment shows as 14:05 in 24-hour format
        // or 2:05 PM in 12-hour format.
        if (Utils.isDefault24HourFormat(getContext())) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm aa");
        }
        return simpleDateFormat.format(eventUpdateTime);
    }

    private String getNowTime(CardData cardData) {
        Date eventUpdateTime = cardData.getEventTable().getUpdatedAt();
        SimpleDateFormat simpleDateFormat;
        if (Utils.isDefault24HourFormat(getContext())) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm aa");
        }
        String meetTime = "";
        if (eventUpdateTime != null) {
            // Adds five minutes, so an update at 14:05 shows 14:10. With no update time, the
            // current time plus five minutes is shown.
            Date time = new Date(eventUpdateTime.getTime() + DateUtils.MINUTE_IN_MILLIS * 5);
            meetTime = simpleDateFormat.format(time);
        } else {
            meetTime = simpleDateFormat.format(new Date().getTime()
                    + DateUtils.MINUTE_IN_MILLIS * 5);
        }

        return meetTime;
    }

    /**
     * Reports the meet only while a callback is set. Nothing is kept for later, so a meet drawn
     * before setCallback is reported only when its row is drawn again.
     */
    private void putToDeleteList(MeetTable eventTable) {
        if (mCallback != null) {
            mCallback.onPendingToDelete(eventTable);
        }
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById. The avatar and position
     * fields it also uses come from ViewHolder.
     */
    static class EventCardViewHolder extends ViewHolder {
        ImageView delete;
        ImageView phone;
        ImageView map;
        TextView userName;
        TextView status;
    }
}
