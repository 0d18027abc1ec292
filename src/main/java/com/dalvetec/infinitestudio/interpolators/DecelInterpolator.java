/*
 * Eases out with a root curve. interpolate clips the timeline to the window between the delay and
 * premature-arrival fractions and raises the window progress to the power 1/(intensity_ + 1).
 * Larger intensity rises faster early and flattens later. It keeps no transform: setTransform
 * ignores its argument and getTransform returns null.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class DecelInterpolator implements Interpolator{

    float intensity_ = 1;
    float delay_ = 0;
    float preArrive_ = 0;
    int loops_ = 0;
    int loopsCount_ = 0;
    boolean reverse_ = false;

    public DecelInterpolator(float intensity) {
        this.intensity_ = intensity;
    }

    //current = x
    //range = a
    @Override
    public float interpolate(float range, float current, float duration) {
        // Window bounds: beforeArrive_ is the premature-arrival point when it exceeds the delay
        // point, otherwise the full duration, and the delay is clamped into [0, beforeArrive_].
        float beforeArrive_ = duration;
        if(this.preArrive_ * duration > this.delay_ * duration) beforeArrive_ = this.preArrive_ * duration;
        if(beforeArrive_ > duration) beforeArrive_ = duration;
        float nStartDelay = this.delay_ * duration;
        if(nStartDelay < 0) nStartDelay = 0;
        if(nStartDelay > beforeArrive_) nStartDelay = beforeArrive_;
        float nCurrent = current - nStartDelay;
        if(nCurrent < 0) nCurrent = 0;
        float nTotal = duration - (duration - beforeArrive_) - nStartDelay;
        //keeps it from going back down after momentum has worn off
        if(nCurrent >= beforeArrive_ - nStartDelay) nCurrent = nTotal;

        // Algebraically range × (nCurrent / nTotal)^(1/(intensity_ + 1)). With intensity 1,
        // nCurrent 25 and nTotal 100 that is range × √0.25 = range / 2, reaching range when
        // nCurrent equals nTotal.
        double dEnd = range / nTotal * Math.pow( Math.pow(nTotal, intensity_) * nCurrent, 1.0/(intensity_ + 1.0) );
        if(reverse_) dEnd *= -1f;
        // Reverse turns a value v into range - v, a curve that starts at range and falls to 0.
        if(reverse_) dEnd += range;
        return (float) dEnd;
    }

    @Override
    public DecelInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public DecelInterpolator setPrematureArrival(float arrivalTime) {
        this.preArrive_ = arrivalTime;
        return this;
    }

    @Override
    public DecelInterpolator loop(int loops) {
        this.loops_ = loops;
        return this;
    }

    @Override
    public DecelInterpolator reverse() {
        this.reverse_ = !this.reverse_;
        return this;
    }

    public void setIntensity(float intensity){
        this.intensity_ = intensity;
    }

    @Override
    public void save(BufferedWriter bw) throws IOException {
        bw.write(Integer.toString(getType()));
        bw.write(":"+Boolean.toString(reverse_));
        bw.write(":"+Float.toString(delay_));
        bw.write(":"+Float.toString(preArrive_));
        bw.write(":"+Float.toString(intensity_));
    }

    @Override
    public Interpolator getTransform() {
        return null;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public DecelInterpolator setTransform(Interpolator transform) {
        return this;
    }

}
