/*
 * Hosts the whole app in one activity. It starts shared services in onCreate, picks the first
 * screen from stored flags, and then serves as the central message hub for background work.
 * DataHelper, the dialogs, the timer schedulers and helper runnables all share mHandler, so their
 * results reach handleMessage on the main thread. That switch updates the local tables, moves
 * meets through their states, sets timers and posts system messages. It also hands some codes to
 * fragments that registered through addMessageProcessor, and sends most map updates through the
 * interface the map fragment registers with setMapEventInterface. The start-up order is
 * checkPlayService, checkAndInitiateView, initiateFirebaseAndLoading, then InitiateDataTask, whose
 * onPostExecute runs checkExistingEvents and processIntentAction.
 */
package com.zendenix.jink;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendenix.jink.components.MeetTimerScheduler;
import com.zendenix.jink.components.SimpleStateAlgorithm;
import com.zendenix.jink.components.StateAlgorithm;
import com.zendenix.jink.components.SuggestCountry;
import com.zendenix.jink.components.backend.APIName;
import com.zendenix.jink.components.backend.JinkResponse;
import com.zendenix.jink.components.backend.UserAvatarResultListener;
import com.zendenix.jink.components.context.CustomParseGcmIntentService;
import com.zendenix.jink.components.context.GeofenceTransitionsIntentService;
import com.zendenix.jink.components.context.NetworkConnReceiver;
import com.zendenix.jink.components.dialog.JinkDefaultDialog;
import com.zendenix.jink.components.dialog.JinkProgressDialog;
import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.components.location.LocationAdapter;
import com.zendenix.jink.components.location.LocationAgent;
import com.zendenix.jink.components.navigation.FragmentTransactor;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.components.network.OkhttpBase;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.manager.FireBaseData;
import com.zendenix.jink.manager.FirebaseUserDataCallback;
import com.zendenix.jink.map.MapEventFragment;
import com.zendenix.jink.map.NoGPSActivity;
import com.zendenix.jink.map.chat.ChatHistoryFragment;
import com.zendenix.jink.map.component.MapEventHandlerInterface;
import com.zendenix.jink.map.contact.SelectContactFragment;
import com.zendenix.jink.map.event.CreateEventFragment;
import com.zendenix.jink.map.event.CreateEventPlace;
import com.zendenix.jink.map.event.EventDetailFragment;
import com.zendenix.jink.map.event.SearchPlaceFragment;
import com.zendenix.jink.map.runnable.GroupChatUserRunnable;
import com.zendenix.jink.map.runnable.ParseCommentRunnable;
import com.zendenix.jink.map.setting.SettingsFragment;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.SystemMessageCategory;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonChatRoom;
import com.zendenix.jink.model.gson.GsonError;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.onboarding.OnboardingPhoneFragment;
import com.zendenix.jink.onboarding.OnboardingPinFragment;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.LocaleSupport;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.MessageUtils;
import com.zendenix.jink.utils.NotificationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.utils.builder.MessageBuilder;
import com.zendenix.jink.widget.GeneralCallback;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.ErrorConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.ParseInstallation;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements Handler.Callback so the handler built in onCreate delivers every message to
 * handleMessage below. LocationAdapter receives fix and GPS-toggle callbacks from the
 * LocationAgent created in startAdressAndLocation. AnimationWatcher receives progress-dialog
 * animation start and end, which are reposted to fragments. The two fragment listener interfaces
 * route place and contact picks back into CreateEventFragment or EventDetailFragment, whichever is
 * present.
 */
public class MainActivity extends FragmentActivity implements Handler.Callback, LocationAdapter,
        JinkProgressDialog.AnimationWatcher,
        SearchPlaceFragment.OnPlaceSelectedListener,
        SelectContactFragment.OnEventSelectContactListener {

    public static final int PENDING_IS_HANDLE = 1;

    /**
     * Compared against Location.getAccuracy(), which Android reports in metres. A fix whose
     * accuracy is 30 or more triggers the one-time Wi-Fi suggestion in startEventToDetectAccuracy,
     * but only while a meet is running and Wi-Fi is off.
     */
    private static final int REMIND_OPEN_WIFI_ACCURACY = 30;
    /**
     * Request code for the Play services resolution dialogs in checkPlayService. onActivityResult
     * finishes the activity for this code whatever the result, so the app must be relaunched after
     * a repair.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Request code for NoGPSActivity. RESULT_OK clears the GPS block, and RESULT_CANCELED finishes
     * the activity.
     */
    private static final int REQUEST_CODE_NO_GPS = 1002;

    /**
     * Set true in onSaveInstanceState and false in onCreate and onResumeFragments.
     * processUpgradeData and startEventToDetectAccuracy check it before opening a fragment or
     * dialog, because the fragment manager refuses commits once state has been saved.
     */
    public boolean isSavedCalled = false;

    private LocationAgent mLocationAgent;
    /**
     * Computes the next meet state from the other user's location and this device's location. The
     * three checkNextStateFrom* methods call it on each accepted location update.
     */
    private StateAlgorithm mStateAlgorithem;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy. It is
     * switched on with setEnabled(true) only after InitiateDataTask has finished loading data.
     */
    private NetworkConnReceiver mNetworkConnReceiver = new NetworkConnReceiver();
    /**
     * Ids of meets treated as running in this activity instance. addRunningMeet uses it to
     * register each id once, checkLocationWithPauseAdd compares its size with the paused count,
     * and onLocationChanged runs the Wi-Fi check only when it is non-empty. checkExistingEvents
     * clears it before rebuilding.
     */
    private ArrayList<String> mRunningMeetIds;
    /**
     * Read from PHONE_NUMBER in checkAndInitiateView. A null value sends the user back to phone
     * onboarding, and processMigration passes it to backendMigrateUser.
     */
    private String mUserPhoneNumber = "";
    /**
     * Created on the main thread in onCreate with this activity as callback. It is passed to
     * DataHelper, the default dialog and both timer schedulers, so anything they post runs in
     * handleMessage on the main thread.
     */
    private Handler mHandler = null;
    /**
     * Fragments add and remove themselves here. sendMessageToFragments iterates over a copy of
     * this list.
     */
    private List<Handler.Callback> mMessageProcessors = new ArrayList<>();
    /**
     * Set by the map fragment through setMapEventInterface. It is reset to null in
     * checkAndInitiateView and processRestartData. Some callers null-check it, while others, such
     * as addEventMarker, checkIsUserDisplayOnMap and createMeetRelatedSystemMessage, require the
     * map to be registered already.
     */
    private MapEventHandlerInterface mMapEventHandlerInterface;
    private NotificationManager mNotificationManager;

    /**
     * Set by openNoGPSBlock and cleared by closeNoGPSBlock or a RESULT_OK from NoGPSActivity.
     * While it is true, back presses only move the task to the background, and onResume does not
     * open the block again.
     */
    private boolean isGPSBlocked = false;
    public boolean isActivityResume = false;
    /**
     * Cleared on any configuration change delivered to this activity. notificationForDestroy posts
     * nothing unless it is still true, so an instance that went through a configuration change
     * never shows the destroy notification.
     */
    private boolean isShouldNotificaionShow = true;
    /**
     * True from onCreate until the first post-onboarding onResume that has a token and reaches the
     * end of the GPS checks. While it is set, onResume skips the return-from-stop work: the
     * progress-dialog check, clearing notifications, refreshing meet state and processing
     * geofences.
     */
    private boolean isActivityCreating = false;
    /**
     * Set by onConfigurationChanged and consumed once in onPostResume, which resets the
     * navigator's solo state and rebuilds meet state.
     */
    private boolean mShouldRefreshNavigator = false;

    private Object mInviteSuccessObj = null;

    /**
     * Set by moveToMapFromPin after pin verification. InitiateDataTask.onPostExecute then calls
     * backendRetrieveEvent once and clears the flag, so events are fetched from the backend only
     * on that path.
     */
    private boolean isNeedToRetrieveEvent = false;
    /**
     * Id of a chat room, meet or event that should open as soon as its data is stored. Intent
     * handling and the meet, chat room and event creation cases set it. The loaders compare
     * incoming ids against it and reset it to null after opening the matching screen.
     */
    private String mOpenAfterCreateId = null;


    /**
     * Both accessors return singletons that onCreate installs through Utils, so they are only
     * valid after onCreate has run.
     */
    DataHelper getDataHelper() {
        return Utils.getDataHelper();
    }

    MeetTimerScheduler getMeetTimerScheduler() {
        return Utils.getMeetTimerScheduler();
    }

    /**
     * Delegates to the connectivity receiver, which tracks the last connectivity broadcast it
     * received.
     */
    public boolean getIsInternetAccessible() {
        return mNetworkConnReceiver.getIsInternetAccessible();
    }

    /**
     * Saves the new avatar locally first. Only from the save callback does it refresh the map and
     * fragments, then upload the bitmap under the stored USER_OBJECT_ID, so the UI shows the new
     * picture before the upload finishes.
     */
    public void updateCurrentUserAvatar(final Bitmap avatar) {
        final DataHelper dataHelper = getDataHelper();
        dataHelper.setCurrentUserAvatar(avatar, new GeneralCallback() {
            @Override
            public void callback() {
                notifyCurrentUserUpdated();
                dataHelper.backendUpdateUserAvatar(
                        getDataHelper().readString("USER_OBJECT_ID"),
                        avatar);
            }
        });
    }

    /**
     * Runs only for configuration changes that this activity handles itself instead of being
     * recreated. It sets two flags: one suppresses the destroy notification, and the other makes
     * onPostResume rebuild navigator and meet state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        printLog("Activity LifeCycle", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        isShouldNotificaionShow = false;
        mShouldRefreshNavigator = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView inflate any views.
        // processMigration later switches to AppTheme, and processUpgradeData switches back to
        // this Holo variant.
        setTheme(R.style.AppTheme_Holo);
        // Passing null instead of savedInstanceState stops the support library from restoring
        // saved fragments, so the Navigator set up below always builds the fragment stack from
        // scratch.
        super.onCreate(null);
        // The Firebase client needs an Android context before any reference is created, which
        // happens inside DataHelper and FireBaseData later in this method and in onStart.
        Firebase.setAndroidContext(this);
        printLog("Activity LifeCycle", "onCreate " + this + " have bundle " +
                (savedInstanceState == null ? "false" : "true"));
        isActivityCreating = true;
        isSavedCalled = false;
        setContentView(R.layout.activity_main);
        // Paired with unregisterReceiver in onDestroy. Connectivity broadcasts update the
        // receiver's internet-accessible state, which getIsInternetAccessible reads.
        registerReceiver(mNetworkConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses any notifications left from a previous session as soon as the app is opened.
        clearAndResetNotification();

        Fabric.with(this, new Crashlytics());

        // The handler binds to the main looper because onCreate runs on the main thread. Every
        // message posted to it, from any thread, is therefore handled in handleMessage on the UI
        // thread.
        mHandler = new Handler(this);

        ThreadUtils.setThreadManager();

        // Must come before anything that calls getDataHelper. That includes the Navigator
        // fragments, the dialogs and checkPlayService, which reads stored flags through it.
        Utils.setDataHelper(this, mHandler);

        // Navigator becomes a static facade over this activity's fragment manager. The many
        // Navigator.fragment() and openFragment() calls in this class depend on it.
        Navigator.init(new FragmentTransactor(this));

        JinkProgressDialog progressDialog = new JinkProgressDialog(this);
        progressDialog.setAnimationWatcher(this);

        Utils.setProgressDialog(progressDialog);
        // The default dialog receives the handler and the progress dialog, so its button actions
        // can post messages back here and close the spinner.
        Utils.setDefaultDialog(new JinkDefaultDialog(this, mHandler, progressDialog));

        // Meet and event timers post their expiry and start messages through mHandler, which
        // arrive as ACTION_* codes in handleMessage.
        Utils.setMeetTimerScheduler(mHandler);
        Utils.setEventTimerScheduler(mHandler);

        mStateAlgorithem = new SimpleStateAlgorithm();
        mRunningMeetIds = new ArrayList<>();

        // Runs last because its success path opens fragments and reads stored data. That needs the
        // data helper, Navigator and dialogs set up above.
        checkPlayService();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Cancels six notification ids and resets the push service's stored notification data.
     * onCreate calls it, onResume calls it when returning after onboarding, and
     * processIntentAction calls it, so opening the app clears pending alerts.
     */
    private void clearAndResetNotification() {
        mNotificationManager.cancel(Const.MESSAGE_NOTIFICATION_ID);
        mNotificationManager.cancel(Const.INVITE_NOTIFICATION_ID);
        mNotificationManager.cancel(Const.EVENT_ALARM_NOTIFICATION_ID);
        mNotificationManager.cancel(Const.EVENT_GEOFENCE_NOTIFICATION_ID);
        mNotificationManager.cancel(Const.EVENT_ARRIVE_NOTIFICATION_ID);
        mNotificationManager.cancel(Const.DESTROY_MESSAGE_NOTIFICATION_ID);
        CustomParseGcmIntentService.resetNotificationData();
    }

    /**
     * Three outcomes. SUCCESS continues start-up. Codes other than missing, update-required and
     * disabled show a Play services dialog that finishes the activity on dismiss or cancel. Those
     * three codes show a dialog whose cancel finishes the activity, and whose resolution result
     * also finishes it through onActivityResult.
     */
    private void checkPlayService() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (statusCode == ConnectionResult.SUCCESS) {
            checkAndInitiateView();
        } else if (statusCode != ConnectionResult.SERVICE_MISSING &&
                statusCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED &&
                statusCode != ConnectionResult.SERVICE_DISABLED) {
            Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this,
                    REQUEST_CODE_RECOVER_PLAY_SERVICES);
            errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            errDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            errDialog.show();
        } else {
            GooglePlayServicesUtil.getErrorDialog(statusCode, this,
                    REQUEST_CODE_RECOVER_PLAY_SERVICES, new DialogInterface
                            .OnCancelListener() {

                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            finish();
                        }

                    }).show();
        }
    }

    /**
     * Chooses the first screen from stored flags, checked in order. Without TUTORIAL_DONE the
     * tutorial opens. With no phone number, or a reset needed, phone onboarding opens. Without
     * PIN_VERIFY the pin screen opens. Otherwise either migration starts or the map opens. For
     * example, TUTORIAL_DONE true, a stored phone and PIN_VERIFY false opens the pin screen.
     */
    private void checkAndInitiateView() {

        // A LocationAgent can survive from an earlier pass through this method. It is destroyed
        // before startAdressAndLocation builds a new one, so two agents never deliver fixes at
        // once.
        if (mLocationAgent != null) {
            mLocationAgent.destroy();
        }

        checkSetting();
        mUserPhoneNumber = getDataHelper().readString("PHONE_NUMBER");

        if (!getDataHelper().readBoolean("TUTORIAL_DONE")) {
            Navigator.openFragment().tutorial();
        } else if (mUserPhoneNumber == null || checkIfResetRegister()) {
            Navigator.openFragment().onBoardingPhone("");
        } else {
            // Reaching this point means a phone number is stored and no reset is needed.
            if (!getDataHelper().readBoolean("PIN_VERIFY")) {
                Navigator.openFragment().onBoardingPin();
            } else {
                Crashlytics.setUserIdentifier(getDataHelper().getCurrentUserId());
                mMapEventHandlerInterface = null;
                initiateImageLoader();

                // Only stored versions below 20 reach migration. The AppTheme switch is reversed
                // by processUpgradeData once the backend upgrade succeeds.
                if (checkIfNeedToUpgrade()) {
                    setTheme(R.style.AppTheme);
                    processMigration();
                } else {
                    Navigator.openFragment().map();
                    printLog("onCreate: ", "NoNeedToUpdate");
                    checkAvatarState();
                    uploadUserInfoToServer();

                    // Location, contacts and Firebase loading start here only after the tutorial
                    // has been completed. Otherwise they start later through moveToMapFromPin.
                    if (Utils.getDataHelper().readBoolean("KEY_TUTORIAL_COMPLETE", false))
                        initiateFirebaseAndLoading();
                }
            }
        }
    }

    /**
     * Uses the library's default configuration. checkAndInitiateView and moveToMapFromPin both
     * call this before the map can display remote images.
     */
    private void initiateImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Location and contact loading start synchronously on the main thread. The heavier cache
     * loading then runs in InitiateDataTask, whose onPostExecute continues the start-up on the
     * main thread.
     */
    public void initiateFirebaseAndLoading() {
        startAdressAndLocation();
        new InitiateDataTask().execute();
    }

    /**
     * The agent gets this activity both as context and as LocationAdapter, so fixes arrive in
     * onLocationChanged. Its last known location is cached at once so getCurrentLocation has a
     * value before the first update.
     */
    private void startAdressAndLocation() {

        mLocationAgent = new LocationAgent(this, this);
        mLocationAgent.onStart();
        // getCurrentLocation reads this cached value and only falls back to the agent's fix when
        // the cached accuracy is 999 or more.
        getDataHelper().cacheLocation(mLocationAgent.getLastLocation());

        getAddressBook();
    }

    /**
     * Does nothing unless the last avatar upload was recorded as successful. In that case it
     * re-stores the current new avatar, or the default image, under the USER_OLD_AVATAR key.
     */
    private void checkAvatarState() {
        DataHelper dataHelper = getDataHelper();
        if (dataHelper.getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_SUCCESS) {
            Bitmap userAvatar = dataHelper.getCurrentUserNewAvatar();
            if (userAvatar == null) {
                // This matches the upload state written in case ON_UPDATE_AVATAR_SUCCESS. The
                // avatar is re-saved as USER_OLD_AVATAR, or the default image is used if no new one
                // exists.
                dataHelper.setCurrentUserAvatar(BitmapKit.decodeResource(getResources(),
                                R.drawable.img_default_user_square),
                        "USER_OLD_AVATAR");

            } else {

                dataHelper.setCurrentUserAvatar(userAvatar, "USER_OLD_AVATAR");

            }
        }
    }

    /**
     * True only when a phone number is stored, the stored version is below 20 and the pin was
     * never verified. For example, APP_VERSION 15 with PIN_VERIFY false returns true.
     */
    private boolean checkIfResetRegister() {
        boolean isVerify = getDataHelper().readBoolean("PIN_VERIFY");
        return mUserPhoneNumber != null && checkIfNeedToUpgrade() && !isVerify;
    }

    /**
     * A missing APP_VERSION reads as 0 and so counts as needing an upgrade. A stored 19 returns
     * true and a stored 20 returns false.
     */
    private boolean checkIfNeedToUpgrade() {
        int versionCode = getDataHelper().readInt("APP_VERSION", 0);
        printLog("Version", "stored versionCode is = " + versionCode);
        printLog("Version", "current versionCode is = 30");
        return versionCode < 20;
    }

    /**
     * Callers reach this only when the stored version is below 20, so exactly one branch runs. For
     * example, a stored 3 starts user migration and a stored 12 calls backendUpgrade directly.
     */
    public void processMigration() {
        int versionCode = getDataHelper().readInt("APP_VERSION", 0);
        showProgressDialog();
        // Versions below 7 migrate the user first, and case ON_MIGRATE_SELF_SUCCESS then continues
        // to backendUpgrade. Versions 7 to 19 upgrade directly.
        if (versionCode < 7) {
            getDataHelper().backendMigrateUser(mUserPhoneNumber);
        } else if (versionCode < 20) {
            printLog("Migrate", "backendUpgrade");
            Utils.showProgressDialog();
            getDataHelper().backendUpgrade();
        }
    }

    /**
     * Runs on ON_UPGRADE_SUCCESS. It stores the current build's version code, so
     * checkIfNeedToUpgrade reads the new value next time. It then empties the tables, derives the
     * country code, and resets both tutorial flags so the user goes through the tutorial again.
     */
    private void processUpgradeData() {
        DataHelper dataHelper = getDataHelper();
        dataHelper.writeData("APP_VERSION", BuildConfig.VERSION_CODE);
        dataHelper.clearAllTables();
        // Works from stored preference strings rather than table rows, so clearing the tables just
        // before does not affect it.
        checkAndSetCountryCode();
        setTheme(R.style.AppTheme_Holo);
        dataHelper.writeData("TUTORIAL_DONE", false);
        dataHelper.writeData("KEY_TUTORIAL_COMPLETE", false);

        uploadUserInfoToServer();

        dismissProgressDialog();

        // Opening a fragment after onSaveInstanceState is refused. When state is saved, the
        // tutorial appears on the next start through checkAndInitiateView instead, because
        // TUTORIAL_DONE is now false.
        if (!isSavedCalled)
            Navigator.openFragment().tutorial();
    }


    /**
     * Used when migration cannot recover. It stops listening to the user's own Firebase node and
     * wipes all stored data, carrying over only FIRST_JINK_SUCCESS. It then starts MainActivity
     * again with CLEAR_TOP, so the start-up choices run against the cleared data.
     */
    private void upgradeFailMoveToTutorial() {
        DataHelper helper = getDataHelper();
        helper.firebaseRemoveSelfListener();
        // Read before clearAllData so it can be written back afterwards.
        boolean isFirstJink = helper.readBoolean("FIRST_JINK_SUCCESS");
        helper.clearAllData();
        helper.writeData("FIRST_JINK_SUCCESS", isFirstJink);
        dismissProgressDialog();
        startActivity(new Intent().setClass(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void showProgressDialog() {
        Utils.getProgressDialog().show();
    }

    private void forceDismissProgressDialog() {
        Utils.getProgressDialog().forceDismiss();
    }

    private void dismissProgressDialog() {
        Utils.getProgressDialog().dismiss();
    }

    /**
     * Silently sends the user's locale, Parse installation id and app version name to the backend
     * for the current user id. It also saves the locale on the Parse installation in the
     * background. The package lookup is for this app's own package, so the catch only satisfies
     * the checked exception.
     */
    private void uploadUserInfoToServer() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);

            OkhttpBase.Params params = new OkhttpBase.Params();
            params.put("locale", LocaleSupport.getDefault());
            params.put("installation", ParseInstallation.getCurrentInstallation()
                    .getInstallationId());
            params.put("version", packageInfo.versionName);

            getDataHelper().backendUpdateUserSilent(getDataHelper().getCurrentUserId(), params);

            ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
            parseInstallation.put("locale", LocaleSupport.getDefault());
            parseInstallation.saveInBackground();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored keep-awake preference to this window on each start-up pass. keepingAwake
     * writes the same value back.
     */
    private void checkSetting() {
        if (getDataHelper().readBoolean("KEEPING_AWAKE")) {
            keepingAwake(true);
        } else {
            keepingAwake(false);
        }
    }

    /**
     * Rebuilds runtime state from stored meets, running events and recent chat users: timers,
     * Firebase listeners, the running list and map items. It runs after InitiateDataTask and after
     * a configuration change. It needs mLocationAgent and the map interface to be set.
     */
    private void checkExistingEvents() {
        // Cleared first so addRunningMeet, which skips ids it already holds, registers every live
        // meet again.
        mRunningMeetIds.clear();
        printLog("Event", "checkExistingEvents");
        DataHelper helper = getDataHelper();

        Collection<MeetTable> meets = helper.getAllMeets();

        printLog("Event", "checkExistingEvents event size = " + meets.size());
        // With no stored meets nothing below calls adjust, so the agent re-evaluates once here.
        if (meets.size() == 0) {
            mLocationAgent.adjust();
        }

        Date currentTime = new Date();

        for (MeetTable meet : meets) {
            String otherUserId = meet.getOtherUserObjectId(helper.getCurrentUserId());
            // A meet with an end time is closed on the backend instead of being restored. A met
            // meet is closed as FINISHED, and one still running as EXPIRE. Other states are only
            // skipped.
            if (meet.getEndTime() != null) {
                if (meet.getState().isMeet()) {
                    helper.backendfinishMeetSilent(meet.getObjectId(), MeetState.FINISHED);
                } else if (meet.getState().isRunning()) {
                    helper.backendfinishMeetSilent(meet.getObjectId(), MeetState.EXPIRE);
                }
                continue;
            }

            // For host-side pending invites to a user that supports pending expiry, only the
            // expiry timer and listener are set, and the rest of the loop is skipped.
            if (meet.getState().isPending() &&
                    meet.getHost().equals(helper.getCurrentUserId())) {

                UserTable userTable = helper.getUserById(meet.getParticipator());
                if (userTable != null && userTable.isUserSupportPendingExpire()) {
                    // Pending invites expire 30 minutes (1,800,000 ms) after creation. An invite
                    // created 10 minutes ago gets a 1,200,000 ms timer. A negative remainder means
                    // it has already lapsed, so it is expired at once through
                    // ACTION_INVITE_PENDING_EXPIRED.
                    long timeForTimer = 1800000L -
                            (currentTime.getTime() - meet.getCreatedAt().getTime());

                    if (timeForTimer >= 0) {
                        getMeetTimerScheduler().addMeetPendingExpireTimer(
                                meet.getObjectId(), timeForTimer);
                        getDataHelper().firebaseMeetListen(meet.getObjectId());
                    } else {
                        sendMessage(Const.ACTION_INVITE_PENDING_EXPIRED, meet.getObjectId());
                    }
                    continue;
                }
            }

            // Live meets are registered as running first. If startedAt is 9 hours ago, elapsed is
            // 32,400,000 ms, which is at least 28,800,000, so ACTION_EXPIRE_MEET is queued and
            // handled after this method returns.
            if (meet.getState().isLive()) {
                addRunningMeet(meet.getObjectId(), otherUserId);
                if (meet.getStartedAt() != null) {
                    long startTime = meet.getStartedAt().getTime();
                    // Live meets run for at most 8 hours (28,800,000 ms) from startedAt. Older ones
                    // are sent to the expire path (ACTION_EXPIRE_MEET) instead of being restarted.
                    if (currentTime.getTime() - startTime >= 28800000L) {
                        Message message = new Message();
                        message.what = Const.ACTION_EXPIRE_MEET;
                        message.obj = meet.getObjectId();
                        sendMessage(message);
                    }
                }

            } else if (meet.getState().isMeet()) {
                // A met meet finishes 5 minutes (300,000 ms) after its last update. Updated 2
                // minutes ago gives 120,000 ms, so it stays running with a 180,000 ms finish
                // timer. Updated 6 minutes ago queues ACTION_FINISH_MEET instead.
                long meetTimer = currentTime.getTime() - meet.getUpdatedAt().getTime();
                if (meetTimer > 300000L) {
                    Message message = new Message();
                    message.what = Const.ACTION_FINISH_MEET;
                    message.obj = meet.getObjectId();
                    sendMessage(message);
                } else {
                    addRunningMeet(meet.getObjectId(), otherUserId);
                    getMeetTimerScheduler().
                            addMeetFinishTimer(meet.getObjectId(),
                                    300000L - meetTimer);

                }

            } else if (meet.getState().isPending() &&
                    meet.getHost().equals(helper.getCurrentUserId())) {
                // Host-side pending invites to users without expiry support are only listened to.
                // No timer is set for them.
                helper.firebaseMeetListen(meet.getObjectId());
            }

        }

        // Every running event gets its Firebase listener again, but only events saved to the map
        // get a marker.
        Collection<EventTable> allRunningEventList = helper.getAllRunningEvents();
        for (EventTable event : allRunningEventList) {
            if (event.isSavedToMap())
                addEventMarker(event);
            getDataHelper().firebaseAddEventListener(event.getObjectId(), null);
        }

        // Users whose last message is newer than MAP_AVATAR_APPEAR_TIME are passed to the map as
        // chat users. Everyone else gets no avatar on the map.
        Collection<UserTable> allUsersList = helper.getAllUsers();
        List<UserTable> chatUserList = new LinkedList<>();

        for (UserTable user : allUsersList) {
            if (currentTime.getTime() - helper.getLastMessageTimeFromUser(user.getObjectId()) <
                    Const.MAP_AVATAR_APPEAR_TIME)
                chatUserList.add(user);
        }


        // Requires the map interface. It is called directly, without the null check some other
        // paths use.
        mMapEventHandlerInterface.initiateChatUsers(chatUserList);
    }

    public void addEventMarker(EventTable event) {
        mMapEventHandlerInterface.addNewEvent(event);
    }

    /**
     * Registered callbacks receive the codes that handleMessage forwards through
     * sendMessageToFragments.
     */
    public void addMessageProcessor(Handler.Callback callback) {
        mMessageProcessors.add(callback);
    }

    public void removeMessageProcessor(Handler.Callback callback) {
        mMessageProcessors.remove(callback);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        printLog("Activity LifeCycle", "onRestart");
    }

    /**
     * Completes the work flagged by onConfigurationChanged once the activity is fully resumed. It
     * resets Navigator's solo tracking and, after onboarding, re-runs checkExistingEvents to
     * rebuild timers and map state.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        printLog("Activity LifeCycle", "onPostResume");

        if (mShouldRefreshNavigator) {
            mShouldRefreshNavigator = false;
            Navigator.fragment().resetSolo();
            if (Navigator.isPostOnboarding())
                checkExistingEvents();
        }

    }

    /**
     * Pops the country picker first, then passes the chosen country to the phone onboarding
     * fragment if it is still in the stack. If that fragment is gone, the choice is dropped.
     */
    public void onCountrySelected(String country) {
        FragmentTransactor transactor = Navigator.fragment();
        transactor.pop();
        OnboardingPhoneFragment fragment = transactor.find("FRAGMENT_PHONE",
                OnboardingPhoneFragment.class);
        if (fragment != null)
            fragment.setCountryCode(country);
    }

    /**
     * Stores the preference and sets or clears FLAG_KEEP_SCREEN_ON on this window, so the setting
     * takes effect at once and again on every start through checkSetting.
     */
    public void keepingAwake(boolean isEnabled) {
        if (isEnabled) {
            getDataHelper().writeData("KEEPING_AWAKE", true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getDataHelper().writeData("KEEPING_AWAKE", false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Loads contacts only when READ_CONTACTS is granted. Otherwise it requests the permission on
     * API 23 and above, and CONTACT_REQUEST in onRequestPermissionsResult calls this method again
     * on a grant. Below API 23 the permission is granted at install time, so the else branch runs.
     */
    private void getAddressBook() {

        if (Utils.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            String permissions[] = {Manifest.permission.READ_CONTACTS};
            if (Build.VERSION.SDK_INT >= 23)
                requestPermissions(permissions, Const.CONTACT_REQUEST);

        } else {
            Utils.getDataHelper().getAddressBook(false);
        }
    }

    /**
     * Called after pin verification. It does the same map set-up as the verified branch of
     * checkAndInitiateView, but opens the no-GPS block when location is off and marks events for
     * backend retrieval. Firebase loading starts here only when the tutorial is already complete.
     */
    public void moveToMapFromPin() {
        Crashlytics.setUserIdentifier(getDataHelper().getCurrentUserId());
        initiateImageLoader();
        Navigator.openFragment().map();
        checkAvatarState();

        if (!Utils.hasLocationAccessible(this))
            openNoGPSBlock();

        boolean isTutorialComplete = Utils.getDataHelper().
                readBoolean("KEY_TUTORIAL_COMPLETE", false);
        if (isTutorialComplete)
            initiateFirebaseAndLoading();

        // Read by InitiateDataTask.onPostExecute. If loading did not start above, the flag waits
        // until initiateFirebaseAndLoading runs later.
        isNeedToRetrieveEvent = true;
    }

    public void moveToMapFromInvite() {
        Navigator.fragment().popUntil("FRAGMENT_MAP");
    }

    /**
     * Records both tutorial flags. A solo stack means the tutorial was the root screen on first
     * run, so phone onboarding opens next. Otherwise the tutorial sits over another screen and is
     * popped if visible.
     */
    public void tutorialDone() {
        getDataHelper().writeData("TUTORIAL_DONE", true);
        // Lets moveToMapFromPin and later starts call initiateFirebaseAndLoading.
        getDataHelper().writeData("KEY_TUTORIAL_COMPLETE", true);

        if (Navigator.fragment().isSolo() == true)
            Navigator.openFragment().onBoardingPhone("");
        else {
            Navigator.fragment().ifVisible("FRAGMENT_TUTORIAL").pop();
        }
    }

    /**
     * Both delegates require the map interface to be registered and call it without a null check.
     */
    public boolean checkIsUserDisplayOnMap(final String userId) {
        return mMapEventHandlerInterface.checkIfUserExitsOnMap(userId);
    }

    public void removeMapChatMarker(String userId) {
        mMapEventHandlerInterface.removeChatMarker(userId);
    }

    public void reloadRecentData() {
        if (mMapEventHandlerInterface != null) {
            mMapEventHandlerInterface.reloadRecentData();
        }

    }

    public void notifyChatHistoryMeetChange() {
        // Posted, not called directly, so fragments see it after the current message. It reaches
        // fragments as ACTION_NOTIFY_MEET_STATE_CHANGED with obj true.
        Message message = mHandler.obtainMessage();
        message.obj = true;
        message.what = Const.ACTION_NOTIFY_MEET_STATE_CHANGED;
        message.sendToTarget();
    }

    /**
     * Shows the spinner and asks the backend to end the meet as DELETED.
     */
    public void delEvent(String meetId) {
        showProgressDialog();
        getDataHelper().backendFinishMeet(meetId, MeetState.DELETED);
    }

    /**
     * Does nothing for an id that is already running. Otherwise it listens to the meet, reports it
     * active to Firebase, and sets an expiry timer for the rest of 8 hours. Started 2 hours ago
     * gives 28,800,000 minus 7,200,000, or 21,600,000 ms. It requires a stored meet with startedAt
     * and a live mLocationAgent.
     */
    public void addRunningMeet(String meetId, String otherUserId) {
        if (!mRunningMeetIds.contains(meetId)) {

            if (mMapEventHandlerInterface != null) {
                mMapEventHandlerInterface.setDisplayAll();
            }

            getDataHelper().firebaseMeetListen(meetId);
            getDataHelper().firebaseOnMeetActivated(otherUserId, meetId);

            MeetTable event = getDataHelper().getMeetById(meetId);
            long timeAfterStarted = new Date().getTime() - event.getStartedAt().getTime();
            getMeetTimerScheduler().addMeetExpireTimer(meetId,
                    28800000L - timeAfterStarted);

            mRunningMeetIds.add(meetId);

            // The agent is re-adjusted whenever the running set changes. removeRunningMeet does
            // the same on removal.
            mLocationAgent.adjust();
        }
    }

    /**
     * Unlike addRunningMeet it has no membership check. It always cancels the meet's timers,
     * reports the finish to Firebase and re-adjusts location, even for an id that was not running.
     */
    public void removeRunningMeet(String meetId, String otherUserId) {
        mRunningMeetIds.remove(meetId);
        getMeetTimerScheduler().removeMeetRunnable(meetId);
        getDataHelper().firebaseOnMeetFinished(meetId, otherUserId);
        printLog("Active Event", "Remove Event, Size = " + mRunningMeetIds.size());
        mLocationAgent.adjust();
    }

    /**
     * Used on sign-out. For each id it cancels timers, drops the Firebase listener, removes the id
     * from the running list and deletes the stored meet.
     */
    private void removeMeets(final List<String> meetIds) {
        for (String meetId : meetIds) {
            getMeetTimerScheduler().removeMeetRunnable(meetId);
            getDataHelper().firebaseRemoveMeetListener(meetId);
            if (mRunningMeetIds.contains(meetId))
                mRunningMeetIds.remove(meetId);
            getDataHelper().delMeetByObjectId(meetId);
        }
    }

    public void notifyUserUpdated(UserTable userTable) {
        if (mMapEventHandlerInterface != null)
            mMapEventHandlerInterface.updateUserData(userTable);
    }

    /**
     * Updates the map when one is registered. It always posts ON_SELF_INFO_UPDATED, which
     * handleMessage forwards to registered fragments.
     */
    public void notifyCurrentUserUpdated() {
        if (mMapEventHandlerInterface != null) {
            mMapEventHandlerInterface.updateCurrentUserInfo(getDataHelper().getCurrentUserTable());

        }
        // ON_SELF_INFO_UPDATED is broadcast to fragment processors.
        mHandler.sendEmptyMessage(Const.ON_SELF_INFO_UPDATED);
    }

    public void receieveNewInteraction(String objectId) {
        if (mMapEventHandlerInterface != null)
            mMapEventHandlerInterface.newMessageSent(objectId);
    }

    public void sendMessage(Message message) {
        mHandler.sendMessage(message);
    }

    /**
     * Handlers that cast message.obj rely on this packing. A single argument arrives unwrapped, and
     * two or more arrive as an Object[]. For example, sendMessage(ON_DELETE_MEET, meetId, state)
     * gives obj = {meetId, state}. Calling with no extra arguments stores an empty Object[], not
     * null.
     */
    public void sendMessage(int what, Object... objs) {
        Message message = mHandler.obtainMessage(what);
        if (objs != null) {
            if (objs.length == 1) {
                message.obj = objs[0];
            } else {
                message.obj = objs;
            }
        }
        message.sendToTarget();
    }

    /**
     * Prefers the cached location. It is replaced by the agent's last fix only when its accuracy
     * value is 999 or more and the agent has a fix. For example, a cached accuracy of 999.0 with
     * an agent fix at 20 returns the agent fix. The cached location must not be null.
     */
    public Location getCurrentLocation() {

        Location cachedLoc = getDataHelper().getLocation();
        Location location = mLocationAgent.getLastLocation();
        if (cachedLoc.getAccuracy() >= 999.0F && location != null) {
            cachedLoc = location;
        }
        return cachedLoc;

    }


    /**
     * Tries the Play Store app first. When no activity can handle that scheme, it falls back to
     * the store's web page in a browser.
     */
    public void intentGooglePlay() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }

    }

    /**
     * Back handling runs in priority order: GPS block, pin screen, place search, event detail,
     * chat history, then the map's own handling, then the create-event screen, and finally the
     * default behaviour. Only the first matching case runs.
     */
    @Override
    public void onBackPressed() {
        // Clearing DestroyNotification here means that if the activity is destroyed after this
        // back press, onDestroy will consider posting the destroy notification again.
        getDataHelper().writeData("DestroyNotification", false);

        FragmentTransactor transactor = Navigator.fragment();

        // While the GPS block is up, back sends the task to the background and leaves the fragment
        // stack unchanged.
        if (isGPSBlocked) {
            moveTaskToBack(true);
        } else if (transactor.isVisible("FRAGMENT_PIN")) {
            transactor.find("FRAGMENT_PIN", OnboardingPinFragment.class).onBackPressed();
        } else {

            // The place-search fragment handles back itself first. It is popped only when its
            // onBackPressed returns false.
            SearchPlaceFragment searchPlaceFragment = (SearchPlaceFragment) transactor
                    .find("FRAGMENT_SEARCH_PLACE");

            if (searchPlaceFragment != null) {

                if (!searchPlaceFragment.onBackPressed())
                    Navigator.fragment().pop();
            } else {
                EventDetailFragment eventDetailFragment = (EventDetailFragment) transactor
                        .find("FRAGMENT_EVENT_DETAIL");

                // The detail fragment decides through onClose whether it may close. When it
                // agrees, closeEventDetailFragment force-closes and pops it.
                if (eventDetailFragment != null) {
                    if (eventDetailFragment.onClose()) {
                        closeEventDetailFragment();
                    }

                } else if (transactor.isVisible("FRAGMENT_CHAT_HISTORY")) {

                    checkToCloseChatFragment();

                } else {

                    MapEventFragment mapEventFragment = transactor.
                            find("FRAGMENT_MAP", MapEventFragment.class);

                    // The then branch is empty because the map fragment has handled back itself,
                    // such as closing a drawer, and nothing more should happen.
                    if (mapEventFragment != null && transactor.isSolo() &&
                            mapEventFragment.handleBackPress()) {

                    } else {

                        CreateEventFragment createEventFragment = transactor.
                                find("FRAGMENT_CREATE_EVENT", CreateEventFragment.class);
                        if (createEventFragment != null) {
                            Navigator.fragment().pop();
                        } else {
                            // At the root screen the task goes to the background instead of
                            // letting the activity finish, so its state and listeners stay alive.
                            if (transactor.isSolo()) {
                                moveTaskToBack(true);
                            } else {
                                super.onBackPressed();
                                Navigator.debug("onBackPressed");
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * Closes chat history only when it exists and its own onBackPressed does not consume the
     * event. Both the framework back stack and Navigator are popped so they stay in step.
     */
    public void checkToCloseChatFragment() {
        FragmentTransactor transactor = Navigator.fragment();

        ChatHistoryFragment chatHistoryFragment =
                transactor.find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
        if (transactor.isExist("FRAGMENT_CHAT_HISTORY")
                && !chatHistoryFragment.onBackPressed()) {
            super.onBackPressed();
            Navigator.fragment().pop();
        }
    }

    /**
     * Unlike checkToCloseChatFragment, this closes the chat without asking the fragment, after
     * forceClose has run.
     */
    public void closeChatHistoryFragment() {
        FragmentTransactor transactor = Navigator.fragment();

        ChatHistoryFragment chatHistoryFragment =
                transactor.find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);

        if (chatHistoryFragment != null) {
            chatHistoryFragment.forceClose();
            super.onBackPressed();
            Navigator.fragment().pop();
        }

    }

    /**
     * Same force-close pattern as closeChatHistoryFragment, for the event detail screen.
     */
    public void closeEventDetailFragment() {
        FragmentTransactor transactor = Navigator.fragment();
        EventDetailFragment eventDetailFragment = transactor.find(
                "FRAGMENT_EVENT_DETAIL", EventDetailFragment.class);
        if (eventDetailFragment != null) {
            eventDetailFragment.forceClose();
            super.onBackPressed();
            Navigator.fragment().pop();
        }
    }

    /**
     * The flag passed to the map is true only when no event detail is about to open in place of
     * the chat. The chat room's badge is then refreshed.
     */
    public void notifyChatHistoryClose(String chatRoomId, boolean isEventDetailOpening) {
        mMapEventHandlerInterface.onChatClose(!isEventDetailOpening);
        mMapEventHandlerInterface.updateChatRoomBadge(null, chatRoomId);
    }

    public void notifyEventDetailClose(boolean isChatOpening) {
        mMapEventHandlerInterface.onEventDetailClose(!isChatOpening);
    }

    /**
     * Closes chat without the fragment's close path. It still tells the map that an event detail
     * is opening, and pops both back stacks.
     */
    public void closeChatWithoutAnimation(String chatRoomId) {
        notifyChatHistoryClose(chatRoomId, true);
        super.onBackPressed();
        Navigator.fragment().pop();
    }

    public void closeEventDetailWithoutAnimation() {
        notifyEventDetailClose(true);
        super.onBackPressed();
        Navigator.fragment().pop();
    }

    public void openEventDetailFragmet(String objectId, boolean animation) {
        Navigator.openFragment().eventDetail(objectId, animation);
    }

    public void notifyMapHideRecentDrawer() {
        MapEventFragment mapEventFragment =
                Navigator.fragment().find("FRAGMENT_MAP", MapEventFragment.class);
        if (mapEventFragment != null) {
            mapEventFragment.hideRecentDrawer();
        }
    }

    public void notifyMapShowRecentDrawer() {
        MapEventFragment mapEventFragment =
                Navigator.fragment().find("FRAGMENT_MAP", MapEventFragment.class);
        if (mapEventFragment != null) {
            mapEventFragment.showRecentDrawer();
        }
    }

    /**
     * Handles geofence entries the transition service has collected since the last check. It
     * always removes the fence and marks the event as triggered. It broadcasts arrival only for an
     * unexpired, untriggered event with at least one friend attending. It runs from
     * InitiateDataTask on a background thread and from onResume on the main thread.
     */
    private void checkAndMarkEventGeofencing() {
        DataHelper helper = Utils.getDataHelper();
        for (String eventId : GeofenceTransitionsIntentService.mNotifiedGeoFenceList) {
            EventTable eventTable = helper.getEventById(eventId);
            if (eventTable != null) {
                mLocationAgent.removeGeoFence(eventTable.getTitle());
                ArrayList<String> attendingEventList = eventTable.getFriendsAttendingEventList();
                if (!eventTable.isExpired() && !eventTable.isGeofenceTriggered() && attendingEventList.size() > 0) {
                    Utils.printLog("GeoFencing", "checking geofencing and sending out push for " + eventId);
                    helper.backendBroadcastArrive(eventId, attendingEventList);
                }
                // Marked and saved even when no broadcast was sent, so each event is processed at
                // most once.
                eventTable.setIsGeofenceTriggered(true);
                helper.createOrUpdateEvent(eventTable);
            }
        }
        // Cleared after the loop so collected ids are not handled again on the next call. Ids for
        // events not stored locally are dropped without action.
        GeofenceTransitionsIntentService.mNotifiedGeoFenceList.clear();
    }

    /**
     * Reconnects Firebase if it dropped and restarts location updates that onStop paused. The
     * agent is null until location start-up has run.
     */
    @Override
    protected void onStart() {
        super.onStart();

        printLog("Activity LifeCycle", "onStart");

        if (!FireBaseData.isConnected()) {
            FireBaseData.reconnect();
        }

        if (mLocationAgent != null)
            mLocationAgent.onStart();

    }

    /**
     * Nothing below the progress-dialog check runs before onboarding finishes. After it, an empty
     * token raises TOKEN_ERROR. Missing location opens the GPS block and returns early, leaving
     * isActivityCreating set. Otherwise location, map visibility, day change, meet state,
     * geofences and the Firebase app state are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        printLog("Activity LifeCycle", "onResume");

        isActivityResume = true;

        // If there are no pending dialog to be dismissed,
        // dismiss the progress dialog which may have been set before when switching activity.
        if (!isActivityCreating) {
            // Skipped on the first resume after onCreate, since no dialog from an earlier activity
            // switch can be pending then.
            Utils.getProgressDialog().checkToDismissProgressDialog();
            if (Navigator.isPostOnboarding())
                clearAndResetNotification();
        }

        if (Navigator.isPostOnboarding()) {

            // An empty stored token means the session is gone. The TOKEN_ERROR message clears data
            // and shows the token dialog through processTokenFail.
            if (getDataHelper().getToken().equals("")) {
                sendMessage(ErrorConstants.TOKEN_ERROR);
            } else {
                // Returning right after opening the block skips the remaining refresh. It runs on
                // the next resume, once location is back and closeNoGPSBlock has cleared the flag.
                if (!Utils.hasLocationAccessible(this)) {

                    if (!isGPSBlocked) {
                        openNoGPSBlock();
                        return;
                    }

                } else {

                    if (isGPSBlocked) {
                        closeNoGPSBlock();
                    }
                }

                // Requires the LocationAgent set up by startAdressAndLocation, which runs before
                // Navigator counts as post-onboarding.
                mLocationAgent.adjust();

                if (mMapEventHandlerInterface != null) {
                    mMapEventHandlerInterface.setActivityVisible(true);
                    if (!isActivityCreating) {
                        mMapEventHandlerInterface.onReturnFromStop();
                        // The recent list is reloaded when today's day count is higher than the
                        // stored KEY_PREVIOUS_EVENT_CHECK_DATE. For example, a stored 100 and
                        // today 101 reloads it, while 101 and 101 does not.
                        int currentDateCount = Utils.getCurrentDayCount();
                        boolean isDifferentDay = currentDateCount > getDataHelper().readInt(
                                "KEY_PREVIOUS_EVENT_CHECK_DATE");
                        if (isDifferentDay) {
                            mMapEventHandlerInterface.reloadRecentData();
                        }
                    }

                }
                // On the first post-onboarding resume this branch only clears isActivityCreating.
                // Later resumes refresh chat meet state and process geofence entries gathered
                // while away.
                if (!isActivityCreating) {
                    notifyChatHistoryMeetChange();
                    checkAndMarkEventGeofencing();
                } else {
                    isActivityCreating = false;
                }

                // Reports foreground or background to Firebase based on MainApplication's
                // tracking.
                updateFirebaseAppState();
            }

        }
    }

    /**
     * Fragments may be committed again from here on, so isSavedCalled is cleared before super
     * runs.
     */
    @Override
    protected void onResumeFragments() {
        printLog("Activity LifeCycle", "onResumeFragments");
        isSavedCalled = false;
        super.onResumeFragments();
        // If a stored meet-created result exists, it is replayed as ON_BACKEND_MEET_CREATED now
        // that fragment transactions are allowed.
        if (mInviteSuccessObj != null) {
            Message inviteMessage = new Message();
            inviteMessage.what = Const.ON_BACKEND_MEET_CREATED;
            inviteMessage.obj = mInviteSuccessObj;

            sendMessage(inviteMessage);
        }

        Navigator.debug("OnResumeFragment");
    }

    /**
     * Marks that fragment commits are no longer allowed until onResumeFragments runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        printLog("Activity LifeCycle", "OnSaveInstanceState");
        isSavedCalled = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        printLog("Activity LifeCycle", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * setIntent must come first because processIntentAction reads getIntent() instead of taking
     * the intent as a parameter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntentAction();
    }

    /**
     * Opens the screen a notification intent asks for, using the action and room_id extras. When
     * the target is not stored yet, the id remains in mOpenAfterCreateId, and the loader that
     * stores it opens the screen later. It runs from onNewIntent and after InitiateDataTask.
     */
    private void processIntentAction() {
        Intent intent = getIntent();

        clearAndResetNotification();

        if (intent != null) {
            String action = intent.getStringExtra("action");
            String roomId = intent.getStringExtra("room_id");

            if (action != null && roomId != null) {
                DataHelper dataHelper = getDataHelper();
                // Set before the switch. For a known action whose room or event is missing
                // locally, the id survives so RUNNABLE_CHAT_ROOM_USER_LOADED or
                // ON_EVENT_DATA_LOADED opens it later.
                mOpenAfterCreateId = roomId;
                switch (action) {
                    case "send_chat_push":
                    case "invite": {
                        ChatRoomTable chatRoomTable = dataHelper.getChatroomById(roomId);
                        if (chatRoomTable != null) {
                            // Popping to the solo root first keeps the opened chat directly above
                            // the base screen.
                            Navigator.fragment().popUntilSolo();
                            Navigator.openFragment().chatHistory(roomId, true);
                            mOpenAfterCreateId = null;
                        }
                        break;
                    }
                    case "event_arrive": {
                        EventTable eventTable = dataHelper.getEventById(roomId);

                        if (eventTable != null) {
                            eventTable.setIsShownOnRecent(true);
                            dataHelper.createOrUpdateEvent(eventTable);
                            addEventToRecentDrawer(eventTable);
                            Navigator.fragment().popUntilSolo();
                            Navigator.openFragment().eventDetail(roomId, true);
                            mOpenAfterCreateId = null;
                        }
                        break;
                    }
                    default:
                        mOpenAfterCreateId = null;
                        break;
                }
            }
            // The intent is cleared so that the next call, for example from InitiateDataTask after
            // an onNewIntent, does not act on the same notification twice.
            setIntent(null);
        }

    }

    @Override
    protected void onPause() {
        printLog("Activity LifeCycle", "onPause");
        isActivityResume = false;
        super.onPause();
    }

    /**
     * Reports the app state, pauses location updates, and tells the map it is hidden and should
     * save its view position for the next resume.
     */
    @Override
    protected void onStop() {
        printLog("Activity LifeCycle", "onStop");
        super.onStop();
        updateFirebaseAppState();
        if (mLocationAgent != null)
            mLocationAgent.onStop();
        if (mMapEventHandlerInterface != null) {
            mMapEventHandlerInterface.setActivityVisible(false);
            mMapEventHandlerInterface.storeMapViewLocation();
        }

    }


    /**
     * Tear-down order: mark the user disconnected, unregister connectivity, cancel meet timers,
     * destroy the data helper, decide on the destroy notification, then stop location and force
     * the spinner closed.
     */
    @Override
    protected void onDestroy() {
        printLog("Activity LifeCycle", "onDestroy");
        // Sent first, while the data helper has not been destroyed yet.
        updateFirebaseAppState(AppState.disconnect);

        unregisterReceiver(mNetworkConnReceiver);

        getMeetTimerScheduler().clearAllRunnables();

        DataHelper helper = Utils.getDataHelper();
        helper.destroy();
        // DestroyNotification is true only when an earlier destroy posted the notification and no
        // back press has reset it since. It is cleared so the following destroy is considered
        // again. For example, destroy posts and sets true, the next destroy skips and resets to
        // false, and the one after may post again.
        if (helper.readBoolean("DestroyNotification")) {
            helper.writeData("DestroyNotification", false);
        } else {
            notificationForDestroy();
        }
        if (mLocationAgent != null)
            mLocationAgent.destroy();
        forceDismissProgressDialog();
        super.onDestroy();

    }

    /**
     * Posts the notification only when the data helper reports it is wanted and no configuration
     * change happened in this instance. It sets DestroyNotification so the next destroy skips
     * posting.
     */
    private void notificationForDestroy() {
        printLog("Lifecycle", "notificationForDestroy");
        if (getDataHelper().checkForDestroyNotifcation() && isShouldNotificaionShow) {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(getString(R.string.destroy_app_message));
            bigTextStyle.setBigContentTitle(getString(R.string.app_name));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.destroy_app_message))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_notification))
                    .setTicker(getString(R.string.destroy_app_message))
                    .setAutoCancel(true)
                    .setStyle(bigTextStyle);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN/LAUNCHER intent relaunches the app the way the launcher icon does.
            // The request code matches the notification id, so no other notification shares it.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this,
                            Const.DESTROY_MESSAGE_NOTIFICATION_ID,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            getDataHelper().writeData("DestroyNotification", true);

            builder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(Const.DESTROY_MESSAGE_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Guarded by isGPSBlocked so only one block is started. It pops to the root screen, then
     * starts NoGPSActivity after 500 ms on the calling thread's looper. The result arrives in
     * onActivityResult under REQUEST_CODE_NO_GPS.
     */
    public synchronized void openNoGPSBlock() {
        if (!isGPSBlocked) {
            isGPSBlocked = true;
            printLog("GPS", "openNoGPSBlock");
            if (!Navigator.fragment().isSolo()) {
                Navigator.fragment().popUntilSolo();
            }
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, NoGPSActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_NO_GPS);
                }
            };
            handler.postDelayed(r, 500);
        }
    }

    /**
     * Only clears the flag. NoGPSActivity reports its own outcome through onActivityResult.
     */
    public void closeNoGPSBlock() {
        if (isGPSBlocked) {
            printLog("GPS", "closeNoGPSBlock");
            isGPSBlocked = false;
        }
    }

    /**
     * Re-adjusts the agent only when no meet is paused any more.
     */
    private void checkLocationWithPauseRemove() {
        if (getDataHelper().getPauseMeetCount() == 0) {
            mLocationAgent.adjust();
        }
    }

    /**
     * Re-adjusts the agent only when every running meet is paused. For example, 2 running and 2
     * paused adjusts, while 2 running and 1 paused does not.
     */
    private void checkLocationWithPauseAdd() {
        if (getDataHelper().getPauseMeetCount() == mRunningMeetIds.size()) {
            mLocationAgent.adjust();
        }
    }

    /**
     * After the per-request handling, the GPS block is cleared whenever location is accessible
     * again, whichever request returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                finish();
                break;

            case REQUEST_CODE_NO_GPS:
                if (resultCode == RESULT_OK) {
                    isGPSBlocked = false;
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                    // Exit from app
                }
                break;

            // The static resolve-error state is reset before checking the result. The agent
            // continues only when the user resolved the problem.
            case LocationAgent.REQUEST_RESOLVE_ERROR:
                LocationAgent.onResolveErrorResult();
                if (resultCode == RESULT_OK) {
                    mLocationAgent.onPermissionGranted();
                }
                break;

            default:
                break;
        }

        if (Utils.hasLocationAccessible(this)) {
            closeNoGPSBlock();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void printLog(String tag, String message) {
    }

    public void displayToast(String message) {
    }

    /**
     * Central dispatcher for every message posted to mHandler. Each case reads message.obj in the
     * shape its sender packs, often an Object[] from sendMessage(int, Object...). It always
     * returns false, so Handler then calls its own handleMessage, which does nothing for this
     * plain Handler.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // obj is the loaded ChatRoomTable. The other user's avatar is fetched only for rooms
            // of type 0. The room is then shown in recent, listened to from its last load
            // timestamp, and opened if it is the pending mOpenAfterCreateId.
            case Const.RUNNABLE_CHAT_ROOM_USER_LOADED: {
                ChatRoomTable chatRoomTable = (ChatRoomTable) message.obj;
                if (chatRoomTable.getType() == 0) {
                    loadUserAvatar(getDataHelper().getUserById(chatRoomTable.getOtherUserId()));
                }
                getDataHelper().firebaseChangeChatroomPresentState(chatRoomTable.getId());
                Utils.printLog("Chatroom", chatRoomTable.getId() + " data loaded");
                mMapEventHandlerInterface.addChatroomToRecent(chatRoomTable);
                getDataHelper().firebaseAddChatroomMessageListener(chatRoomTable.getId(),
                        chatRoomTable.getLastLoadTimestamp());
                if (chatRoomTable.getId().equals(mOpenAfterCreateId)) {
                    Navigator.openFragment().chatHistory(chatRoomTable.getId(), true);
                    mOpenAfterCreateId = null;
                }
                break;
            }

            // obj is an Object[] whose first element is the JinkResponse and whose second is the
            // API name. MEET_NOT_EXIST also reads a meet id from the third element. responseEvent
            // is filled only when the response carries a GsonMeet, which EVENT_ALREADY_EXIST
            // requires.
            case ErrorConstants.CLOUD_CODE_ERROR: {
                Object[] errorObjects = (Object[]) message.obj;
                JinkResponse response = (JinkResponse) errorObjects[0];
                GsonMeet responseEvent = null;
                if (response.getData(GsonMeet.class) != null) {
                    responseEvent = (response.getData(GsonMeet.class));
                } else if (response.getData(GsonUser.class) != null) {
                    GsonUser data = response.getData(GsonUser.class);
                }

                String apiName = (String) errorObjects[1];

                dismissProgressDialog();
                GsonError error = response.getError();
                Utils.printLog("HandleError", "ErrorCode: " + error.getCode()
                        + " ErrorMsg: " + error.getMessage()
                        + " APIName: " + apiName);
                // Each server error code maps to a dialog or recovery. Unlisted codes fall to the
                // generic server error dialog. The progress dialog is already dismissed above for
                // all of them.
                switch (error.getCode()) {

                    case ErrorConstants.URGENT_BROADCAST:
                        Utils.getDefaultDialog().showErrorDialog(error.getMessage());
                        break;

                    case ErrorConstants.MAINTAINING:
                        dismissProgressDialog();
                        Utils.getDefaultDialog().showMaintainDialog();
                        break;

                    case ErrorConstants.APP_UPDATE_AVAILABLE:
                        dismissProgressDialog();
                        Utils.getDefaultDialog().showAppUpdateAvailableDialog(null,
                                new JinkDefaultDialog.OnButtonActionListener() {
                                    @Override
                                    public void onAction() {
                                        intentGooglePlay();
                                    }
                                });
                        break;

                    case ErrorConstants.NEXMO_GO_BAD:
                    case ErrorConstants.MISSING_PARAMETER:
                    case ErrorConstants.INVALID_PARAMETER:
                    case ErrorConstants.OBJECT_ABSENT:
                    case ErrorConstants.APIKEY_FAIL:
                    case ErrorConstants.DATA_SAVE_FAIL:
                        Crashlytics.log(Log.WARN, "SERVER_ERROR", response.getError().getMessage());
                        Utils.getDefaultDialog().showGenericServerErrorDialog();
                        break;

                    case ErrorConstants.INVALID_FORMAT:
                        Utils.getDefaultDialog().showErrorDialog(
                                getString(R.string.enter_phone_incorrect));
                        break;

                    // A missing object during sign-out still finishes the local sign-out. For any
                    // other API it is a generic server error.
                    case ErrorConstants.OBJECT_NOT_FOUND:
                        if (apiName.equals(APIName.signout.toString())) {
                            startSignOut();
                        } else {
                            Utils.getDefaultDialog().showGenericServerErrorDialog();
                        }
                        break;

                    case ErrorConstants.TOKEN_FAIL:
                        processTokenFail();
                        break;

                    // The server reports that the meet already exists and returns it, so local
                    // state is reconciled with that copy. The other user is the participator
                    // unless the participator is the current user, in which case it is the host.
                    case ErrorConstants.EVENT_ALREADY_EXIST: {
                        DataHelper helper = getDataHelper();
                        MeetTable meetTable = Utils.convertGsonToDAO(responseEvent);
                        GsonUser otherUser = responseEvent.getParticipator();
                        if (helper.getCurrentUserId().equals(otherUser.getId())) {
                            otherUser = responseEvent.getHost();
                        }

                        UserTable userTable = Utils.convertGsonToDAO(otherUser);
                        userTable.setMeetUpdateTime(meetTable.getUpdatedAt());

                        MeetTable localEvent = helper.getMeetById(meetTable.getObjectId());
                        // Three cases: unknown locally and alive is stored, with a pending meet's
                        // count set to 1; dead is deleted; known and alive is updated.
                        if (localEvent == null && !meetTable.getState().isDead()) {
                            if (meetTable.getState() == MeetState.PENDING) {
                                meetTable.setStateCount(1);
                            }
                            userTable.setMeetId(meetTable.getObjectId());
                            helper.createOrUpdateUser(userTable);
                            helper.createOrUpdateMeet(meetTable);
                        } else if (meetTable.getState().isDead()) {
                            helper.delMeetByObjectId(meetTable.getObjectId());
                        } else {
                            localEvent.setState(meetTable.getState());
                            helper.createOrUpdateMeet(meetTable);
                        }

                        // A DELETED meet gets an error dialog and its listener and row are
                        // removed. A pending meet where the current user is participator is
                        // accepted automatically with backendReplyInvite(true), which keeps the
                        // spinner up. Anything else only closes the spinner.
                        if (meetTable.getState() == MeetState.DELETED) {
                            dismissProgressDialog();
                            Utils.getDefaultDialog().showErrorDialog(
                                    getString(R.string.event_already_delete_title),
                                    apiName);
                            helper.firebaseRemoveMeetListener(meetTable.getObjectId());
                            helper.delMeetByObjectId(meetTable.getObjectId());
                        } else {
                            if (meetTable.getState().isPending() &&
                                    meetTable.getParticipator().equals(
                                            helper.getCurrentUserId())) {
                                Utils.getDataHelper().backendReplyInvite(meetTable.getObjectId(), true);
                            } else {
                                dismissProgressDialog();
                            }
                            helper.firebaseMeetListen(meetTable.getObjectId());
                        }

                        updateUserBadge(userTable.getObjectId(), userTable.getChatRoomId());
                        notifyChatHistoryMeetChange();
                        checkToCloseContactFragment();
                        break;
                    }

                    // The third array element is the meet id. The dialog shows only if the local
                    // copy was not already dead, and the badge refresh needs the other user to be
                    // stored. The listener is removed even when no local meet exists.
                    case ErrorConstants.MEET_NOT_EXIST: {
                        DataHelper helper = getDataHelper();
                        String meetId = (String) errorObjects[2];
                        MeetTable meet = helper.getMeetById(meetId);
                        if (meet != null) {
                            if (!meet.getState().isDead()) {
                                Utils.getDefaultDialog().showErrorDialog(
                                        getString(R.string.event_already_delete_title));
                            }
                            String userId = meet.getOtherUserObjectId(helper.getCurrentUserId());
                            UserTable user = helper.getUserById(userId);
                            if (user != null) {
                                updateUserBadge(userId, user.getChatRoomId());
                            }

                            helper.delMeetByObjectId(meetId);
                        }
                        helper.firebaseRemoveMeetListener(meetId);
                        notifyChatHistoryMeetChange();
                        break;
                    }

                    case ErrorConstants.VERIFY_FAIL:
                        Utils.getDefaultDialog().showErrorDialog(
                                getString(R.string.enter_pin_incorrect), apiName);
                        break;

                    default:
                        Utils.getDefaultDialog().showGenericServerErrorDialog();
                        break;
                }
                printLog("CLOUD_CODE_ERROR: ", "NoCatch");
                break;
            }

            // Parse failures are only logged to Crashlytics as warnings. obj is an Object[] whose
            // first element is the message text.
            case ErrorConstants.PARSE_RETRIEVE_USER_FAIL:
            case ErrorConstants.PARSE_UPDATE_FAIL:
            case ErrorConstants.PARSE_SAVE_USER_AVATAR_FAIL:
            case ErrorConstants.PARSE_GET_USER_WITH_AVATAR_FAIL:
            case ErrorConstants.PARSE_GET_EVENT_USER_INFO_SAVE_FAIL:
            case ErrorConstants.PARSE_SYNC_JKUSER_FAIL:
            case ErrorConstants.PARSE_GET_JKUSER_FAIL: {
                String errMessage = (String) ((Object[]) message.obj)[0];
                Crashlytics.log(Log.WARN, "PARSE_ERROR", errMessage);
                break;
            }

            // Local database failures are logged the same way, under a separate tag.
            case ErrorConstants.DB_CREATE_DATA_FAIL:
            case ErrorConstants.DB_UPDATE_DATA_FAIL:
            case ErrorConstants.DB_DELETE_DATA_FAIL:
            case ErrorConstants.DB_QUERY_DATA_FAIL: {
                String errMessage = (String) ((Object[]) message.obj)[0];
                Crashlytics.log(Log.WARN, "DB_ERROR", errMessage);
                break;
            }

            case ErrorConstants.GENERIC_ERROR:
                Utils.getDefaultDialog().showGenericServerErrorDialog();
                dismissProgressDialog();
                break;

            case ErrorConstants.TIMEOUT_ERROR:
                Utils.getDefaultDialog().showNoNetworkErrorDialog();
                dismissProgressDialog();
                break;

            case ErrorConstants.ZENDESK_ERROR:
                Utils.getDefaultDialog().showZendeskErrorDialog();
                dismissProgressDialog();
                break;

            case ErrorConstants.TOKEN_ERROR:
                processTokenFail();
                break;

            // These codes need no activity-level work and are passed unchanged to every registered
            // fragment processor.
            case Const.ON_BACKEND_SELF_CREATED:
            case Const.ON_VERIFY_PIN_SUCCESS:
            case Const.ON_VERIFY_PIN_FAILED:
            case Const.ON_LOCAL_USER_DATA_UPDATED:
            case Const.ON_RESEND_PIN_SUCCESS:
            case Const.ON_RESEND_PIN_FAILED:
            case Const.ON_REPLY_INVITE_FAILED:
            case Const.ON_ZENDESK_SEND_SUCCESS:
            case Const.ON_POST_FIRST_JINK_UPDATE_NAME_SUCCESS:
            case Const.ON_MESSAGE_LOAD_COMPLETE:
            case Const.ON_MAP_CLUSTER_COMPLETE:
            case Const.ON_BACKEND_EVENT_INVITE_SUCCESS:
            case Const.ON_SELF_INFO_UPDATED:
            case Const.ACTION_ADD_MESSAGE_TO_HISTORY:
            case Const.ACTION_NOTIFY_MEET_STATE_CHANGED:
            case Const.ACTION_MESSAGE_SEND_RETURN:
            case Const.ACTION_SEARCH_PLACE_COMPLETE:
            case Const.PROGRESS_DIALOG_ANIMATION_START:
            case Const.PROGRESS_DIALOG_ANIMATION_DONE:
                sendMessageToFragments(message);
                break;

            // obj is the loaded contact groups. They are processed only while the map is
            // registered. Each contact's numbers are normalised and looked up: a contact with any
            // activated user is skipped entirely, and otherwise its unknown numbers are sent to
            // backendCheckContact. For example, numbers A (activated user) and B (unknown) send
            // nothing.
            case Const.ON_ADDRESS_CONTACTS_LOADED: {
                final ArrayList<ContactGroup> contacts = (ArrayList<ContactGroup>) message.obj;

                if (mMapEventHandlerInterface != null) {
                    // The lookups run on a plain thread so the per-number database reads stay off
                    // the UI thread. The list is copied before iterating.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DataHelper helper = getDataHelper();
                            ArrayList<ContactGroup> contactCopies = new ArrayList<>();
                            contactCopies.addAll(contacts);
                            ArrayList<String> userPhoneList = new ArrayList<>();

                            for (ContactGroup group : contactCopies) {
                                ArrayList<ContactInfo> contactInfos = new ArrayList<>();
                                contactInfos.addAll(group.contactInfoList);

                                for (ContactInfo contactInfo : contactInfos) {
                                    boolean haveUser = false;
                                    List<String> formattedPhoneList = new ArrayList<>();
                                    for (String phone : contactInfo.phoneNumbers) {
                                        // Numbers that fail the format check come back null and
                                        // are dropped.
                                        phone = StringUtils.addAndCheckPhoneNumberFormat(phone);
                                        if (phone != null) {
                                            UserTable user = helper.getUserByPhone(phone);
                                            if (user != null &&
                                                    user.isUserActivated()) {
                                                haveUser = true;
                                            } else {
                                                formattedPhoneList.add(phone);
                                            }
                                        }
                                    }

                                    // Only contacts without any activated user contribute numbers,
                                    // so known app users are not checked again.
                                    if (!haveUser) {
                                        userPhoneList.addAll(formattedPhoneList);
                                    }
                                }
                            }
                            // An empty list skips the backend call entirely.
                            if (userPhoneList.size() > 0)
                                helper.backendCheckContact(userPhoneList);

                            final Message message = new Message();
                            message.what = Const.ON_ADDRESS_CONTACTS_LOADED;
                            message.obj = contactCopies;
                            // Fragment dispatch is posted back to mHandler so processors run on
                            // the main thread, not on this worker thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessageToFragments(message);
                                }
                            });
                        }
                    });
                    thread.start();
                }
                break;
            }

            // A non-null GsonUser means the user was migrated. Tables are cleared, and the token,
            // object id and rebuilt user row are stored. APP_VERSION is set to 7 so a later
            // restart goes straight to backendUpgrade. The upgrade is started here. A null obj
            // takes the failure path.
            case Const.ON_MIGRATE_SELF_SUCCESS: {
                Object object = message.obj;
                if (object != null) {
                    final DataHelper helper = getDataHelper();
                    GsonUser gsonUser = (GsonUser) object;
                    helper.clearAllTables();
                    // The token and id are stored before copyData runs, so anything reading the
                    // current user inside the callback sees the migrated identity.
                    helper.writeData("USER_TOKEN", gsonUser.getToken());
                    helper.writeData("USER_OBJECT_ID", gsonUser.getId());
                    UserTable newUserTable = new UserTable();
                    newUserTable.copyData(gsonUser, new UserTable.SetDataCallback() {
                        @Override
                        public void done(UserTable userTable) {
                            helper.writeData("APP_VERSION", 7);
                            try {
                                byte[] avatar = userTable.getAvatar();
                                if (avatar == null) {
                                    throw new NullPointerException("avatar is null.");
                                }
                                // Decoding only checks that the stored avatar bytes form a bitmap.
                                // A null or undecodable avatar is replaced by the default user
                                // image.
                                BitmapUtils.convertByteArrayToBitmap(avatar);
                            } catch (Exception e) {
                                Bitmap b = BitmapKit.decodeResource(
                                        getResources(), R.drawable.img_default_user);
                                userTable.setAvatar(b);
                            }
                            helper.setCurrentUserTable(userTable);
                            if (mMapEventHandlerInterface != null)
                                mMapEventHandlerInterface.updateCurrentUserInfo(userTable);

                            uploadUserInfoToServer();

                            Utils.getProgressDialog().show();
                            getDataHelper().backendUpgrade();
                        }
                    });
                } else {
                    dismissProgressDialog();
                    upgradeFailMoveToTutorial();
                }
                break;
            }

            // obj is an Integer category. An unrecoverable error wipes data and restarts. A
            // timeout shows the no-network migration dialog. A retryable error shows a server
            // error dialog tagged with the API name. Other values are ignored.
            case Const.ON_MIGRATE_SELF_FAILURE:
                switch ((Integer) message.obj) {
                    case Const.MIGRATE_UNRECOVERABLE_ERROR:
                        dismissProgressDialog();
                        upgradeFailMoveToTutorial();
                        break;
                    case Const.MIGRATE_RETRABLE_TIMEOUT:
                        Utils.getDefaultDialog().showMigrateUserNoNetworkDialog();
                        break;
                    case Const.MIGRATE_RETRABLE_ERROR:
                        Utils.getDefaultDialog().showErrorDialog(getString(R.string.generic_server_error),
                                APIName.get_user_by_phone.toString());
                        break;
                    default:
                        break;
                }
                break;

            // obj is the created GsonMeet. Its id is kept so ON_NEW_MEET opens the chat once the
            // meet arrives through Firebase.
            case Const.ON_BACKEND_MEET_CREATED:
                dismissProgressDialog();
                checkToCloseContactFragment();
                mOpenAfterCreateId = ((GsonMeet) message.obj).getId();
                break;

            // obj is the GsonMeet the backend closed. A stored meet that is not yet dead is
            // deleted, removed from the map and the running list, and given a system message
            // matching the server's final state. Dialog dismissal and the agent adjust happen
            // whether or not anything was stored.
            case Const.ON_BACKEND_MEET_FINISHED: {
                GsonMeet meet = (GsonMeet) message.obj;
                String meetId = meet.getId();
                MeetState meetState = MeetState.find(meet.getMeetState());
                DataHelper helper = getDataHelper();
                MeetTable meetTable = helper.getMeetById(meetId);
                if (meetTable != null) {
                    boolean isPending = meetTable.getState().isPending();
                    // For a stored meet that is already dead, no message is posted.
                    if (!meetTable.getState().isDead()) {
                        helper.delMeetByObjectId(meetId);
                        UserTable user = helper.getUserById(
                                meetTable.getOtherUserObjectId(helper.getCurrentUserId()));
                        if (mMapEventHandlerInterface != null) {
                            mMapEventHandlerInterface.meetFinished(user.getObjectId(), meetId);
                        }
                        removeRunningMeet(meet.getId(), user.getObjectId());
                        if (meetState.isPendingExpire()) {
                            createMeetRelatedSystemMessage(user,
                                    getString(R.string.meet_pending_expired),
                                    SystemMessageCategory.EXPIRE);
                        } else if (meetState.isExpire()) {
                            createMeetRelatedSystemMessage(user,
                                    String.format(getString(R.string.meet_expired), user.getName()),
                                    SystemMessageCategory.EXPIRE);
                        } else if (meetState.isFinished()) {
                            createMeetRelatedSystemMessage(user,
                                    getString(R.string.meet_finished),
                                    SystemMessageCategory.COMPLETE);
                        } else if (meetState.isDeleted()) {
                            if (isPending && meetTable.getHost().equals(helper.getCurrentUserId())) {
                                createMeetRelatedSystemMessage(user,
                                        getString(R.string.meet_cancelled),
                                        SystemMessageCategory.DELETE);
                            } else {
                                createMeetRelatedSystemMessage(user,
                                        getString(R.string.meet_deleted),
                                        SystemMessageCategory.DELETE);
                            }
                        }
                        notifyChatHistoryMeetChange();
                    }
                }
                dismissProgressDialog();
                mLocationAgent.adjust();
                break;
            }

            // All stored meets are collected first and removed with their timers and listeners,
            // before processRestartData wipes the tables.
            case Const.ON_SIGNOUT_SUCCESS: {
                Collection<MeetTable> events = getDataHelper().getAllMeets();
                ArrayList<String> meetIds = new ArrayList<>();
                for (MeetTable table : events) {
                    meetIds.add(table.getObjectId());
                }
                removeMeets(meetIds);
                startSignOut();
                break;
            }

            // Runs only when the stored state is not already failed, so repeated failures do not
            // stack the badge. The new avatar is overlaid with a failure image in the background,
            // and the result is stored under USER_FAIL_AVATAR with the state set to failed.
            case Const.ON_UPDATE_AVATAR_FAILED:
                if (getDataHelper().getAvatarUploadState() != Const.AVATAR_UPLOAD_STATE_FAIL) {
                    new AsyncTask<Void, Integer, Bitmap>() {
                        DataHelper dataHelper;

                        @Override
                        protected void onPreExecute() {
                            dataHelper = getDataHelper();
                        }

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            // Decoding and combining bitmaps happen in doInBackground to keep them
                            // off the main thread. onPreExecute captures the helper on the main
                            // thread first.
                            Bitmap exclamationBitmap = BitmapKit.decodeResource(getResources(),
                                    R.drawable.img_avatar_failure);
                            Bitmap cropImage = dataHelper.getCurrentUserNewAvatar();
                            return BitmapUtils.combineBitmap(cropImage, exclamationBitmap);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            dataHelper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_FAIL);
                            dataHelper.setCurrentUserAvatar(bitmap, new GeneralCallback() {
                                @Override
                                public void callback() {
                                    notifyCurrentUserUpdated();
                                }
                            }, "USER_FAIL_AVATAR");

                        }
                    }.execute();
                }
                break;

            // Marks the upload as successful and re-saves the current avatar under
            // USER_OLD_AVATAR, the same state checkAvatarState reads on the next start.
            case Const.ON_UPDATE_AVATAR_SUCCESS: {
                DataHelper dataHelper = getDataHelper();
                dataHelper.setAvatarUploadState(Const.AVATAR_UPLOAD_STATE_SUCCESS);
                dataHelper.setCurrentUserAvatar(dataHelper.getCurrentUserAvatar(), "USER_OLD_AVATAR");
                break;
            }

            case Const.ON_FIRST_JINK_UPDATE_NAME_SUCCESS: {
                // Both are posted, so they run after this case: the user update
                // ACTION_UPDATE_USER_DATA first, then the fragment broadcast
                // ON_POST_FIRST_JINK_UPDATE_NAME_SUCCESS.
                sendMessage(Const.ACTION_UPDATE_USER_DATA, message.obj);

                Utils.getDefaultDialog().dismiss("DIALOG_FIRST_CONFIRM_NAME");
                DataHelper helper = getDataHelper();
                helper.writeData("CONFIRM_NAME", true);
                // remove waiting dialog
                Utils.getProgressDialog().forceDismiss();
                sendMessage(Const.ON_POST_FIRST_JINK_UPDATE_NAME_SUCCESS, message.obj);
                break;
            }

            // obj is the synced UserTable. It is reposted as ACTION_UPDATE_USER_DATA so
            // current-user and other-user merging stay in one place.
            case Const.ON_SYNC_BACKEND_USER_DATA_SUCCESS: {
                UserTable userTable = (UserTable) message.obj;

                sendMessage(Const.ACTION_UPDATE_USER_DATA, userTable);
                break;
            }

            // obj is the user id. The sync is retried only when a stored meet exists with that
            // user, reusing the meet's id.
            case Const.ON_SYNC_BACKEND_USER_DATA_FAIL: {
                String uid = (String) message.obj;
                MeetTable meetTable = getDataHelper().getMeetByUserId(uid);
                if (meetTable != null) {
                    getDataHelper().backendSyncUser(uid, meetTable.getObjectId());
                }
                break;
            }

            case Const.ON_SELF_AVATAR_SAVE_SUCCESS:
                if (mMapEventHandlerInterface != null) {
                    mMapEventHandlerInterface.updateCurrentUserInfo(
                            Utils.getDataHelper().getCurrentUserTable());
                }
                break;

            case Const.ON_UPGRADE_SUCCESS:
                processUpgradeData();
                break;

            case Const.ON_UPGRADE_FAILED:
                Utils.dismissProgressDialog();
                Utils.getDefaultDialog().showErrorDialog(getString(R.string.generic_server_error),
                        APIName.upgrade_jink.toString());
                break;

            case Const.ON_UPGRADE_TIMEOUT:
                Utils.dismissProgressDialog();
                Utils.getDefaultDialog().showMigrateUserNoNetworkDialog();
                break;

            // obj is the backend's JSON array of users. CheckContactTask stores them off the main
            // thread.
            case Const.ON_CHECK_CONTACT_COMPLETE:
                new CheckContactTask().execute((JSONArray) message.obj, null, null);
                break;

            // obj is an Object[] holding the EventTable, its participating users, and the inviter
            // id or null. Participants are merged first, and local-only fields of an existing
            // event are kept. New events get their display flags from the current user's response.
            // Markers, timers, the inviter's chat message and listeners follow.
            case Const.ON_EVENT_DATA_LOADED: {
                Object[] objects = (Object[]) message.obj;
                EventTable eventTable = (EventTable) objects[0];
                ArrayList<UserTable> participatorList = ((ArrayList<UserTable>) objects[1]);
                String inviter = (String) objects[2];
                DataHelper helper = getDataHelper();
                for (UserTable user : participatorList) {
                    checkAndUpdateUserTable(user);
                }
                // A stored copy keeps the cover image, display flags, response state, geofence
                // flag and message times, because the loaded copy lacks them. A cover image is
                // reused only when the cover URL is unchanged.
                EventTable existingEvent = helper.getEventById(eventTable.getObjectId());
                if (existingEvent != null) {
                    Utils.printLog("CreateEvent", "Event " + eventTable.getObjectId() + " existed");
                    if (existingEvent.getCoverImg() != null && existingEvent.getCoverUrl().equals(
                            eventTable.getCoverUrl())) {
                        eventTable.setCoverImg(existingEvent.getCoverImg());
                    }
                    eventTable.setIsShownOnRecent(existingEvent.isShownOnRecent());
                    eventTable.setIsSaveToMap(existingEvent.isSavedToMap());
                    eventTable.setUserResponseState(existingEvent.getUserResponseState());
                    eventTable.setIsGeofenceTriggered(existingEvent.isGeofenceTriggered());
                    eventTable.setHasUserResponse(existingEvent.hasUserResponse());
                    eventTable.setMessageReadTime(existingEvent.getMessageReadTime());
                    eventTable.setMessageLoadTime(existingEvent.getMessageLoadTime());

                    NotificationUtils.removeEventAlarmNotification(this, eventTable);
                    NotificationUtils.createEventAlarmNotification(this, eventTable);

                } else {
                    // A new event hosted by the current user counts as response 1, is shown in
                    // recent and saved to the map, and gets an alarm notification.
                    Utils.printLog("CreateEvent", "Event " + eventTable.getObjectId() + " not exist");
                    if (eventTable.getHostId().equals(helper.getCurrentUserId())) {
                        eventTable.setUserResponseState(1);
                        NotificationUtils.createEventAlarmNotification(this, eventTable);
                        eventTable.setIsShownOnRecent(true);
                        eventTable.setIsSaveToMap(true);

                    } else {
                        // For invited users the state comes from the decline and accept lists. 1
                        // shows and saves, 2 hides and does not save, and 0 saves to the map
                        // without showing in recent.
                        checkUserPresentState(eventTable);
                        if (eventTable.getUserResponseState() == 1) {
                            eventTable.setIsShownOnRecent(true);
                            eventTable.setIsSaveToMap(true);
                        } else if (eventTable.getUserResponseState() == 2) {
                            eventTable.setIsShownOnRecent(false);
                            eventTable.setIsSaveToMap(false);
                        } else {
                            eventTable.setIsShownOnRecent(false);
                            eventTable.setIsSaveToMap(true);
                        }
                    }
                    eventTable.setIsGeofenceTriggered(false);

                }

                if (eventTable.isShownOnRecent()) {
                    addEventToRecentDrawer(eventTable);
                }
                if (eventTable.isSavedToMap()) {
                    addEventMarker(eventTable);
                }

                helper.createOrUpdateEvent(eventTable);
                long currentTime = new Date().getTime();

                // The start timer is set only for response below 2, no geofence yet, and now
                // before start plus 3 hours (10,800,000 ms). The delay is start minus now minus 1
                // hour. For example, an event starting in 2 hours gives 7,200,000 minus 3,600,000,
                // or 3,600,000 ms.
                if (eventTable.getUserResponseState() < 2 &&
                        !eventTable.isGeofenceTriggered() &&
                        currentTime < eventTable.getStartAt() + 10800000L) {

                    Utils.printLog("Geofencing", "starting count down for event " + eventTable.getObjectId());

                    Utils.getEventTimerScheduler().restartEventStartTimer(eventTable.getObjectId(),
                            eventTable.getStartAt() - currentTime - 3600000L);
                }

                // Expiry is start plus 8 hours. An event that started 1 hour ago gets 28,800,000
                // minus 3,600,000, or 25,200,000 ms.
                Utils.getEventTimerScheduler().addEventExpireTimer(eventTable.getObjectId(),
                        eventTable.getStartAt() + 28800000L - currentTime);

                // For events hosted by someone else, the inviter, defaulting to the host, gets a
                // user row and chat room. A new event also gets an event message in that room.
                // Events hosted by the current user only refresh any open detail screen.
                String hostId = eventTable.getHostId();
                if (!eventTable.getHostId().equals(helper.getCurrentUserId())) {
                    if (inviter == null)
                        inviter = hostId;
                    UserTable inviterUserTable = helper.getUserById(inviter);
                    if (inviterUserTable == null) {
                        // When the inviter is not stored, its data is fetched from Firebase. The
                        // callback creates the user, chat room and recent entry, and adds the
                        // event message only when its mSubData is null.
                        helper.firebaseGetOtherUserInfo(inviter,
                                new FirebaseUserDataCallback(eventTable, existingEvent) {
                                    @Override
                                    public void onUserDataObtain(UserTable userTable) {
                                        DataHelper helper1 = getDataHelper();
                                        userTable.setContactOnly(false);
                                        userTable.setChatRoomId(StringUtils.createChatroomId(
                                                helper1.getCurrentUserId(), userTable.getObjectId()));
                                        helper1.createOrUpdateUser(userTable);
                                        helper1.firebaseListenOtherUserInfo(userTable.getObjectId());
                                        loadUserAvatar(userTable);
                                        ChatRoomTable chatRoomTable = ChatRoomTable.
                                                createChatRoomWithUser(userTable);
                                        helper1.createOrUpdateChatroom(chatRoomTable);
                                        if (mMapEventHandlerInterface != null)
                                            mMapEventHandlerInterface
                                                    .addChatroomToRecent(chatRoomTable);
                                        if (mSubData == null) {
                                            EventTable eventTable = (EventTable) mData;
                                            MessageTable messageTable = MessageUtils.
                                                    createEventMessage(eventTable,
                                                            userTable, isChattingWithChatroom(
                                                                    userTable.getChatRoomId()));
                                            sendMessageToChatHistory(userTable.getChatRoomId(),
                                                    messageTable, false);
                                            mMapEventHandlerInterface.onMessageReceived(messageTable);
                                            if (userTable.getChatRoomId().equals(mOpenAfterCreateId)) {
                                                Navigator.openFragment().chatHistory(mOpenAfterCreateId, true);
                                                mOpenAfterCreateId = null;
                                            }
                                        }
                                    }
                                });
                    } else {
                        // For a stored inviter, the avatar is fetched only when missing. A chat
                        // room is created once, the first time this inviter sends an event.
                        if (inviterUserTable.getAvatar() == null) {
                            loadUserAvatar(inviterUserTable);
                        }
                        inviterUserTable.setContactOnly(false);
                        helper.createOrUpdateUser(inviterUserTable);

                        // The chat message is posted only for events not seen before. A known
                        // event only refreshes the open chat or detail screen.
                        if (existingEvent == null) {
                            if (inviterUserTable.getChatRoomId() == null) {
                                inviterUserTable.setChatRoomId(StringUtils.createChatroomId(
                                        helper.getCurrentUserId(), inviterUserTable.getObjectId()));
                                helper.createOrUpdateUser(inviterUserTable);
                                helper.firebaseListenOtherUserInfo(inviterUserTable.getObjectId());
                                ChatRoomTable chatRoomTable = ChatRoomTable.createChatRoomWithUser(inviterUserTable);
                                helper.createOrUpdateChatroom(chatRoomTable);
                            }
                            MessageTable messageTable = MessageUtils.createEventMessage(eventTable,
                                    inviterUserTable,
                                    isChattingWithChatroom(inviterUserTable.getChatRoomId()));
                            sendMessageToChatHistory(inviterUserTable.getChatRoomId(), messageTable, false);
                            mMapEventHandlerInterface.onMessageReceived(messageTable);
                            if (inviterUserTable.getChatRoomId().equals(mOpenAfterCreateId)) {
                                Navigator.openFragment().chatHistory(mOpenAfterCreateId, true);
                                mOpenAfterCreateId = null;
                            }
                        } else {
                            checkToUpdateEventDetail(eventTable, inviterUserTable);
                        }
                    }
                } else {
                    checkToUpdateEventDetail(eventTable, null);
                }

                // Opens the detail screen when this event was the pending target, for example
                // after ON_EVENT_CREATE_SUCCESS or a notification intent.
                if (eventTable.getObjectId().equals(mOpenAfterCreateId)) {
                    Navigator.openFragment().eventDetail(mOpenAfterCreateId, true);
                    mOpenAfterCreateId = null;
                }
                // Event info and messages are listened to for every loaded event. Messages start
                // from the stored load time, so comments already loaded are not fetched again.
                helper.firebaseAddEventInfoListener(eventTable.getObjectId());
                helper.firebaseAddEventMessageListener(eventTable.getObjectId(),
                        eventTable.getMessageLoadTime());
                break;
            }

            // obj is the new event id. The creation screen is popped, and the id is stored so
            // ON_EVENT_DATA_LOADED opens its detail once Firebase delivers the data.
            case Const.ON_EVENT_CREATE_SUCCESS: {
                String eventId = (String) message.obj;
                Utils.printLog("CreateEvent", "Event " + eventId + " is successfully created");

                DataHelper helper = getDataHelper();
                helper.firebaseAddEventListener(eventId, null);

                Utils.dismissProgressDialog();

                Navigator.fragment().pop();

                mOpenAfterCreateId = eventId;

                break;
            }

            // obj is a JSON array of event ids as text. Each id gets a full Firebase listener. A
            // malformed payload is only printed and otherwise ignored.
            case Const.ON_BACKEND_RETRIEVE_EVENT_SUCCESS:
                try {
                    String data = (String) message.obj;
                    Utils.printLog("RetrieveEvent", "retrieve event data = " + data);

                    JSONArray eventArray = new JSONArray(data);

                    DataHelper helper = getDataHelper();
                    for (int i = 0; i < eventArray.length(); i++) {
                        String id = eventArray.getString(i);
                        helper.firebaseAddEventListener(id, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // obj is an Object[] holding the meet id, the state code as Integer, the host id, the
            // participator id and the chat room id. An unknown meet that is already dead only has
            // its user node removed. Otherwise a new row is built with created, started and
            // updated times of now.
            case Const.ON_NEW_MEET: {
                Object[] objects = (Object[]) message.obj;
                final String meetId = (String) objects[0];
                MeetState state = MeetState.find(((Integer) objects[1]).intValue());
                String hostId = (String) objects[2];
                String participatorId = (String) objects[3];
                String chatroomId = (String) objects[4];

                DataHelper helper = Utils.getDataHelper();

                // A stored meet means this is a repeat notification of a meet this device already
                // holds.
                MeetTable meetTable = helper.getMeetById(meetId);

                // For a known meet, only a change to a dead state is acted on, and it is handed to
                // ON_DELETE_MEET. All other repeats are ignored.
                if (meetTable != null) {
                    if (!meetTable.getState().isDead() && state.isDead()) {
                        sendMessage(Const.ON_DELETE_MEET, meetId, state);
                    }
                    break;
                }

                Utils.printLog("Meet", "Creating new meet id = " + meetId);
                if (state.isDead()) {
                    helper.firebaseRemoveUserMeetNode(meetId);
                    break;
                }

                // All three timestamps use the local receive time. addRunningMeet and
                // checkExistingEvents measure expiry from startedAt.
                MeetTable newMeetTable = new MeetTable();
                Date currentTime = new Date();
                newMeetTable.setObjectId(meetId);
                newMeetTable.setHost(hostId);
                newMeetTable.setParticipator(participatorId);
                newMeetTable.setPaused(false);
                newMeetTable.setActive(true);
                newMeetTable.setCreatedAt(currentTime);
                newMeetTable.setStartedAt(currentTime);
                newMeetTable.setUpdatedAt(currentTime);
                newMeetTable.setState(state);

                helper.firebaseMeetListen(meetId);

                String otherUserId = newMeetTable.
                        getOtherUserObjectId(helper.getCurrentUserId());
                UserTable user = helper.getUserById(otherUserId);

                // With no stored user, a placeholder is saved right away and the meet is stored
                // only in the Firebase callback. The callback also posts the invite system message
                // and may open the chat.
                if (user == null) {
                    user = new UserTable();
                    user.setObjectId(otherUserId);
                    user.setMeetId(meetId);
                    user.setChatRoomId(chatroomId);

                    helper.firebaseGetOtherUserInfo(user.getObjectId(),
                            new FirebaseUserDataCallback(newMeetTable) {
                                @Override
                                public void onUserDataObtain(UserTable userTable) {
                                    userTable.setContactOnly(false);
                                    userTable.setMeetId(meetId);
                                    userTable.setChatRoomId(chatroomId);
                                    DataHelper helper1 = getDataHelper();
                                    helper1.createOrUpdateUser(userTable);
                                    if (helper1.getChatroomById(chatroomId) == null) {
                                        helper1.createOrUpdateChatroom(
                                                ChatRoomTable.createChatRoomWithUser(userTable));
                                    }
                                    loadUserAvatar(userTable);
                                    MeetTable meetTable = (MeetTable) mData;
                                    helper1.createOrUpdateMeet((MeetTable) mData);

                                    if (meetTable.getHost().
                                            equals(userTable.getObjectId())) {
                                        helper1.firebaseListenOtherLocationOnce(
                                                userTable.getObjectId());
                                        createMeetRelatedSystemMessage(userTable,
                                                String.format(getString(R.string.meet_received),
                                                        userTable.getName()),
                                                SystemMessageCategory.INVITE);
                                    } else {
                                        createMeetRelatedSystemMessage(userTable,
                                                getString(R.string.meet_created),
                                                SystemMessageCategory.INVITE);
                                        if (meetTable.getObjectId().
                                                equals(mOpenAfterCreateId)) {
                                            Navigator.openFragment().chatHistory(userTable
                                                    .getChatRoomId(), true);
                                            mOpenAfterCreateId = null;
                                        }
                                    }
                                }
                            });
                    helper.createOrUpdateUser(user);
                    break;
                }

                // A known user without an avatar is synced from the backend, and the meet id is
                // passed along.
                if (user.getAvatar() == null) {
                    helper.backendSyncUser(otherUserId, meetId);
                }

                // Each user holds one meet, and ids are compared as numbers. With a stored meet
                // "105", an incoming "104" is ignored, while "106" deletes 105 and its user node
                // before taking its place. Both ids must parse as long.
                if (user.getMeetId() != null) {
                    if (Long.parseLong(user.getMeetId()) >= Long.parseLong(meetId)) {
                        break;
                    }
                    helper.delMeetByObjectId(user.getMeetId());
                    helper.firebaseRemoveUserMeetNode(user.getMeetId());
                }
                user.setMeetId(meetId);
                user.setContactOnly(false);
                user.setChatRoomId(chatroomId);
                helper.createOrUpdateUser(user);
                if (helper.getChatroomById(chatroomId) == null) {
                    helper.createOrUpdateChatroom(ChatRoomTable.createChatRoomWithUser(user));
                }
                helper.createOrUpdateMeet(newMeetTable);

                // When the other user hosts, this is a received invite: post the message and fetch
                // their location once. The code below runs only when the current user is the host.
                if (newMeetTable.getHost().equals(user.getObjectId())) {
                    createMeetRelatedSystemMessage(user,
                            String.format(getString(R.string.meet_received), user.getName()),
                            SystemMessageCategory.ACTIVE);
                    helper.firebaseListenOtherLocationOnce(user.getObjectId());
                    break;
                }

                createMeetRelatedSystemMessage(user,
                        getString(R.string.meet_created), SystemMessageCategory.ACTIVE);
                notifyChatHistoryMeetChange();

                // The host's pending invite expires after the full 30 minutes (1,800,000 ms),
                // since it was just created.
                getMeetTimerScheduler().addMeetPendingExpireTimer(
                        newMeetTable.getObjectId(), 1800000L);

                if (newMeetTable.getObjectId().equals(mOpenAfterCreateId)) {
                    Navigator.openFragment().chatHistory(user.getChatRoomId(), true);
                    mOpenAfterCreateId = null;
                }

                // Vibration is skipped while that chat is on screen or the app is in the
                // background.
                if (!isChattingWithChatroom(user.getChatRoomId()) &&
                        !MainApplication.isAppInBackground())
                    vibrate();
                break;
            }

            // obj is an Object[] holding the meet id and the final MeetState. A stored meet is
            // deleted and removed from the map and the running list. The system message is chosen
            // by the final state and whether the meet was pending or hosted by the current user.
            // An unknown meet only has its user node removed.
            case Const.ON_DELETE_MEET: {
                Object[] meetObject = (Object[]) message.obj;
                String meetId = (String) meetObject[0];
                MeetState meetState = (MeetState) meetObject[1];

                DataHelper helper = getDataHelper();
                MeetTable meetTable = helper.getMeetById(meetId);

                if (meetTable != null) {

                    boolean isPending = meetTable.getState().isPending();
                    helper.delMeetByObjectId(meetId);
                    UserTable user = helper.getUserById(meetTable.
                            getOtherUserObjectId(helper.getCurrentUserId()));

                    if (mMapEventHandlerInterface != null) {
                        mMapEventHandlerInterface.meetFinished(user.getObjectId(), meetId);
                    }
                    removeRunningMeet(meetTable.getObjectId(), user.getObjectId());
                    // A meet that was already dead locally gets no new message, which avoids
                    // announcing the same ending twice.
                    if (!meetTable.getState().isDead()) {

                        if (meetState.isPendingExpire()) {
                            createMeetRelatedSystemMessage(user,
                                    getString(R.string.meet_pending_expired),
                                    SystemMessageCategory.EXPIRE);
                        } else if (meetState.isExpire()) {
                            createMeetRelatedSystemMessage(user,
                                    String.format(getString(R.string.meet_expired),
                                            user.getName()),
                                    SystemMessageCategory.EXPIRE);
                        } else if (meetState.isFinished()) {
                            createMeetRelatedSystemMessage(user,
                                    getString(R.string.meet_finished),
                                    SystemMessageCategory.COMPLETE);
                        } else if (meetState.isDeleted()) {
                            if (isPending) {
                                if (meetTable.getHost().equals(helper.getCurrentUserId())) {
                                    createMeetRelatedSystemMessage(user,
                                            getString(R.string.meet_cancelled),
                                            SystemMessageCategory.DELETE);
                                } else {
                                    createMeetRelatedSystemMessage(user,
                                            String.format(getString(
                                                    R.string.meet_invitee_cancelled),
                                                    user.getName()), SystemMessageCategory
                                                    .DELETE);
                                }
                            } else {

                                createMeetRelatedSystemMessage(user,
                                        getString(R.string.meet_deleted), SystemMessageCategory
                                                .DELETE);
                            }
                        } else if (meetState.isDeclined()) {
                            if (meetTable.getHost().equals(helper.getCurrentUserId())) {
                                createMeetRelatedSystemMessage(user,
                                        String.format(getString(R.string.meet_invitee_decline),
                                                user.getName()),
                                        SystemMessageCategory.DELETE);
                            } else {
                                createMeetRelatedSystemMessage(user,
                                        String.format(getString(R.string.meet_decline),
                                                user.getName()),
                                        SystemMessageCategory.DELETE);
                            }
                        }
                        notifyChatHistoryMeetChange();
                    }
                    dismissProgressDialog();
                    mLocationAgent.adjust();
                    break;
                }
                // Reached only when no local meet exists. The Firebase user-meet node is removed
                // so the notification is not delivered again.
                helper.firebaseRemoveUserMeetNode(meetId);
                break;
            }

            // obj is an Object[] holding the chat room id and the remote read time as Long. When
            // the local last message is newer, that timestamp is pushed as the read time. A room
            // not yet created, of type 0, listens for messages from time 0, and other rooms from
            // their last load. Unknown rooms get a room listener.
            case Const.ON_NEW_CHAT: {
                DataHelper helper = getDataHelper();
                Object[] data = (Object[]) message.obj;
                String chatroomId = (String) data[0];
                long readTime = (Long) data[1];
                ChatRoomTable chatRoomTable = helper.getChatroomById(chatroomId);
                if (chatRoomTable != null) {
                    // For example, a remote read time of 1000 and a local last message of 1500
                    // pushes 1500.
                    if (chatRoomTable.getLastMessageTimestamp() > readTime) {
                        readTime = chatRoomTable.getLastMessageTimestamp();
                        helper.firebaseUpdateChatroomReadtime(chatroomId, readTime);
                    }
                    if (!chatRoomTable.isChatRoomCreated() && chatRoomTable.getType() == 0) {
                        helper.firebaseAddChatroomMessageListener(chatRoomTable.getId(), 0L);
                        chatRoomTable.setIsChatRoomCreated(true);
                        helper.createOrUpdateChatroom(chatRoomTable);
                    } else {
                        helper.firebaseAddChatroomMessageListener(chatRoomTable.getId(),
                                chatRoomTable.getLastLoadTimestamp());
                    }
                    helper.firebaseChangeChatroomListener(chatRoomTable.getId());
                    if (chatRoomTable.getOtherUserId() != null) {
                        helper.firebaseListenOtherUserInfo(chatRoomTable.getOtherUserId());
                    }
                } else {
                    helper.firebaseAddChatroomListener(chatroomId, readTime);
                }
                Utils.printLog("Chatroom", "new chatroom info id = " + chatroomId);
                break;
            }

            // obj is the created GsonChatRoom. Its id is kept so the room opens once loaded. If
            // the room is already stored and no chat screen is open, it opens now.
            case Const.ON_BACKEND_CHAT_ROOM_CREATE_SUCCESS: {
                Utils.dismissProgressDialog();
                checkToCloseContactFragment();
                GsonChatRoom chatroom = (GsonChatRoom) message.obj;
                mOpenAfterCreateId = chatroom.getRoomId();
                Utils.printLog("Chatroom", "mOpenAfterCreateId = " + mOpenAfterCreateId);
                ChatRoomTable chatRoomTable = Utils.getDataHelper().getChatroomById(chatroom.getRoomId());
                if (chatRoomTable != null && Navigator.fragment().find("FRAGMENT_CHAT_HISTORY") == null) {
                    Navigator.openFragment().chatHistory(chatRoomTable.getId(), true);
                }
                break;
            }

            // obj is the room's info. A stored room takes the new active and pending user lists
            // and is marked created, and an open chat on it gets ON_CHAT_ROOM_CREATED the first
            // time. A new room is stored as shown on recent. Either way a GroupChatUserRunnable is
            // queued with mHandler for the member lists.
            case Const.ON_CHAT_ROOM_INFO_LOADED: {
                DataHelper helper = getDataHelper();
                ChatRoomTable chatRoomTable = (ChatRoomTable) message.obj;
                ChatRoomTable existingChatRoom = helper.getChatroomById(chatRoomTable.getId());
                Utils.printLog("Chatroom", "chatroom info loaded for " + chatRoomTable.getId()
                        + ", type = " + chatRoomTable.getType());
                if (existingChatRoom != null) {
                    if (!existingChatRoom.isChatRoomCreated()) {
                        existingChatRoom.setIsChatRoomCreated(true);
                        if (isChattingWithChatroom(chatRoomTable.getId())) {
                            Message message1 = new Message();
                            message1.what = Const.ON_CHAT_ROOM_CREATED;
                            message1.obj = existingChatRoom.getId();
                            sendMessageToFragments(message1);
                        }
                    }
                    existingChatRoom.setActiveUsers(chatRoomTable.getActiveUsers());
                    existingChatRoom.setPendingUsers(chatRoomTable.getPendingUsers());
                    helper.createOrUpdateChatroom(existingChatRoom);
                    chatRoomTable = existingChatRoom;
                } else {
                    chatRoomTable.setIsShownOnRecent(true);
                    helper.createOrUpdateChatroom(chatRoomTable);
                }
                if (chatRoomTable.getOtherUserId() != null) {
                    helper.firebaseListenOtherUserInfo(chatRoomTable.getOtherUserId());
                }
                helper.firebaseChangeChatroomListener(chatRoomTable.getId());
                // The stored instance replaces the incoming one above, so the runnable works on
                // the merged row.
                ThreadUtils.addRunnable(new GroupChatUserRunnable(mHandler, chatRoomTable,
                        chatRoomTable.getActiveUsers(), chatRoomTable.getPendingUsers()));
                break;
            }

            // obj is an Object[] holding the room id and the active and pending user strings. They
            // are saved on the stored room, and the unchanged message is forwarded only when that
            // room's chat is on screen.
            case Const.ON_CHAT_ROOM_USER_CHANGED: {
                Object[] result = (Object[]) message.obj;
                String chatroomId = (String) result[0];
                String activeUsers = (String) result[1];
                String pendingUsers = (String) result[2];
                ChatRoomTable chatRoomTable = Utils.getDataHelper().getChatroomById(chatroomId);
                if (chatRoomTable != null) {
                    chatRoomTable.setActiveUsers(activeUsers);
                    chatRoomTable.setPendingUsers(pendingUsers);
                    Utils.getDataHelper().createOrUpdateChatroom(chatRoomTable);
                    if (isChattingWithChatroom(chatroomId)) {
                        dismissProgressDialog();
                        sendMessageToFragments(message);
                    }
                }
                break;
            }

            // obj is an Object[] holding the room id and a Boolean muted flag. Notifications are
            // stored as the inverse of muted, shown in the open chat, and written to Firebase.
            case Const.ON_CHAT_ROOM_MUTE_COMPLETE: {
                Object[] result = (Object[]) message.obj;
                String chatroomId = (String) result[0];
                boolean isMuted = (Boolean) result[1];
                DataHelper helper = getDataHelper();
                ChatRoomTable table = helper.getChatroomById(chatroomId);
                if (table != null) {
                    table.setNotificationEnabled(!isMuted);
                    helper.createOrUpdateChatroom(table);
                    if (isChattingWithChatroom(chatroomId)) {
                        ChatHistoryFragment f = Navigator.fragment()
                                .find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
                        f.onNotificationChange(!isMuted);
                    }
                    helper.firebaseChangeChatroomNotification(chatroomId, !isMuted);
                }
                break;
            }

            // obj is the room id. Listeners, the Firebase node and the row are removed, and an
            // open chat on that room is force-closed. A leave system message is created, then all
            // of the room's messages are cleared.
            case Const.ON_CHAT_ROOM_LEAVE_COMPLETE: {
                String chatroomId = (String) message.obj;
                DataHelper helper = getDataHelper();
                helper.firebaseClearChatroomListener(chatroomId);
                helper.firebaseRemoveChatroomNode(chatroomId);
                helper.deleteChatroomById(chatroomId);
                Utils.dismissProgressDialog();
                if (mMapEventHandlerInterface != null) {
                    mMapEventHandlerInterface.removeChatroomFromRecent(chatroomId);
                }
                if (isChattingWithChatroom(chatroomId)) {
                    ChatHistoryFragment chatHistoryFragment = Navigator.fragment()
                            .find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
                    if (chatHistoryFragment != null) {
                        chatHistoryFragment.forceClose();
                        super.onBackPressed();
                        Navigator.fragment().pop();
                    }
                }
                MessageUtils.createSystemMessage(chatroomId,
                        String.format(getString(R.string.group_leave_system_message),
                                helper.getCurrentUserName()),
                        SystemMessageCategory.DELETE.toString(), false);
                helper.clearChatRoomMessages(chatroomId);
                break;
            }

            // obj is an Object[] holding the room id and the invited phone numbers. Numbers of
            // stored users are shown by name and others as the raw number. For example, a known
            // user and one unknown number give the name and that number in the invite message.
            case Const.ON_CHAT_ROOM_INVITE_SUCCESS: {
                Object[] results = (Object[]) message.obj;
                String chatroomId = (String) results[0];
                if (isChattingWithChatroom(chatroomId)) {
                    ChatHistoryFragment chatHistoryFragment = Navigator.fragment()
                            .find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
                    if (chatHistoryFragment != null) {
                        chatHistoryFragment.closeContactFragment();
                    }
                }
                ArrayList<String> userPhoneList = (ArrayList<String>) results[1];
                List<String> convertedStringList = new ArrayList<>();
                DataHelper helper = getDataHelper();
                for (String userPhone : userPhoneList) {
                    UserTable user = helper.getUserByPhone(userPhone);
                    if (user != null) {
                        convertedStringList.add(user.getName());
                    } else {
                        convertedStringList.add(userPhone);
                    }
                }
                String inviteString = String.format(getString(R.string.group_invite_system_message),
                        helper.getCurrentUserName(),
                        StringUtils.convertNameListToString(convertedStringList));
                MessageUtils.createSystemMessage(chatroomId, inviteString,
                        SystemMessageCategory.INVITE.toString(), false);
                loadNewMessages();
                break;
            }

            // obj is an Object[] holding the event id and the inviter id. A stored event only
            // refreshes its info listener. An unknown one gets the full listener, which carries
            // the inviter on to ON_EVENT_DATA_LOADED.
            case Const.ON_NEW_EVENT: {
                Object[] results = (Object[]) message.obj;
                String eventId = (String) results[0];
                String inviter = (String) results[1];
                Utils.printLog("Event", "Event " + eventId + " received");
                DataHelper dataHelper = getDataHelper();
                if (dataHelper.getEventById(eventId) != null) {
                    dataHelper.firebaseAddEventInfoListener(eventId);
                } else {
                    dataHelper.firebaseAddEventListener(eventId, inviter);
                }
                break;
            }

            case Const.ON_EVENT_EDIT_SUCCESS:
                Utils.dismissProgressDialog();
                sendMessageToFragments(message);
                break;

            // obj is the changed EventTable. It is applied only to a stored event. Local fields
            // and participant lists are copied over, because the lists change only through
            // ON_EVENT_DATA_PARTICIAPTOR_CHANGE. The alarm notification is then rebuilt and the
            // start and expiry timers restarted with the same arithmetic as ON_EVENT_DATA_LOADED.
            case Const.ON_EVENT_DATA_INFO_CHANGE: {
                EventTable eventTable = (EventTable) message.obj;

                EventTable existingEvent = getDataHelper().getEventById(eventTable.getObjectId());

                if (existingEvent != null) {
                    Utils.printLog("CreateEvent", "Event " + eventTable.getObjectId() + " existed");
                    if (existingEvent.getCoverImg() != null && existingEvent.getCoverUrl().equals(
                            eventTable.getCoverUrl())) {
                        eventTable.setCoverImg(existingEvent.getCoverImg());
                    }
                    eventTable.setIsShownOnRecent(existingEvent.isShownOnRecent());
                    eventTable.setIsSaveToMap(existingEvent.isSavedToMap());
                    eventTable.setUserResponseState(existingEvent.getUserResponseState());
                    eventTable.setIsGeofenceTriggered(existingEvent.isGeofenceTriggered());
                    eventTable.setHasUserResponse(existingEvent.hasUserResponse());
                    eventTable.setMessageReadTime(existingEvent.getMessageReadTime());
                    eventTable.setMessageLoadTime(existingEvent.getMessageLoadTime());
                    eventTable.setAcceptUserList(existingEvent.getAcceptUserList());
                    eventTable.setDeclineUserList(existingEvent.getDeclineUserList());
                    eventTable.setNoResponseUserList(existingEvent.getNoReponseUserList());

                    NotificationUtils.removeEventAlarmNotification(this, eventTable);
                    NotificationUtils.createEventAlarmNotification(this, eventTable);
                    getDataHelper().createOrUpdateEvent(eventTable);
                    long currentTime = new Date().getTime();

                    if (eventTable.getUserResponseState() < 2 &&
                            !eventTable.isGeofenceTriggered() &&
                            currentTime < eventTable.getStartAt() + 10800000L) {

                        Utils.printLog("Geofencing", "starting count down for event " + eventTable.getObjectId());

                        Utils.getEventTimerScheduler().restartEventStartTimer(eventTable.getObjectId(),
                                eventTable.getStartAt() - currentTime - 3600000L);
                    }

                    Utils.getEventTimerScheduler()
                            .restartEventExpireTimer(eventTable.getObjectId(),
                                    eventTable.getStartAt() + 28800000L - currentTime);
                    checkToUpdateEventDetail(eventTable, null);
                }
            }
            break;

            // obj is an Object[] holding the event with new participant lists and the affected
            // users. Users are merged first, then only the three lists are copied onto the stored
            // event and any open detail is refreshed.
            case Const.ON_EVENT_DATA_PARTICIAPTOR_CHANGE: {
                Object[] objects = (Object[]) message.obj;
                EventTable eventTable = (EventTable) objects[0];
                ArrayList<UserTable> userList = (ArrayList<UserTable>) objects[1];

                for (UserTable user : userList) {
                    checkAndUpdateUserTable(user);
                }

                EventTable existingEvent = getDataHelper().getEventById(eventTable.getObjectId());
                if (existingEvent != null) {
                    existingEvent.setAcceptUserList(eventTable.getAcceptUserList());
                    existingEvent.setDeclineUserList(eventTable.getDeclineUserList());
                    existingEvent.setNoResponseUserList(eventTable.getNoReponseUserList());
                    getDataHelper().createOrUpdateEvent(existingEvent);
                    checkToUpdateEventDetail(existingEvent, null);
                }

            }
            break;

            case Const.ON_EVENT_ADD_COMMENT_COMPLETE:
                Utils.dismissProgressDialog();
                ThreadUtils.addRunnable(new ParseCommentRunnable((String) message.obj));
                break;

            // obj is the new comment. Its timestamp becomes the event's message load time, so
            // later listeners resume after it. The map is told, and an open detail screen for the
            // same event adds the comment. Comments for events not stored locally are dropped.
            case Const.ON_EVENT_NEW_COMMENT: {
                EventCommentTable eventCommentTable = (EventCommentTable) message.obj;

                EventTable eventTable = getDataHelper().getEventById(eventCommentTable.getEventId());
                if (eventTable != null) {
                    eventTable.setMessageLoadTime(eventCommentTable.getTimeStamp());
                    getDataHelper().createOrUpdateEvent(eventTable);
                    mMapEventHandlerInterface.onEventNewComment(eventCommentTable.getEventId());
                    EventDetailFragment
                            eventDetailFragment = (EventDetailFragment)
                            Navigator.fragment().find("FRAGMENT_EVENT_DETAIL");
                    if (eventDetailFragment != null && eventDetailFragment.getDisplayEventId().equals(eventCommentTable.getEventId())) {
                        eventDetailFragment.addComments(eventCommentTable);
                    }
                }
            }
            break;

            case Const.ON_RECEIVE_MEET_STATE_CHANGE: {
                Object[] results = (Object[]) message.obj;

                String meetId = (String) results[0];
                Integer code = (Integer) results[1];

                MeetTable currentMeet = getDataHelper().getMeetById(meetId);
                // Only forward transitions are applied: the code must exceed the current state id.
                // A pending meet is accepted through initiateNewMeet; one that turns dead is left
                // to its entry's state (ON_DELETE_MEET). MEET itself is left to
                // ON_RECEIVE_MEET_MET.
                if (currentMeet != null && code > currentMeet.getState().getId()) {
                    if (currentMeet.getState().isPending()) {
                        if (!MeetState.find(code).isDead()) {
                            initiateNewMeet(meetId, code);
                        }
                    } else if (currentMeet.getState().getId() <
                            code && code != MeetState.MEET.getId()) {
                        updateMeetState(currentMeet, MeetState.find(code));
                    }
                    notifyChatHistoryMeetChange();
                }
                break;
            }

            // obj is an Object[] holding the user id, the location string and the update time as
            // Long. Unlike ON_RECEIVE_LOCATION_CHANGE there is no freshness check. The stored user
            // always takes this location, and the map shows the invite when the user's meet is
            // stored.
            case Const.ON_RECEIVE_INVITE_LOCATION: {
                Object[] result = (Object[]) message.obj;
                String objectId = (String) result[0];
                String stringLocation = (String) result[1];
                Date updateDate = new Date((Long) result[2]);

                DataHelper dataHelper = getDataHelper();
                if (stringLocation != null) {
                    UserTable user = dataHelper.getUserById(objectId);
                    if (user != null) {
                        String userMeetId = user.getMeetId();

                        user.setLocation(stringLocation);
                        user.setUpdatedAt(updateDate);
                        user.setMeetUpdateTime(updateDate);
                        user.setLocationUpdateTime(updateDate.getTime());

                        dataHelper.createOrUpdateUser(user);
                        MeetTable meetTable = dataHelper.getMeetById(userMeetId);
                        if (meetTable != null) {
                            mMapEventHandlerInterface.onInviteReceived(user, meetTable);
                            notifyChatHistoryMeetChange();
                            if (!isChattingWithChatroom(user.getChatRoomId()) &&
                                    !MainApplication.isAppInBackground()) {
                                vibrate();
                            }
                        }
                    }
                }
                break;
            }

            // obj has the same shape as the invite location. Updates about the current user, with
            // a null location, or not newer than the stored time are ignored. For example, a
            // stored time of 1000 and an update at 900 is dropped. For a running meet the location
            // then drives the next-state check for its current state.
            case Const.ON_RECEIVE_LOCATION_CHANGE: {
                MeetTable meetTable = null;
                Object[] result = (Object[]) message.obj;
                String objectId = (String) result[0];
                String stringLocation = (String) result[1];
                Date updateDate = new Date((Long) result[2]);
                DataHelper dataHelper = getDataHelper();

                if (stringLocation != null && !objectId.equals(dataHelper.getCurrentUserId())) {

                    Location location = LocationUtils.convertStringToLocation(stringLocation);
                    UserTable user = dataHelper.getUserById(objectId);

                    Utils.printLog("Event", "Handling Location for " + objectId + " new Location = " + stringLocation);
                    if (user != null && updateDate.getTime() > user.getLocationUpdateTime()) {
                        String userMeetId = user.getMeetId();
                        user.setLocation(stringLocation);
                        user.setUpdatedAt(updateDate);
                        user.setMeetUpdateTime(updateDate);
                        user.setLocationUpdateTime(updateDate.getTime());
                        dataHelper.createOrUpdateUser(user);

                        if (userMeetId != null)
                            meetTable = dataHelper.getMeetById(userMeetId);

                        // A running meet marked inactive is reactivated by the first fresh
                        // location before the state checks run.
                        if (meetTable != null && meetTable.getState().isRunning()) {
                            if (!meetTable.isActive()) {
                                meetTable.setActive(true);
                                dataHelper.createOrUpdateMeet(meetTable);
                                notifyChatHistoryMeetChange();
                            }

                            if (mMapEventHandlerInterface != null)
                                mMapEventHandlerInterface.updateOtherUserLocation(user);

                            if (meetTable.getState().isInitiating()) {
                                checkNextStateFromInitiating(meetTable, location);
                            } else if (meetTable.getState().isActive()) {
                                checkNextStateFromActive(meetTable, location);
                            } else if (meetTable.getState().isStart()) {
                                checkNextStateFromStart(meetTable, location);
                            }
                        }

                    }
                }

                break;
            }

            // obj is an Object[] holding the meet id and the delete time as Long. Meets already
            // met or dead are skipped. The finish timer runs until the delete time plus 5 minutes.
            // For example, a delete time 1 minute ago gives 240,000 ms.
            case Const.ON_RECEIVE_MEET_MET: {
                Object[] result = (Object[]) message.obj;

                String meetId = (String) result[0];
                long deleteDate = (Long) result[1];

                DataHelper helper = getDataHelper();

                MeetTable meetTable = helper.getMeetById(meetId);
                if (meetTable != null && !meetTable.getState().isMeet() &&
                        !meetTable.getState().isDead()) {

                    updateMeetState(meetTable, MeetState.MEET);
                    long deleteTime = deleteDate - new Date().getTime() + 300000L;
                    getMeetTimerScheduler().addMeetFinishTimer(meetId, deleteTime);
                    UserTable user = helper.getUserByMeetId(meetId);

                    if (user != null) {
                        StringBuffer meetTime = new StringBuffer();

                        Date eventUpdateTime = meetTable.getUpdatedAt();

                        SimpleDateFormat simpleDateFormat;
                        if (Utils.isDefault24HourFormat(this)) {
                            simpleDateFormat = new SimpleDateFormat("HH:mm");
                        } else {
                            simpleDateFormat = new SimpleDateFormat("h:mm aa");
                        }
                        String nowTime;
                        // updateMeetState just set updatedAt to now, so the time shown in the
                        // message is now plus 5 minutes, formatted as 24-hour or 12-hour to match
                        // the device setting.
                        if (eventUpdateTime != null) {
                            eventUpdateTime = new Date(eventUpdateTime.getTime() + 300000L);
                            nowTime = simpleDateFormat.format(eventUpdateTime);
                        } else {
                            nowTime = simpleDateFormat.format(new Date().getTime() + 300000L);
                        }
                        meetTime.append(nowTime);

                        createMeetRelatedSystemMessage(user,
                                String.format(getString(R.string.meet_met), user.getName(), meetTime),
                                SystemMessageCategory.ACTIVE);

                    }
                    notifyChatHistoryMeetChange();
                    notifyMapStateChange();
                }
                break;
            }

            // obj is an Object[] holding the meet id and a Boolean paused flag. It applies only to
            // running meets that are not met. The system message is posted only when the flag
            // actually changes, while the location listener and the agent adjustment follow every
            // report.
            case Const.ON_RECEIVE_MEET_PAUSE: {
                DataHelper helper = getDataHelper();
                Object[] result = (Object[]) message.obj;

                String meetId = (String) result[0];
                Boolean paused = (Boolean) result[1];

                MeetTable meet = helper.getMeetById(meetId);
                dismissProgressDialog();
                if (meet != null) {
                    boolean isPausing = meet.isPaused();
                    if (meet.getState().isRunning() && !meet.getState().isMeet()) {

                        UserTable user = helper.getUserByMeetId(meet.getObjectId());
                        meet.setPaused(paused);

                        // Pausing stops listening to the other user's location. The agent is
                        // re-adjusted once every running meet is paused.
                        if (paused) {
                            helper.createOrUpdateMeet(meet);
                            checkLocationWithPauseAdd();
                            if (!isPausing && user != null) {
                                createMeetRelatedSystemMessage(user,
                                        String.format(getString(R.string.meet_pause), user.getName()),
                                        SystemMessageCategory.PAUSE);
                            }
                            notifyChatHistoryMeetChange();
                            if (user != null)
                                helper.firebaseRemoveOtherUserLocationListener(user.getObjectId());
                        } else {
                            // On resume the time is recorded, location listening restarts, and the
                            // agent re-adjusts once no meet is paused.
                            meet.setLastResumeTime(new Date());
                            helper.createOrUpdateMeet(meet);
                            checkLocationWithPauseRemove();
                            if (isPausing && user != null) {
                                createMeetRelatedSystemMessage(user,
                                        getString(R.string.meet_resume), SystemMessageCategory.ACTIVE);
                            }
                            notifyChatHistoryMeetChange();
                            if (user != null)
                                helper.firebaseListenOtherLocation(user.getObjectId());
                        }

                    }
                }

                break;
            }

            case Const.ON_BACKEND_MEET_RESUMED:
                getDataHelper().firebaseMeetResume((String) message.obj);
                break;

            // obj is an Object[] holding the other user's app state name and the meet id. The
            // state is stored on that meet and the agent re-evaluates its update rate.
            case Const.ON_RECEIVE_OTHER_APPSTATE_CHANGE: {
                Object[] result = (Object[]) message.obj;
                AppState appState = AppState.find((String) result[0]);
                String meetId = (String) result[1];
                getDataHelper().setMeetAppState(meetId, appState);

                mLocationAgent.adjust();
                break;
            }

            // obj is the token currently stored remotely. When it differs from the local one, the
            // local token is cleared and TOKEN_ERROR is posted, which wipes data and shows the
            // token dialog.
            case Const.ON_RECEIVE_TOKEN_CHANGE: {
                String token = (String) message.obj;
                DataHelper helper = getDataHelper();
                if (!helper.getToken().equals(token)) {
                    helper.clearToken();
                    sendMessage(ErrorConstants.TOKEN_ERROR);
                }
                break;
            }

            // obj is an Object[] holding the MessageTable and the sender's location or null. The
            // message is stored and its room, the receiver id, is marked shown with the new load
            // time. Messages the current user sent stop there. Others update the sender and are
            // delivered to the map and any open chat.
            case Const.ON_RECEIVE_CHAT_MESSAGE: {
                Object[] result = (Object[]) message.obj;
                MessageTable msgTable = (MessageTable) result[0];
                String location = (String) result[1];
                DataHelper datahelper = getDataHelper();
                datahelper.createOrUpdateMessage(msgTable);
                Date now = new Date();
                String senderId = msgTable.getSender();
                ChatRoomTable chatRoomTable = datahelper.getChatroomById(msgTable.getReceiver());
                if (chatRoomTable != null) {
                    chatRoomTable.setLastLoadTimestamp(msgTable.getServerTimeStamp());
                    chatRoomTable.setIsShownOnRecent(true);
                    datahelper.createOrUpdateChatroom(chatRoomTable);
                }
                if (!senderId.equals(datahelper.getCurrentUserId())) {
                    UserTable userTable = datahelper.getUserById(senderId);
                    // An unknown sender gets a placeholder row and a backend sync, as does a
                    // contact-only user. Both stop being contact-only.
                    if (userTable == null) {
                        userTable = new UserTable(senderId);
                        userTable.setCreatedAt(now);
                        datahelper.backendSyncUser(senderId, null);
                    } else if (userTable.isContactOnly()) {
                        datahelper.backendSyncUser(senderId, null);
                    }
                    userTable.setLastActivityTime(now);
                    userTable.setUpdatedAt(now);
                    userTable.setContactOnly(false);
                    // Event messages carry the event id as content, so the event's Firebase
                    // listener is started from here.
                    if (msgTable.getType().isEvent()) {
                        datahelper.firebaseAddEventListener(msgTable.getContent(), null);
                    }
                    if (msgTable.getType().isSystem()) {
                        msgTable.setRead(true);
                        datahelper.createOrUpdateMessage(msgTable);
                    } else {
                        if (location != null) {
                            userTable.setLocation(location);
                            userTable.setLocationUpdateTime(msgTable.getServerTimeStamp());
                        }
                        datahelper.createOrUpdateUser(userTable);
                        mMapEventHandlerInterface.onMessageReceived(msgTable);
                    }
                    sendMessageToChatHistory(msgTable.getReceiver(), msgTable, true);
                }
                break;
            }

            // obj is an Object[] holding the user id and the new name. It applies only to stored
            // users and refreshes them on the map.
            case Const.ON_RECEIVE_OTHER_NAME_CHANGE: {
                Object[] objs = (Object[]) message.obj;
                String otherUid = (String) objs[0];
                String name = (String) objs[1];
                DataHelper dataHelper = getDataHelper();
                UserTable userTable = dataHelper.getUserById(otherUid);
                if (userTable != null) {
                    userTable.setName(name);
                    userTable.setUpdatedAt(new Date());
                    dataHelper.createOrUpdateUser(userTable);
                    notifyUserUpdated(userTable);
                }
                break;
            }

            // obj is an Object[] holding the user id and the avatar URL. The avatar is downloaded
            // only when the URL is present and differs from the stored one. The row is saved when
            // the download finishes in loadUserAvatar.
            case Const.ON_RECEIVE_OTHER_AVATAR_CHANGE: {
                Object[] objs = (Object[]) message.obj;
                String otherUid = (String) objs[0];
                String avatarUrl = (String) objs[1];
                DataHelper dataHelper = getDataHelper();
                UserTable userTable = dataHelper.getUserById(otherUid);
                if (userTable != null && avatarUrl != null
                        && (userTable.getAvatarUrl() == null || !userTable.getAvatarUrl().equals(avatarUrl))) {
                    userTable.setAvatarUrl(avatarUrl);
                    loadUserAvatar(userTable);
                }
                break;
            }

            // obj is the UserTable. Nothing happens without a current user. The current user's row
            // is replaced and its name pushed to Firebase. For other users, a stored row keeps its
            // meet id and stored location and takes the rest of the data. Listeners are notified
            // even when no stored row exists.
            case Const.ACTION_UPDATE_USER_DATA: {
                UserTable userTable = (UserTable) message.obj;
                String objectId = userTable.getObjectId();
                userTable.setUpdatedAt(new Date());

                DataHelper dataHelper = getDataHelper();
                if (dataHelper.getCurrentUserId() != null) {
                    if (dataHelper.getCurrentUserId().equals(userTable.getObjectId())) {

                        dataHelper.setCurrentUserTable(userTable);
                        dataHelper.firebaseSetUserName(userTable.getName());

                        notifyCurrentUserUpdated();
                    } else {
                        UserTable existUserTable = getDataHelper().getUserById(objectId);
                        if (existUserTable != null) {
                            userTable.setMeetId(existUserTable.getMeetId());
                            if (existUserTable.getLocation() != null) {
                                userTable.setLocation(existUserTable.getLocation());
                            }
                            existUserTable.copyData(userTable);
                            getDataHelper().createOrUpdateUser(existUserTable);
                        }

                        notifyUserUpdated(userTable);

                    }
                    dismissProgressDialog();
                }
            }
            break;

            // obj is the meet id. The meet is closed on the backend and locally as FINISHED. The
            // other user is found by meet id, or else from the meet's participants. The map is
            // told, a completion message posted and the meet removed from the running list before
            // the row is saved.
            case Const.ACTION_FINISH_MEET: {
                DataHelper helper = getDataHelper();
                String meetId = (String) message.obj;

                MeetTable meetTable = helper.getMeetById(meetId);
                if (meetTable != null) {
                    displayToast("Event Finished");
                    helper.backendfinishMeetSilent(meetId, MeetState.FINISHED);
                    updateMeetState(meetTable, MeetState.FINISHED);
                    UserTable meetUser = helper.getUserByMeetId(meetId);
                    String userObjectId = meetUser != null ? meetUser.getObjectId()
                            : meetTable.getOtherUserObjectId(helper.getCurrentUserId());

                    if (mMapEventHandlerInterface != null) {
                        mMapEventHandlerInterface.meetFinished(userObjectId, meetId);
                    }
                    UserTable user = helper.getUserByMeetId(meetId);
                    if (user == null)
                        user = helper.getUserById(meetTable.getOtherUserObjectId(helper.getCurrentUserId()));
                    createMeetRelatedSystemMessage(user,
                            getString(R.string.meet_finished), SystemMessageCategory.COMPLETE);
                    notifyChatHistoryMeetChange();
                    removeRunningMeet(meetId, user.getObjectId());

                    helper.createOrUpdateMeet(meetTable);
                }
                break;
            }

            // obj is the meet id. Only running meets that are not met expire. It marks the meet
            // EXPIRE locally and on the backend, removes it from the map and the running list, and
            // posts the expiry message.
            case Const.ACTION_EXPIRE_MEET: {
                DataHelper helper = getDataHelper();
                String meetId = (String) message.obj;
                MeetTable meetTable = helper.getMeetById(meetId);

                if (meetTable != null && meetTable.getState().isRunning() &&
                        !meetTable.getState().isMeet()) {
                    printLog("Event", "Event Expired");
                    updateMeetState(meetTable, MeetState.EXPIRE);
                    UserTable user = helper.getUserById(meetTable.getOtherUserObjectId(helper.getCurrentUserId()));

                    if (mMapEventHandlerInterface != null) {
                        mMapEventHandlerInterface.meetFinished(user.getObjectId(), meetId);
                    }
                    removeRunningMeet(meetTable.getObjectId(), user.getObjectId());

                    helper.backendfinishMeetSilent(meetId, MeetState.EXPIRE);

                    createMeetRelatedSystemMessage(user,
                            String.format(getString(R.string.meet_expired), user.getName()),
                            SystemMessageCategory.EXPIRE);
                    notifyChatHistoryMeetChange();
                }
                break;
            }

            case Const.ACTION_NOTIFY_SELF_UPDATED:
                notifyCurrentUserUpdated();
                break;

            // obj is the meet id. Only a pending invite hosted by the current user is expired. Its
            // row is deleted, and the backend is told PENDING_EXPIRE.
            case Const.ACTION_INVITE_PENDING_EXPIRED: {
                DataHelper helper = getDataHelper();
                String meetId = (String) message.obj;
                MeetTable meet = helper.getMeetById(meetId);

                if (meet != null && meet.getState().isPending() &&
                        meet.getHost().equals(helper.getCurrentUserId())) {

                    helper.delMeetByObjectId(meetId);
                    UserTable user = helper.getUserById(meet.getOtherUserObjectId(
                            helper.getCurrentUserId()));

                    if (mMapEventHandlerInterface != null) {
                        mMapEventHandlerInterface.meetFinished(user.getObjectId(), meetId);
                    }
                    removeRunningMeet(meet.getObjectId(), user.getObjectId());

                    helper.backendfinishMeetSilent(meetId, MeetState.PENDING_EXPIRE);

                    createMeetRelatedSystemMessage(user, getString(R.string.meet_pending_expired),
                            SystemMessageCategory.EXPIRE);

                    notifyChatHistoryMeetChange();
                }
                break;
            }

            // obj is the event id. The map marks the event started, and a stored event gets a
            // geofence through the location agent.
            case Const.ACTION_EVENT_STARTED: {
                String eventId = (String) message.obj;
                Utils.printLog("EventTimer", "event " + eventId + " started");
                mMapEventHandlerInterface.onEventStarted(eventId);
                EventTable eventTable = Utils.getDataHelper().getEventById(eventId);
                if (eventTable != null)
                    mLocationAgent.createGeoFence(this, eventTable);
                break;
            }

            // obj is the event id. The event is removed from the map, its listeners and user node
            // are dropped, and its row is deleted.
            case Const.ACTION_EVENT_EXPIRED: {
                String eventId = (String) message.obj;
                notifyMapEventRemove(eventId);
                getDataHelper().firebaseRemoveEventListeners(eventId);
                getDataHelper().firebaseRemoveUserEventNode(eventId);
                getDataHelper().delEventById(eventId);
                break;
            }

            case Const.FIREBASE_CONNECTION_CHANGED: {
                boolean isEnabled = (Boolean) message.obj;
                break;
            }

            default:
                break;
        }

        return false;
    }

    public void addChatRoomToRecent(ChatRoomTable chatRoomTable) {
        mMapEventHandlerInterface.addChatroomToRecent(chatRoomTable);
    }

    /**
     * A message for the chat on screen is handed to that fragment, and is first marked read and
     * saved when setRead is true. Otherwise the phone vibrates while the app is in the foreground.
     */
    private void sendMessageToChatHistory(String chatRoomId, MessageTable messageTable, boolean setRead) {
        if (isChattingWithChatroom(chatRoomId)) {
            if (setRead) {
                messageTable.setRead(true);
                Utils.getDataHelper().createOrUpdateMessage(messageTable);
            }
            ChatHistoryFragment f = Navigator.
                    fragment().find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
            f.receiveNewMessage(messageTable);
        } else {
            if (!MainApplication.isAppInBackground())
                vibrate();
        }
    }

    /**
     * The event is re-sent to fragments under code ON_EVENT_DATA_LOADED. Fragments receive a bare
     * EventTable as obj, while the activity's own case ON_EVENT_DATA_LOADED receives an Object[].
     */
    private void checkToUpdateEventDetail(EventTable eventTable, UserTable hostUserTable) {
        if ((hostUserTable != null && isChattingWithChatroom(hostUserTable.getChatRoomId())) ||
                Navigator.getFragmentManager().findFragmentByTag("FRAGMENT_EVENT_DETAIL") != null) {
            Message updateMessage = new Message();
            updateMessage.what = Const.ON_EVENT_DATA_LOADED;
            updateMessage.obj = eventTable;
            sendMessageToFragments(updateMessage);
        }
    }

    /**
     * Pops the contact picker if present, so creation results return to the screen beneath it.
     */
    private void checkToCloseContactFragment() {
        if (Navigator.fragment().find("FRAGMENT_ALL_CONTACT") != null) {
            Navigator.fragment().pop();
        }
    }

    /**
     * The download result arrives in a listener. A null result leaves the user untouched, and
     * otherwise the avatar is saved and the map refreshed.
     */
    private void loadUserAvatar(final UserTable user) {
        if (user != null) {
            getDataHelper().backendGetUserAvatar(user.getObjectId(), new UserAvatarResultListener() {
                @Override
                public void onResult(byte[] result) {
                    if (result != null) {
                        user.setAvatar(result);
                        user.setUpdatedAt(new Date());
                        getDataHelper().createOrUpdateUser(user);
                        notifyUserUpdated(user);
                    }
                }
            });
        }
    }

    /**
     * Sets 2 when the current user is in the comma-separated decline list, 1 when in the accept
     * list, else 0. Decline is checked first, so an id found in both lists gives 2.
     */
    private void checkUserPresentState(EventTable eventTable) {
        String currentUserId = getDataHelper().getCurrentUserId();
        if (eventTable.getDeclineUserList() != null) {
            String[] declineUsers = eventTable.getDeclineUserList().split(",");
            for (String declineUserId : declineUsers) {
                if (declineUserId.equals(currentUserId)) {
                    eventTable.setUserResponseState(2);
                    return;
                }
            }
        }

        if (eventTable.getAcceptUserList() != null) {
            String[] acceptUsers = eventTable.getAcceptUserList().split(",");
            for (String acceptUserId : acceptUsers) {
                if (acceptUserId.equals(currentUserId)) {
                    eventTable.setUserResponseState(1);
                    return;
                }
            }
        }

        eventTable.setUserResponseState(0);
    }

    public void notifyMapEventRemove(String eventId) {
        mMapEventHandlerInterface.onEventRemove(eventId);
    }

    public void removeEventFromMap(String eventId) {
        mMapEventHandlerInterface.removeEventFromMap(eventId);
    }

    public void addEventToRecentDrawer(EventTable eventTable) {
        mMapEventHandlerInterface.addEventToRecent(eventTable);
    }

    public String getRecentUserList() {
        MapEventFragment mapEventFragment = (MapEventFragment) Navigator.fragment().find("FRAGMENT_MAP");
        return mapEventFragment != null ? mapEventFragment.getRecentUserList() : null;
    }


    /**
     * Skips the current user. A stored user takes the new name, and the avatar URL only when a new
     * one is given. An unknown user is stored as a full user, not contact-only.
     */
    private void checkAndUpdateUserTable(UserTable user) {
        DataHelper helper = getDataHelper();
        if (!user.getObjectId().equals(helper.getCurrentUserId())) {
            UserTable existingUserTable = helper.getUserById(user.getObjectId());
            if (existingUserTable != null) {
                existingUserTable.setName(user.getName());
                if (user.getAvatarUrl() != null) {
                    existingUserTable.setAvatarUrl(user.getAvatarUrl());
                }

            } else {
                existingUserTable = user;
                user.setContactOnly(false);
            }
            helper.createOrUpdateUser(existingUserTable);
        }
    }

    /**
     * Runs only when no country code is stored. With both numbers stored, the prefix is the length
     * difference: "+441234567890" and "1234567890" give 13 minus 10, so "+44". Without the local
     * number, the suggested codes are matched as prefixes.
     */
    private void checkAndSetCountryCode() {
        DataHelper helper = Utils.getDataHelper();
        String countryCode = helper.readString("COUNTRY_CODE", null);
        String phoneNumberWithoutCountryCode = helper.readString("NO_COUNTRY_CODE_PHONE_NUMBER", null);
        if (countryCode == null || countryCode.length() == 0) {
            String phoneNumberWithCountryCode = helper.readString("PHONE_NUMBER", null);
            if (phoneNumberWithCountryCode != null) {
                if (phoneNumberWithoutCountryCode != null) {
                    int difference = phoneNumberWithCountryCode.length() - phoneNumberWithoutCountryCode.length();
                    countryCode = phoneNumberWithCountryCode.substring(0, difference);
                    Utils.printLog("CountryCode", "calculated Country Code by phone number " + countryCode);
                } else {
                    SuggestCountry suggestCountry = new SuggestCountry(this);
                    suggestCountry.load();

                    // Every code is checked and each match overwrites the previous one, so the
                    // last matching code in the list order wins.
                    for (String suggestCountryCode : suggestCountry.getCountryCodes()) {
                        suggestCountryCode = "+" + suggestCountryCode;
                        if (phoneNumberWithCountryCode.startsWith(suggestCountryCode)) {
                            countryCode = suggestCountryCode;
                            Utils.printLog("CountryCode", "calculated Country Code by SuggestCountry " + countryCode);
                        }
                    }
                }
                if (countryCode != null) {
                    helper.writeData("COUNTRY_CODE", countryCode);
                }
            }
        } else {
            Utils.printLog("CountryCode", "saved country code " + countryCode);
        }

    }

    /**
     * A fixed 500 ms vibration, used for arrivals that are not on screen.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }


    /**
     * True only when the chat history fragment exists, is visible and shows exactly this room id.
     */
    private boolean isChattingWithChatroom(String chatroomId) {

        ChatHistoryFragment f = Navigator.fragment()
                .find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
        return f != null && f.isVisible() && f.getCurrentDisplayChatroomId().equals(chatroomId);
    }

    /**
     * Builds a read system message that appears to come from the other user in their chat room.
     * The category is stored as its params. It needs the map interface, and vibrates unless that
     * chat is on screen, even in the background.
     */
    private void createMeetRelatedSystemMessage(UserTable user, String messageContent,
                                                SystemMessageCategory category) {
        Date currentTime = new Date();
        // The id is the user id followed by the current milliseconds, so two messages for one user
        // in the same millisecond would share an id.
        String id = user.getObjectId() + currentTime.getTime();
        MessageBuilder builder = new MessageBuilder()
                .setId(id).setContent(messageContent).setLocalTimeStamp(currentTime.getTime())
                .setSender(user.getObjectId()).setReceiver(user.getChatRoomId())
                .setType(MessageType.SYSTEM).setStatus(0).setParams(category.toString())
                .setRead(true);
        mMapEventHandlerInterface.onMessageReceived(builder.commitAndBuild());
        if (!isChattingWithChatroom(user.getChatRoomId()))
            vibrate();
    }

    public void updateUserBadge(String userId, String chatRoomId) {
        if (mMapEventHandlerInterface != null)
            mMapEventHandlerInterface.updateChatRoomBadge(userId, chatRoomId);
    }

    public void updateEventBadge() {
        if (mMapEventHandlerInterface != null)
            mMapEventHandlerInterface.refreshRecentDrawer();
    }

    /**
     * Iterates over a copy, so processors that add or remove themselves while handling a message
     * do not disturb the loop.
     */
    private void sendMessageToFragments(Message message) {
        if (mMessageProcessors.size() > 0) {
            List<Handler.Callback> processors = new ArrayList<Handler.Callback>();
            processors.addAll(mMessageProcessors);
            for (Handler.Callback callback : processors) {
                callback.handleMessage(message);
            }
        }
    }

    /**
     * Used when a pending meet moves forward. The meet gets the new state. When its user is
     * stored, it is added to running meets, the user's start and update times are set, and a
     * host-side or invitee-side acceptance message is posted. The spinner closes in every case.
     */
    private void initiateNewMeet(final String objectId, int code) {
        DataHelper helper = getDataHelper();
        MeetTable meet = helper.getMeetById(objectId);

        if (meet != null && !meet.getState().isDead()) {
            UserTable userResult = helper.getUserByMeetId(meet.getObjectId());

            updateMeetState(meet, MeetState.find(code));

            if (userResult != null) {
                addRunningMeet(meet.getObjectId(), userResult.getObjectId());
                userResult.setMeetUpdateTime(new Date());
                userResult.setMeetStartTime(new Date());

                helper.createOrUpdateUser(userResult);

                String messageContent;
                if (meet.getHost().equals(helper.getCurrentUserId())) {
                    messageContent = String.format(
                            getString(R.string.meet_invitee_accepted), userResult.getName());

                    createMeetRelatedSystemMessage(userResult, messageContent,
                            SystemMessageCategory.ACTIVE);
                } else {
                    messageContent = String.format(
                            getString(R.string.meet_accepted), userResult.getName());
                    createMeetRelatedSystemMessage(userResult, messageContent,
                            SystemMessageCategory.ACTIVE);
                }
            }
        }
        dismissProgressDialog();
    }

    /**
     * Wipes local data first, then shows the token dialog.
     */
    private void processTokenFail() {
        processRestartData();
        Utils.getDefaultDialog().showTokenErrorDialog();
    }

    /**
     * Stops the helper and all listeners, then clears stored data. Only the three tutorial flags
     * are saved and restored, so a returning user skips the tutorials. The map interface is
     * dropped, which later null checks rely on.
     */
    private void processRestartData() {
        DataHelper helper = getDataHelper();
        helper.destroy();
        helper.removeAllListeners();
        boolean isTutorialDone = helper.readBoolean("TUTORIAL_DONE");
        boolean isRecentDrawerTutorialComplete = helper.readBoolean
                ("KEY_RECENT_DRAWER_TUTORIAL_COMPLETE");
        boolean isTutorialComplete = helper.readBoolean("KEY_TUTORIAL_COMPLETE");

        helper.clearAllData();
        if (mMapEventHandlerInterface != null)
            mMapEventHandlerInterface.clearCacheData();

        helper.writeData("TUTORIAL_DONE", isTutorialDone);
        helper.writeData("KEY_RECENT_DRAWER_TUTORIAL_COMPLETE", isRecentDrawerTutorialComplete);
        helper.writeData("KEY_TUTORIAL_COMPLETE", isTutorialComplete);
        mMapEventHandlerInterface = null;
    }

    /**
     * Requires a live LocationAgent. The user is returned to phone onboarding with all local data
     * cleared.
     */
    public void startSignOut() {

        mLocationAgent.destroy();
        processRestartData();

        forceDismissProgressDialog();
        Navigator.openFragment().onBoardingPhone("");
    }

    private void notifyMapStateChange() {
        if (mMapEventHandlerInterface != null) {
            mMapEventHandlerInterface.startCheckUserState();
        }
    }


    /**
     * Moves an initiating meet to ACTIVE or START. Reaching ACTIVE also registers it as running.
     * Unlike the two methods below it compares against the cached location rather than
     * getCurrentLocation.
     */
    private void checkNextStateFromInitiating(MeetTable event, Location participatorLoc) {
        MeetState nextMeetState = mStateAlgorithem.
                getNextState(event, participatorLoc, getDataHelper().getLocation());

        if (nextMeetState.isActive()) {
            updateMeetState(event, MeetState.ACTIVE);
            addRunningMeet(event.getObjectId(),
                    event.getOtherUserObjectId(getDataHelper().getCurrentUserId()));
            getDataHelper().firebaseSetMeetActive(event.getObjectId());
            displayToast("Event active");
        } else if (nextMeetState.isStart()) {
            updateMeetState(event, MeetState.START);
            getDataHelper().firebaseSetMeetStart(event.getObjectId());
            displayToast("Event start");
        }
    }

    /**
     * From ACTIVE only START is accepted here.
     */
    private void checkNextStateFromActive(MeetTable event, Location participatorLoc) {
        MeetState nextMeetState = mStateAlgorithem.getNextState(event, participatorLoc, getCurrentLocation());
        if (nextMeetState.isStart()) {
            updateMeetState(event, MeetState.START);
            getDataHelper().firebaseSetMeetStart(event.getObjectId());
            displayToast("Event start");
        }
    }

    /**
     * MEET is not set here; the backend confirms it, and it comes back through
     * ON_RECEIVE_MEET_MET.
     */
    private void checkNextStateFromStart(MeetTable event, Location participatorLoc) {
        MeetState nextMeetState = mStateAlgorithem.getNextState(event,
                participatorLoc, getCurrentLocation());
        if (nextMeetState.isMeet()) {
            // The met state is not set locally. It is confirmed by the backend and arrives as
            // ON_RECEIVE_MEET_MET.
            getDataHelper().backendAutoMeet(event.getObjectId());
        }
    }


    /**
     * Shown once per install, because WIFI_NOTIFICATION is written before the dialog appears. It
     * is skipped after state save or while finishing.
     */
    private void startEventToDetectAccuracy(Location currentLocation) {

        if (!getDataHelper()
                .readBoolean("WIFI_NOTIFICATION") &&
                currentLocation.getAccuracy() >= REMIND_OPEN_WIFI_ACCURACY &&
                !isSavedCalled && !isFinishing()) {
            getDataHelper().writeData("WIFI_NOTIFICATION", true);
            Utils.getDefaultDialog().showWifiNotificationDialog();
        }
    }

    /**
     * Every state change also stamps updatedAt and resets the state count to 0 before saving. The
     * met-state finish timer is measured from this updatedAt.
     */
    private void updateMeetState(MeetTable event, MeetState meetState) {
        DataHelper helper = getDataHelper();
        event.setState(meetState);
        event.setUpdatedAt(new Date());
        event.setStateCount(0);
        helper.createOrUpdateMeet(event);
    }

    /**
     * The foreground or background value comes from MainApplication's tracking. onDestroy sends
     * disconnect through the other overload.
     */
    private void updateFirebaseAppState() {
        updateFirebaseAppState(MainApplication.isAppInBackground() ?
                AppState.background : AppState.foreground);
    }

    private void updateFirebaseAppState(AppState appState) {
        getDataHelper().firebaseSetUserAppState(appState);
    }


    /**
     * Called by LocationAgent. While meets run with Wi-Fi off, the fix's accuracy may prompt the
     * Wi-Fi dialog. The fix is always cached, and the map updates when registered. Firebase gets
     * the location only when notify is true.
     */
    @Override
    public void onLocationChanged(Location location, boolean notify) {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if (mRunningMeetIds.size() > 0) {
            if (!wifi.isWifiEnabled())
                startEventToDetectAccuracy(location);
        }

        getDataHelper().cacheLocation(location);


        if (mMapEventHandlerInterface != null) {
            mMapEventHandlerInterface.updateCurrentUserLocation();
            if (notify) {
                getDataHelper().firebaseSetLocation();
            }
        }

    }


    /**
     * Ignored before onboarding finishes, so toggling GPS during the tutorial never shows the
     * block.
     */
    @Override
    public boolean onGPSToggled(boolean isGpsOpen) {
        if (Navigator.isPostOnboarding())
            if (!isGpsOpen) {
                openNoGPSBlock();
            } else
                closeNoGPSBlock();

        return false;
    }


    /**
     * Both animation callbacks post codes that handleMessage forwards to fragments, so fragments
     * can react to the spinner's start and end.
     */
    @Override
    public void onProgressAnimationStart() {
        mHandler.sendEmptyMessage(Const.PROGRESS_DIALOG_ANIMATION_START);

    }

    @Override
    public void onProgressAnimationEnd() {
        mHandler.sendEmptyMessage(Const.PROGRESS_DIALOG_ANIMATION_DONE);
    }

    /**
     * Shows the status being sent to the selected meets.
     */
    public void startSendingStatusAnimation(String status) {
        Toast.makeText(this, getString(R.string.sending) + " " + status, Toast.LENGTH_SHORT).show();
    }

    public void sendStatusError(int errorCase, String errorMessage) {
        forceDismissProgressDialog();
        Utils.getDefaultDialog().showErrorDialog(errorMessage);
    }

    /**
     * Posted rather than dispatched directly, so fragments get ON_MAP_CLUSTER_COMPLETE after the
     * current work returns.
     */
    public void onMapClusterCompelete() {
        mHandler.sendEmptyMessage(Const.ON_MAP_CLUSTER_COMPLETE);
    }

    /**
     * Called by the map fragment. Until this runs, paths that use the map without a null check
     * must not be reached.
     */
    public void setMapEventInterface(MapEventHandlerInterface mapEventInterface) {
        this.mMapEventHandlerInterface = mapEventInterface;
    }

    /**
     * Tells an open chat history to reload its messages, for example after group invite messages
     * are created.
     */
    public void loadNewMessages() {

        ChatHistoryFragment fragment = Navigator.fragment().
                find("FRAGMENT_CHAT_HISTORY", ChatHistoryFragment.class);
        if (fragment != null)
            fragment.loadNewMessages();
    }

    /**
     * The place goes to the create-event screen when it exists, else to event detail.
     */
    @Override
    public void onPlaceSelected(CreateEventPlace place) {
        CreateEventFragment fragment = Navigator.fragment().find("FRAGMENT_CREATE_EVENT", CreateEventFragment.class);
        if (fragment != null)
            fragment.setSelectedPlace(place);
        else {
            EventDetailFragment eventDetailFragment = Navigator.fragment().find("FRAGMENT_EVENT_DETAIL", EventDetailFragment.class);
            if (eventDetailFragment != null)
                eventDetailFragment.setSelectedPlace(place);
        }
    }

    /**
     * The selection reaches only the create-event screen and is dropped when it is absent.
     */
    @Override
    public void onEventContactSelected(HashMap<String, String> selectedUsersMap) {
        CreateEventFragment fragment = Navigator.fragment().find("FRAGMENT_CREATE_EVENT", CreateEventFragment.class);
        if (fragment != null)
            fragment.setSelectedContact(selectedUsersMap);
    }

    /**
     * An empty grantResults means the request was cancelled, so only an explicit grant proceeds.
     * Location starts GPS listening, camera resumes cropping in settings, and contacts reload the
     * address book.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Const.LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationAgent.startListenGPS();
                    mLocationAgent.adjust();
                }

                break;
            }

            case Const.CAMERA_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SettingsFragment settingsFragment = (SettingsFragment) Navigator.fragment().
                            find("FRAGMENT_SETTING");

                    if (settingsFragment != null) {
                        settingsFragment.startCropping();
                    }
                }

                break;
            }

            case Const.CONTACT_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getAddressBook();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Stores the users returned by the contact check. Known users take the new name, activation
     * and avatar URL. Unknown ones are added as contact-only rows. The result is true only for a
     * non-empty array parsed without a JSONException.
     */
    private class CheckContactTask extends AsyncTask<JSONArray, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONArray... userArrays) {
            Boolean isConverted = false;
            try {
                JSONArray userArray = userArrays[0];
                Utils.printLog("backend", "converting " + userArray.length() + " users");
                Gson gson = new GsonBuilder().create();
                DataHelper helper = getDataHelper();
                if (userArray.length() > 0) {
                    for (int i = 0; i < userArray.length(); i++) {
                        // Each user object must contain an avatar.avatar object. A missing one
                        // throws JSONException, which ends the loop and leaves the remaining users
                        // unsaved.
                        String avatarUrl = userArray.getJSONObject(i)
                                .getJSONObject("avatar").getJSONObject("avatar").optString("url");

                        // On Android, optString returns the text null for a JSON null, so that
                        // text is turned into a real null.
                        if (avatarUrl.equals("null")) {
                            avatarUrl = null;
                        }

                        GsonUser user = gson.fromJson(userArray.get(i)
                                .toString(), GsonUser.class);
                        UserTable existingUser = helper.getUserById(user.getId());
                        if (existingUser != null) {
                            existingUser.setName(user.getName());
                            existingUser.setUserActivated(user.getActive());
                            existingUser.setAvatarUrl(avatarUrl);
                            helper.createOrUpdateUser(existingUser);
                        } else {
                            UserTable userTable = new UserTable();
                            userTable.setObjectId(user.getId());
                            userTable.setName(user.getName());
                            userTable.setPhone(user.getPhone());
                            userTable.setCreatedAt(new Date());
                            userTable.setContactOnly(true);
                            userTable.setUserActivated(user.getActive());
                            userTable.setAvatarUrl(avatarUrl);
                            helper.createOrUpdateUser(userTable);
                        }
                    }
                    isConverted = true;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isConverted;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    /**
     * Runs the database-heavy part of start-up off the main thread, then continues it on the main
     * thread in onPostExecute.
     */
    private class InitiateDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Loads the caches, marks messages still sending from an earlier session as failed,
            // and processes geofence entries collected while the app was closed.
            getDataHelper().precacheAllData();
            getDataHelper().markAllSendingMessageToFailed();
            checkAndMarkEventGeofencing();
            return null;
        }

        /**
         * Order matters. The self listener and recent data come first, then checkExistingEvents,
         * which needs the loaded caches and the map, then any pending notification intent. The
         * connectivity receiver is enabled and one-time event retrieval runs last.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            printLog("onCreate", "listening to self");
            getDataHelper().firebaseSelfListen();
            reloadRecentData();
            checkExistingEvents();
            processIntentAction();
            mNetworkConnReceiver.setEnabled(true);
            if (isNeedToRetrieveEvent) {
                Utils.getDataHelper().backendRetrieveEvent();
                isNeedToRetrieveEvent = false;
            }
        }
    }
}
