/*
 * Oscillates around start with a swing that shrinks to nothing at the end of the delay and arrival
 * window. The gap between start and transform_'s value at the step is multiplied by a cosine that
 * makes period_ full cycles over the window. With the default LinearInterpolator the curve begins
 * at 0 and ends exactly at start. Setters return this, and save appends period_ after the shared
 * fields.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class RubberbandInInterpolator implements Interpolator {

	float period_ = 2;
	
	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	/**
	 * Shapes how the swing narrows toward start, and can be replaced through setTransform.
	 */
	Interpolator transform_ = new LinearInterpolator();
	
	public RubberbandInInterpolator(float period) {
		period_ = period;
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
		
		// Example: start 100, totalSteps 20, period 2 and step 5. The linear value is 25 and the
		// cosine of π is -1, so the result is 100 + (25 - 100)(-1) = 175.
		float val = (float) (start + (- start + transform_.interpolate(start, i, totalSteps)) * Math.cos(2d * Math.PI * period_ * i / totalSteps));
		
		return val;
	}
	
	@Override
	public RubberbandInInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public RubberbandInInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public RubberbandInInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public RubberbandInInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public RubberbandInInterpolator setTransform(Interpolator transform) {
		this.transform_ = transform;
		return this;
	}
	
	@Override
	public Interpolator getTransform() {
		return transform_;
	}
	
	public void setPeriod(float period) {
		period_ = period;
	}
	
	@Override
	public void save(BufferedWriter out) throws IOException {
		out.write(Integer.toString(getType())); out.write(":");
		out.write(Boolean.toString(reverse_)); out.write(":");//Reverse
		out.write(Float.toString(delay_)); out.write(":");//Offset
		out.write(Float.toString(preArrive_)); out.write(":");
		out.write(Float.toString(period_));
	}

	@Override
	public int getType() {
		return 12;
	}
	
}
