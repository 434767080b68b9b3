// Stand-in for android-maps-utils' MarkerManager (the library as this app was written for it is not
// served, and 0.4 has no clear()): groups a map's markers into collections, each with its own
// click listener.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {

    private final GoogleMap mMap;
    private final List<Collection> mCollections = new ArrayList<>();
    private final Map<Marker, Collection> mCollectionOf = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        mCollections.add(collection);
        return collection;
    }

    /** Removes the marker from its collection and the map. @return true if it was managed here. */
    public boolean remove(Marker marker) {
        Collection collection = mCollectionOf.get(marker);
        return collection != null && collection.remove(marker);
    }

    /** Removes every marker of every collection from the map. */
    public void clear() {
        for (Collection collection : mCollections) {
            collection.clear();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = mCollectionOf.get(marker);
        return collection != null && collection.mListener != null
                && collection.mListener.onMarkerClick(marker);
    }

    public class Collection {
        private final Set<Marker> mMarkers = new HashSet<>();
        private GoogleMap.OnMarkerClickListener mListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            mCollectionOf.put(marker, this);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (mMarkers.remove(marker)) {
                mCollectionOf.remove(marker);
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : mMarkers) {
                mCollectionOf.remove(marker);
                marker.remove();
            }
            mMarkers.clear();
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(mMarkers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            mListener = listener;
        }
    }
}
