package com.dalvetec.infinitestudio.utils;

public class UsefulMethods {

	public static float dist(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Scales value by the ratio newReference/oldReference, e.g. keeps an aspect ratio when one side
	 * changes from oldReference to newReference: (200, 100, 50) gives 25.
	 */
	public static float getAdjustedValue(float oldReference, float newReference, float value) {
		return value * newReference / oldReference;
	}

}
