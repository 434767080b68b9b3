/*
 * Robolectric tests of the app's start and account rules, driving MainActivity through committed
 * preferences, keypad taps and backend calls, then checking which fragment or dialog tag is shown
 * and what DataHelper holds. Launch, dialog and keypad helpers come from LaunchAndAccountJobsTest,
 * and the test server, polling and signup helpers from JinkTestSupport. Preferences must be
 * committed before launch(), since they decide the startup route. The last test fills the worker
 * pool with blocking tasks to see which results survive a second launch.
 */
package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static com.zendenix.jink.JinkTestSupport.newNationalNumber;
import static com.zendenix.jink.JinkTestSupport.server;
import static com.zendenix.jink.LaunchAndAccountJobsTest.call;
import static com.zendenix.jink.LaunchAndAccountJobsTest.clickOk;
import static com.zendenix.jink.LaunchAndAccountJobsTest.dialog;
import static com.zendenix.jink.LaunchAndAccountJobsTest.dialogText;
import static com.zendenix.jink.LaunchAndAccountJobsTest.key;
import static com.zendenix.jink.LaunchAndAccountJobsTest.launch;
import static com.zendenix.jink.LaunchAndAccountJobsTest.prefs;
import static com.zendenix.jink.LaunchAndAccountJobsTest.shown;
import static com.zendenix.jink.LaunchAndAccountJobsTest.signedIn;
import static com.zendenix.jink.LaunchAndAccountJobsTest.toPhoneScreen;
import static com.zendenix.jink.LaunchAndAccountJobsTest.typeOnKeypad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules under jobs J1-J8: startup routing branches, phone number checks, PIN errors and token
 * errors, and the work a second start finds queued.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndAccountRulesTest {

    /**
     * Runs after every test so activities this test opened, through the shared helpers, do not
     * carry into the next test's launch.
     */
    @After
    public void closeActivities() throws InterruptedException {
        LaunchAndAccountJobsTest.closeAll();
    }

    // ---- startup routing ----

    @Test
    public void startupRoutesEachOnboardingStateToItsScreen() {
        // With TUTORIAL_DONE set and no PHONE_NUMBER stored, only the missing number should decide
        // the route.
        prefs().edit().putBoolean("TUTORIAL_DONE", true).commit();
        assertTrue("no phone yet", shown(launch().get(), "FRAGMENT_PHONE"));

        // commit() writes synchronously, so the launch on the next line already reads the number
        // and the version.
        prefs().edit().putString("PHONE_NUMBER", "+886912345678").putInt("APP_VERSION", 30).commit();
        MainActivity unverified = launch().get();
        assertTrue("phone but no PIN", shown(unverified, "FRAGMENT_PIN"));

        // An old install that never verified its PIN registers again from the phone screen.
        prefs().edit().putInt("APP_VERSION", 5).commit();
        // Only APP_VERSION changed, from 30 to 5, so the different route comes from the version
        // value alone.
        MainActivity old = launch().get();
        assertTrue(shown(old, "FRAGMENT_PHONE"));
        assertFalse(shown(old, "FRAGMENT_PIN"));
    }

    // ---- phone number checks ----

    @Test
    public void impossibleNumberIsRefusedOnThePhone() throws Exception {
        MainActivity activity = toPhoneScreen();
        // Two digits cannot be a number anywhere, so the refusal is expected from a local check:
        // one idle() is enough and no server reply is awaited.
        typeOnKeypad(activity, "12");
        activity.findViewById(R.id.phone_number_next_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.enter_phone_incorrect),
                dialogText(activity, "DIALOG_ERR_INCORRECT_PHONE"));
        // Next stays enabled so the user can correct the number and try again.
        assertTrue(activity.findViewById(R.id.phone_number_next_button).isEnabled());
        // The pause and second idle() give any delayed navigation time to happen before asserting
        // that the PIN screen never appeared.
        Thread.sleep(200);
        idle();
        assertFalse(shown(activity, "FRAGMENT_PIN"));
        // A null user id shows that no signup reached the backend.
        assertNull("nothing registered", Utils.getDataHelper().getCurrentUserId());
    }

    @Test
    public void numberTheBackendRejectsShowsError3303() throws Exception {
        final MainActivity activity = toPhoneScreen();
        // Of a possible length for Taiwan, but no number there starts with 1.
        typeOnKeypad(activity, "112345678");
        activity.findViewById(R.id.phone_number_next_button).performClick();
        // This refusal comes back from the server asynchronously, so await polls for DIALOG_ALERT
        // instead of a single idle(); the message equals the local one.
        await(() -> dialog(activity, "DIALOG_ALERT") != null, "backend error dialog");
        assertEquals(activity.getString(R.string.enter_phone_incorrect), dialogText(activity, "DIALOG_ALERT"));
        assertFalse(shown(activity, "FRAGMENT_PIN"));
        // PHONE_NUMBER stays unset, so a later start still routes to the phone screen.
        assertNull(Utils.getDataHelper().readString("PHONE_NUMBER"));
    }

    @Test
    public void keypadTakesAtMostNineteenDigits() throws Exception {
        MainActivity activity = toPhoneScreen();
        // 22 digits are typed; the field keeps the first 19 and ignores the last three.
        typeOnKeypad(activity, "1234567890123456789012");
        assertEquals("1234567890123456789",
                ((TextView) activity.findViewById(R.id.phone_number_edittext)).getText().toString());
    }

    @Test
    public void contactNumbersAreCompletedWithTheOwnCountryCode() throws Exception {
        // The screen is opened only for the app setup; COUNTRY_CODE is written afterwards and read
        // by the formatter at each call.
        toPhoneScreen();
        prefs().edit().putString("COUNTRY_CODE", "+886").commit();
        // Separators and the leading 0 go and the own code is added; numbers with their own code,
        // with or without "+", keep it, and too short input gives null.
        assertEquals("+886912345678", StringUtils.addAndCheckPhoneNumberFormat("0912-345-678"));
        assertEquals("+447700900123", StringUtils.addAndCheckPhoneNumberFormat("+44 7700 900123"));
        assertEquals("+14155550123", StringUtils.addAndCheckPhoneNumberFormat("1 (415) 555-0123"));
        assertNull(StringUtils.addAndCheckPhoneNumberFormat("12"));
    }

    // ---- PIN errors ----

    @Test
    public void wrongPinShowsError3407AndClearsThePin() throws Exception {
        final MainActivity activity = launch().get();
        JinkTestSupport.signUp(activity, newNationalNumber());
        // The PIN issued at signup is read from the test server, so a wrong one can be derived
        // from it.
        String pin = server().pinOf(Utils.getDataHelper().getCurrentUserId());
        // Adds one modulo 10000 and pads to four digits: "1234" gives "1235" and "9999" wraps to
        // "0000", so the result never equals the real PIN.
        String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        for (char digit : wrong.toCharArray()) key(activity, R.id.pin_keypad_layout, digit);
        activity.findViewById(R.id.pin_next_button).performClick();
        await(() -> dialog(activity, "DIALOG_ALERT") != null, "wrong PIN dialog");
        assertEquals(activity.getString(R.string.enter_pin_incorrect), dialogText(activity, "DIALOG_ALERT"));
        clickOk(activity, "DIALOG_ALERT");
        // After OK the field is empty, Next is disabled and PIN_VERIFY stays false.
        assertEquals("", ((TextView) activity.findViewById(R.id.pin_textview)).getText().toString());
        assertFalse(activity.findViewById(R.id.pin_next_button).isEnabled());
        assertFalse(Utils.getDataHelper().readBoolean("PIN_VERIFY"));

        // The cleared field takes the right PIN from the keypad again (Next passes one tap in 600 ms).
        for (char digit : pin.toCharArray()) key(activity, R.id.pin_keypad_layout, digit);
        // Next ignores taps closer than MIN_CLICK_INTERVAL to the previous one; waiting that long
        // lets this second tap through.
        Thread.sleep(OnSingleClickListener.MIN_CLICK_INTERVAL);
        activity.findViewById(R.id.pin_next_button).performClick();
        await(() -> shown(activity, "FRAGMENT_MAP"), "map after the right PIN");
    }

    @Test
    public void backFromPinReturnsToThePhoneFilledIn() throws Exception {
        MainActivity activity = launch().get();
        String number = newNationalNumber();
        JinkTestSupport.signUp(activity, number);
        // Going back should refill the number typed at signup and drop the user id stored by it.
        activity.findViewById(R.id.pin_back_to_phone).performClick();
        idle();
        assertTrue(shown(activity, "FRAGMENT_PHONE"));
        assertEquals(number, ((TextView) activity.findViewById(R.id.phone_number_edittext)).getText().toString());
        assertNull(Utils.getDataHelper().getCurrentUserId());
    }

    // ---- token errors ----

    @Test
    public void ownTokenOnFirebaseKeepsTheSession() throws Exception {
        MainActivity activity = signedIn();
        DataHelper helper = Utils.getDataHelper();
        // The backend writes the token of the sign-in; the app reads it back as its own.
        JinkTestSupport.awaitFirebase("users/" + helper.getCurrentUserId() + "/token", helper.getToken());
        // The pause and idle() let a listener reacting to the node show any alert before asserting
        // none appeared.
        Thread.sleep(300);
        idle();
        assertNull(dialog(activity, "DIALOG_ALERT"));
        assertTrue(shown(activity, "FRAGMENT_MAP"));
        assertTrue(helper.getToken().length() > 0);
    }

    @Test
    public void tokenRejectedByTheBackendError3309LogsOut() throws Exception {
        final MainActivity activity = signedIn();
        DataHelper helper = Utils.getDataHelper();
        // The token was dropped on the backend (signed out elsewhere); the next call fails.
        call("POST", "/users/signout", "id", helper.getCurrentUserId(), "token", helper.getToken());
        // Logging out from settings makes the app's next backend call carry the dropped token.
        Navigator.openFragment().setting();
        idle();
        activity.findViewById(R.id.settings_logout_textview).performClick();
        idle();
        clickOk(activity, "DIALOG_SIGNOUT");
        await(() -> dialog(activity, "DIALOG_ALERT") != null, "token dialog");
        assertEquals(activity.getString(R.string.error_token_invalid), dialogText(activity, "DIALOG_ALERT"));
        // The token is already empty while the alert shows, so the local reset comes before the
        // dialog.
        assertEquals("data reset before the dialog", "", Utils.getDataHelper().getToken());
        clickOk(activity, "DIALOG_ALERT");
        assertTrue(shown(activity, "FRAGMENT_PHONE"));
    }

    @Test
    public void emptyTokenOnResumeLogsOut() throws Exception {
        ActivityController<MainActivity> controller = launch();
        JinkTestSupport.signIn(controller.get(), newNationalNumber());
        // The token is emptied only locally; the pause-to-resume cycle next is what should notice
        // it.
        Utils.getDataHelper().clearToken();
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(controller.get().getString(R.string.error_token_invalid),
                dialogText(controller.get(), "DIALOG_ALERT"));
    }

    // ---- starting again ----

    @Test
    public void startingAgainDropsQueuedResultsButDeliversLaterOnes() throws Exception {
        // This first start is the one whose queued work the second launch below should drop.
        launch();
        List<Object> delivered = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> delivered.add(message.obj));
        // The pool's threads are all busy, so the next task waits in the queue.
        CountDownLatch busy = new CountDownLatch(1);
        // One task per processor, each blocked on busy and returning nothing, so the task queued
        // next cannot start.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            ThreadUtils.addRunnable(reply(handler, busy, null));
        }
        // A zero-count latch makes await return at once, so these tasks reply as soon as they run.
        CountDownLatch none = new CountDownLatch(0);
        ThreadUtils.addRunnable(reply(handler, none, "queued"));
        // The second start happens while "queued" is still waiting behind the blocked tasks.
        launch();
        // Releasing the latch lets the blocked tasks end and "queued" run after the restart.
        busy.countDown();
        ThreadUtils.addRunnable(reply(handler, none, "later"));
        await(() -> delivered.contains("later"), "a result of work queued after the start");
        // The "queued" task ran after the restart, yet its reply never reached the handler.
        assertFalse(delivered.contains("queued"));
    }

    /**
     * Builds a task tied to handler that blocks on wait, then hands result back through
     * returnDataByHandler; an interrupt just ends the wait early.
     */
    private static AbstractJinkRunnable reply(Handler handler, final CountDownLatch wait, final String result) {
        return new AbstractJinkRunnable(handler) {
            @Override
            public void run() {
                try {
                    wait.await();
                } catch (InterruptedException ignored) {
                }
                // A null result sends nothing, so the blocking tasks add nothing to delivered.
                if (result != null) returnDataByHandler(0, result);
            }
        };
    }
}
