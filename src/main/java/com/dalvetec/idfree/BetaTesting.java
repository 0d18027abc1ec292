package com.dalvetec.idfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Beta features. A test build has them always; a user opts in from the settings. Shape detection
 * (drawn strokes recognised as shapes) is a beta feature with a switch of its own.
 */
public class BetaTesting {

	public static final String PREF_BETA_TESTING = "PREF_BETA_TESTING";
	public static final String PREF_SHAPE_DETECTION = "PREF_SHAPE_DETECTION";

	public static boolean isTestVersion = false;
	public static boolean shapeDetection;
	private static boolean betaTesting;

	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		betaTesting = isTestVersion || prefs.getBoolean(PREF_BETA_TESTING, false);
		shapeDetection = prefs.getBoolean(PREF_SHAPE_DETECTION, false);
	}

	public static boolean isBetaTesting() {
		return betaTesting;
	}
}
