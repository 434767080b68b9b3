/*
 * Holds one FragmentTransactor in a static field, so any code can reach navigation without passing
 * the activity around. init must run before any other method; until then, every other method
 * throws a NullPointerException on the null field.
 */
package com.zendenix.jink.components.navigation;

import android.support.v4.app.FragmentManager;

/**
 * Static access point to the app's FragmentTransactor.
 */
public class Navigator {

    private static FragmentTransactor mFragmentTransactor;

    /**
     * A null argument is rejected at once; a second call replaces the stored transactor.
     */
    public static void init(FragmentTransactor fragmentTransactor) {
        if (fragmentTransactor == null)
            throw new NullPointerException("FragmentTransactor cannot be null.");
        mFragmentTransactor = fragmentTransactor;
    }

    public static FragmentManager getFragmentManager() {
        return mFragmentTransactor.getFragmentManager();
    }

    public static FragmentTransactor fragment() throws IllegalStateException {
        return mFragmentTransactor;
    }

    public static FragmentTransactor.OpenAction openFragment() throws IllegalStateException {
        return mFragmentTransactor.getOpenAction();
    }

    /**
     * True once the map fragment is tracked and present in the manager, which the map action does
     * through addSolo.
     */
    public static boolean isPostOnboarding() throws IllegalStateException {
        return fragment().isExist("FRAGMENT_MAP");
    }

    public static void debug(String action) {
        fragment().debug(action, "N/A");
    }
}
