package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Eases in: the value is start*(i/totalSteps)^(intensity_+1), slow at first and speeding into
 * start. The counterpart of DecelInterpolator; intensity 0 is linear.
 */
public class AccelInterpolator implements Interpolator {

	float intensity_ = 1;

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;

	public AccelInterpolator(float intensity) {
		intensity_ = intensity;
	}

	@Override
	public float interpolate(float start, float i, float steps) {
		float end = steps;
		float pre = preArrive_*steps;
		end = (pre > delay_*steps) ? pre : end;
		end = (end < steps) ? end : steps;
		
		float delay = (delay_*steps < 0) ? 0 : delay_*steps;
		delay = (delay > end) ? end : delay;
		
		i = (i - delay > 0) ? i - delay : 0;
		i = (i >= (end - delay)) ? steps - (steps - end) - delay : i;
		float totalSteps = steps - (steps - end) - delay;
		
		// Example: intensity 1 at halfway gives start*0.25.
		double val = start * Math.pow(i / totalSteps, intensity_ + 1.0);
		// Reverse gives start minus the value.
		val = (reverse_) ? -1 * val + start : val;
		return (float) val;
	}
	
	@Override
	public AccelInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public AccelInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public AccelInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public AccelInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public AccelInterpolator setTransform(Interpolator transform) {
		return this;//can't transform
	}

	@Override
	public Interpolator getTransform() {
		return null;//can't transform
	}

	@Override
	public void save(BufferedWriter out) throws IOException {
		out.write(Integer.toString(getType())); out.write(":");
		out.write(Boolean.toString(reverse_)); out.write(":");//Reverse
		out.write(Float.toString(delay_)); out.write(":");//Offset
		out.write(Float.toString(preArrive_));
		// The intensity is the fifth field, passed back to the constructor on load.
		out.write(":"); out.write(Float.toString(intensity_));
	}

	@Override
	public int getType() {
		return 1;
	}
	
}
