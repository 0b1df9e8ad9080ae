/*
 * Maps a language setting to a Locale and applies it to a Resources configuration through one
 * shared instance. Setting 0 follows the device language, 1 forces English and 2 forces
 * Locale.CHINA, while any other value yields null.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleManager {

    public static final String TAG = LocaleManager.class.getSimpleName();

    private static LocaleManager INSTANCE = new LocaleManager();

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    private LocaleManager() {
    }

    /**
     * Changes the given Resources in place and returns the locale it used.
     */
    public Locale applyLocale(Resources resources, int language) {
        Locale localeToSwitchTo = getLocale(language);
        updateConfiguration(localeToSwitchTo, resources);
        return localeToSwitchTo;
    }

    public Locale getLocale(int language) {
        Locale loc = null;
        switch (language) {
            case 0:
                // Only the language code is compared, so any Chinese device locale maps to
                // Locale.CHINA and every other language maps to English.
                if (Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage())) {
                    loc = Locale.CHINA;
                } else if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    loc = Locale.ENGLISH;
                } else {
                    loc = Locale.ENGLISH;
                }
                break;
            case 1:
                loc = Locale.ENGLISH;
                break;
            case 2:
                loc = Locale.CHINA;
                break;
        }
        return loc;
    }

    /**
     * Callers must pass 0, 1 or 2, since other values make getLocale return null.
     */
    public String getLanguage2(int language) {
        return getLocale(language).getLanguage();
    }

    private void updateConfiguration(Locale locale, Resources resources) {
        Configuration conf = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The configuration taken from resources is changed and then pushed back with the current
        // display metrics, so later resource lookups use the new locale.
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
    }
}
