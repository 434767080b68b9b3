// Stand-in for android-maps-utils' DefaultClusterRenderer (the library as this app was written for
// it is not served): on the main looper, replaces the markers of the last clusters with one marker
// per cluster that shouldRenderAsCluster accepts and one per item of the others, calling the
// before/after hooks subclasses override. No animation.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final ClusterManager<T> mClusterManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mClusterManager = clusterManager;
    }

    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
    }

    @Override
    public void onClustersChanged(final Set<? extends Cluster<T>> clusters) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                render(clusters);
            }
        });
    }

    private void render(Set<? extends Cluster<T>> clusters) {
        mClusterManager.getMarkerCollection().clear();
        mClusterManager.getClusterMarkerCollection().clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = mClusterManager.getClusterMarkerCollection().addMarker(options);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mClusterManager.getMarkerCollection().addMarker(options);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** Clusters of more than one item show as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
