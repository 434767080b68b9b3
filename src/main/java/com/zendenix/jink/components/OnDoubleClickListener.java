/*
 * Splits taps into single and double clicks by timing. A click less than 250 ms after the previous
 * one calls onDoubleClick, and any other click calls onSingleClick.
 */
package com.zendenix.jink.components;

import android.view.View;

public abstract class OnDoubleClickListener implements View.OnClickListener
{
    public static final long DOUBLE_CLICK_TIME_DELTA = 250;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onClick(View v)
    {
        long clickTime = System.currentTimeMillis();
        // The first tap of a double always reports onSingleClick first. For example, taps at 0 ms
        // and 180 ms call onSingleClick, then onDoubleClick. A third tap at 300 ms is 120 ms after
        // the second, so it also counts as a double.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA)
        {
            onDoubleClick(v);
        } else
        {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
