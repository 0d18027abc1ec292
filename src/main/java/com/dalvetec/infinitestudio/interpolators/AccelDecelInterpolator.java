package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Eases in over the first half and out over the second: an S-curve from 0 to start that passes
 * start/2 at halfway. intensity 0 is linear.
 */
public class AccelDecelInterpolator implements Interpolator {

	float intensity_ = 1;

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;

	public AccelDecelInterpolator(float intensity) {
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
		
		double p = i / totalSteps;
		double val;
		// Each half is an accelerating curve; the second half is the first turned about the midpoint.
		// Example: intensity 1 at a quarter gives start*0.125.
		if(p < 0.5) val = start * 0.5 * Math.pow(2 * p, intensity_ + 1.0);
		else val = start - start * 0.5 * Math.pow(2 * (1 - p), intensity_ + 1.0);
		// Reverse gives start minus the value.
		val = (reverse_) ? -1 * val + start : val;
		return (float) val;
	}
	
	@Override
	public AccelDecelInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public AccelDecelInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public AccelDecelInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public AccelDecelInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public AccelDecelInterpolator setTransform(Interpolator transform) {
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
		return 5;
	}
	
}
