package com.zendenix.jink.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps from resources and files. When memory runs out the image is decoded again at
 * half size.
 */
public class BitmapKit {

    public static Bitmap decodeResource(Resources res, int resId) {
        try {
            return BitmapFactory.decodeResource(res, resId);
        } catch (OutOfMemoryError e) {
            return BitmapFactory.decodeResource(res, resId, halfSize());
        }
    }

    /**
     * Null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return BitmapFactory.decodeFile(path, halfSize());
        }
    }

    private static BitmapFactory.Options halfSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        return options;
    }
}
