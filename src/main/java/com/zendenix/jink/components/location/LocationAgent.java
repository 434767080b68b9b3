/*
 * Tracks the device location through the Play services fused provider and hands each fix to a
 * LocationAdapter, passing it through ChinaGPSTransformer when the device was judged to be in
 * China. Constructing it starts connecting, and onConnected runs setup. setup pushes the last fix
 * once, restarts the stopwatch that decides whether a fix notifies, and starts a 30-second loop
 * that re-sends the last fix when updates go quiet. Fused updates are requested only in connect,
 * which adjust reaches through reconnect after choosing a Quality from the app state and the
 * stored meets. A separate platform listener reports when GPS and network both go off or come
 * back. Geofences are also placed around event destinations, and a local broadcast for a triggered
 * fence removes it and may push an arrival.
 */
package com.zendenix.jink.components.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Stopwatch;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.MainApplication;
import com.zendenix.jink.components.context.GeofenceTransitionsIntentService;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationAgent implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {
    private static final String TAG = LocationAgent.class.getSimpleName();
    public static final String ACTION_LOCATION_CHANGE = "com.zendenix.jink.LOCATION_CHANGE";
    /**
     * Extra key from which LocationReceiver reads the Location parcel.
     */
    public static final String KEY_LOCATION_DATA = "KEY_LOCATION_DATA";
    /**
     * Milliseconds between force-update runs; also the gap since the last fused update that must
     * be exceeded before the last fix is re-sent.
     */
    public static final long FORCE_UPDATE_INTERVAL = 30000;
    /**
     * Action of the local broadcast handled by the geofence receiver registered in the
     * constructor.
     */
    public static final String RECEIVE_GEOFENCE = "RECEIVE_GEOFENCE";
    /**
     * Several paths cast get() to MainActivity, Activity or FragmentActivity, so those paths work
     * only when the context is such an activity.
     */
    private WeakReference<Context> mContextRef;
    private LocationAdapter mLocationAdapter;
    /**
     * Time since the last fix that notified; onLocationChanged compares it with the quality's
     * notify interval.
     */
    private Stopwatch mStopwatch;
    private final LocationManager mLocationManager;
    private final GoogleApiClient mGoogleApiClient;
    private final Handler mHandler;
    /**
     * Force-update loop, non-null while it is posted; startForceUpdate relies on this so it never
     * posts two loops.
     */
    private Runnable mRunnable;
    /**
     * Set by destroy; from then on connect does not request updates.
     */
    private boolean isDestroyCalled = false;
    /**
     * Platform listener used only for provider on/off events; its fixes are ignored.
     */
    private android.location.LocationListener mLocationListener;
    /**
     * Guards unregistering mLocationReceiver so it is attempted only while this flag is set.
     */
    private boolean isRegistered = false;
    /**
     * setup clears this the first time it runs with an adapter set, whether or not a last fix
     * existed.
     */
    private boolean isFirstCreate = false;
    private Quality mQuality = Quality.HIGHER;
    private LocationReceiver mLocationReceiver;

    /**
     * Whether each fix goes through ChinaGPSTransformer before reaching the adapter.
     */
    private boolean isGPSWithinChina = false;
    /**
     * Stays true until one reverse-geocoding check has run with internet access, so the lookup
     * happens at most once per instance.
     */
    private boolean isShouldCheckLocation = true;
    /**
     * Wall-clock time of the last fused update in ms, 0 until one arrives, so the loop's gap check
     * passes from the start.
     */
    private long mLastLocationUpdateTime = 0;
    /**
     * Triggered fences are dropped from it; every add request sends the whole list.
     */
    private List<Geofence> mGeofenceArrayList = new ArrayList<Geofence>();
    private BroadcastReceiver mGeofenceReceiver;
    /**
     * Kept so destroy can unregister the geofence receiver from the same manager.
     */
    private LocalBroadcastManager mGeofenceBroadcastManager;

    /**
     * Feeds a broadcast Location into the same path as fused updates, so it counts for notify
     * timing and resets the force-update loop.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(KEY_LOCATION_DATA);
            LocationAgent.this.onLocationChanged(location);
        }
    }

    /**
     * Argument key that carries the connection error code to ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Static, so only one resolution or error dialog is pending across all instances. Dismissing
     * the dialog, or the resolution's result, clears it.
     */
    private static boolean mResolvingError = false;

    /**
     * Request code shared by the resolution started in onConnectionFailed and by the Play services
     * error dialog.
     */
    public static final int REQUEST_RESOLVE_ERROR = 1003;

    public LocationAgent(Context context) {
        this(context, null);
    }

    /**
     * The connection result arrives later through onConnected or onConnectionFailed. The Handler
     * binds to the calling thread's looper, so the loop's runs come back on that thread.
     */
    public LocationAgent(Context context, LocationAdapter adapterParam) {
        mContextRef = new WeakReference<>(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        mHandler = new Handler();
        // Unstarted until setup, so a fix that arrives earlier reads zero elapsed and notifies
        // only if the notify interval is at most zero.
        mStopwatch = Stopwatch.createUnstarted();
        setLocationAdapter(adapterParam);
        // Lets the first successful setup push the last known fix at once.
        isFirstCreate = true;

        //region GeoFence
        mLocationReceiver = new LocationReceiver();
        // Geofence triggers arrive as a local broadcast; this receiver stays registered until
        // destroy.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mContextRef.get());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_GEOFENCE);
        mGeofenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(RECEIVE_GEOFENCE)) {
                    // The event is looked up by the extra's value, and a value that matches no
                    // event is ignored.
                    String id = intent.getStringExtra("GEOFENCING_NAME_KEY");
                    Utils.printLog("GeoFencing", "mGeofenceReceiver onReceive " + id);
                    DataHelper dataHelper = Utils.getDataHelper();
                    EventTable eventTable = dataHelper.getEventById(id);
                    if (eventTable != null) {
                        // Removed from the list first so later createGeoFence calls do not add
                        // this fence back.
                        removeGeofenceFromList(eventTable.getObjectId());
                        removeGeoFence(eventTable.getTitle());
                        GeofenceTransitionsIntentService.remove(id);
                        ArrayList<String> attendingList = eventTable.getFriendsAttendingEventList();
                        // An arrival is pushed only for an event that has not expired, has not
                        // been triggered before and has at least one attending friend.
                        if (!eventTable.isExpired()
                                && !eventTable.isGeofenceTriggered()
                                && attendingList.size() > 0) {
                            Utils.printLog("GeoFencing", "checking geofencing and sending out push for " + id);
                            dataHelper.backendBroadcastArrive(id, attendingList);
                        }
                        // Saved whether or not a push went out, so a repeated broadcast for this
                        // event pushes nothing.
                        eventTable.setIsGeofenceTriggered(true);
                        dataHelper.createOrUpdateEvent(eventTable);
                    }
                }
            }
        };
        bManager.registerReceiver(mGeofenceReceiver, intentFilter);
        mGeofenceBroadcastManager = bManager;
        //endregion
        log("ready!");
    }

    /**
     * Null is allowed; every callback path checks for it, and while it is null setup keeps the
     * first-fix push waiting.
     */
    public void setLocationAdapter(LocationAdapter adapter) {
        this.mLocationAdapter = adapter;
    }

    /**
     * Builds the request from mQuality and asks the fused provider for updates on this listener,
     * but only when setup succeeds, which needs a connected client and both permissions.
     */
    private void connect() {
        if (isDestroyCalled == false) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(mQuality.getAccuracy());
            mLocationRequest.setInterval(mQuality.getInterval());
            mLocationRequest.setFastestInterval(mQuality.getFastestInterval());
            mLocationRequest.setSmallestDisplacement(mQuality.getSmallestDisplacement());
            if (setup()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }
        } else {
            log("disallow a new connection!");
        }
    }

    /**
     * Only prepares state; updates start when adjust leads to connect.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setup();
    }

    /**
     * Returns false and changes nothing unless the client is connected and both permissions are
     * held. Otherwise it drops any earlier fused request and receiver, pushes the last fix on the
     * first run, and restarts the stopwatch and the force-update loop.
     */
    private boolean setup() {
        boolean isSuccess;
        if (mGoogleApiClient.isConnected() && isLocationPermissionGranted()) {
            // Dropping the old request first keeps a repeated setup from leaving a request with an
            // older quality in place.
            removeListeners();
            if (isRegistered) {
                mContextRef.get().unregisterReceiver(mLocationReceiver);
            }
            isRegistered = false;
            if (isFirstCreate) {
                if (mLocationAdapter != null) {
                    Location mLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);
                    if (mLocation != null) {
                        // The first fix is always marked to notify.
                        updateLocation(mLocation, true);
                    }
                    isFirstCreate = false;
                }
            }
            restartStopwatch();
            restartForceUpdate();
            log("connect with quality: " + mQuality.toString());
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Guava's reset leaves the stopwatch stopped at zero, so the start that follows cannot hit its
     * already-running error.
     */
    private void restartStopwatch() {
        if (mStopwatch == null) {
            mStopwatch = Stopwatch.createUnstarted();
        }

        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        mStopwatch.reset();
        mStopwatch.start();
    }

    /**
     * Called on every fused update, which pushes the next run a full interval away, so the loop
     * fires only during silence.
     */
    private void restartForceUpdate() {
        stopForceUpdate();
        startForceUpdate();
    }

    /**
     * Does nothing while a loop is already posted.
     */
    private void startForceUpdate() {
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Re-sends the last fix, with notify set, only when strictly more than 30 000
                    // ms have passed since the last fused update.
                    Location lastLocation = getLastLocation();
                    long currentTime = new Date().getTime();
                    if (lastLocation != null
                            && currentTime - mLastLocationUpdateTime > FORCE_UPDATE_INTERVAL) {
                        log("force update location.");
                        if (mLocationAdapter != null) {
                            updateLocation(lastLocation, true);
                        }
                    }
                    // Reschedules itself even when nothing was sent, so the loop runs until
                    // stopForceUpdate removes it.
                    mHandler.postDelayed(mRunnable, FORCE_UPDATE_INTERVAL);
                }
            };
            mHandler.postDelayed(mRunnable, FORCE_UPDATE_INTERVAL);
        }

    }

    private void stopForceUpdate() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    /**
     * Uses the fused provider's last fix when connected. Otherwise it compares the last known
     * fixes of the GPS, network and passive providers and returns the newest. Returns null when no
     * source has a fix, and on the platform path also when either permission is missing.
     */
    public Location getLastLocation() {
        Location location = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        } else {
            for (String provider : new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                if (Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Location lastKnowLocation = mLocationManager.getLastKnownLocation(provider);
                    // Keeps the newest fix by time; a provider with no fix never replaces one
                    // found earlier.
                    if (location == null) {
                        location = lastKnowLocation;
                    } else if (lastKnowLocation != null
                            && location.getTime() < lastKnowLocation.getTime()) {
                        location = lastKnowLocation;
                    }
                }
            }
        }
        return location;
    }

    /**
     * True only when both fine and coarse are granted, while startListenGPS accepts either one.
     */
    private boolean isLocationPermissionGranted() {
        if (Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * A fix notifies only when at least the quality's notify interval has passed since the last
     * one that notified. With an interval of 60 000 ms, fixes 20 s and 50 s after a notify pass
     * false, and one at 65 s passes true and restarts the count.
     */
    @Override
    public void onLocationChanged(Location location) {
        boolean isShouldNotify = false;
        long elapsedTimeWithQuality = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        if (elapsedTimeWithQuality >= mQuality.getNotifyInterval()) {
            isShouldNotify = true;
            restartStopwatch();
        }
        // Recorded before the loop restarts, so the loop's next gap check measures from this fix.
        mLastLocationUpdateTime = new Date().getTime();
        restartForceUpdate();
        updateLocation(location, isShouldNotify);
        log("onLocationChanged");
    }

    /**
     * The China check runs only when the context is a MainActivity, and otherwise the flag stays
     * false. While offline it reuses the stored flag and checks again on later fixes until a check
     * has run online.
     */
    private void updateLocation(Location location, boolean isShouldNotify) {
        if (isShouldCheckLocation) {
            DataHelper dataHelper = Utils.getDataHelper();
            if (mContextRef.get() instanceof MainActivity) {
                boolean isInternetConnected = ((MainActivity) mContextRef.get()).getIsInternetAccessible();
                if (isInternetConnected) {
                    isGPSWithinChina = isWithinChina(location);
                    // Stored so that offline runs, in this instance or later ones, reuse the
                    // result.
                    dataHelper.writeData("KEY_IS_GPS_WITHIN_CHINA", isGPSWithinChina);
                    isShouldCheckLocation = false;
                } else {
                    isGPSWithinChina = dataHelper.readBoolean("KEY_IS_GPS_WITHIN_CHINA", false);
                }
            }
        }

        if (isGPSWithinChina) {
            location = ChinaGPSTransformer.transformChinaGPS(location);
        }

        if (mLocationAdapter != null) {
            mLocationAdapter.onLocationChanged(location, isShouldNotify);
        }
    }

    /**
     * Reverse-geocodes the fix to one address, a blocking lookup on the calling thread, and
     * compares its country code with "cn", ignoring case. An I/O failure, an empty result or a
     * null country code gives false.
     */
    private boolean isWithinChina(Location location) {
        Geocoder geocoder = new Geocoder(mContextRef.get());
        boolean isWithinChina = false;
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);
                String countryCode = address.getCountryCode();
                if (countryCode.equalsIgnoreCase("cn")) {
                    isWithinChina = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException ignore) {
        }
        return isWithinChina;
    }

    /**
     * Picks one Quality for all meets and applies it. Pending meets hosted by this user, paused
     * meets and running meets each map to a quality through QualityTable; a running meet also uses
     * this device's last fix and the other user's stored location. Any other meet counts as
     * possibly dead. The highest level seen wins.
     */
    public void adjust() {
        DataHelper dataHelper = Utils.getDataHelper();
        AppState appState = MainApplication.isAppInBackground() ? AppState.background : AppState.foreground;
        ArrayList<MeetTable> meets = new ArrayList<>(dataHelper.getAllMeets());
        // Starts at LOWEST so any meet can raise it.
        Quality newQuality = Quality.LOWEST;
        Quality preQuality;
        final int size = meets.size();
        int possibleDeadCount = 0;
        for (int i = 0; i < size; i++) {
            MeetTable meet = meets.get(i);
            MeetState meetState = meet.getState();
            preQuality = newQuality;
            // A pending meet counts as pending only when this user hosts it; otherwise it falls
            // through to the paused and running checks.
            if (meetState.isPending() && meet.getHost().equals(dataHelper.getCurrentUserId())) {
                newQuality = QualityTable.get(appState, meet.getAppState(), QualityTable.CONDITION_PENDING_EVENT);
            } else if (meet.isPaused()) {
                newQuality = QualityTable.get(appState, meet.getAppState(), QualityTable.CONDITION_PAUSED);
            } else if (meetState.isRunning()) {
                UserTable otherMeetUserTable = dataHelper.getUserByMeetId(meet.getObjectId());
                if (otherMeetUserTable != null) {
                    String locationJson = otherMeetUserTable.getLocation();
                    if (locationJson != null) {
                        Location location = LocationUtils.convertStringToLocation(locationJson);
                        newQuality = QualityTable.get(appState, getLastLocation(),
                                meet.getAppState(), location);
                    }
                }
            } else {
                possibleDeadCount++;
            }
            // Keep the highest quality needed by any meet.
            if (newQuality.getLevel() <= preQuality.getLevel()) {
                // Levels 3 then 1 keep 3, while 1 then 3 move up to 3; a tie keeps the earlier
                // value.
                newQuality = preQuality;
            }
        }

        // Replaced only when there are no meets or every meet was possibly dead; a running meet
        // with no known partner location is not counted as dead, so it can leave LOWEST in place.
        if (size == 0 || possibleDeadCount == size) {
            newQuality = QualityTable.get(appState);
        }

        // A disconnected client gets reconnect with the chosen quality even when it has not
        // changed. NONE falls through to the next branch instead.
        if (!mGoogleApiClient.isConnected() && newQuality != Quality.NONE) {
            reconnect(newQuality);
        } else if (newQuality != mQuality) {
            setQuality(newQuality);
            // NONE stops the loop, the stopwatch and fused updates, but the client stays
            // connected.
            if (newQuality == Quality.NONE) {
                stopComponents();
                removeListeners();
            } else {
                reconnect();
            }
        }
    }

    /**
     * A null quality is ignored and keeps the current one.
     */
    public void setQuality(Quality quality) {
        if (quality != null) {
            this.mQuality = quality;
        }
    }

    /**
     * Stores the quality before connect, so the new request is built from it.
     */
    private void reconnect(Quality quality) {
        stopComponents();
        log("reconnect");
        setQuality(quality);
        connect();
    }

    /**
     * Tears down the receiver, loop and stopwatch, then requests again with the current quality;
     * the old fused request is dropped inside setup.
     */
    private void reconnect() {
        stopComponents();
        log("reconnect");
        connect();
    }

    /**
     * Called when the resolution that onConnectionFailed started returns, resolved or not, so
     * that the next connection failure is handled again.
     */
    public static void onResolveErrorResult() {
        mResolvingError = false;
    }

    /**
     * After a permission grant, starts connecting again unless the client is already connecting or
     * connected; onConnected then runs setup.
     */
    public void onPermissionGranted() {
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Leaves the fused request and the client alone; removeListeners and disconnect handle those.
     */
    private void stopComponents() {
        if (isRegistered) {
            mContextRef.get().unregisterReceiver(mLocationReceiver);
        }
        isRegistered = false;
        stopForceUpdate();
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        log("stopComponents");
    }

    private void removeListeners() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            log("removeListeners!");
        }
    }

    private void disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            log("disconnect!");
        }
    }

    /**
     * Blocks connect first, then unregisters the geofence receiver, stops provider listening, the
     * loop and the stopwatch, removes fused updates and disconnects. Nothing registers the
     * geofence receiver again afterwards.
     */
    public void destroy() {
        isDestroyCalled = true;
        mGeofenceBroadcastManager.unregisterReceiver(mGeofenceReceiver);
        stopListenGPS();
        stopComponents();
        removeListeners();
        disconnect();
    }

    /**
     * Drops every message.
     */
    private void log(String message) {
    }

    public void onStart() {
        startListenGPS();
    }

    /**
     * Re-adjusts the quality, then stops provider listening only when the app is in the background
     * and the chosen quality is NONE.
     */
    public void onStop() {
        adjust();
        // Stop listening to GPS.
        AppState appState = MainApplication.isAppInBackground() ? AppState.background : AppState.foreground;
        if (appState == AppState.foreground)
            return;
        if (mQuality == Quality.NONE) {
            stopListenGPS();
        }
    }

    /**
     * Registers one platform listener on the GPS and network providers to watch whether both are
     * off. It needs either location permission. With neither, it asks MainActivity for both on
     * Android 6 or later and returns, so a later call is needed after the grant. NONE's interval
     * and displacement set the request rate for this listener.
     */
    public void startListenGPS() {
        if (Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
        } else {
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((MainActivity) mContextRef.get()).requestPermissions(permissions, Const.LOCATION_REQUEST);
            }
            return;
        }
        // Replaces any earlier listener so only one stays registered.
        if (mLocationListener != null) {
            stopListenGPS();
        }
        mLocationListener = new android.location.LocationListener() {

            // Both providers start out assumed on, so the adapter hears only changes from that
            // starting point.
            private boolean isNetworkConnected = true;
            private boolean isGPSConnected = true;
            private boolean isConnected = true;

            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {
                Utils.printLog("Provider", s + " is enabled");
                if (s.equals(LocationManager.GPS_PROVIDER)) {
                    isGPSConnected = true;
                } else if (s.equals(LocationManager.NETWORK_PROVIDER)) {
                    isNetworkConnected = true;
                }
                checkConnectionStatus();
            }

            @Override
            public void onProviderDisabled(String s) {
                Utils.printLog("Provider", s + " is disabled");
                if (s.equals(LocationManager.GPS_PROVIDER)) {
                    isGPSConnected = false;
                } else if (s.equals(LocationManager.NETWORK_PROVIDER)) {
                    isNetworkConnected = false;
                }
                checkConnectionStatus();
            }

            // Reports false once when GPS and network are both off, and true once when either
            // comes back; isConnected suppresses repeats. GPS off and then network off give one
            // false, and GPS on again gives one true.
            private void checkConnectionStatus() {
                if (!isGPSConnected && !isNetworkConnected) {
                    if (mLocationAdapter != null && isConnected) {
                        mLocationAdapter.onGPSToggled(false);
                        isConnected = false;
                    }
                } else {
                    if (mLocationAdapter != null && !isConnected) {
                        mLocationAdapter.onGPSToggled(true);
                        isConnected = true;
                    }
                }
            }
        };
        // A RuntimeException from either request, such as a SecurityException, is swallowed, and a
        // failure on GPS skips the network request.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    Quality.NONE.getInterval(),
                    Quality.NONE.getSmallestDisplacement(),
                    mLocationListener);
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    Quality.NONE.getInterval(),
                    Quality.NONE.getSmallestDisplacement(),
                    mLocationListener);
            log("startListenGPS: " + mLocationListener.hashCode());
        } catch (RuntimeException ignore) {
        }
    }

    /**
     * Unregisters only while a permission is still held; otherwise the listener reference is kept.
     */
    private void stopListenGPS() {
        if (mLocationListener != null) {
            if (Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || Utils.checkSelfPermission(mContextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(mLocationListener);
                log("stopListenGPS: " + mLocationListener.hashCode());
                mLocationListener = null;
            }
        }
    }

    /**
     * The static flag makes this handle one failure at a time across all instances. If a
     * resolution exists, it is launched from the context as an Activity, and if that intent cannot
     * be sent, connect is retried at once. If no resolution exists, the Play services error dialog
     * is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!mResolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before launching, so another failure that arrives meanwhile does not
                    // start a second resolution.
                    mResolvingError = true;
                    connectionResult.startResolutionForResult((Activity) mContextRef.get(), REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                showErrorDialog(connectionResult.getErrorCode());
                mResolvingError = true;
            }
        }
    }

    /**
     * The code travels in the arguments, so the fragment can rebuild its dialog after it is
     * recreated; the context must be a FragmentActivity.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(((FragmentActivity) mContextRef.get()).getSupportFragmentManager(), "errordialog");
    }


    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires at once for a fence the device is already inside when it is
        // added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceArrayList);
        return builder.build();
    }

    /**
     * Get a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     */
    private PendingIntent getGeofencePendingIntent(Context context, String eventName) {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        intent.putExtra("GEOFENCING_NAME_KEY", eventName);
        // Request code 0 and FLAG_UPDATE_CURRENT yield one PendingIntent for every event, since
        // extras play no part in PendingIntent matching, and the newest name replaces the extra.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Does nothing without both permissions and a connected client. Fences the event destination
     * with radius GEOFENCE_RADIUS, keyed by object id, for enter transitions only, expiring two
     * hours after the event start. An event starting 1 800 000 ms from now gets 1 800 000 + 7 200
     * 000 = 9 000 000 ms.
     */
    public void createGeoFence(Context context, final EventTable event) {
        if (isLocationPermissionGranted() && mGoogleApiClient.isConnected()) {
            Location location = LocationUtils.convertStringToLocation(event.getDestinationLocation());
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(event.getObjectId())
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), Const.GEOFENCE_RADIUS)
                    .setExpirationDuration(event.getStartAt() + 7200000L
                            - new Date().getTime())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build();
            // Drops any fence with the same id first, so the list holds at most one fence per
            // event.
            removeGeofenceFromList(event.getObjectId());
            mGeofenceArrayList.add(geofence);

            // The result callback only logs the status.
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(),
                    getGeofencePendingIntent(context, event.getTitle())).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Utils.printLog("GeoFencing", "createGeoFence " +
                                    event.getObjectId() + ", status = " + status.toString());
                        }
                    }
            );
        }
    }

    /**
     * Removal goes by the shared PendingIntent, so it drops every fence added through it whatever
     * the name. mGeofenceArrayList is unchanged here, so the next createGeoFence re-adds every
     * fence still in it; the geofence receiver drops a triggered fence from it first.
     */
    public void removeGeoFence(String eventName) {
        // Skipped with no effect when the client is disconnected or a permission is missing.
        if (mGoogleApiClient.isConnected() && isLocationPermissionGranted()) {
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    getGeofencePendingIntent(mContextRef.get(), eventName)
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Utils.printLog("GeoFencing", "removeGeoFence, status = " + status.toString());
                }
            });
        }
    }

    /**
     * Walks backwards so removing by index does not skip the element that shifts into place, and
     * removes every match rather than only the first.
     */
    private void removeGeofenceFromList(String requestId) {
        for (int i = mGeofenceArrayList.size() - 1; i >= 0; i--) {
            if (mGeofenceArrayList.get(i).getRequestId().equals(requestId)) {
                mGeofenceArrayList.remove(i);
            }
        }
    }

    /* Creates a dialog for an error message */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework recreates the fragment through this no-argument constructor, so its state
         * has to travel in the arguments bundle.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the code set by showErrorDialog; any resolution that the Play services dialog
            // starts uses REQUEST_RESOLVE_ERROR.
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            mResolvingError = false;
        }
    }
}
