/*
 * Extends the image style with a colour matrix filter on its paint. Each setter stores its value
 * and rebuilds the filter through updateFilter, which chains a saturation change, a hue rotation
 * and a brightness offset. When all three are 0 the filter is removed. The three values are saved
 * after the image data and restored through setHSB.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tiled image whose colours are shifted by hue, saturation and brightness, each from -100 to
 * 100 with 0 leaving the image as it is. Hue -100..100 turns the colour wheel -180..180 degrees.
 */
public class PatternPaintStyle extends ImagePaintStyle {

	private static final String JSON_HUE = "hue";
	private static final String JSON_SATURATION = "saturation";
	private static final String JSON_BRIGHTNESS = "brightness";

	private int hue, saturation, brightness;

	public PatternPaintStyle() {
		super();
	}

	public void setHSB(int hue, int saturation, int brightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
		updateFilter();
	}

	public int getHue() {
		return hue;
	}

	public void setHue(int hue) {
		this.hue = hue;
		updateFilter();
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
		updateFilter();
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
		updateFilter();
	}

	/**
	 * Builds the filter from the current fields each time. Nothing is clamped, so values outside
	 * -100..100 give stronger shifts.
	 */
	private void updateFilter() {
		if(hue == 0 && saturation == 0 && brightness == 0) {
			paint.setColorFilter(null);
			return;
		}
		ColorMatrix matrix = new ColorMatrix();
		ColorMatrix s = new ColorMatrix();
		// Saturation -100 gives scale 0 (grey), 0 gives 1 (unchanged) and 100 gives 2.
		s.setSaturation(1 + saturation / 100f);
		matrix.postConcat(s);
		// Rotation about the grey axis of RGB, by the hue angle.
		float angle = (float) Math.toRadians(hue * 1.8f);
		// Hue 50 gives 90 degrees (cos 0, sin 1), and hue 0 gives the identity rotation.
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		ColorMatrix h = new ColorMatrix(new float[] {
				lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
				lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
				lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
				0, 0, 0, 1, 0 });
		// postConcat applies the matrices in order: saturation first, then hue, then brightness.
		matrix.postConcat(h);
		// The offset is added to each colour channel on the 0..255 scale: brightness 100 adds 255,
		// and -50 subtracts 127.5. Alpha is left alone.
		float offset = brightness * 2.55f;
		ColorMatrix b = new ColorMatrix(new float[] {
				1, 0, 0, 0, offset,
				0, 1, 0, 0, offset,
				0, 0, 1, 0, offset,
				0, 0, 0, 1, 0 });
		matrix.postConcat(b);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	@Override
	public PaintStyle copy() {
		PatternPaintStyle s = new PatternPaintStyle();
		copyInto(s);
		// setHSB rebuilds the copy's filter from these three values.
		s.setHSB(hue, saturation, brightness);
		return s;
	}

	@Override
	protected int getType() {
		return PATTERN;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		super.populateJSON(json);
		json.put(JSON_HUE, hue);
		json.put(JSON_SATURATION, saturation);
		json.put(JSON_BRIGHTNESS, brightness);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		super.loadJSON(json);
		// Missing keys read as 0, so data without them loads with no filter.
		setHSB(json.optInt(JSON_HUE, 0), json.optInt(JSON_SATURATION, 0), json.optInt(JSON_BRIGHTNESS, 0));
	}
}
