/*
 * Turns a list of pending invite cards into InviteCardView rows and passes each row's accept and
 * decline taps to a GlobalEventViewListener. Each CardData pairs the inviting user with the event.
 * The user's avatar and name or phone fill the card, and the event is handed back when the card is
 * tapped. Removal matches items by event object id, not by identity, so a newly built CardData for
 * the same event removes the one on screen.
 */
package com.zendenix.jink.map.globalevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.zendenix.jink.R;
import com.zendenix.jink.map.eventlist.CardData;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.widget.InviteCardView;
import com.zendenix.jink.widget.ItemAdapter;

public class GlobalEventListAdapter extends ItemAdapter<CardData> {

    private Context mContext;
    /**
     * Set by GlobalEventListView.setAdapter. Until then taps do nothing, because both click
     * handlers check it for null.
     */
    private GlobalEventViewListener mListener;

    public GlobalEventListAdapter(Context context) {
        super(context);
        mContext = context;
    }

    void setViewListener(GlobalEventViewListener listener) {
        mListener = listener;
    }

    @Override
    public void remove(CardData item) {

        // Removes only the first item whose event object id equals the given one. If no item
        // matches, the list is left unchanged.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getEventTable().getObjectId().equals(item.getEventTable().getObjectId())) {
                remove(i);
                break;
            }
        }
    }

    @Override
    public View getView( final int position, View view, ViewGroup viewGroup) {
        InviteCardView inviteCardView;
        if(view == null){
            inviteCardView = new InviteCardView(mContext);
        } else {
            inviteCardView = (InviteCardView)view;
        }

        UserTable user = getItem(position).getUserTable();

        Bitmap bitmapAvatar = null;
        byte[] bitmapBytes = user.getAvatar();
        if (bitmapBytes != null && bitmapBytes.length != 0) {
            bitmapAvatar = BitmapUtils.convertByteArrayToBitmap(bitmapBytes);
        } else {
            bitmapAvatar = BitmapKit.decodeResource(mContext.getResources(), R.drawable.img_default_user);
        }

        String displayName = user.getName();
        // Only a null name falls back to the phone number; an empty name is shown as it is.
        if (user.getName() == null) {
            displayName = user.getPhone();
        }

        inviteCardView.setInviteCardData(bitmapAvatar,displayName, user.getPhone());
        inviteCardView.changeToNotNow();

        // Both handlers capture position and look up the item when the tap happens, so they act on
        // whatever item sits at that index at that moment.
        inviteCardView.setOnAcceptClickListener(new InviteCardView.onAcceptClickListener() {
            @Override
            public void onAcceptClick(View view) {
                if (mListener != null) {
                    mListener.onAcceptClicked(getItem(position).getEventTable());
                }
            }
        });

        inviteCardView.setOnDeclineClickListener(new InviteCardView.onDeclineClickListener() {
            @Override
            public void onDeclineClick(View view) {
                if (mListener != null) {
                    mListener.onNotNowClicked(getItem(position).getEventTable());
                }
            }
        });

        return inviteCardView;
    }

}
