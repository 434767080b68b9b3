package com.zendenix.jink.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.components.backend.JinkResponse;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.stub.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sign-up and PIN check (J3/J4) through JinkBackend against the stand-in backend on 127.0.0.1: a
 * bad phone comes back as error 3303, a wrong PIN as 3407, and the right PIN gives the token.
 */
@RunWith(RobolectricTestRunner.class)
public class JinkBackendSignupTest {

    @Test
    public void badPhoneAndWrongPinComeBackAsTheirErrors() throws Exception {
        // The stand-in that all tests of this run share (the port of jink.backend.host).
        BackendServer server = JinkTestSupport.server();
        {
            final Map<Integer, Object> results = new HashMap<>();
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    results.put(message.what, message.obj);
                    return true;
                }
            });
            JinkBackend backend = new JinkBackend(RuntimeEnvironment.getApplication(), handler);

            backend.registerUser("+1555");
            assertEquals(3303, errorCode(await(results, 1000)));

            backend.registerUser("+886912345678");
            GsonUser user = (GsonUser) await(results, 268435456);
            String pin = server.pinOf(user.getId());
            String wrongPin = String.format(Locale.ROOT, "%04d", (Integer.parseInt(pin) + 1) % 10000);

            backend.verifyUser(user.getId(), wrongPin);
            assertEquals(3407, errorCode(await(results, 1000)));

            backend.verifyUser(user.getId(), pin);
            GsonUser verified = (GsonUser) await(results, 268435458);
            assertEquals(user.getId(), verified.getId());
            assertEquals("+886912345678", verified.getPhone());
            assertNotNull(verified.getToken());
        }
    }

    private static int errorCode(Object errorMessage) {
        return ((JinkResponse) ((Object[]) errorMessage)[0]).getError().getCode();
    }

    /**
     * Replies come on OkHttp's thread and reach the handler through the main looper.
     */
    private static Object await(Map<Integer, Object> results, int what) throws InterruptedException {
        for (int i = 0; i < 1000 && !results.containsKey(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no message " + what, results.get(what));
        return results.remove(what);
    }
}
