package com.zendenix.jink.map.setting;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.hannesdorfmann.fragmentargs.annotation.Arg;

/**
 * Shows one of the information pages opened from the settings screen: page 0 is the privacy
 * policy, page 1 the FAQ. mPageIndex is filled from the "pageIndex" argument set by
 * WebviewFragmentBuilder.
 */
public class WebviewFragment extends AbstractJinkFragment {

    private static final int[] PAGE_URLS = {R.string.webview_privacy_policy_url, R.string.webview_faq_url};
    private static final int[] PAGE_TITLES = {R.string.webview_privacy_policy_title, R.string.webview_faq_title};

    @Arg
    int mPageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container,
                false);
        ((TextView) view.findViewById(R.id.webview_title_text)).setText(PAGE_TITLES[mPageIndex]);
        view.findViewById(R.id.webview_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.fragment().pop();
            }
        });

        WebView webView = (WebView) view.findViewById(R.id.webview_page);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(PAGE_URLS[mPageIndex]));

        return view;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
