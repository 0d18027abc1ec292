package com.dalvetec.design;

import com.dalvetec.design.brushes.settings.DynamicsSettings;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.PressureWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.infinitestudio.sketchbook.DynamicValue;

/**
 * Records the pen samples of the stroke in progress (position and pressure; the event time is not
 * used) from the touch view, and turns them into a width profile along the stroke for the brush.
 */
public class DynamicsTracker {

	private static final int MAX_SAMPLES = 4096;

	private static float[] xs = new float[256], ys = new float[256], pressures = new float[256];
	private static int count = 0;

	public static synchronized void down(float x, float y, float pressure, long time) {
		count = 0;
		add(x, y, pressure);
	}

	public static synchronized void move(float x, float y, float pressure, long time) {
		add(x, y, pressure);
	}

	public static synchronized void up(float x, float y, float pressure, long time) {
		add(x, y, pressure);
	}

	private static void add(float x, float y, float pressure) {
		if(count >= MAX_SAMPLES)
			return;
		if(count == xs.length) {
			int n = xs.length * 2;
			xs = java.util.Arrays.copyOf(xs, n);
			ys = java.util.Arrays.copyOf(ys, n);
			pressures = java.util.Arrays.copyOf(pressures, n);
		}
		xs[count] = x;
		ys[count] = y;
		pressures[count] = pressure;
		count++;
	}

	/**
	 * Places each sample at its share of the travelled length. Without pressure response, or with
	 * no samples yet, the width is constant.
	 */
	public static synchronized WidthProfile getWidthProfile(DynamicsSettings settings) {
		if(!settings.pressure || count == 0)
			return new DefaultWidthProfile();
		float[] positions = new float[count];
		float[] values = new float[count];
		float length = 0;
		for(int i = 0; i < count; i++) {
			if(i > 0) {
				float dx = xs[i] - xs[i - 1], dy = ys[i] - ys[i - 1];
				length += (float) Math.sqrt(dx * dx + dy * dy);
			}
			positions[i] = length;
			values[i] = pressures[i];
		}
		for(int i = 0; i < count; i++)
			positions[i] = length > 0 ? positions[i] / length : 0;
		PressureWidthProfile profile = new PressureWidthProfile();
		DynamicValue d = profile.dynamicValue;
		d.min = settings.size.min;
		d.max = settings.size.max;
		d.jitter = settings.size.jitter;
		d.reverse = settings.size.reverse;
		d.interpolationMethod = settings.size.interpolationMethod;
		d.interpolationCurve = settings.size.interpolationCurve;
		profile.setSamples(positions, values);
		return profile;
	}
}
