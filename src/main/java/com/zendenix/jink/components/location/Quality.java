/*
 * Defines fixed location-update profiles from level 7 (HIGHEST) down to 0 (NONE), each pairing a
 * LocationRequest priority with three timing values, given in seconds and stored in milliseconds,
 * and a smallest-displacement value; callers only read them through the getters.
 */
package com.zendenix.jink.components.location;

import com.google.android.gms.location.LocationRequest;

/**
 * Quality of location service as a map of Android LocationRequest parameters
 */
public enum Quality {

    // @formatter:off
    /**
     * Fields are level, accuracy, fastest interval, interval, notify interval, smallest displacement
     */
    HIGHEST(7, LocationRequest.PRIORITY_HIGH_ACCURACY, 1, 1, 1, 0),
    /**
     * Example: HIGHER's interval 1 becomes 1000 ms and its notify interval 5 becomes 5000 ms.
     */
    HIGHER(6, LocationRequest.PRIORITY_HIGH_ACCURACY, 1, 1, 5, 3),
    HIGH(5, LocationRequest.PRIORITY_HIGH_ACCURACY, 1, 1, 20, 10),
    BALANCED(4, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 1, 1, 5, 0),
    LOW(3, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 5, 10, 5, 0),
    LOWER(2, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 5, 20, 20, 3),
    LOWEST(1, LocationRequest.PRIORITY_NO_POWER, 10, 20, 20, 10),
    /**
     * Each NONE interval is a year in seconds times 1000, so after the constructor's scaling it
     * becomes about 3.15e13 ms.
     */
    NONE(0, LocationRequest.PRIORITY_NO_POWER, 60L * 60 * 24 * 365 * 1000, 60L * 60 * 24 * 365 * 1000, 60L * 60 * 24 * 365 * 1000, 99999);
    // @formatter:on

    /**
     * Minimum interval is one second
     */
    private final long MIN_INTERVAL = 1000;

    /**
     * Level orders the profiles, from 7 for HIGHEST down to 0 for NONE.
     */
    private int mLevel;
    private int mAccuracy;
    private long mFastestInterval;
    private long mInterval;
    private long mNotifyInterval;
    private int mSmallestDisplacement;

    private Quality(int level, int accuracy, long fastestInterval, long interval, long notifyInterval, int smallestDisplacement) {
        this.mLevel = level;
        this.mAccuracy = accuracy;
        // Seconds are scaled to milliseconds and raised to at least 1000 ms, so a value of 0 still
        // yields 1000.
        this.mFastestInterval = Math.max(MIN_INTERVAL, fastestInterval * 1000);
        this.mInterval = Math.max(MIN_INTERVAL, interval * 1000);
        this.mNotifyInterval = Math.max(MIN_INTERVAL, notifyInterval * 1000);
        // Displacement is stored unscaled, unlike the three intervals.
        this.mSmallestDisplacement = smallestDisplacement;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getNotifyInterval() {
        return mNotifyInterval;
    }

    public int getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

}
