/*
 * Creates web view fragments that carry a required int page index under "pageIndex" in their
 * arguments Bundle, and reads it back into the fragment's mPageIndex field. injectArguments needs
 * a fragment built here or given those arguments some other way. It throws IllegalStateException
 * when the arguments or the key are missing.
 */
package com.zendenix.jink.map.setting;

import android.os.Bundle;

public final class WebviewFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    public WebviewFragmentBuilder(int pageIndex) {
        mArguments.putInt("pageIndex", pageIndex);
    }

    public static WebviewFragment newWebviewFragment(int pageIndex) {
        return new WebviewFragmentBuilder(pageIndex).build();
    }

    public static final void injectArguments(WebviewFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("pageIndex")) {
            throw new IllegalStateException("required argument pageIndex is not set");
        }
        fragment.mPageIndex = args.getInt("pageIndex");
    }

    public WebviewFragment build() {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    /**
     * Lets a caller pass in a WebviewFragment subclass instance and get it back as that type, with
     * the same arguments Bundle attached.
     */
    public <F extends WebviewFragment> F build(F fragment) {
        fragment.setArguments(mArguments);
        return fragment;
    }
}
