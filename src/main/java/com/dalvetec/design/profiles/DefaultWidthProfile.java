/*
 * Returns factor 1 at every t, so the stroke keeps the path style's size along its whole length.
 * Only the inherited dynamics settings are saved.
 */
package com.dalvetec.design.profiles;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full width everywhere.
 */
public class DefaultWidthProfile extends WidthProfile {

	public DefaultWidthProfile() {
	}

	@Override
	public float getWidth(float t) {
		return 1;
	}

	@Override
	public float getMaxWidth() {
		// The constant answer replaces the base class's scan of 101 samples.
		return 1;
	}

	@Override
	public WidthProfile copy() {
		DefaultWidthProfile p = new DefaultWidthProfile();
		copyDynamics(p);
		return p;
	}

	@Override
	protected int getType() {
		return DEFAULT;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
	}
}
