/*
 * One column for each pairing of the three app states with five conditions: near, middle, far,
 * paused and pending event. find returns the constant whose name matches exactly, or
 * background_near for any other name, null included.
 */
package com.zendenix.jink.components.location;

enum AppStateColumn {
    foreground_near,
    foreground_middle,
    foreground_far,
    foreground_paused,
    foreground_pending_event,

    background_near,
    background_middle,
    background_far,
    background_paused,
    background_pending_event,

    disconnect_near,
    disconnect_middle,
    disconnect_far,
    disconnect_paused,
    disconnect_pending_event;

    public static AppStateColumn find(String name) {
        for (AppStateColumn column : values()) {
            if (column.toString().equals(name)) {
                return column;
            }
        }
        return background_near;
    }
}
