/*
 * The base for width profiles. Subclasses give the factor at each position, and the base supplies
 * the maximum scan, the copying of the dynamics settings and the JSON round trip. getJSON writes
 * the type id and a dynamics object, then the subclass fields. fromJSON picks the class from the
 * type, restores the dynamics and then calls loadJSON.
 */
package com.dalvetec.design.profiles;

import com.dalvetec.infinitestudio.sketchbook.DynamicValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width factor along a stroke: getWidth(t) for t from 0 (start) to 1 (end), multiplied into the
 * path style's size. dynamicValue shapes raw input values (such as pressure) into factors.
 */
public abstract class WidthProfile {

	public static final String JSON_TYPE = "type";
	public static final String JSON_DYNAMICS = "dynamics";

	public static final int DEFAULT = 0;
	public static final int PRESSURE = 1;

	public DynamicValue dynamicValue = new DynamicValue();

	public abstract float getWidth(float t);

	/**
	 * The largest factor along the stroke, sampled at 101 places.
	 */
	public float getMaxWidth() {
		// Starting at 0 means a profile that gives only negative factors reports 0.
		float max = 0;
		// i / 100 runs 0, 0.01 … 1.0, so both ends of the stroke are included.
		for(int i = 0; i <= 100; i++)
			max = Math.max(max, getWidth(i / 100f));
		return max;
	}

	public boolean hasPressure() {
		return false;
	}

	/**
	 * The fixed profile to keep once the stroke is finished.
	 */
	public WidthProfile getPathProfile() {
		// The base returns itself, so the finished stroke shares this profile object rather than a
		// copy.
		return this;
	}

	public abstract WidthProfile copy();

	protected abstract int getType();

	protected abstract void populateJSON(JSONObject json) throws JSONException;

	protected abstract void loadJSON(JSONObject json) throws JSONException;

	/**
	 * Copies field by field into the target's own DynamicValue, so later changes to one profile's
	 * dynamics do not reach the other.
	 */
	protected void copyDynamics(WidthProfile to) {
		DynamicValue d = to.dynamicValue;
		d.max = dynamicValue.max;
		d.min = dynamicValue.min;
		d.jitter = dynamicValue.jitter;
		d.reverse = dynamicValue.reverse;
		d.interpolationMethod = dynamicValue.interpolationMethod;
		d.interpolationCurve = dynamicValue.interpolationCurve;
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_TYPE, getType());
		JSONObject d = new JSONObject();
		d.put("min", dynamicValue.min);
		d.put("max", dynamicValue.max);
		d.put("jitter", dynamicValue.jitter);
		d.put("reverse", dynamicValue.reverse);
		d.put("method", dynamicValue.interpolationMethod);
		d.put("curve", dynamicValue.interpolationCurve);
		json.put(JSON_DYNAMICS, d);
		populateJSON(json);
		return json;
	}

	public static WidthProfile fromJSON(JSONObject json) throws JSONException {
		WidthProfile profile;
		// Any type other than PRESSURE, including a missing type, loads as the default profile.
		if(json.optInt(JSON_TYPE, DEFAULT) == PRESSURE)
			profile = new PressureWidthProfile();
		else
			profile = new DefaultWidthProfile();
		if(json.has(JSON_DYNAMICS)) {
			JSONObject d = json.getJSONObject(JSON_DYNAMICS);
			DynamicValue v = profile.dynamicValue;
			// Each missing key keeps the value that the new profile's DynamicValue already holds.
			v.min = (float) d.optDouble("min", v.min);
			v.max = (float) d.optDouble("max", v.max);
			v.jitter = (float) d.optDouble("jitter", v.jitter);
			v.reverse = d.optBoolean("reverse", v.reverse);
			v.interpolationMethod = d.optInt("method", v.interpolationMethod);
			v.interpolationCurve = (float) d.optDouble("curve", v.interpolationCurve);
		}
		// Runs after the dynamics are set, so subclass loading sees the restored settings.
		profile.loadJSON(json);
		return profile;
	}
}
