/*
 * Sets up process-wide services when the app process starts and tracks whether any activity is in
 * the foreground. The constructor stores the object in a static field, so getContext can hand out
 * the Application from code that has no Context. onCreate registers this class as the lifecycle
 * callback, and those callbacks flip one shared background flag. MultiDex is installed in
 * attachBaseContext, which runs before onCreate.
 */
package com.zendenix.jink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.zendenix.jink.utils.StorageUtils;
import com.parse.Parse;
import com.parse.PushService;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends Application implements
        Application.ActivityLifecycleCallbacks {
    /**
     * The field initializer builds one instance when the class loads. Each constructor call then
     * overwrites the field, so after the platform constructs the application object, instance
     * refers to that object.
     */
    private static MainApplication instance = new MainApplication();

    /**
     * Starts as true, so the app counts as in the background until the first activity callback
     * arrives.
     */
    private static boolean mIsBackground= true;

    public static Context getContext() {
        return instance;
    }

    /**
     * One boolean covers all activities, so the latest callback wins. When moving from activity A
     * to B, A's onActivityPaused sets true, then B's created, started and resumed callbacks set it
     * back to false.
     */
    public static boolean isAppInBackground() {
        return mIsBackground;
    }

    public MainApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register activity lifecycle callbacks so we can keep track of activity visibility
        registerActivityLifecycleCallbacks(this);

        // parse initialize
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");

        // Specify an Activity to handle all pushes by default.
        PushService.setDefaultPushCallback(this, MainActivity.class);

        // initialize calligraphy library
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // init caching utils
        StorageUtils.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can be loaded by the
        // rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mIsBackground = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mIsBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mIsBackground = false;
    }

    /**
     * Pause, stop, save-state and destroy callbacks all mark the app as backgrounded. Any of them
     * fired by one activity counts, even while another activity is about to resume.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        mIsBackground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mIsBackground = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mIsBackground = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mIsBackground = true;
    }
}
