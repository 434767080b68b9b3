/*
 * Posts failure replies straight into MainActivity's message handler and checks which tagged
 * dialog each one raises and with what text, then checks that a long press on the settings logo
 * opens no log screen. backendError builds the reply and idles the looper; dialog reads a dialog's
 * title and dismisses it, so the same tag can be checked again after the next error. Each test
 * first signs in a new user and waits for the map.
 */
package com.zendenix.jink;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.zendenix.jink.components.backend.JinkResponse;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J42 server error dialogs and J43 the shut log screen, then the backend's error codes.
 * Replies reach MainActivity as the backend layer posts them (message 1000 with the server's
 * envelope, 4001 for a timeout); the stand-in server itself never reports 2000 or 2050.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsJobsTest {

    private static void backendError(MainActivity activity, int code, String message, String api) throws Exception {
        // The envelope has the shape of a backend failure: status false, an error object holding
        // the code and message, and null data; only the code, the message and the API name vary
        // between calls.
        JSONObject error = new JSONObject().put("name", "ERR").put("message", message).put("code", code);
        JSONObject envelope = new JSONObject().put("status", false).put("type", "data").put("error", error)
                .put("data", JSONObject.NULL);
        // The object array holds the response, then the API name, then null; the API name matters,
        // since code 3304 raises a generic dialog for get_user but signs the user out for signout.
        activity.handleMessage(Message.obtain(null, 1000, new Object[]{new JinkResponse(envelope.toString()), api, null}));
        idle();
    }

    /** The text of the dialog shown under this tag (then closed), or null if none is shown. */
    private static String dialog(MainActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        if (f == null) return null;
        String text = ((TextView) f.getDialog().findViewById(R.id.delete_event_dialog_title_textview)).getText().toString();
        // Dismissed by tag through the app's shared dialog helper and then idled, so that the next
        // lookup of the same tag (DIALOG_ALERT three times in a row below) finds the next error's
        // dialog.
        Utils.getDefaultDialog().dismiss(tag);
        idle();
        return text;
    }

    @Test
    public void j42_serverErrorDialogs() throws Exception {
        MainActivity a = JinkTestSupport.launchSignedIn();

        backendError(a, 2000, "down", "get_user");
        assertEquals(a.getString(R.string.errors_server_maintain), dialog(a, "DIALOG_MAINTAINING"));

        backendError(a, 2050, "old", "get_user");
        // Looked up directly rather than through dialog(), because the test clicks its positive
        // button instead of dismissing it; Robolectric records the activity that click starts,
        // whose data must be the market details URI of the app's own package.
        DialogFragment update = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_UPDATE_AVAILABLE");
        assertEquals(a.getString(R.string.errors_version_outdated),
                ((TextView) update.getDialog().findViewById(R.id.delete_event_dialog_title_textview)).getText().toString());
        update.getDialog().findViewById(R.id.delete_event_dialog_positiveButton_button).performClick();
        assertEquals("market://details?id=" + a.getPackageName(),
                shadowOf(a).getNextStartedActivity().getData().toString());

        backendError(a, 3307, "db", "get_user");
        assertEquals(a.getString(R.string.generic_server_error), dialog(a, "DIALOG_ERR_GENERIC_SERVER"));

        // Message 4001 carries no payload; only the presence of the no-network dialog is checked,
        // not its text.
        a.handleMessage(Message.obtain(null, 4001));
        idle();
        assertNotNull(dialog(a, "DIALOG_NO_NETWORK"));
    }

    @Test
    public void j43_logScreenStaysShut() throws Exception {
        MainActivity a = JinkTestSupport.launchSignedIn();
        Navigator.openFragment().setting();
        await(() -> a.findViewById(R.id.settings_app_logo) != null, "settings");
        a.findViewById(R.id.settings_app_logo).performLongClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOG"));
    }

    // ---- rules: the backend's error codes ----

    @Test
    public void backendErrorCodes() throws Exception {
        MainActivity a = JinkTestSupport.launchSignedIn();
        String generic = a.getString(R.string.generic_server_error);

        backendError(a, 1798, "Service resumes at 10:00", "get_user");   // urgent: server's own text
        assertEquals("Service resumes at 10:00", dialog(a, "DIALOG_ALERT"));
        // Codes 3303 on signup and 3407 on verify each map to a fixed app string, under the same
        // DIALOG_ALERT tag that code 1798 uses for the server's own message.
        backendError(a, 3303, "bad", "signup");
        assertEquals(a.getString(R.string.enter_phone_incorrect), dialog(a, "DIALOG_ALERT"));
        backendError(a, 3407, "bad", "verify");
        assertEquals(a.getString(R.string.enter_pin_incorrect), dialog(a, "DIALOG_ALERT"));
        backendError(a, 3304, "gone", "get_user");
        assertEquals(generic, dialog(a, "DIALOG_ERR_GENERIC_SERVER"));
        // A code the app has no case for falls through to the same generic dialog as 3304 on
        // get_user.
        backendError(a, 9999, "new code", "get_user");
        assertEquals(generic, dialog(a, "DIALOG_ERR_GENERIC_SERVER"));

        // "Not found" on sign-out: the user is already gone there, so sign out here too.
        backendError(a, 3304, "gone", "signout");
        // A wait rather than one idle, since the return to the phone screen may need several
        // rounds of the looper; after it, no generic dialog may be left.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PHONE") != null, "back to phone sign-up");
        assertNull(dialog(a, "DIALOG_ERR_GENERIC_SERVER"));
    }
}
