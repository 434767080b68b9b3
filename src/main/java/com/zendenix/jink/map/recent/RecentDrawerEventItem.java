/*
 * Builds a recent-drawer row for an event, with type 2, the event's object id and its update time.
 */
package com.zendenix.jink.map.recent;

import com.zendenix.jink.model.dao.EventTable;

public class RecentDrawerEventItem extends RecentDrawerItem {

    public RecentDrawerEventItem(EventTable eventTable) {


        this.setItemObjectId(eventTable.getObjectId());
        this.setItemType(2);
        this.setLastInteractTime(eventTable.getUpdateAt());

    }
}
