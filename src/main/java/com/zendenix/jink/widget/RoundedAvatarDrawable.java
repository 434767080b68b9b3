/*
 * Paints its bitmap through a BitmapShader into an oval that fills the bounds. onBoundsChange sets
 * the oval and the shader's matrix, so draw only fills the oval with the paint. Until bounds are
 * set, the oval is empty and nothing shows.
 */
package com.zendenix.jink.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap (an avatar or a country flag) clipped to a circle. The bitmap is scaled to cover
 * the bounds and centred; its intrinsic size is the given height and width.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final BitmapShader mShader;
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mOval = new RectF();
    private final int mHeight;
    private final int mWidth;

    public RoundedAvatarDrawable(Bitmap bitmap, int height, int width) {
        mBitmap = bitmap;
        mHeight = height;
        mWidth = width;
        // CLAMP extends the edge pixels past the bitmap, though the cover scale below leaves no
        // such area inside the oval.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setShader(mShader);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mOval.set(bounds);
        // Scale so that the bitmap covers the bounds, then centre it.
        float scale = Math.max(bounds.width() / (float) mBitmap.getWidth(),
                bounds.height() / (float) mBitmap.getHeight());
        // Example: bounds of 100x100 and a bitmap of 200x100 give scale max(0.5, 1.0) = 1.0; the x
        // offset is (100 - 200) / 2 = -50, so the middle 100 columns fill the circle.
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        mShader.setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mOval, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size comes from the constructor, not from the bitmap's pixels.
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        // An unchanged alpha causes no redraw.
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the oval are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
