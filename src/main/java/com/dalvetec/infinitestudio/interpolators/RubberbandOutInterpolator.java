/*
 * Oscillates with a swing that grows from nothing. transform_'s value at the clamped step, which
 * by default rises linearly from 0 to start, is multiplied by a cosine that makes period_ full
 * cycles over the delay and arrival window. Setters return this, and save appends period_ after
 * the type, reverse flag, delay and arrival.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class RubberbandOutInterpolator implements Interpolator {

	float period_ = 2;
	
	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	Interpolator transform_ = new LinearInterpolator();
	
	public RubberbandOutInterpolator(float period) {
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
		
		// Example: start 100, totalSteps 20 and period 2; step 5 gives 25 times cos π = -25, and
		// step 10 gives 50 times cos 2π = 50. The final value equals start only for a whole-number
		// period; a period of 1.5 ends at -start.
		float val = (float) (transform_.interpolate(start, i, totalSteps) * Math.cos(2d * Math.PI * period_ * i / totalSteps));
		
		return val;
	}
	
	@Override
	public RubberbandOutInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public RubberbandOutInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public RubberbandOutInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public RubberbandOutInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public RubberbandOutInterpolator setTransform(Interpolator transform) {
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
		return 13;
	}
	
}
