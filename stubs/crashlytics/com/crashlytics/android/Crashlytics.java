// Stand-in for Crashlytics (crash reporting): log() and setUserIdentifier() write to the Android
// log and do nothing else; there is no service to send reports to.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }
}
