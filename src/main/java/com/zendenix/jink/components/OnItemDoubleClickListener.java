/*
 * Reports a double click on a list item only when two clicks land on the same position within 200
 * ms. Every other click is reported as a single click.
 */
package com.zendenix.jink.components;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnItemDoubleClickListener implements AdapterView.OnItemClickListener {

    private int previousClickItemPosition = -1;
    private static final long DOUBLE_CLICK_TIME_DELTA = 200;
    long lastClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        long clickTime = System.currentTimeMillis();
        // A gap longer than 200 ms forgets the previous position, so a later click cannot pair
        // with it.
        if (clickTime - lastClickTime > DOUBLE_CLICK_TIME_DELTA)
        {
            previousClickItemPosition = -1;
        }

        // Example: clicks on position 3 at 0 ms and 150 ms call onSingleItemClick, then
        // onDoubleItemClick. Clicks on 3 then 5 within 150 ms are both single. A gap of exactly
        // 200 ms matches neither check and counts as single.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA &&
                position == previousClickItemPosition)
        {
            onDoubleItemClick(v,position);
        } else
        {
            onSingleItemClick(v,position);
        }
        previousClickItemPosition = position;
        lastClickTime = clickTime;
    }

    public abstract void onSingleItemClick(View v, int position);

    public abstract void onDoubleItemClick(View v, int position);
}
