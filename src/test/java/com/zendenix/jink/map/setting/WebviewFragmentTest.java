/*
 * Checks that a WebviewFragment built for page 1, added on its own to a bare FragmentActivity,
 * loads the FAQ URL string resource into its web view.
 */
package com.zendenix.jink.map.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.zendenix.jink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J35: the FAQ entry of the settings (page 1) opens the FAQ page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {

    @Test
    public void faqPageLoadsFaqUrl() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebviewFragment fragment = new WebviewFragmentBuilder(1).build();
        // commitNow creates the fragment's view at once, so the web view can be looked up on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        WebView webView = (WebView) fragment.getView().findViewById(R.id.webview_page);
        assertEquals(activity.getString(R.string.webview_faq_url), shadowOf(webView).getLastLoadedUrl());
    }
}
