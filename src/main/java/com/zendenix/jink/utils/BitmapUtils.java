package com.zendenix.jink.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from the PNG bytes that the database, files and the backend hold.
 */
public class BitmapUtils {

    /**
     * Throws NullPointerException for null bytes; returns null when they do not decode.
     */
    public static Bitmap convertByteArrayToBitmap(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null.");
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Draws overlay over the bottom right corner of base. With no base the overlay alone is returned.
     */
    public static Bitmap combineBitmap(Bitmap base, Bitmap overlay) {
        if (base == null) {
            return overlay;
        }
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null) {
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(overlay, base.getWidth() - overlay.getWidth(),
                    base.getHeight() - overlay.getHeight(), null);
        }
        return result;
    }
}
