// Stand-in for Google Play services' maps BitmapDescriptor: the image of a marker, kept as the
// Bitmap or the drawable resource id it was made from. No Play services app here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The bitmap, or null for a descriptor made from a resource. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The drawable resource id, or 0 for a descriptor made from a bitmap. */
    public int getResourceId() {
        return mResourceId;
    }
}
