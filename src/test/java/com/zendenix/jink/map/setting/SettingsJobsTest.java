/*
 * Tests of the settings flows: each test launches a signed-in MainActivity, opens the settings
 * through Navigator, then checks results either on the backend through call or in the activity's
 * window, started intents and fragments. serverUser fetches the current user record with the
 * stored id and token, so the name and avatar changes are checked where the server keeps them.
 */
package com.zendenix.jink.map.setting;

import static com.zendenix.jink.JinkTestSupport.await;
import static com.zendenix.jink.JinkTestSupport.call;
import static com.zendenix.jink.JinkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.cropimage.CropImageActivity;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J35 settings, J36 profile photo, J37 feedback: each from the settings screen that the own map
 * marker opens. Under native graphics, as StartApp runs the app, so the photo is decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    /**
     * The settings fragment is added asynchronously, so the name field is awaited before the
     * activity is returned.
     */
    private static MainActivity openSettings() throws Exception {
        MainActivity activity = JinkTestSupport.launchSignedIn();
        Navigator.openFragment().setting();
        await(() -> activity.findViewById(R.id.settings_user_name_edittext) != null, "settings");
        return activity;
    }

    /**
     * Id and token are read at call time, after sign-in; the id appears both in the path and in
     * the query.
     */
    private static String serverUser() throws Exception {
        DataHelper helper = Utils.getDataHelper();
        String id = helper.getCurrentUserId();
        return call("GET", "/users/" + id + "?id=" + id + "&token=" + helper.getToken());
    }

    @Test
    public void j35_settings() throws Exception {
        MainActivity activity = openSettings();
        FragmentManager fm = activity.getSupportFragmentManager();

        // Name: edit in place, the backend keeps it (cut to 26 characters).
        activity.findViewById(R.id.tv_editable_text).performClick();
        EditText name = (EditText) activity.findViewById(R.id.et_editable_text);
        name.setText("Abcdefghijklmnopqrstuvwxyz0123");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 30 characters are typed and the server keeps the first 26; the test polls because the
        // save is asynchronous.
        await(() -> new JSONObject(serverUser()).getJSONObject("data").optString("name")
                .equals("Abcdefghijklmnopqrstuvwxyz"), "name saved on the server");

        // Keep awake: the screen stays on and the choice is kept.
        activity.findViewById(R.id.settings_prevent_auto_lock_checkbox).performClick();
        // The checkbox sets the keep-screen-on flag on the activity window and stores the choice
        // under KEEPING_AWAKE.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Utils.getDataHelper().readBoolean("KEEPING_AWAKE"));

        // Social link: the app's own scheme first.
        activity.findViewById(R.id.settings_facebook_textview).performClick();
        // The link tap starts a view intent whose data uses the fb scheme.
        Intent fb = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("fb", fb.getData().getScheme());

        // Privacy policy page in the app's web view.
        activity.findViewById(R.id.settings_privacy_policy_textview).performClick();
        // idle() commits the web view fragment so it can be found by its tag.
        idle();
        WebviewFragment page = (WebviewFragment) fm.findFragmentByTag("FRAGMENT_WEBVIEW");
        WebView web = (WebView) page.getView().findViewById(R.id.webview_page);
        assertEquals(activity.getString(R.string.webview_privacy_policy_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void j36_changeProfilePhoto() throws Exception {
        // The storage permission is granted on the application before the photo flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openSettings();

        activity.findViewById(R.id.settings_user_photo_imageview).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // choose photo
        // The crop screen is started for a result, and its from_photo extra is set to false (the
        // lookup default is true).
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(false, crop.intent.getBooleanExtra("from_photo", true));

        // The crop screen hands back the path of the cropped image.
        File cropped = new File(activity.getCacheDir(), "cropped.png");
        // A 40 by 40 red bitmap is written as PNG into the cache dir, so the returned path points
        // to a real image.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with the image-path extra to the activity, standing in for the crop
        // screen's reply.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("image-path", cropped.getPath()));

        String id = Utils.getDataHelper().getCurrentUserId();
        // The upload is done once the server's avatar URL contains /users/<id>/avatar, and the
        // avatar path then returns a non-empty body.
        await(() -> new JSONObject(serverUser()).getJSONObject("data").getJSONObject("avatar")
                .optString("url").contains("/users/" + id + "/avatar"), "avatar uploaded");
        assertTrue(call("GET", "/users/" + id + "/avatar").length() > 0);
        await(() -> Utils.getDataHelper().getAvatarUploadState() == 1342177289, "upload state ok");
    }

    @Test
    public void j37_feedback() throws Exception {
        MainActivity activity = openSettings();
        FragmentManager fm = activity.getSupportFragmentManager();
        // idle() lets the feedback fragment be added under its tag.
        activity.findViewById(R.id.settings_feedback_textview).performClick();
        idle();
        assertNotNull(fm.findFragmentByTag("FRAGMENT_FEEDBACK"));

        ((TextView) activity.findViewById(R.id.fragment_feedback_edittext_name)).setText("Ann");
        ((TextView) activity.findViewById(R.id.fragment_feedback_edittext_message)).setText("Map is slow");
        TextView email = (TextView) activity.findViewById(R.id.fragment_feedback_edittext_email);
        // An address with no domain: after send the form is still present.
        email.setText("ann@");
        activity.findViewById(R.id.fragment_feedback_send).performClick();   // invalid e-mail: stays
        idle();
        assertNotNull(fm.findFragmentByTag("FRAGMENT_FEEDBACK"));

        // With a valid address, the send is followed by polling for the form to close.
        email.setText("ann@example.com");
        activity.findViewById(R.id.fragment_feedback_send).performClick();
        // The form closes only once the tickets API has taken the ticket.
        await(() -> fm.findFragmentByTag("FRAGMENT_FEEDBACK") == null, "ticket sent, form closed");
    }
}
