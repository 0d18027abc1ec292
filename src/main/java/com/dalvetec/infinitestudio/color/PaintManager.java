package com.dalvetec.infinitestudio.color;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

/**
 * The current brush paint: color (ARGB), alpha (0 to 255, kept apart from the color) and width
 * (a size from 0 to 100). The values are kept in the default preferences, so they come back on
 * the next start.
 */
public class PaintManager {

	private static final String PREF_COLOR = "PREF_PAINT_COLOR";
	private static final String PREF_ALPHA = "PREF_PAINT_ALPHA";
	private static final String PREF_WIDTH = "PREF_PAINT_WIDTH";

	public static int color = Color.BLACK;
	public static int alpha = 255;
	public static float width = 10;

	/**
	 * The brush paint made from the values above by create().
	 */
	public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static SharedPreferences prefs;

	/**
	 * Reads the values saved by create(), keeping the defaults for any that were never saved.
	 */
	public static void init(Activity activity) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		color = prefs.getInt(PREF_COLOR, color);
		alpha = prefs.getInt(PREF_ALPHA, alpha);
		width = prefs.getFloat(PREF_WIDTH, width);
		create();
	}

	/**
	 * Rebuilds the paint after color, alpha or width changed, and saves the three values.
	 */
	public static void create() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(getOpaqueColor(color));
		paint.setAlpha(alpha);
		paint.setStrokeWidth(width);
		if (prefs != null) {
			prefs.edit().putInt(PREF_COLOR, color).putInt(PREF_ALPHA, alpha).putFloat(PREF_WIDTH, width).apply();
		}
	}

	public static int getOpaqueColor(int color) {
		return color | 0xFF000000;
	}

	/**
	 * Sizes under 10 keep one decimal and larger ones are truncated: 2.46 gives "2.5" and 12.7
	 * gives "12".
	 */
	public static String getSizeString(float size) {
		if (Math.abs(size) < 10)
			return String.format("%.1f", size);
		return "" + (int) size;
	}

}
