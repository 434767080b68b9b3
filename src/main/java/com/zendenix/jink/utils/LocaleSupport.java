package com.zendenix.jink.utils;

import java.util.Locale;

/**
 * The app's locale as sent to the backend: the device language when the app ships texts for it,
 * else English.
 */
public class LocaleSupport {

    // Languages the app has string resources for.
    private static final String[] SUPPORTED_LANGUAGES = {"en"};

    public static String getDefault() {
        String language = Locale.getDefault().getLanguage();
        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.equals(language)) {
                return supported;
            }
        }
        return SUPPORTED_LANGUAGES[0];
    }
}
