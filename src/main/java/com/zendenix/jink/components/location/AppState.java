/*
 * The app's three states; find returns the constant whose name matches exactly, or background for
 * any other name, null included.
 */
package com.zendenix.jink.components.location;

public enum AppState {
    disconnect,
    background,
    foreground;

    public static AppState find(String name) {
        for (AppState state : values()) {
            if (state.toString().equals(name)) {
                return state;
            }
        }
        return background;
    }
}
