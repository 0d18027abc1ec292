package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

/**
 * Conversions between packed RGB colors and hue, saturation, lightness. All three HSL components
 * run from 0 to 1, so a hue of 120 degrees is 1/3. Alpha is dropped: toRGB always returns an
 * opaque color.
 */
public class HSLColor {

	public static void fromRGB(int color, float[] hsl) {
		float r = Color.red(color) / 255f;
		float g = Color.green(color) / 255f;
		float b = Color.blue(color) / 255f;

		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2f;
		float h = 0;
		float s = 0;

		// Greys have no hue or saturation; both are reported as 0.
		if (max != min) {
			float d = max - min;
			s = l > .5f ? d / (2f - max - min) : d / (max + min);
			if (max == r) {
				h = (g - b) / d + (g < b ? 6f : 0f);
			} else if (max == g) {
				h = (b - r) / d + 2f;
			} else {
				h = (r - g) / d + 4f;
			}
			h /= 6f;
		}

		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	public static int toRGB(float[] hsl) {
		return toRGB(hsl[0], hsl[1], hsl[2]);
	}

	public static int toRGB(float h, float s, float l) {
		float r, g, b;
		if (s == 0) {
			r = g = b = l;
		} else {
			float q = l < .5f ? l * (1f + s) : l + s - l * s;
			float p = 2f * l - q;
			r = channel(p, q, h + 1f / 3f);
			g = channel(p, q, h);
			b = channel(p, q, h - 1f / 3f);
		}
		return Color.rgb(clamp(r), clamp(g), clamp(b));
	}

	private static float channel(float p, float q, float t) {
		// Hue wraps around, so 1 is the same as 0.
		if (t < 0) t += 1f;
		if (t > 1) t -= 1f;
		if (t < 1f / 6f) return p + (q - p) * 6f * t;
		if (t < 1f / 2f) return q;
		if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
		return p;
	}

	private static int clamp(float v) {
		int c = Math.round(v * 255f);
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

}
