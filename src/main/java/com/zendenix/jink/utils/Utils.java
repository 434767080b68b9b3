/*
 * Static registry and helper set for the app. Startup code stores shared objects (dialogs,
 * DataHelper, analytics, timer schedulers) through setters, and the getters throw
 * NullPointerException when a setter has not run yet, so call order matters. Other helpers check
 * network and location state, show or hide the soft keyboard, convert server models to table rows,
 * keep a launch counter in the DataHelper, and time code sections through a shared
 * tag-to-start-time map. hasActiveInternetConnected races a background HTTP request against a
 * 10-second timer and reports through a callback.
 */
package com.zendenix.jink.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.zendenix.jink.components.Analytics;
import com.zendenix.jink.components.EventTimerScheduler;
import com.zendenix.jink.components.MeetTimerScheduler;
import com.zendenix.jink.components.PingCallback;
import com.zendenix.jink.components.dialog.JinkDefaultDialog;
import com.zendenix.jink.components.dialog.JinkProgressDialog;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.model.gson.GsonUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class Utils {
    private static JinkDefaultDialog mJinkDefaultDialog;
    private static JinkProgressDialog mJinkProgressDialog;
    private static DataHelper mDataHelper;
    private static Analytics mAnalytics;
    private static EventTimerScheduler mEventTimerScheduler;
    private static MeetTimerScheduler mMeetTimerScheduler;

    /**
     * Maps a tag to its start time in milliseconds; shared by startWatchTime and stopWatchTime.
     */
    private static HashMap<String, Long> mTimeWatches = new HashMap<String, Long>();

    public static void startWatchTime(String TAG){
        mTimeWatches.put(TAG,System.currentTimeMillis());
    }

    /**
     * Returns 0 when no start was recorded for the tag, and removes the entry so a second stop for
     * the same tag also returns 0.
     */
    public static long stopWatchTime(String TAG){
        long elapsedTime =0;
        Long startTime = mTimeWatches.get(TAG);
        if(startTime != null && startTime > 0){
            elapsedTime = System.currentTimeMillis() - startTime;
            mTimeWatches.remove(TAG);
        }
        return elapsedTime;
    }

    public static JinkDefaultDialog getDefaultDialog() {
        if (mJinkDefaultDialog == null) throw new NullPointerException("JinkDefaultDialog is null.");
        return mJinkDefaultDialog;
    }

    public static void setDefaultDialog(JinkDefaultDialog jinkDefaultDialog) {
        mJinkDefaultDialog = jinkDefaultDialog;
    }

    public static JinkProgressDialog getProgressDialog() {
        if (mJinkProgressDialog == null)
            throw new NullPointerException("JinkProgressDialog is null.");
        return mJinkProgressDialog;
    }

    public static void setProgressDialog(JinkProgressDialog jinkProgressDialog) {
        mJinkProgressDialog = jinkProgressDialog;
    }

    public static void showProgressDialog() {
        if (mJinkProgressDialog != null) mJinkProgressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (mJinkProgressDialog != null) mJinkProgressDialog.dismiss();
    }

    public synchronized static DataHelper getDataHelper() {
        if (mDataHelper == null) throw new NullPointerException("DataHelper is null.");
        return mDataHelper;
    }

    /**
     * A DataHelper already set is destroyed before the new one replaces it.
     */
    public static void setDataHelper(Context context, Handler handler) {
        if (mDataHelper != null) {
            mDataHelper.destroy();
            printLog("Utils", "CAUTION: calling setDataHelper again.");
        }
        mDataHelper = new DataHelper(context, handler);
    }

    public static void setAnalytics(Analytics analytics) {
        mAnalytics = analytics;
    }

    public static void setEventTimerScheduler(Handler handler) {
        mEventTimerScheduler = new EventTimerScheduler(handler);
    }

    public static void setMeetTimerScheduler(Handler handler) {
        mMeetTimerScheduler = new MeetTimerScheduler(handler);
    }

    /**
     * Without a connected network the callback gets false at once. Otherwise a background task
     * requests the URL and a timer aborts it after 10 seconds. new Handler() binds to the calling
     * thread's Looper, so this must be called from a thread that has one.
     */
    public static void hasActiveInternetConnected(final Context context, final PingCallback callback) {
        if (hasInternetConnected(context)) {
            final HttpURLConnection conn;
            final Timer timer = new Timer();
            final Handler handler = new Handler();


            try {
                conn = (HttpURLConnection) new URL("https://realtime-db.example/").openConnection();
            } catch (IOException e) {
                callback.onResponse(false);
                return;
            }

            // Returns true only on HTTP 200; any exception, or another status such as a redirect,
            // counts as no connection.
            final AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Set User Agent and other attributes
                        HttpURLConnection.setFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                        conn.setRequestProperty("Connection","close");
                        // Zero means no timeout, so the 10-second timer is the only limit on a
                        // stalled request.
                        conn.setConnectTimeout(0);
                        conn.setReadTimeout(0);
                        conn.connect();

                        return (conn.getResponseCode() == 200);
                    } catch (IOException e) {
                        // Catch this exception and consider it bad connection
                        // to avoid crashing app.
                    } catch (Exception ex) {
                        // Catch all exceptions and consider them bad connection
                        // to avoid crashing app.
                    } finally {
                        conn.disconnect();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean bool) {
                    if (!this.isCancelled()) callback.onResponse(bool);
                    timer.cancel();
                    super.onPostExecute(bool);
                }
            };
            task.executeOnExecutor(Executors.newCachedThreadPool());

            // Set timer to cancel connection after 10 seconds of wrong due to bad
            // internet connectivity.
            timer.schedule(new TimerTask() {

                // Turns true only when this task's own cancel() is called.
                private volatile boolean mCancelled = false;

                @Override
                public boolean cancel() {
                    boolean bool = super.cancel();
                    synchronized (this) {
                        mCancelled = true;
                        return bool;
                    }
                }

                @Override
                public void run() {
                    conn.disconnect();
                    task.cancel(true);
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            if (!mCancelled) callback.onResponse(false);
                        }
                    });
                }
            }, 10000);
        } else {
            callback.onResponse(false);
        }
    }

    public static boolean hasInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * An empty list of allowed providers means location is off; otherwise GPS or network-based
     * location must be enabled.
     */
    public static boolean hasLocationAccessible(Context context) {
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!TextUtils.isEmpty(locationProviders)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isWifiEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGPSEnabled || isWifiEnabled;
        } else return false;
    }

    public static EventTimerScheduler getEventTimerScheduler() {
        if (mEventTimerScheduler == null) throw new NullPointerException("EventTimerScheduler is null.");
        return mEventTimerScheduler;
    }

    public static MeetTimerScheduler getMeetTimerScheduler() {
        if (mMeetTimerScheduler == null) throw new NullPointerException("MeetTimerScheduler is null.");
        return mMeetTimerScheduler;
    }

    public static void hideSoftKeyboard(View v) {
        if (v.getContext() != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(View v) {
        if (v.getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggleSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public static void printLog(String TAG, String message) {
    }

    public static void crashLog(String TAG, String message){
        Crashlytics.log(TAG + ":" + message);
    }

    /**
     * Falls back to 24-hour format when no context is given.
     */
    public static boolean isDefault24HourFormat(Context context){
        // Default local format
        boolean is24thFormatDevice = true;
        if(context != null){
            is24thFormatDevice = android.text.format.DateFormat.is24HourFormat(context);
        }
        return is24thFormatDevice;
    }

    /**
     * Keeps only the ids of the host and participator; a null host or participator throws.
     */
    public static MeetTable convertGsonToDAO(GsonMeet event) {
        MeetTable meetTable = new MeetTable();
        meetTable.setState(event.getMeetState());
        meetTable.setCreatedAt(event.getCreatedAt());
        meetTable.setUpdatedAt(event.getUpdatedAt());
        meetTable.setHost(event.getHost().getId());
        meetTable.setObjectId(event.getId());
        meetTable.setParticipator(event.getParticipator().getId());
        return meetTable;
    }

    public static UserTable convertGsonToDAO(GsonUser user){
        UserTable userTable = new UserTable();
        userTable.setObjectId(user.getId());
        userTable.setUpdatedAt(user.getUpdatedAt());
        userTable.setCreatedAt(user.getCreatedAt());
        userTable.setName(user.getName());
        userTable.setPhone(user.getPhone());
        return userTable;

    }
    /**
     * A missing counter reads as 0, so the first call stores 1.
     */
    public static void incrementJinkCount() {
        int count = Utils.getDataHelper().readInt("JINK_COUNTER",0);
        Utils.getDataHelper().writeData("JINK_COUNTER", count+1);
    }
    public static int getJinkCount(){
        return Utils.getDataHelper().readInt("JINK_COUNTER",0);
    }

    /**
     * The returned Date is the current instant; the UTC text built by format is not kept.
     */
    public static Date getNowOnUTCFormat() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.format(now);
        return now;
    }

    /**
     * Whole days since the epoch in UTC, e.g. 2 × 86400000 + 5 ms gives 2; the count changes at
     * UTC midnight, not at local midnight.
     */
    public static int getCurrentDayCount() {
        long today = new Date().getTime();
        long currentDayCount = today / 86400000L;
        return (int) currentDayCount;
    }

    /**
     * Returns null when the object is not an instance of cls; a null object also gives null,
     * because Class.cast accepts null.
     */
    public static <T> T safeCast(Object object, Class<T> cls) {
        T result = null;

        try {
            result = cls.cast(object);
        } catch (ClassCastException e) {
            // Not an instance of cls: return null
        }

        return result;
    }
    /**
     * Below API 23 (M) permissions are granted at install time, so the check reports granted
     * without asking the system.
     */
    public static int checkSelfPermission (Context context, String permission) {
        int result = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = context.getApplicationContext().checkSelfPermission(permission);
        }

        return result;
    }
}
