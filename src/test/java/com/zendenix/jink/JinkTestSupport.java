package com.zendenix.jink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendenix.jink.stub.server.BackendServer;
import com.zendenix.jink.utils.Utils;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared by the job tests: the backend stand-in on the port that the build's settings
 * (jink.backend.host) name, waiting on the main looper, and a new user brought through the app's
 * own tutorial, sign-up and PIN screens to the map.
 */
public final class JinkTestSupport {
    private static final AtomicInteger sPhoneCounter = new AtomicInteger((int) (System.nanoTime() % 1000000));
    private static BackendServer sServer;

    private JinkTestSupport() {
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The stand-in server, started once per class loader. Another Robolectric sandbox may already
     * serve the port; then this one talks to that server and has no handle on it.
     */
    public static BackendServer server() {
        if (sServer == null) {
            try {
                sServer = BackendServer.start(URI.create(System.getProperty("jink.backend.host")).getPort());
            } catch (BindException e) {
                return null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; replies from OkHttp's threads and Firebase
     * reach it through the looper. Fails after about ten seconds.
     */
    public static void await(Condition condition, String what) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.holds());
    }

    /**
     * A phone number that no other test has signed up, as the phone screen takes it (Taiwan, +886).
     */
    public static String newNationalNumber() {
        return String.format("91%07d", sPhoneCounter.incrementAndGet() % 10000000);
    }

    /**
     * Launches MainActivity as a new user, runs through the tutorial, signs up a new phone number
     * and enters the PIN the server issued, then waits until the map is open and the session
     * start has run.
     */
    public static MainActivity launchSignedIn() throws Exception {
        return signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), newNationalNumber());
    }

    public static MainActivity signIn(final MainActivity activity, String nationalNumber) throws Exception {
        signUp(activity, nationalNumber);
        return enterPin(activity);
    }

    /**
     * The first half of signIn: through the tutorial (if shown) and the phone screen to the PIN
     * screen; the user then exists on the server (USER_OBJECT_ID).
     */
    public static void signUp(final MainActivity activity, String nationalNumber) throws Exception {
        server();
        final FragmentManager fm = activity.getSupportFragmentManager();
        idle();
        if (fm.findFragmentByTag("FRAGMENT_TUTORIAL") != null) {
            activity.tutorialDone();
            idle();
        }
        await(() -> fm.findFragmentByTag("FRAGMENT_PHONE") != null, "phone screen");
        ((Button) activity.findViewById(R.id.country_code_button)).setText("+886");
        ((TextView) activity.findViewById(R.id.phone_number_edittext)).setText(nationalNumber);
        activity.findViewById(R.id.phone_number_next_button).performClick();
        await(() -> fm.findFragmentByTag("FRAGMENT_PIN") != null, "PIN screen");
    }

    /**
     * The second half of signIn: enters the PIN the server issued and waits for the map.
     */
    public static MainActivity enterPin(final MainActivity activity) throws Exception {
        BackendServer server = server();
        final FragmentManager fm = activity.getSupportFragmentManager();
        ((TextView) activity.findViewById(R.id.pin_textview))
                .setText(server.pinOf(Utils.getDataHelper().getCurrentUserId()));
        activity.findViewById(R.id.pin_next_button).performClick();
        await(() -> fm.findFragmentByTag("FRAGMENT_MAP") != null, "map");
        await(() -> Utils.getDataHelper().getToken().length() > 0, "token stored");
        return activity;
    }
}
