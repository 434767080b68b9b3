/*
 * Renders a custom map marker layout into a bitmap. The layout is inflated once, lazily, on the
 * first call to setContentView or makeIcon. setContentView places an avatar view in it, and the
 * setters change its background and group badge. makeIcon measures, lays out and draws the current
 * state into a new bitmap on each call. The background and badge setters use views found during
 * inflation, so setContentView or makeIcon must have run before them.
 */
package com.zendenix.jink.map.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenix.jink.R;

public class MapIconGenerator {
    private final Context mContext;
    private View mBackgroundLayout;
    private RelativeLayout mAvatarContainer;
    private TextView mGroupTextView;
    private ViewGroup mContainer;

    /**
     * Creates a new MapIconGenerator with the specified context.
     *
     * @param context the context (usually an Activity)
     */
    public MapIconGenerator(Context context) {
        mContext = context;
    }

    /**
     * The layout is inflated with no parent, so it gets explicit wrap-content params here. The
     * null check makes later calls do nothing, which keeps one view tree for the life of the
     * generator.
     */
    private void ensureViewsSetUp() {
        if (mContainer == null) {
            mContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(
                    R.layout.map_custom_marker, null);
            mContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            mBackgroundLayout = mContainer.findViewById(R.id.map_custom_marker_background_layout);
            mAvatarContainer = (RelativeLayout) mContainer.findViewById(R.id.map_custom_marker_avatar_layout);
            mGroupTextView = (TextView) mContainer.findViewById(R.id.map_custom_marker_group_textview);
        }
    }

    private ViewGroup getContainer() {
        ensureViewsSetUp();
        return mContainer;
    }

    public void setContentView(View contentView) {
        ensureViewsSetUp();
        // Clears the avatar slot first so it holds only the newest view. The view passed in must
        // not already have a parent, or addView throws.
        mAvatarContainer.removeAllViews();
        mAvatarContainer.addView(contentView);
    }

    /**
     * Makes an icon from the current marker layout.
     *
     * @return the icon, or null if the layout has no size
     */
    public Bitmap makeIcon() {
        Bitmap bitmap = null;
        try {
            ViewGroup container = getContainer();
            // An UNSPECIFIED spec of size 0 lets the layout take whatever size its content wants,
            // since no real parent bounds it.
            final int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            container.measure(measureSpec, measureSpec);

            int measuredWidth = container.getMeasuredWidth();
            int measuredHeight = container.getMeasuredHeight();

            // Bitmap.createBitmap throws on a zero width or height, so an empty layout returns
            // null instead.
            if (measuredHeight == 0 || measuredWidth == 0) {
                return bitmap;
            }

            container.layout(0, 0, measuredWidth, measuredHeight);
            bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight,
                    Bitmap.Config.ARGB_8888);
            // Starts from fully transparent pixels, so only the drawn marker shows on the map.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            container.draw(canvas);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public void setBackground(Drawable background) {
        // View.setBackground exists from API 16 (Jelly Bean), so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBackgroundLayout.setBackground(background);
        } else {
            mBackgroundLayout.setBackgroundDrawable(background);
        }
    }

    public void showGroupNumber(boolean isGroupNumberVisible) {
        if (isGroupNumberVisible) {
            mGroupTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden badge takes no space in the next icon that
            // is measured.
            mGroupTextView.setVisibility(View.GONE);
        }
    }

    public void setGroupNumberBackground(int drawableId) {
        mGroupTextView.setBackgroundResource(drawableId);
    }

    public void setGroupNumberText(String text) {
        mGroupTextView.setText(text);
    }

}
