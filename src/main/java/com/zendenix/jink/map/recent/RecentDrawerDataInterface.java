/*
 * Callbacks that report data changes: item moves, changes, removals and additions, and a finished
 * load.
 */
package com.zendenix.jink.map.recent;

public interface RecentDrawerDataInterface {
	void notifyItemMove(int fromPosition, int toPosition);
	void notifyDataSetItemChanged(int position);
	void notifyItemRemoved(int position);
	void notifyItemAdded(int location);
    void notifyWhenDataIsLoaded();
}
