/*
 * A ListView that shows pending invite cards and acts as the view side of a presenter. The
 * presenter decides which events are shown and calls back onAddItem, onRemoveItem, onShowList and
 * onHideList, which this class applies to its GlobalEventListAdapter. Card taps come back from the
 * adapter through the same listener interface once setAdapter has registered this view with it.
 * Every adapter lookup first unwraps a HeaderViewListAdapter, so added headers or footers do not
 * break the cast.
 */
package com.zendenix.jink.map.globalevent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.eventlist.CardData;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.utils.Utils;

public class GlobalEventListView extends ListView implements GlobalEventViewListener {

    private GlobalEventPresenter mPresenter;

    public GlobalEventListView(Context context) {
        super(context);
        init();
    }

    public GlobalEventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GlobalEventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Each constructor installs a default presenter bound to this view, and setPresenter can
        // replace it later with any non-null presenter.
        mPresenter = new GlobalEventPresenterImpl(this);
    }

    public void setPresenter(GlobalEventPresenter presenter) {
        if (presenter == null) {
            throw new NullPointerException("Presenter cannot set to null.");
        }
        mPresenter = presenter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof GlobalEventListAdapter) {
            ((GlobalEventListAdapter) adapter).setViewListener(this);
        }
        super.setAdapter(adapter);
    }

    /**
     * Returns null when no adapter is set and throws ClassCastException when the adapter is of
     * another type. Only notifyDataSetChanged catches these; onAddItem, onRemoveItem and clear let
     * them propagate.
     */
    public GlobalEventListAdapter getGlobalEventListAdapter() throws ClassCastException, NullPointerException {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (GlobalEventListAdapter) adapter;
    }

    public void notifyDataSetChanged() {
        try {
            getGlobalEventListAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeGlobalEvent(MeetTable event) {
        mPresenter.removeGlobalEvent(event);
    }

    public void addGlobalEvent(MeetTable event) {
        mPresenter.addGlobalEvent(event);
    }

    public void restoreGlobalEvents() {
        mPresenter.restoreGlobalEvents();
    }

    public void onShowList() {
        setVisibility(View.VISIBLE);
    }

    public void onHideList() {
        setVisibility(View.GONE);
    }

    public void onAddItem(final CardData data) {
        GlobalEventListAdapter adapter = getGlobalEventListAdapter();
        adapter.add(data);
        adapter.notifyDataSetChanged();
    }

    public void onRemoveItem(final CardData data) {
        GlobalEventListAdapter adapter = getGlobalEventListAdapter();
        adapter.remove(data);
        adapter.notifyDataSetChanged();
    }

    public void onNotNowClicked(MeetTable eventTable) {

        // A meet saved as PENDING with stateCount 1 is exactly the kind that the presenter's
        // restoreGlobalEvents skips, so a card dismissed with not now is not brought back on
        // restore.
        eventTable.setState(MeetState.PENDING);
        eventTable.setStateCount(1); //the global handling is complete when stateCount==1

        Utils.getDataHelper().createOrUpdateMeet(eventTable);
        removeGlobalEvent(eventTable);
    }

    public void onAcceptClicked(MeetTable eventTable) {
        Utils.showProgressDialog();
        DataHelper helper = Utils.getDataHelper();
        // The card stays in the list; this method only shows a progress dialog and sends a
        // positive reply for the event's object id.
        helper.backendReplyInvite(eventTable.getObjectId(), true);
    }

    public void clear() {

        // Both the presenter's id set and the adapter are emptied. If only the adapter were
        // cleared, the leftover ids would make addGlobalEvent refuse those events as duplicates.
        mPresenter.clearEvents();

        GlobalEventListAdapter adapter = this.getGlobalEventListAdapter();
        adapter.clear();
    }

}
