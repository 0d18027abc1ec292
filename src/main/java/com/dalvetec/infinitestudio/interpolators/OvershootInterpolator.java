/*
 * Produces a curve that rises past start to overshoot_ times start, then settles back onto start
 * by the end of the delay and arrival window, using one parabola through step 0. Negative starts
 * reuse the same shape on the magnitude and negate the result. Setters return this, save appends
 * overshoot_ after the shared fields, and transforms are ignored.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class OvershootInterpolator implements Interpolator {

	float overshoot_ = 1.2f;
	
	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	
	public OvershootInterpolator(float overshoot) {
		overshoot_ = overshoot;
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
		
		float excess = overshoot_ * start - start;
		double val = 0;
		float peak = 0;
		float cay = (float)0;
		float c = (float)0;
		// parabola through the origin whose vertex lies at the overshoot peak
		if(start < 0) {
			peak = -excess - start;
			cay = (float) (-Math.sqrt((peak + start) * peak) + peak);
			c = (cay / (-start / totalSteps));
			val = -1 * peak * Math.pow((i - c) / c, 2) + peak;
			val = (reverse_) ? -1 * val - start : val;
			return -1 * (float) val;
		}
		peak = excess + start;
		// cay and c place the vertex at step c, chosen so the parabola also passes through start
		// at totalSteps. Example: start 100, overshoot 1.2 and totalSteps 10 give peak 120, c
		// about 7.1, and a value of about 100 at step 10. An overshoot_ above 0 but below 1 makes
		// the square-root argument negative, so the result is NaN.
		cay = (float) (-Math.sqrt((peak - start) * peak) + peak);
		c = (cay / (start / totalSteps));
		val = -1 * peak * Math.pow((i - c) / c, 2) + peak;
		// With reverse set, the result is start minus the curve.
		val = (reverse_) ? -1 * val + start : val;

		return (float) (val);
	}
	
	@Override
	public OvershootInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public OvershootInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public OvershootInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public OvershootInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	public void setOvershoot(float overshoot) {
		overshoot_ = overshoot;
	}
	
	@Override
	public void save(BufferedWriter out) throws IOException {
		out.write(Integer.toString(getType())); out.write(":");
		out.write(Boolean.toString(reverse_)); out.write(":");//Reverse
		out.write(Float.toString(delay_)); out.write(":");//Offset
		out.write(Float.toString(preArrive_)); out.write(":");
		out.write(Float.toString(overshoot_));
	}

	@Override
	public OvershootInterpolator setTransform(Interpolator transform) {
		return this;//can't transform
	}

	@Override
	public Interpolator getTransform() {
		return null;//can't transform
	}

	@Override
	public int getType() {
		return 8;
	}
	
}
