/*
 * Operations a view calls to restore, add, remove or clear the invite events it shows.
 */
package com.zendenix.jink.map.globalevent;

import com.zendenix.jink.model.dao.MeetTable;

public interface GlobalEventPresenter {
    void restoreGlobalEvents();
    void addGlobalEvent(MeetTable event);
    void removeGlobalEvent(MeetTable event);
    void clearEvents();
}
