/*
 * Maps a step to a value that rises in a straight line from 0 to start across the window between
 * the delay and premature-arrival fractions of steps, and holds flat outside that window. The
 * setters return this for chaining. save writes the type, reverse flag, delay and arrival
 * separated by colons, setTransform has no effect, and getTransform returns null.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class LinearInterpolator implements Interpolator {

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	
	@Override
	public float interpolate(float start, float i, float steps) {
		// The window ends at preArrive_*steps only when that lies past the delay point; otherwise
		// it ends at steps, and it never goes beyond steps.
		float end = steps;
		float pre = preArrive_*steps;
		end = (pre > delay_*steps) ? pre : end;
		end = (end < steps) ? end : steps;
		
		float delay = (delay_*steps < 0) ? 0 : delay_*steps;
		delay = (delay > end) ? end : delay;
		
		// clamp the step into the active range between delay and arrival
		i = (i - delay > 0) ? i - delay : 0;
		i = (i >= (end - delay)) ? steps - (steps - end) - delay : i;
		float totalSteps = steps - (steps - end) - delay;
		
		// Example: steps 20, delay 0.25 and arrival 0.75 give a window from 5 to 15 and totalSteps
		// 10; step 10 becomes 5, which yields start/2.
		float val = i*start/totalSteps;
		// With reverse set, the line runs from start down to 0.
		val = (reverse_) ? -(val) + start : val;
		return val;
	}

	@Override
	public LinearInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public LinearInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public LinearInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public LinearInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public LinearInterpolator setTransform(Interpolator transform) {
		return this;
	}
	
	@Override
	public Interpolator getTransform() {
		return null;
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
		return 0;
	}
	
}
