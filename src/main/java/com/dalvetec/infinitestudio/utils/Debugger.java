package com.dalvetec.infinitestudio.utils;

import android.util.Log;

/**
 * Log output and a simple stopwatch: startTracking() starts it and stopTracking(label) logs the
 * time since then.
 */
public class Debugger {

	private static final String TAG = "Debugger";
	private static long start = System.nanoTime();

	public static void print(String message) {
		Log.d(TAG, message);
	}

	public static void startTracking() {
		start = System.nanoTime();
	}

	public static void stopTracking(String label) {
		long elapsed = (System.nanoTime() - start) / 1000000L;
		Log.d(TAG, label + ": " + elapsed + " ms");
	}

}
