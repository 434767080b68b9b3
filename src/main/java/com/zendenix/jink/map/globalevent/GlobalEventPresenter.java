package com.zendenix.jink.map.globalevent;

import com.zendenix.jink.model.dao.EventTable;

/**
 * Operations the list view hands off; implementations report changes back through
 * GlobalEventViewListener.
 */
public interface GlobalEventPresenter {
    void restoreGlobalEvents();
    void addGlobalEvent(EventTable event);
    void removeGlobalEvent(EventTable event);
    void clearEvents();
}
