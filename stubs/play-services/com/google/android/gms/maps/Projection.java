// Stand-in for Google Play services' maps Projection: converts between LatLng and screen pixels of
// the map view with Web Mercator math (256 px world at zoom 0, camera target at the view centre,
// no tilt or rotation). A snapshot of the camera, so it may be read from any thread.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256;

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mWorldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        mCenterX = worldX(camera.target.longitude) * mWorldSize;
        mCenterY = worldY(camera.target.latitude) * mWorldSize;
        mWidth = width;
        mHeight = height;
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - worldY) * 2 * Math.PI)) - Math.PI / 2);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) * mWorldSize - mCenterX;
        // The shorter way round the world.
        if (dx > mWorldSize / 2) {
            dx -= mWorldSize;
        } else if (dx < -mWorldSize / 2) {
            dx += mWorldSize;
        }
        double dy = worldY(location.latitude) * mWorldSize - mCenterY;
        return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (mCenterX + point.x - mWidth / 2.0) / mWorldSize;
        double y = (mCenterY + point.y - mHeight / 2.0) / mWorldSize;
        y = Math.max(0, Math.min(1, y));
        return new LatLng(latitude(y), (x - 0.5) * 360.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(mWidth, mHeight));
        if (mWidth >= mWorldSize) {
            // The whole width of the world is in view.
            return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, -180),
                    new LatLng(northWest.latitude, 179.999999)));
        }
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }
}
