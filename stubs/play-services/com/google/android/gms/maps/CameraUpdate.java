// Stand-in for Google Play services' maps CameraUpdate: a camera move that GoogleMap works out
// against its view size, either to a given position or to fit bounds. No Play services app here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final CameraPosition mPosition;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update on a map of the given size, from the current camera. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        double west = Projection.worldX(mBounds.southwest.longitude);
        double east = Projection.worldX(mBounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(mBounds.northeast.latitude);
        double south = Projection.worldY(mBounds.southwest.latitude);
        double centerX = (west + east) / 2;
        double centerY = (north + south) / 2;
        double zoom = GoogleMap.MAX_ZOOM;
        double spanX = east - west;
        double spanY = south - north;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * mPadding) / (spanX * Projection.TILE_SIZE)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * mPadding) / (spanY * Projection.TILE_SIZE)));
        }
        return new CameraPosition(
                new LatLng(Projection.latitude(centerY),
                        (centerX - 0.5) * 360.0),
                (float) zoom, current.tilt, current.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
