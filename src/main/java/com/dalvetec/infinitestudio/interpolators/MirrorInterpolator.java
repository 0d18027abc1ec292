/*
 * Wraps another interpolator and plays it forward up to a turning point, then backward to where it
 * began. Before that, the step is clamped to the delay and arrival window in the same way as the
 * other interpolators. The turning point is the fraction given by transform_. save writes its own
 * fields followed by the wrapped interpolator's record, so the records nest.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class MirrorInterpolator implements Interpolator {

	float delay_ = 0;//percent of total 0-1
	float preArrive_ = 0;//percent of total
	
	int loops_ = 0;
	int loopsCount_ = 0;
	boolean reverse_ = false;
	Interpolator transform_ = new LinearInterpolator();
	Interpolator interpolator_;
	
	public MirrorInterpolator(Interpolator i) {
		interpolator_ = i;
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
		
		// transform_.interpolate(1, 1, 2) yields a fraction. With the default LinearInterpolator
		// it is 1*1/2 = 0.5, so the turn falls midway, for example at 10.5 of 21 steps.
		float transSteps = transform_.interpolate(1, 1, 2)*totalSteps;
		
		// before the turning point run forward, after it run the wrapped interpolator backwards
		if(i < transSteps) {
			start = interpolator_.interpolate(start, i, transSteps);
		} else {
			// The step counts down through the remaining span: with totalSteps 20 and the turn at
			// 10, step 15 passes 5 of 10 and step 20 passes 0.
			start = interpolator_.interpolate(start, (totalSteps - transSteps) - (i - transSteps), (totalSteps - transSteps));
		}
		
		return start;
	}

	@Override
	public MirrorInterpolator setDelay(float delay) {
		this.delay_ = delay; return this;
	}
	
	@Override
	public MirrorInterpolator setPrematureArrival(float preArrive) {
		this.preArrive_ = preArrive; return this;
	}
	
	@Override
	public MirrorInterpolator loop(int loops) {
		this.loops_ = loops; return this;
	}

	@Override
	public MirrorInterpolator reverse() {
		reverse_ = !reverse_;
		return this;
	}
	
	@Override
	public MirrorInterpolator setTransform(Interpolator transform) {
		this.transform_ = transform;
		return this;
	}
	
	@Override
	public Interpolator getTransform() {
		return transform_;
	}
	
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator_ = interpolator;
	}
	
	@Override
	public void save(BufferedWriter out) throws IOException {
		out.write(Integer.toString(getType())); out.write(":");
		out.write(Boolean.toString(reverse_)); out.write(":");//Reverse
		out.write(Float.toString(delay_)); out.write(":");//Offset
		out.write(Float.toString(preArrive_)); out.write(":");
		interpolator_.save(out);
	}

	@Override
	public int getType() {
		return 14;
	}
	
}
