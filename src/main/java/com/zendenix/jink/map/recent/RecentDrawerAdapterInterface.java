/*
 * Receives the adapter's tap, double-tap and long-press events for a drawer item.
 */
package com.zendenix.jink.map.recent;

public interface RecentDrawerAdapterInterface {
	void handleItemSingleClick(RecentDrawerItem item);
    void handleItemDoubleClick(RecentDrawerItem item);
	void handleItemLongPress(RecentDrawerItem item);
}
