package com.dalvetec.infinitestudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Looks up the app's strings in the current locale. A translation the user stored for a string
 * (see ui.TranslationTextView, keyed by PREF_TRANSLATION_TEXTVIEW_ plus the original text) is
 * returned in its place.
 */
public class Strings {

    private static final String PREF_BASE = "PREF_TRANSLATION_TEXTVIEW_";

    private static Resources resources;
    private static SharedPreferences prefs;

    /**
     * Called again after a configuration change, so the strings follow a new locale.
     */
    public static void init(Context context) {
        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String get(int resId) {
        Resources r = resources != null ? resources : Main.res;
        String original = r.getString(resId);
        SharedPreferences p = prefs != null ? prefs : Main.prefs;
        if (p != null) {
            String translation = p.getString(PREF_BASE + original, null);
            if (translation != null && translation.length() > 0) {
                return translation;
            }
        }
        return original;
    }
}
