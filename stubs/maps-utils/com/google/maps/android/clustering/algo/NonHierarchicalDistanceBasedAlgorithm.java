// Stand-in for android-maps-utils' distance-based clustering algorithm (the library as this app was
// written for it is not served). Items are taken in the order they were added; each item not yet
// clustered starts a cluster at its own position and takes in every free item whose screen
// position, at the given zoom, lies within MAX_DISTANCE_AT_ZOOM pixels of it on both axes.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> {

    /** Items closer than this many screen pixels (256 px tiles) join one cluster. */
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

    private final Set<T> mItems = new LinkedHashSet<>();

    public synchronized void addItem(T item) {
        mItems.add(item);
    }

    public synchronized void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public synchronized void clearItems() {
        mItems.clear();
    }

    public synchronized Collection<T> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(mItems));
    }

    public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
        // Half the side of the square, as a fraction of the world's width.
        double halfSpan = MAX_DISTANCE_AT_ZOOM / 2.0 / (256 * Math.pow(2, (int) zoom));

        List<T> items = new ArrayList<>(mItems);
        List<Point> points = new ArrayList<>(items.size());
        for (T item : items) {
            points.add(PROJECTION.toPoint(item.getPosition()));
        }

        Set<StaticCluster<T>> clusters = new HashSet<>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (taken[i]) {
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>(items.get(i).getPosition());
            Point seed = points.get(i);
            for (int j = i; j < items.size(); j++) {
                Point p = points.get(j);
                if (!taken[j] && Math.abs(p.x - seed.x) <= halfSpan && Math.abs(p.y - seed.y) <= halfSpan) {
                    taken[j] = true;
                    cluster.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }
}
