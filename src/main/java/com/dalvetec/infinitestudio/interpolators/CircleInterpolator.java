/*
 * Produces a sine-wave value instead of a ramp. interpolate clips the timeline to a window between
 * the delay and premature-arrival fractions and runs transform_ over that window. It divides the
 * transform's output by height and uses that fraction as phase: height times sin(offset_ + 2π ×
 * fraction), negated when reversed. The chained setters only store configuration that interpolate
 * and save read later.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

public class CircleInterpolator implements Interpolator{

    /**
     * Phase in radians; the constructor converts from turns, while setOffset stores its argument
     * unchanged.
     */
    float offset_ = 0;
    float delay_ = 0;
    float preArrive_ = 0;
    int loops_ = 0;
    int loopsCount_ = 0;
    boolean reverse_ = false;
    private Interpolator transform_ = new LinearInterpolator();

    //offset is given in turns and stored in radians
    public CircleInterpolator(float offset) {
        this.offset_ = (float) (offset * 2 * Math.PI);
    }

    @Override
    public float interpolate(float height, float current, float total) {
        // Window example: delay 0.2, premature arrival 0.8 and total 100 give beforeArrive_ 80,
        // nStartDelay 20 and nTotal 60, so current 50 maps to nCurrent 30, halfway through the
        // window.
        float beforeArrive_ = (float) total;
        if(this.preArrive_ * total > this.delay_ * total) beforeArrive_ = this.preArrive_ * total;
        if(beforeArrive_ > total) beforeArrive_ = total;
        float nStartDelay = this.delay_ * total;
        if(nStartDelay < 0) nStartDelay = 0;
        if(nStartDelay > beforeArrive_) nStartDelay = beforeArrive_;
        float nCurrent = current - nStartDelay;
        if(nCurrent < 0) nCurrent = 0;
        float nTotal = total - (total - beforeArrive_) - nStartDelay;
        // Past the window end the input is held at nTotal, so the wave stays at its final phase.
        if(nCurrent >= beforeArrive_ - nStartDelay) nCurrent = nTotal;

        float transformY = transform_.interpolate(height, nCurrent, nTotal);
        float easePercentage = transformY / height;

        float ease = (float) (height * Math.sin(this.offset_ + 2 * Math.PI * easePercentage));
        if(reverse_) ease = (float) (-height * Math.sin(this.offset_ + 2 * Math.PI * easePercentage));
        return ease;
    }

    @Override
    public CircleInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public CircleInterpolator setPrematureArrival(float arrivalTime) {
        this.preArrive_ = arrivalTime;
        return this;
    }

    @Override
    public CircleInterpolator loop(int loops) {
        this.loops_ = loops;
        return this;
    }

    @Override
    public CircleInterpolator reverse() {
        this.reverse_ = !this.reverse_;
        return this;
    }

    @Override
    public CircleInterpolator setTransform(Interpolator transform) {
        this.transform_ = transform;
        return this;
    }

    @Override
    public Interpolator getTransform() {
        return transform_;
    }

    public void setOffset(float offset){
        this.offset_ = offset;
    }

    @Override
    public void save(BufferedWriter bw) throws IOException {
        // Writes type:reverse:delay:prematureArrival:offset, the colon-separated layout that
        // createInterpolatorFromString splits.
        bw.write(Integer.toString(getType()));
        bw.write(":"+Boolean.toString(reverse_));
        bw.write(":"+Float.toString(delay_));
        bw.write(":"+Float.toString(preArrive_));
        bw.write(":"+Float.toString(offset_));
    }

    @Override
    public int getType() {
        return 9;
    }

}
