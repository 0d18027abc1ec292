package com.dalvetec.design.profiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width from pressure samples taken along the stroke. Each sample is a position (0..1 of the
 * stroke length) and a raw pressure, which dynamicValue turns into a width factor; between samples
 * the value is interpolated linearly. Without samples the pressure counts as 1.
 *
 * While drawing the factors are live (dynamicValue may add jitter). getPathProfile bakes them into
 * a copy that returns fixed factors, so a finished stroke keeps one shape.
 */
public class PressureWidthProfile extends WidthProfile {

	private static final String JSON_POSITIONS = "positions";
	private static final String JSON_VALUES = "values";
	private static final String JSON_BAKED = "baked";

	private float[] positions = new float[0];
	private float[] values = new float[0];
	private boolean baked = false;

	public PressureWidthProfile() {
	}

	/**
	 * positions must be ascending; both arrays have the same length.
	 */
	public void setSamples(float[] positions, float[] pressures) {
		this.positions = positions;
		this.values = pressures;
		this.baked = false;
	}

	private float sample(float t) {
		int n = positions.length;
		if(n == 0)
			return 1;
		if(t <= positions[0])
			return values[0];
		if(t >= positions[n - 1])
			return values[n - 1];
		int lo = 0, hi = n - 1;
		while(hi - lo > 1) {
			int mid = (lo + hi) >>> 1;
			if(positions[mid] <= t)
				lo = mid;
			else
				hi = mid;
		}
		float span = positions[hi] - positions[lo];
		if(span <= 0)
			return values[hi];
		float f = (t - positions[lo]) / span;
		return values[lo] + (values[hi] - values[lo]) * f;
	}

	@Override
	public float getWidth(float t) {
		float v = sample(t);
		return baked ? v : dynamicValue.getValue(v);
	}

	@Override
	public boolean hasPressure() {
		return !baked;
	}

	@Override
	public WidthProfile getPathProfile() {
		PressureWidthProfile p = new PressureWidthProfile();
		copyDynamics(p);
		if(positions.length == 0) {
			// No samples: one fixed factor for the whole stroke.
			p.positions = new float[] { 0 };
			p.values = new float[] { getWidth(0) };
		}else {
			p.positions = positions.clone();
			p.values = new float[values.length];
			for(int i = 0; i < values.length; i++)
				p.values[i] = baked ? values[i] : dynamicValue.getValue(values[i]);
		}
		p.baked = true;
		return p;
	}

	@Override
	public WidthProfile copy() {
		PressureWidthProfile p = new PressureWidthProfile();
		copyDynamics(p);
		p.positions = positions.clone();
		p.values = values.clone();
		p.baked = baked;
		return p;
	}

	@Override
	protected int getType() {
		return PRESSURE;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		JSONArray pos = new JSONArray();
		JSONArray val = new JSONArray();
		for(int i = 0; i < positions.length; i++) {
			pos.put(positions[i]);
			val.put(values[i]);
		}
		json.put(JSON_POSITIONS, pos);
		json.put(JSON_VALUES, val);
		json.put(JSON_BAKED, baked);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		JSONArray pos = json.optJSONArray(JSON_POSITIONS);
		JSONArray val = json.optJSONArray(JSON_VALUES);
		if(pos != null && val != null) {
			positions = new float[pos.length()];
			values = new float[pos.length()];
			for(int i = 0; i < positions.length; i++) {
				positions[i] = (float) pos.getDouble(i);
				values[i] = (float) val.getDouble(i);
			}
		}
		baked = json.optBoolean(JSON_BAKED, false);
	}
}
