/*
 * Adapts a list of CardData to a list view. For each position it picks one of three row builders,
 * for self, invite or event cards, based on the card's kind. The three builders are created once
 * per adapter and all get the callback passed to setCallback. It also counts the cards whose meet
 * is running or pending.
 */
package com.zendenix.jink.map.eventlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.widget.ItemAdapter;

import java.util.List;

/**
 * List adapter with three card types (SelfCard, InviteCard, EventCard);
 * each type builds its own views.
 */
public class EventListAdapter extends ItemAdapter<CardData> {
    public static final int VIEW_TYPE_SELF_CARD = 0;
    public static final int VIEW_TYPE_INVITE_CARD = 1;
    public static final int VIEW_TYPE_EVENT_CARD = 2;

    private SelfCard mSelfCard;
    private InviteCard mInviteCard;
    private EventCard mEventCard;

    public EventListAdapter(Context context) {
        super(context);
        init();
    }

    public EventListAdapter(Context context, List<CardData> list) {
        super(context, list);
        init();
    }

    private void init() {
        mSelfCard = new SelfCard(this);
        mInviteCard = new InviteCard(this);
        mEventCard = new EventCard(this);
    }

    /**
     * Passes the same callback to all three builders, so every card type reports to one listener.
     */
    public void setCallback(EventListViewInterface callback) {
        mInviteCard.setCallback(callback);
        mSelfCard.setCallback(callback);
        mEventCard.setCallback(callback);
    }

    public int getLiveEventCount() {
        int count = 0;
        List<CardData> cards = get();
        // Self cards have no meet and never count, and a card counts once even when its state is
        // both running and pending.
        for (CardData data : cards) {
            MeetTable eventTable = data.getEventTable();
            if (eventTable != null) {
                MeetState state = eventTable.getState();
                if (state.isRunning() || state.isPending()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three VIEW_TYPE constants. The list view requires every type id to be
        // below this count, which 0 to 2 are.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        CardData item = get(position);
        // Self is checked first, then invite, so a card is an event card only when it is neither.
        // The list view recycles rows only within one type.
        return item.isSelfCardType() ? VIEW_TYPE_SELF_CARD : item.isInviteCardType() ? VIEW_TYPE_INVITE_CARD : VIEW_TYPE_EVENT_CARD;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports as disabled, so the list itself treats no row as clickable or
        // selectable, and taps reach only the buttons inside each card.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int TYPE = getItemViewType(position);
        View view = convertView;
        // A type outside these three cases would return convertView unchanged.
        switch (TYPE) {
            case VIEW_TYPE_SELF_CARD:
                view = mSelfCard.getView(position, convertView, parent);
                break;
            case VIEW_TYPE_INVITE_CARD:
                view = mInviteCard.getView(position, convertView, parent);
                break;
            case VIEW_TYPE_EVENT_CARD:
                view = mEventCard.getView(position, convertView, parent);
                break;
        }

        return view;
    }
}
