package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Calibrates raw pressure readings to 0..1 for one kind of input. Devices differ in the highest
 * pressure they report (some never pass 0.6, some go above 1), so the highest reading seen so far
 * is taken as full pressure. It is kept in the default shared preferences under the cooker's name,
 * so the calibration carries over between sessions.
 */
public class PressureCooker {

    private SharedPreferences prefs;
    private String key;
    /**
     * The highest reading seen, 0 until the first positive reading.
     */
    private float max;

    public PressureCooker(Context context, String name) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        key = name + "-MAX";
        max = prefs.getFloat(key, 0);
    }

    /**
     * Returns the reading as a fraction of the highest reading seen, clamped to 0..1. A reading
     * above that raises the calibration. For example, with 0.6 the highest so far, 0.3 gives 0.5.
     */
    public float getAdjustedPressure(float pressure) {
        if (pressure > max) {
            max = pressure;
            prefs.edit().putFloat(key, max).apply();
        }
        if (max <= 0) return 0;
        float adjusted = pressure / max;
        if (adjusted < 0) adjusted = 0;
        if (adjusted > 1) adjusted = 1;
        return adjusted;
    }
}
