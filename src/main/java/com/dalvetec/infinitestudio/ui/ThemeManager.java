package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.dalvetec.infinitestudio.R;

/**
 * The light or dark colour set of the interface and its scale. init reads both from the
 * preferences; until it runs the light set at scale 1 is used. A settings screen that changes
 * either sets refresh, so the editor inflates its interface again.
 */
public class ThemeManager {

    public static final String PREF_DARK_THEME = "PREF_DARK_THEME";
    public static final String PREF_UI_SCALE = "PREF_UI_SCALE";

    public static float uiScale = 1f;
    public static boolean refresh;

    private static boolean dark;
    private static int highlight = 0xff33b5e5;

    public static void init(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        dark = prefs.getBoolean(PREF_DARK_THEME, false);
        uiScale = prefs.getFloat(PREF_UI_SCALE, 1f);
        highlight = activity.getResources().getColor(R.color.highlight);
    }

    /**
     * Scales the density the activity's resources convert dp and sp with, so dimensions read
     * from now on come out scale times their normal size. The scale is taken against the
     * device's own density, so calling it again does not compound.
     */
    public static void rescaleUI(Activity activity, float scale) {
        DisplayMetrics device = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = device.density * scale;
        metrics.scaledDensity = device.scaledDensity * scale;
        metrics.densityDpi = (int) (device.densityDpi * scale);
    }

    public static boolean isDark() {
        return dark;
    }

    /** Panels, bars and dialogs. */
    public static int getForegroundColor() {
        return dark ? 0xff303030 : 0xfffafafa;
    }

    /** The screen behind the canvas and behind lists. */
    public static int getBackgroundColor() {
        return dark ? 0xff1c1c1c : 0xffe6e6e6;
    }

    /** Icons and text on panels. */
    public static int getIconColor() {
        return dark ? 0xffe0e0e0 : 0xff505050;
    }

    /** A control that is switched on. */
    public static int getActiveColor() {
        return highlight;
    }

    /** A control that is switched off. */
    public static int getInactiveColor() {
        return dark ? 0xff707070 : 0xffb4b4b4;
    }

    /** Selection marks, guides and handles. */
    public static int getHighlightColor() {
        return highlight;
    }

    public static int getTopBarColor() {
        return dark ? 0xff202020 : 0xff3c3c3c;
    }

    public static int getTopBarIconColor() {
        return 0xffffffff;
    }

    /** The unfilled part of a slider. */
    public static int getTrackColor() {
        return dark ? 0xff555555 : 0xffd0d0d0;
    }

    /** Icons on round floating buttons, which are filled with the highlight colour. */
    public static int getFABIconColor() {
        return 0xffffffff;
    }
}
