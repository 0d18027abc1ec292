package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Pulls back below 0 before it swings forward into start: start*p^2*((tension_+1)*p - tension_).
 * The dip is deepest at p = 2*tension_/(3*(tension_+1)); tension 0 is a plain ease-in.
 */
public class AnticipateInterpolator implements Interpolator {

	float tension_ = 2;

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;

	public AnticipateInterpolator(float tension) {
		tension_ = tension;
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
		// Example: tension 2 at a third gives start*(1/9)*(1 - 2), about -0.11*start.
		double val = start * p * p * ((tension_ + 1) * p - tension_);
		// Reverse gives start minus the value.
		val = (reverse_) ? -1 * val + start : val;
		return (float) val;
	}
	
	@Override
	public AnticipateInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public AnticipateInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public AnticipateInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public AnticipateInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public AnticipateInterpolator setTransform(Interpolator transform) {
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
		// The tension is the fifth field, passed back to the constructor on load.
		out.write(":"); out.write(Float.toString(tension_));
	}

	@Override
	public int getType() {
		return 7;
	}
	
}
