/*
 * Callback pair fired when a finger goes down on, or lifts from, the wrapped map.
 */
package com.zendenix.jink.map.component;

public interface OnMapTouchListener {

    public void onMapTouchDown();

    public void onMapTouchUp();

}
