// Stand-in for android-maps-utils' ClusterRenderer (the library as this app was written for it is
// not served): shows on the map the clusters ClusterManager hands it.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    /** The clusters to show now; the previous set is replaced. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** Called when the renderer is set on a ClusterManager. */
    void onAdd();

    /** Called when the renderer is replaced on a ClusterManager. */
    void onRemove();
}
