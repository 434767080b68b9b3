/*
 * Sends a Parse push broadcast to the app and checks that the receiver starts
 * CustomParseGcmIntentService with the payload unchanged.
 */
package com.zendenix.jink.components.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J38: a push broadcast reaches the notification service with its payload.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomParseBroadcastReceiverTest {

    @Test
    public void pushBroadcastStartsNotificationServiceWithPayload() {
        Application app = RuntimeEnvironment.getApplication();
        String payload = "{\"name\":\"send_chat_push\",\"contentText\":\"Hello\"}";
        // Setting the package makes the broadcast explicit to this app, so it reaches the receiver
        // declared in the app's manifest.
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload);

        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the receiver has run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService takes the earliest recorded start; null would mean the receiver
        // started no service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CustomParseGcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(payload, started.getStringExtra("com.parse.Data"));
    }
}
