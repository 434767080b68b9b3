package com.zendenix.jink.components.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push broadcast (payload in the "com.parse.Data" extra) and hands it to
 * CustomParseGcmIntentService, holding a wake lock until the service calls completeWakefulIntent.
 */
public class CustomParseBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context, CustomParseGcmIntentService.class));
        startWakefulService(context, intent);
    }
}
