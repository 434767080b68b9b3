// Stand-in for the Parse SDK's ParseInstallation: the current installation has an id (made once
// and kept in the app's preferences after Parse.initialize) and keeps what is put into it; the
// Parse server is gone, so saving makes no network call.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ParseInstallation {

    private static final String PREFS = "parse_installation";
    private static final String KEY_ID = "installationId";
    private static ParseInstallation sCurrent;

    private final String mInstallationId;
    private final Map<String, Object> mValues = new HashMap<>();

    private ParseInstallation(String installationId) {
        mInstallationId = installationId;
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            String id = null;
            SharedPreferences prefs = null;
            if (Parse.sContext != null) {
                prefs = Parse.sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                id = prefs.getString(KEY_ID, null);
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString(KEY_ID, id).apply();
                }
            }
            sCurrent = new ParseInstallation(id);
        }
        return sCurrent;
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    public synchronized void put(String key, Object value) {
        mValues.put(key, value);
    }

    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    /** Nothing to send to: the values stay in memory. */
    public void saveInBackground() {
    }
}
