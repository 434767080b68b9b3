/*
 * Shows a screen that waits for location to become available and closes itself once it is. It
 * finishes with RESULT_OK when Utils.hasLocationAccessible passes on resume or on return from the
 * system location settings, or when the GPS or network provider is enabled while the screen is
 * resumed. The back button finishes with RESULT_CANCELED. All of these exits go through
 * finishActivity, which acts at most once, delays the finish and stops location updates.
 */
package com.zendenix.jink.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.zendenix.jink.R;
import com.zendenix.jink.components.location.Quality;
import com.zendenix.jink.utils.Utils;

public class NoGPSActivity extends Activity {

    /**
     * Registered in onCreate only to receive provider-enabled events; it is removed in
     * finishActivity and again in onDestroy.
     */
    private LocationListener mLocationListener;
    private boolean isActivityResume = false;
    /**
     * Set once by finishActivity, so repeated triggers do not post a second finish.
     */
    private boolean isFinishingActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nogps);

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    // Acts only while the screen is resumed. If the provider comes on while the
                    // screen is paused, the check in onResume handles it instead.
                    if (isActivityResume) {
                        setResult(Activity.RESULT_OK);
                        finishActivity();
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // If registration throws, the screen can still close through the checks in onResume and
        // onActivityResult.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    Quality.NONE.getInterval(),
                    Quality.NONE.getSmallestDisplacement(),
                    mLocationListener);
        } catch (RuntimeException e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActivityResume = true;

        if (Utils.hasLocationAccessible(this)) {
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActivityResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mLocationListener);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Utils.hasLocationAccessible(this)) {
            setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

    /**
     * synchronized makes the flag check and set a single step, so two triggers arriving close
     * together schedule only one finish.
     */
    private synchronized void finishActivity() {

        if (!isFinishingActivity) {
            isFinishingActivity = true;

            // Finish after a short delay and stop listening for location updates.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    finish();
                    NoGPSActivity.this
                            .overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            };
            // The finish runs 500 ms later with a fade transition, while location updates stop
            // right away.
            handler.postDelayed(runnable, 500);

            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mLocationListener);
        }
    }

    public void onClick(View view) {
        // Opens the system location settings with request code 1. onActivityResult rechecks access
        // on return, whatever the code or result.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
    }
}
