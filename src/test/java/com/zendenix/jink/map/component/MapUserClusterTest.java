/*
 * Checks that map clustering puts two MapUsers about 30 m apart on one marker and a third about 30
 * km away on another. The test builds a real activity with a MapView centred at zoom 12, wires a
 * ClusterManager to MapUserRenderer, adds the three users and clusters. The renderer reports
 * success or failure through its two listeners. The test pumps the main looper until success is
 * reported, then reads each user's marker back from MapUserMarkerCache by id.
 */
package com.zendenix.jink.map.component;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.MarkerWithPosition;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * MapUser items near each other at the map's zoom end up on one marker through ClusterManager and
 * MapUserRenderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapUserClusterTest {

    /**
     * Builds a MapUser from only an id and a position; the other arguments are null, false or 0,
     * and the id is passed again last.
     */
    private static MapUser user(String id, double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return new MapUser(id, null, null, false, 0, location, id);
    }

    @Test
    public void nearbyUsersShareOneMarker() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marker icons read unread counts through the DataHelper; the renderer works on ThreadUtils.
        Utils.setDataHelper(activity, new Handler(Looper.getMainLooper()));
        // Sets up the process state and the thread manager before any marker work starts.
        JinkTestSupport.newProcess();
        ThreadUtils.setThreadManager();
        RelativeLayout container = new RelativeLayout(activity);
        MapView mapView = new MapView(activity);
        container.addView(mapView);
        activity.setContentView(container);
        GoogleMap map = mapView.getMap();
        // At zoom 12 the 30 m pair falls into one cluster while the point 30 km off stays apart.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 12));

        ClusterManager<MapUser> clusterManager = new ClusterManager<>(activity, map);
        MapUserRenderer renderer = new MapUserRenderer(activity, map, clusterManager, container);
        // One-element arrays let the anonymous listeners set flags that the test reads afterwards.
        final boolean[] rendered = {false};
        final boolean[] failed = {false};
        renderer.setOnClusterRenderCompleteListener(new MapUserRenderer.OnClusterRenderCompleteListener() {
            @Override
            public void onClusterRenderComplete() {
                rendered[0] = true;
            }
        });
        renderer.setmOnClusterRenderFailListener(new MapUserRenderer.OnClusterRenderFailListener() {
            @Override
            public void onClusterRenderFail() {
                failed[0] = true;
            }
        });
        // The renderer has to be in place before items are added and clustered.
        clusterManager.setRenderer(renderer);

        // a and b are some 30 m apart, c is about 30 km away.
        clusterManager.addItems(Arrays.asList(user("a", 48.1370, 11.5750),
                user("b", 48.1372, 11.5753), user("c", 48.30, 11.90)));
        clusterManager.cluster();

        // Rendering runs on a worker thread that waits for the main looper.
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs main-looper tasks due within 100 ms, then sleeps briefly so the worker
        // thread can move on; after 10 s the loop gives up and the assertion below fails.
        while (!rendered[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(rendered[0]);
        assertFalse(failed[0]);

        // The marker cache is a singleton, looked up by user id after rendering.
        MapUserMarkerCache cache = MapUserMarkerCache.getInstance();
        MarkerWithPosition a = cache.getUserMarkerById("a");
        MarkerWithPosition b = cache.getUserMarkerById("b");
        MarkerWithPosition c = cache.getUserMarkerById("c");
        assertNotNull(a);
        assertNotNull(c);
        // a and b share one cluster marker, c has its own, and both markers belong to this
        // ClusterManager.
        assertSame(a.marker, b.marker);
        assertNotSame(a.marker, c.marker);
        assertTrue(clusterManager.hasMarker(a.marker));
        assertTrue(clusterManager.hasMarker(c.marker));
    }
}
