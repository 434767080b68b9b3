/*
 * Declares a single no-argument callback with no result for callers to implement.
 */
package com.zendenix.jink.widget;

public interface GeneralCallback {
    void callback();
}
