/*
 * Runs the account jobs end to end through MainActivity under Robolectric: first launch and
 * tutorial, phone sign-up with the country picker and keypad, PIN resend and verify, an upgrade of
 * stored preferences, session start, forced logout on a token change, and sign-out. Every activity
 * comes from launch(), which makes sure the backend server is up and records the controller in a
 * static list that the @After hook empties by closing each live activity. Tests check tagged
 * fragments and dialogs, values read back through DataHelper and SharedPreferences, and replies
 * from the server's HTTP API fetched with call() and read with errorCode().
 */
package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static com.zendenix.jink.JinkTestSupport.newNationalNumber;
import static com.zendenix.jink.JinkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Jobs J1-J8 (launch, tutorial, sign-up, PIN, upgrade, session start, forced logout, sign-out),
 * each through MainActivity and its screens against the backend stand-in and local Firebase.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndAccountJobsTest {

    @Test
    public void j1_launchRoutesByStoredState() throws Exception {
        // The first launch in the test opens the tutorial; signIn then gets past it and the
        // sign-up, so the stored state afterwards names a signed-in user.
        ActivityController<MainActivity> first = launch();
        assertTrue("first run opens the tutorial", shown(first.get(), "FRAGMENT_TUTORIAL"));
        JinkTestSupport.signIn(first.get(), newNationalNumber());
        // Closed before relaunching, so only one activity holds listeners while the second launch
        // reads the same stored state.
        close(first);

        MainActivity again = launch().get();
        assertTrue("a signed-in user starts on the map", shown(again, "FRAGMENT_MAP"));
        for (String onboarding : new String[]{"FRAGMENT_TUTORIAL", "FRAGMENT_PHONE", "FRAGMENT_PIN"}) {
            assertFalse(onboarding, shown(again, onboarding));
        }
    }

    @Test
    public void j2_tutorialFinishLeadsToSignUp() throws Exception {
        MainActivity activity = launch().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorial_host_viewpager);
        // Jumps the pager straight to page index 5, where the done button must carry the start
        // label.
        pager.setCurrentItem(5);
        idle();
        Button done = (Button) activity.findViewById(R.id.tutorial_host_done_button);
        assertEquals(activity.getString(R.string.tutorial_host_start), done.getText().toString());
        done.performClick();
        idle();
        assertTrue(shown(activity, "FRAGMENT_PHONE"));
        assertFalse(shown(activity, "FRAGMENT_TUTORIAL"));
        // The finished tutorial is kept in preferences; j7 relies on that flag surviving a forced
        // logout.
        assertTrue(Utils.getDataHelper().readBoolean("TUTORIAL_DONE"));
    }

    @Test
    public void j3_signUpWithPhoneNumber() throws Exception {
        final MainActivity activity = toPhoneScreen();
        activity.findViewById(R.id.country_code_button).performClick();
        // The wait is for more than 100 rows, not just for the list view, because the rows fill in
        // after the picker opens.
        await(() -> countryList(activity) != null && countryList(activity).getCount() > 100, "country list");
        ListView list = countryList(activity);
        int row = -1;
        for (int i = 0; i < list.getCount() && row < 0; i++) {
            // Rows are matched by their string form starting with "886,", the same
            // code-comma-region form that signUp hands to setCountryCode.
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith("886,")) row = i;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        assertEquals("+886", ((Button) activity.findViewById(R.id.country_code_button)).getText().toString());

        String number = newNationalNumber();
        // The number is typed with a leading 0, but the stored number has none: typing 0912345678
        // for the national number 912345678 must store +886912345678.
        typeOnKeypad(activity, "0" + number);
        activity.findViewById(R.id.phone_number_next_button).performClick();
        await(() -> shown(activity, "FRAGMENT_PIN"), "PIN screen after sign-up");
        DataHelper helper = Utils.getDataHelper();
        assertEquals("+886" + number, helper.readString("PHONE_NUMBER"));
        assertEquals("+886", helper.readString("COUNTRY_CODE"));
        // The server has issued a PIN for the user id the app stored, which shows the sign-up
        // reached it.
        assertNotNull(server().pinOf(helper.getCurrentUserId()));
    }

    @Test
    public void j4_resendAndVerifyPinFinishesSignIn() throws Exception {
        final MainActivity activity = launch().get();
        JinkTestSupport.signUp(activity, newNationalNumber());
        DataHelper helper = Utils.getDataHelper();
        String userId = helper.getCurrentUserId();

        activity.findViewById(R.id.pin_resend_button).performClick();
        idle();
        // The resend dialog is a plain Dialog; its text option asks for the PIN again.
        android.app.Dialog resend = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        resend.findViewById(R.id.resend_pin_text_button).performClick();
        // The resend counts as answered once the latest dialog stops showing; polling is needed
        // because the reply arrives through the looper.
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), "resend answered");

        // Read only after the resend is answered, so it is the PIN the server holds after the
        // resend.
        String pin = server().pinOf(userId);
        for (char digit : pin.toCharArray()) key(activity, R.id.pin_keypad_layout, digit);
        activity.findViewById(R.id.pin_next_button).performClick();
        await(() -> shown(activity, "FRAGMENT_MAP"), "map after the PIN");
        assertTrue(helper.readBoolean("PIN_VERIFY"));
        assertTrue(helper.getToken().length() > 0);
        // The signed-in user is the one created at sign-up, not a new one made by the verify step.
        assertEquals(userId, helper.getCurrentUserTable().getObjectId());
    }

    @Test
    public void j5_upgradeOfAnOldInstall() throws Exception {
        ActivityController<MainActivity> first = launch();
        JinkTestSupport.signIn(first.get(), newNationalNumber());
        final String userId = Utils.getDataHelper().getCurrentUserId();
        close(first);
        // An install of version 5 kept a user id of its own and no token.
        prefs().edit().putInt("APP_VERSION", 5).putString("USER_OBJECT_ID", "legacy")
                .remove("USER_TOKEN").commit();

        // The relaunch reads the edited preferences: an old version number, an unknown user id and
        // no token.
        final MainActivity activity = launch().get();
        await(() -> shown(activity, "FRAGMENT_TUTORIAL"), "tutorial after the upgrade");
        DataHelper helper = Utils.getDataHelper();
        // After the upgrade the stored version is 30, the real user id is back in place of
        // "legacy", a token is stored again, and the tutorial flag is cleared, which is why the
        // tutorial shows.
        assertEquals(30, helper.readInt("APP_VERSION", 0));
        assertEquals(userId, helper.getCurrentUserId());
        assertTrue(helper.getToken().length() > 0);
        assertFalse(helper.readBoolean("TUTORIAL_DONE"));
    }

    @Test
    public void j6_sessionStartLoadsEventsAndClosesStaleMeets() throws Exception {
        ActivityController<MainActivity> first = launch();
        // Only the phone step is done here, so the event below exists on the backend before the
        // PIN step starts the session.
        JinkTestSupport.signUp(first.get(), newNationalNumber());
        String userId = Utils.getDataHelper().getCurrentUserId();
        // Already over, so no timer of it fires and the next start doesn't load it again.
        long start = System.currentTimeMillis() - 5 * 3600000L;
        // An event of this user that the backend already holds (and has written to Firebase).
        final String eventId = call("POST", "/events", "user_id", userId, "title", "Picnic",
                "start_at", String.valueOf(start / 1000), "destination_lat", "25.03", "destination_lng", "121.56")
                .getAsJsonObject("data").get("id").getAsString();

        // Entering the PIN starts the session, which must load the event; it began 5 hours ago (5
        // × 3,600,000 ms, sent in seconds as start / 1000).
        JinkTestSupport.enterPin(first.get());
        await(() -> Utils.getDataHelper().getEventById(eventId) != null, "event loaded at session start");
        assertEquals("Picnic", Utils.getDataHelper().getEventById(eventId).getTitle());

        // A meet that came to its end while the app was closed is finished at the next start.
        final String token = Utils.getDataHelper().getToken();
        String otherPhone = "+886" + newNationalNumber();
        // The second user is created on the server so that the meet invite has a real phone to go
        // to.
        String otherId = call("POST", "/users/signup", "phone", otherPhone).getAsJsonObject("data").get("id").getAsString();
        final String meetId = call("POST", "/meet/invite", "user_id", userId, "token", token, "phone", otherPhone,
                "lat", "25.03", "lng", "121.56", "accuracy", "10").getAsJsonObject("data").get("id").getAsString();
        // The same meet is written to the app's local store with the other user, state MEET and an
        // end time of now, so by the next launch it has ended.
        UserTable other = new UserTable(otherId);
        other.setPhone(otherPhone);
        other.setName("Other");
        Utils.getDataHelper().createOrUpdateUser(other);
        MeetTable meet = new MeetTable(meetId);
        meet.setHost(userId);
        meet.setParticipator(otherId);
        meet.setState(MeetState.MEET);
        meet.setCreatedAt(new Date());
        meet.setUpdatedAt(new Date());
        meet.setEndTime(new Date());
        Utils.getDataHelper().createOrUpdateMeet(meet);
        // Closing here makes the next launch a new start that has to find the ended meet.
        close(first);

        // The controller is not kept here, but launch() records it, so the @After hook still
        // closes it.
        launch();
        // Calls the backend on every round: resuming the meet answers with error 3406 once the
        // relaunched app has finished it there.
        await(() -> errorCode(call("POST", "/meet/resume", "id", meetId, "user_id", userId, "token", token))
                == 3406, "stale meet finished on the backend");
        // Waits and idles once more so the relaunch's remaining work settles before the activity
        // is closed.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void j7_tokenChangeForcesLogout() throws Exception {
        final MainActivity activity = signedIn();
        DataHelper helper = Utils.getDataHelper();
        // The same phone signs in on another device: the backend writes that device's token.
        String id = call("POST", "/users/signup", "phone", helper.getCurrentUserPhone())
                .getAsJsonObject("data").get("id").getAsString();
        // Nothing in the app is touched here; the wait below relies on the app learning of the new
        // token by itself.
        call("POST", "/users/verify", "id", id, "verifyCode", server().pinOf(id));

        await(() -> dialog(activity, "DIALOG_ALERT") != null, "token dialog");
        assertEquals(activity.getString(R.string.error_token_invalid), dialogText(activity, "DIALOG_ALERT"));
        // The alert must not be cancelable; its OK leads to the phone screen with the stored phone
        // number cleared but the tutorial flag kept.
        assertFalse(dialog(activity, "DIALOG_ALERT").isCancelable());
        clickOk(activity, "DIALOG_ALERT");
        assertTrue(shown(activity, "FRAGMENT_PHONE"));
        assertNull(Utils.getDataHelper().readString("PHONE_NUMBER"));
        assertTrue("tutorial not repeated", Utils.getDataHelper().readBoolean("TUTORIAL_DONE"));
    }

    @Test
    public void j8_signOutFromSettings() throws Exception {
        final MainActivity activity = signedIn();
        String userId = Utils.getDataHelper().getCurrentUserId();
        String token = Utils.getDataHelper().getToken();
        // Another user has a 1-to-1 chat with this one.
        org.json.JSONObject other = JinkTestSupport.signUpOther(newNationalNumber(), true);
        // The chat must reach this app's local store before sign-out, so the sign-out runs with a
        // chatroom present.
        String room = JinkTestSupport.chatFrom(other.getString("id"), other.getString("token"));
        await(() -> Utils.getDataHelper().getChatroomById(room) != null, "chat stored");
        com.zendenix.jink.components.navigation.Navigator.openFragment().setting();
        idle();
        activity.findViewById(R.id.settings_logout_textview).performClick();
        idle();
        clickOk(activity, "DIALOG_SIGNOUT");
        await(() -> shown(activity, "FRAGMENT_PHONE"), "phone screen after sign-out");
        assertFalse(shown(activity, "FRAGMENT_MAP"));
        assertEquals("", Utils.getDataHelper().getToken());
        // The backend has dropped the session: the old token no longer works.
        assertEquals(3309, errorCode(call("POST", "/users/signout", "id", userId, "token", token)));

        // Another user signs in on the same phone, with no restart: the map opens.
        JinkTestSupport.signIn(activity, newNationalNumber());
        idle();
        assertTrue(shown(activity, "FRAGMENT_MAP"));
    }

    // ---- helpers ----

    private static final List<ActivityController<MainActivity>> sLaunched = new ArrayList<>();

    static ActivityController<MainActivity> launch() {
        server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        sLaunched.add(controller);
        idle();
        return controller;
    }

    static MainActivity signedIn() throws Exception {
        return JinkTestSupport.signIn(launch().get(), newNationalNumber());
    }

    /**
     * Activities left open would keep their Firebase listeners and timers into the next test.
     */
    @After
    public void closeActivities() throws InterruptedException {
        closeAll();
    }

    /**
     * Closes the app; background loads of the map (recent drawer) finish first, as they fail once
     * it is closed.
     */
    static void close(ActivityController<MainActivity> controller) throws InterruptedException {
        // The 300 ms sleep lets background work post its result and the idle runs it before the
        // lifecycle is torn down in pause, stop, destroy order.
        Thread.sleep(300);
        idle();
        controller.pause().stop().destroy();
    }

    static void closeAll() throws InterruptedException {
        for (ActivityController<MainActivity> controller : sLaunched) {
            // Controllers that a test already closed itself, as j1, j5 and j6 do, are skipped.
            if (!controller.get().isDestroyed()) close(controller);
        }
        // Cleared because the list is static and would otherwise carry destroyed controllers into
        // the next test.
        sLaunched.clear();
        idle();
    }

    static MainActivity toPhoneScreen() throws Exception {
        final MainActivity activity = launch().get();
        // Gets past the tutorial by calling the activity's own completion hook instead of paging
        // through it.
        activity.tutorialDone();
        await(() -> shown(activity, "FRAGMENT_PHONE"), "phone screen");
        return activity;
    }

    static boolean shown(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Const.KEY_JINK_PREFERENCE, Context.MODE_PRIVATE);
    }

    static ListView countryList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.country_chooser_country_listview);
    }

    /**
     * Indexed by digit value; the phone and PIN keypads reuse these button ids, so key() looks
     * each one up inside the given keypad layout.
     */
    private static final int[] KEYS = {R.id.recent_drawer_keypad_0_button, R.id.recent_drawer_keypad_1_button,
            R.id.recent_drawer_keypad_2_button, R.id.recent_drawer_keypad_3_button,
            R.id.recent_drawer_keypad_4_button, R.id.recent_drawer_keypad_5_button,
            R.id.recent_drawer_keypad_6_button, R.id.recent_drawer_keypad_7_button,
            R.id.recent_drawer_keypad_8_button, R.id.recent_drawer_keypad_9_button};

    static void key(MainActivity activity, int keypadId, char digit) {
        // digit - '0' turns the character into its index: '7' gives 55 - 48 = 7, the id of the 7
        // button.
        activity.findViewById(keypadId).findViewById(KEYS[digit - '0']).performClick();
    }

    static void typeOnKeypad(MainActivity activity, String digits) {
        for (char digit : digits.toCharArray()) key(activity, R.id.phone_number_keypad_layout, digit);
    }

    static DialogFragment dialog(MainActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    static String dialogText(MainActivity activity, String tag) {
        return ((TextView) dialog(activity, tag).getDialog()
                .findViewById(R.id.delete_event_dialog_title_textview)).getText().toString();
    }

    static void clickOk(MainActivity activity, String tag) {
        idle();
        dialog(activity, tag).getDialog().findViewById(R.id.delete_event_dialog_positiveButton_button).performClick();
        idle();
    }

    /**
     * A reply with no error object gives 0; one holding {"error":{"code":3309}} gives 3309.
     */
    static int errorCode(JsonObject reply) {
        return reply.has("error") ? reply.getAsJsonObject("error").get("code").getAsInt() : 0;
    }

    /**
     * A call to the backend stand-in as another client would make it (values in the query).
     */
    static JsonObject call(String method, String path, String... keyValues) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Pairs are key then value; the first gets ? and the rest &. Values are URL-encoded,
            // but an encoded plus is turned back into +, so +886912345678 goes out as written;
            // keys go out unencoded.
            query.append(i == 0 ? "?" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8").replace("%2B", "+"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("jink.backend.host") + path + query).openConnection();
        connection.setRequestMethod(method);
        // getInputStream throws on an HTTP error status, so the error replies parsed here, such as
        // 3406 or 3309, arrive with a success status and the error inside the JSON body.
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }
}
