package com.zendenix.jink.components;

import android.view.View;

/**
 * A click listener that lets through one click at a time: a click that comes less than
 * MIN_CLICK_INTERVAL after the last one it passed on is dropped, so a quick second tap does not
 * send a request twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener
{
    public static final long MIN_CLICK_INTERVAL = 600;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onClick(View v)
    {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < MIN_CLICK_INTERVAL)
        {
            return;
        }
        lastClickTime = clickTime;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
