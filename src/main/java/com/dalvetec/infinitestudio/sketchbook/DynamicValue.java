package com.dalvetec.infinitestudio.sketchbook;

/**
 * Maps a 0..1 scalar into [min, max], then applies jitter, curve shaping and reversal in that
 * order.
 */
public class DynamicValue {

    public float max = 1;
    public float min = 0;
    public float jitter = 0;
    public boolean reverse;
    public int interpolationMethod = NONE;
    public float interpolationCurve = 1;

    public static final int NONE = 0;
    public static final int EXPONENTIAL = 1;
    public static final int SIGMOID = 2;

    public DynamicValue() {

    }

    /**
     *
     * @param scalar Valued ranged from 0 - 1
     * @return The dynamic value determined by the current settings
     */
    public float getValue(float scalar) {
        // Map the scalar into the range between the min and max values
        float factor = max - min;
        float value = min + scalar * factor;

        // If there is no range then the final value is the min value
        if(factor == 0) return value;

        // Apply jitter
        if(jitter > 0) {
            // The offset lies in [-jitter, 0) times the range, so jitter only lowers the value.
            // With range 2 and jitter 0.5, up to 1 is subtracted before clamping.
            value += (-jitter + (Math.random() * jitter)) * factor;
        }

        //Clamp the value between the max and min
        if(value < min) value = min;
        if(value > max) value = max;

        // Apply interpolation
        value = min + interpolate(value - min, factor);

        // Mirrors within the range: with min 0 and max 10, 3 becomes 7.
        if(reverse) value = max - (value - min);

        return value;
    }

    /**
     * Here max is the range width, not the field. The sigmoid does not pass through the ends:
     * scalar 0 gives width/(1+e^curve), about 0.27 of the width when curve is 1.
     */
    private float interpolate(float x, float max) {
        float scalar = x / max;
        if(interpolationMethod == EXPONENTIAL) {
            x = (float) Math.pow(scalar, interpolationCurve) * max;
        } else if(interpolationMethod == SIGMOID) {
            final float h = 1;
            x = (float) (1.0 / (1.0 + h * Math.pow(Math.E, -(scalar * 2 * interpolationCurve - interpolationCurve)))) * max;
        }
        return x;
    }

    public void setMax(float value) {
        max = value;
        // Keeps min <= max so the range in getValue() never goes negative.
        if(min > value) min = value;
    }

    public void setMin(float value) {
        min = value;
        if(max < value) max = value;
    }

    public void setJitter(float value) {
        jitter = value;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setInterpolationMethod(int method) {
        interpolationMethod = method;
    }

    public void setInterpolationCurve(float curve) {
        interpolationCurve = curve;
    }
}
