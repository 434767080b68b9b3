/*
 * Tracks Wi-Fi and mobile connectivity from connectivity broadcasts, but only after
 * setEnabled(true). Each broadcast updates one of two per-type flags, chosen by the network type
 * in its extras. Together the flags decide whether the app counts as online, which
 * getIsInternetAccessible reports, and a custom toast announces losing or regaining connectivity.
 * When the network in a broadcast is connected, Firebase is given the context and asked to
 * reconnect if FireBaseData reports no connection.
 */
package com.zendenix.jink.components.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.zendenix.jink.R;
import com.zendenix.jink.manager.FireBaseData;

public class NetworkConnReceiver extends BroadcastReceiver {
    boolean mWifiConnect = false;
    boolean mMobileConnect = false;
    /**
     * Starts true, so the app counts as online until a broadcast shows both link types down.
     */
    boolean mNetConnect = true;
	/**
	 * Cleared the first time both links are seen down; the reconnect branch needs it cleared, so a
	 * connect toast only follows an earlier disconnect.
	 */
	boolean mFirstDetect = true;
    /**
     * False by default, so all broadcasts are ignored until setEnabled(true).
     */
    boolean mEnabled = false;

    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;
    }
	
	public boolean getIsInternetAccessible(){
		return mNetConnect;
	}
	
	public void onReceive(Context context, Intent intent) {
        if (mEnabled) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 0 mobile, 1 Wi-Fi
            int NetType = intent.getExtras().getInt("networkType");
            boolean bWiFi = NetType == ConnectivityManager.TYPE_WIFI;
            boolean bMobile = NetType == ConnectivityManager.TYPE_MOBILE;

            // A null result marks that type down but skips the toast and the online-state update
            // below.
            NetworkInfo info = cm.getNetworkInfo(NetType);
            if (info == null) {
                if (bWiFi) {
                    mWifiConnect = false;
                } else if (bMobile) {
                    mMobileConnect = false;
                }
            } else {
                // Broadcasts for any other network type change nothing.
                if (bWiFi || bMobile) {
                    boolean bConnect = info.isConnected();
                    if (bWiFi) {
                        if (bConnect) {
                            mWifiConnect = true;
                            log("NetworkState", "Wi-Fi - CONNECTED");
                        } else {
                            mWifiConnect = false;
                            log("NetworkState", "Wi-Fi - DISCONNECTED");
                        }
                    } else if (bMobile) {
                        if (bConnect) {
                            mMobileConnect = true;
                            log("NetworkState", "Mobile - CONNECTED");
                        } else {
                            mMobileConnect = false;
                            log("NetworkState", "Mobile - DISCONNECTED");
                        }
                    }
                    // Example: Wi-Fi up, mobile down, then Wi-Fi drops; both flags are false, so
                    // the disconnect toast shows and mNetConnect becomes false. A later
                    // mobile-connected broadcast then meets the second branch and shows the
                    // connect toast. The disconnect toast repeats on each broadcast that leaves
                    // both links down.
                    if (!mWifiConnect && !mMobileConnect) {
                        customNetworkToast(context, false);
                        mNetConnect = false;
                        mFirstDetect = false;
                    } else if ((mWifiConnect || mMobileConnect) && !mNetConnect && !mFirstDetect) {
                        mNetConnect = true;
                        customNetworkToast(context, true);
                        mFirstDetect = false;
                    }
                    // Refers only to the network named in this broadcast, not to the combined
                    // state.
                    if (bConnect) {
                        Firebase.setAndroidContext(context);
                        if (!FireBaseData.isConnected()) {
                            FireBaseData.reconnect();
                        }
                    }
                }
            }
        }
	}
	public void log(String TAG, String message) {
		
	}
	
	/**
	 * Inflates the toast layout with no parent, picks the connected or disconnected string, and
	 * pins the toast along the bottom at full width with a long duration.
	 */
	private void customNetworkToast(Context context, boolean isConnnect) {
		// Setup the inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastlayout = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(context);
		TextView toastText = (TextView) toastlayout.findViewById(R.id.network_toast_text);
		if (isConnnect) {
			toastText.setText(context.getResources().getString(R.string.connect_internet_toast));
		} else {
			toastText.setText(context.getResources().getString(R.string.disconnect_internet_toast));
		}
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setView(toastlayout);
		toast.show();
	}

}
