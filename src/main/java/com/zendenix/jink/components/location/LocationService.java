/*
 * Receives location updates, delivered as intents, on a worker thread. Each non-null location is
 * sent on as an ordered broadcast limited to this app's package. It also offers a check for
 * whether any running task has MainActivity as its base activity.
 */
package com.zendenix.jink.components.location;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.zendenix.jink.MainActivity;

import java.util.List;

public class LocationService extends IntentService {

    // Constructor of the class
    public LocationService() {
        // The name given to IntentService labels its worker thread, and intents are handled one at
        // a time on that thread.
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without this extra yields null, and the null check below drops it.
        Location location = intent
                .getParcelableExtra("com.google.android.location.LOCATION");

        Log.d("LocationAgent", "Receive location in the background.");

        if (location != null) {
            Intent intentLocation = new Intent();
            intentLocation.setAction("com.zendenix.jink.LOCATION_CHANGE");
            // Setting the package limits delivery to receivers in this app. Because the broadcast
            // is ordered, those receivers get it one at a time by priority.
            intentLocation.setPackage(getPackageName());
            intentLocation.putExtra("KEY_LOCATION_DATA", location);
            sendOrderedBroadcast(intentLocation, null);
        }
    }

    protected boolean isAppRunning(final Context context) {

        final String MAIN_ACTIVITY_CLASS_NAME = MainActivity.class.getName();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for as many running tasks as the system will report. The method returns true on the
        // first task whose base activity is MainActivity, and false when none match, including
        // when the list is empty.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            if (MAIN_ACTIVITY_CLASS_NAME.equals(task.baseActivity.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
