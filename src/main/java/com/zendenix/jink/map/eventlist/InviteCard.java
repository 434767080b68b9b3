/*
 * Builds the row for an invitation card. A recycled view is reused only when it is already an
 * InviteCardView; otherwise a new one is made. The view is filled with the avatar, name and phone
 * from the row's CardData, and its decline and accept buttons become onReplyClick calls with false
 * and true.
 */
package com.zendenix.jink.map.eventlist;

import android.view.View;
import android.view.ViewGroup;

import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.widget.InviteCardView;

class InviteCard extends ViewDelegator {

    InviteCard(EventListAdapter adapter) {
        super(adapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteCardView inviteCardView;
        // The list may hand back a view made for another card type, so it is reused only when it
        // really is an InviteCardView.
        if (convertView != null && convertView instanceof InviteCardView) {
            inviteCardView = (InviteCardView) convertView;
        }else {
            inviteCardView = new InviteCardView(getContext());
        }

        CardData data = getAdapter().get(position);

        final UserTable userTable = data.getUserTable();
        final MeetTable eventTable = data.getEventTable();

        // A user with no name is shown by phone number, which then appears in both fields.
        String name = (userTable.getName() == null) ? userTable.getPhone() : userTable.getName();
        inviteCardView.setInviteCardData(getAvatarBitmap(userTable), name, userTable.getPhone());

        // Listeners are set again on every bind, so a recycled view replies for its current row's
        // meet, and mCallback is read at click time.
        inviteCardView.setOnDeclineClickListener(new InviteCardView.onDeclineClickListener() {
            @Override
            public void onDeclineClick(View v) {
                if (mCallback != null) {
                    mCallback.onReplyClick(v, eventTable, false);
                }
            }
        });

        inviteCardView.setOnAcceptClickListener(new InviteCardView.onAcceptClickListener() {
            @Override
            public void onAcceptClick(View v) {
                if (mCallback != null) {
                    mCallback.onReplyClick(v, eventTable, true);
                }
            }
        });

        return inviteCardView;
    }
}
