// Stand-in for the Parse SDK's entry point: its server is gone, so initialize() only keeps the
// application context (for ParseInstallation) and writes to the log.
package com.parse;

import android.content.Context;
import android.util.Log;

public final class Parse {

    static Context sContext;

    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        sContext = context.getApplicationContext();
        Log.i("Parse", "initialize " + applicationId + " (no Parse server here)");
    }
}
