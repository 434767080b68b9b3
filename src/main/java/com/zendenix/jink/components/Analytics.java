/*
 * Wraps an analytics library object of any type. Subclasses send events through track, and
 * getLibrary throws if the library given was null.
 */
package com.zendenix.jink.components;

import java.util.Map;

public abstract class Analytics<T> {
    private T mLibrary;

    public Analytics(T library) {
        mLibrary = library;
    }

    public T getLibrary() {
        if (mLibrary == null) {
            throw new IllegalStateException("Please setup analytics library first.");
        }

        return mLibrary;
    }
    public abstract void track(AnalyticsEvent event);

    public abstract void track(AnalyticsEvent event, Map<String, Object> params);
}
