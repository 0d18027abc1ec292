package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Linear ramp pulled down by a half-sine, so the curve starts slowly and catches up, meeting the
 * ramp at both ends.
 */
public class SmoothAccelInterpolator implements Interpolator {

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	Interpolator transform_ = new LinearInterpolator();
	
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
		
		// The sine term is 0 at i = 0 and i = totalSteps. The dip is deepest at the midpoint, at
		// start/π, so the shape does not depend on the step count. Example: start 100,
		// totalSteps 20 gives 50 - 31.8 = 18.2 at step 10.
		double val = transform_.interpolate(start, i, totalSteps) + start/Math.PI * Math.sin(-1d/totalSteps * Math.PI * i);
		// Reverse gives start minus the value.
		val = (reverse_) ? -1 * val + start : val;

		return (float) (val);
	}
	
	@Override
	public SmoothAccelInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public SmoothAccelInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public SmoothAccelInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public SmoothAccelInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public SmoothAccelInterpolator setTransform(Interpolator transform) {
		this.transform_ = transform;
		return this;
	}
	
	@Override
	public Interpolator getTransform() {
		return transform_;
	}
	
	@Override
	public void save(BufferedWriter out) throws IOException {
		out.write(Integer.toString(getType())); out.write(":");
		out.write(Boolean.toString(reverse_)); out.write(":");//Reverse
		out.write(Float.toString(delay_)); out.write(":");//Offset
		out.write(Float.toString(preArrive_));
	}

	@Override
	public int getType() {
		return 3;
	}
	
}
