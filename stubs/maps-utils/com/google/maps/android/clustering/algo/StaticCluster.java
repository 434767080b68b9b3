// Stand-in for android-maps-utils' StaticCluster in the form this app was written for (with
// getItemAt): a cluster at a fixed position holding items in the order they were added.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StaticCluster<T extends ClusterItem> implements Cluster<T> {

    private final LatLng mCenter;
    private final List<T> mItems = new ArrayList<>();

    public StaticCluster(LatLng center) {
        mCenter = center;
    }

    public boolean add(T item) {
        return mItems.add(item);
    }

    public T getItemAt(int index) {
        return mItems.get(index);
    }

    @Override
    public LatLng getPosition() {
        return mCenter;
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    @Override
    public int getSize() {
        return mItems.size();
    }

    @Override
    public String toString() {
        return "StaticCluster{center=" + mCenter + ", items=" + mItems + "}";
    }
}
