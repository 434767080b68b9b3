// Stand-in for android-maps-utils' ClusterItem in the form this app was written for (with
// getObjectId): an item with a position that ClusterManager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    /** The id of the object the item stands for. */
    String getObjectId();
}
