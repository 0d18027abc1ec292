/*
 * Offsets another interpolator's curve with an oscillation over a clipped time window. interpolate
 * evaluates transform_ over the window between the delay and premature-arrival fractions and adds
 * the wave term. period_ is the one shape parameter that save writes after the common fields, and
 * InterpolationTester reads it back as field 4 for type 6.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class DecelAccelInterpolator implements Interpolator {

    float period_ = 2;
    float delay_ = 0;
    float preArrive_ = 0;
    int loops_ = 0;
    int loopsCount_ = 0;
    boolean reverse_ = false;
    Interpolator transform_ = new LinearInterpolator();

    public DecelAccelInterpolator(float period) {
        this.period_ = period;
    }

    // transform value plus a sine wave whose frequency is set by period_
    //current = x
    //range = a
    @Override
    public float interpolate(float range, float current, float duration) {
        float beforeArrive_ = duration;
        if(this.preArrive_ * duration > this.delay_ * duration) beforeArrive_ = this.preArrive_ * duration;
        if(beforeArrive_ > duration) beforeArrive_ = duration;
        float nStartDelay = this.delay_ * duration;
        if(nStartDelay < 0) nStartDelay = 0;
        if(nStartDelay > beforeArrive_) nStartDelay = beforeArrive_;
        float nCurrent = current - nStartDelay;
        if(nCurrent < 0) nCurrent = 0;
        float nTotal = duration - (duration - beforeArrive_) - nStartDelay;
        if(nCurrent >= beforeArrive_ - nStartDelay) nCurrent = nTotal;

        // The sine argument runs from 0 to period_ × π across the window, so period 2 gives one
        // full cycle; the amplitude is 2π·range / (nTotal·period_). Example: range 100, nTotal
        // 100, period 2 and nCurrent 25 with a transform returning 25 give amplitude π, sine 1 and
        // a result of about 28.14.
        double dEnd = transform_.interpolate(range, nCurrent, nTotal) + range/(nTotal/2)/(double) period_*Math.PI*Math.sin((double) period_/nTotal*Math.PI*nCurrent);
        if(reverse_) dEnd *= -1f;
        // Reverse mirrors the curve about range/2 by taking range minus the value, so 28.14
        // becomes 71.86.
        if(reverse_) dEnd += range;
        return (float) dEnd;
    }

    @Override
    public DecelAccelInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public DecelAccelInterpolator setPrematureArrival(float arrivalTime) {
        this.preArrive_ = arrivalTime;
        return this;
    }

    @Override
    public DecelAccelInterpolator loop(int loops) {
        this.loops_ = loops;
        return this;
    }

    @Override
    public DecelAccelInterpolator reverse() {
        this.reverse_ = !this.reverse_;
        return this;
    }

    @Override
    public DecelAccelInterpolator setTransform(Interpolator transform) {
        this.transform_ = transform;
        return this;
    }

    @Override
    public Interpolator getTransform() {
        return transform_;
    }

    public void setPeriod(float period){
        this.period_ = period;
    }

    @Override
    public void save(BufferedWriter bw) throws IOException {
        bw.write(Integer.toString(getType()));
        bw.write(":"+Boolean.toString(reverse_));
        bw.write(":"+Float.toString(delay_));
        bw.write(":"+Float.toString(preArrive_));
        bw.write(":"+Float.toString(period_));
    }

    @Override
    public int getType() {
        return 6;
    }

}
