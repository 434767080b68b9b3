package com.zendenix.jink.components.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view with a crop frame over it. The frame is the largest one of
 * the given aspect ratio that fits the image, centred at first; dragging moves it within the image.
 */
public class CropImageView extends View {

    private Bitmap mBitmap;
    private int mAspectX = 1;
    private int mAspectY = 1;
    /** Where the image is drawn in the view, and the view pixels per image pixel. */
    private final RectF mImageRect = new RectF();
    private float mScale;
    /** The frame, in image pixels. */
    private final RectF mCropRect = new RectF();
    private float mLastX;
    private float mLastY;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(Color.argb(160, 0, 0, 0));
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setAspect(int aspectX, int aspectY) {
        if (aspectX > 0 && aspectY > 0) {
            mAspectX = aspectX;
            mAspectY = aspectY;
        }
        resetCropRect();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetCropRect();
    }

    /**
     * The largest frame of the aspect ratio that fits the image, centred.
     */
    private void resetCropRect() {
        if (mBitmap == null) {
            return;
        }
        float cropWidth = Math.min(mBitmap.getWidth(), mBitmap.getHeight() * (float) mAspectX / mAspectY);
        float cropHeight = cropWidth * mAspectY / mAspectX;
        mCropRect.set((mBitmap.getWidth() - cropWidth) / 2f, (mBitmap.getHeight() - cropHeight) / 2f,
                (mBitmap.getWidth() + cropWidth) / 2f, (mBitmap.getHeight() + cropHeight) / 2f);
        layoutImageRect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImageRect();
    }

    private void layoutImageRect() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mScale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
        float imageWidth = mBitmap.getWidth() * mScale;
        float imageHeight = mBitmap.getHeight() * mScale;
        float left = (getWidth() - imageWidth) / 2f;
        float top = (getHeight() - imageHeight) / 2f;
        mImageRect.set(left, top, left + imageWidth, top + imageHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
        RectF frame = new RectF(mImageRect.left + mCropRect.left * mScale, mImageRect.top + mCropRect.top * mScale,
                mImageRect.left + mCropRect.right * mScale, mImageRect.top + mCropRect.bottom * mScale);
        // Shade the image outside the frame.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, frame.top, mShadePaint);
        canvas.drawRect(mImageRect.left, frame.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
        canvas.drawRect(mImageRect.left, frame.top, frame.left, frame.bottom, mShadePaint);
        canvas.drawRect(frame.right, frame.top, mImageRect.right, frame.bottom, mShadePaint);
        canvas.drawRect(frame, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveCropRect(event.getX() - mLastX, event.getY() - mLastY);
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the frame by the given distance on screen, keeping it inside the image.
     */
    void moveCropRect(float dx, float dy) {
        if (mBitmap == null || mScale == 0) {
            return;
        }
        dx = Math.max(-mCropRect.left, Math.min(dx / mScale, mBitmap.getWidth() - mCropRect.right));
        dy = Math.max(-mCropRect.top, Math.min(dy / mScale, mBitmap.getHeight() - mCropRect.bottom));
        mCropRect.offset(dx, dy);
        invalidate();
    }

    /**
     * The part of the image inside the frame, at the image's own resolution; null without an image.
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        int x = Math.round(mCropRect.left);
        int y = Math.round(mCropRect.top);
        int width = Math.min(Math.max(1, Math.round(mCropRect.width())), mBitmap.getWidth() - x);
        int height = Math.min(Math.max(1, Math.round(mCropRect.height())), mBitmap.getHeight() - y);
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }
}
