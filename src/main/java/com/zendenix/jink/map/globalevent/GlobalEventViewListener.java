/*
 * Callbacks the presenter uses to update the list view, plus the accept and not now taps that the
 * adapter forwards from its cards.
 */
package com.zendenix.jink.map.globalevent;

import com.zendenix.jink.map.eventlist.CardData;
import com.zendenix.jink.model.dao.MeetTable;

public interface GlobalEventViewListener {
    void onShowList();
    void onHideList();
    void onAddItem(CardData data);
    void onRemoveItem(CardData data);
    void onNotNowClicked(MeetTable eventTable);
    void onAcceptClicked(MeetTable eventTable);
    void clear();
}
