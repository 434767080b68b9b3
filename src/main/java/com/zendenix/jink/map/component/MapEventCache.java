/*
 * Keeps one process-wide table from map events to their map markers, created on the first
 * getInstance call. An event can be stored before it has a marker, with a null value, and given
 * one later by adding it again. Lookups by id scan every key and compare getObjectId, and
 * getEventByMarker scans every entry, so each takes time linear in the number of events.
 */
package com.zendenix.jink.map.component;

import com.google.android.gms.maps.model.Marker;
import com.zendenix.jink.model.dao.EventTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapEventCache {

    private static MapEventCache mInstance = null;

    /**
     * Keyed by EventTable, so put and remove depend on its equals and hashCode; adding an equal
     * event replaces the stored marker.
     */
    private HashMap<EventTable, Marker> mMapEvents = new HashMap<EventTable, Marker>();

    public static MapEventCache getInstance() {
        if (mInstance == null) {
            mInstance = new MapEventCache();
        }

        return mInstance;
    }

    public void addEvent(EventTable eventTable) {
        if (eventTable != null) {
            mMapEvents.put(eventTable, null);
        }
    }

    public void addEvent(EventTable eventTable, Marker marker) {
        if (eventTable != null) {
            mMapEvents.put(eventTable, marker);
        }
    }

    public Collection<EventTable> getAllEvents() {
        // Returns the map's live key set view, not a copy, so later adds and removals show through
        // it.
        return mMapEvents.keySet();
    }

    public void removeEvent(EventTable eventTable) {
        mMapEvents.remove(eventTable);
    }

    public void removeEventById(String aEventId) {
        // An unknown id gives a null key, and removing null changes nothing because addEvent never
        // stores null keys.
        removeEvent(getEventById(aEventId));
    }

    public EventTable getEventById(String aEventId) {
        Iterator<EventTable> iterator = mMapEvents.keySet().iterator();
        EventTable eventTable;

        while (iterator.hasNext()) {
            eventTable = iterator.next();

            if (eventTable.getObjectId().equals(aEventId)) {
                return eventTable;
            }
        }
        return null;
    }

    public Marker getMarkerById(String aEventId) {
        EventTable eventTable = getEventById(aEventId);

        if (eventTable != null) {
            // Null here means either an unknown id or an event added without a marker.
            return mMapEvents.get(eventTable);
        }
        return null;
    }

    public EventTable getEventByMarker(Marker marker) {
        Set<Map.Entry<EventTable, Marker>> entries = mMapEvents.entrySet();
        Iterator<Map.Entry<EventTable, Marker>> iter = entries.iterator();

        while (iter.hasNext()) {
            Map.Entry<EventTable, Marker> entry = iter.next();

            // Events added without a marker have a null value
            if (entry.getValue() != null && entry.getValue().equals(marker)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public int getCurrentEventCount() {
        return mMapEvents.keySet().size();
    }

    public boolean isEventExist(String aEventId) {
        for (EventTable eventTable : mMapEvents.keySet()) {
            if (eventTable.getObjectId().equals(aEventId)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // Empties the table but keeps the same singleton instance.
        mMapEvents.clear();
    }
}
