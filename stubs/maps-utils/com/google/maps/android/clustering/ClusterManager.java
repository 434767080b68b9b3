// Stand-in for android-maps-utils' ClusterManager in the form this app was written for (with
// OnNoItemListener and hasMarker; the served 0.4 lacks them). cluster() groups the items at the
// map's current zoom with NonHierarchicalDistanceBasedAlgorithm and hands the clusters to the
// renderer; with no items it first tells the OnNoItemListener. Items may be added from any thread;
// cluster() and the marker collections belong to the main thread.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Set;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    /** Told when cluster() runs with no items. */
    public interface OnNoItemListener {
        void onNoItemToCluster();
    }

    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager;
    private final MarkerManager.Collection mMarkers;
    private final MarkerManager.Collection mClusterMarkers;
    private final NonHierarchicalDistanceBasedAlgorithm<T> mAlgorithm =
            new NonHierarchicalDistanceBasedAlgorithm<>();
    private ClusterRenderer<T> mRenderer;
    private OnNoItemListener mOnNoItemListener;
    private float mClusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mMarkerManager = new MarkerManager(map);
        mMarkers = mMarkerManager.newCollection();
        mClusterMarkers = mMarkerManager.newCollection();
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
        mRenderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return mClusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    /** Replaces the renderer; the markers of the old one are removed. */
    public void setRenderer(ClusterRenderer<T> renderer) {
        mRenderer.onRemove();
        mMarkers.clear();
        mClusterMarkers.clear();
        mRenderer = renderer;
        mRenderer.onAdd();
    }

    public void setOnNoItemListener(OnNoItemListener listener) {
        mOnNoItemListener = listener;
    }

    public void addItem(T item) {
        mAlgorithm.addItem(item);
    }

    public void addItems(Collection<T> items) {
        mAlgorithm.addItems(items);
    }

    public void clearItems() {
        mAlgorithm.clearItems();
    }

    /** Whether the marker is one of this manager's item or cluster markers. */
    public boolean hasMarker(Marker marker) {
        return mMarkers.getMarkers().contains(marker) || mClusterMarkers.getMarkers().contains(marker);
    }

    public void cluster() {
        mClusteredZoom = mMap.getCameraPosition().zoom;
        Set<? extends Cluster<T>> clusters = mAlgorithm.getClusters(mClusteredZoom);
        if (clusters.isEmpty() && mOnNoItemListener != null) {
            mOnNoItemListener.onNoItemToCluster();
        }
        mRenderer.onClustersChanged(clusters);
    }

    /** Clusters again when the zoom has changed since the last clustering. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != mClusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return mMarkerManager.onMarkerClick(marker);
    }
}
