/*
 * Keeps process-wide static state that turns each touch pointer into a stroke pressure. init must
 * run first because it creates the velocity tracker and the stylus and finger calibrators. Each
 * stroke begins with onDown, which resets the path, timer and previous pointer. onMove then writes
 * the computed pressure back into the pointer. That pressure is calibrated device pressure shaped
 * by a curve, a value from drawing speed, or a fixed 1 when on is false.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.VelocityTracker;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

public class Pressure {
	
	/**
	 * Several names share values: NONE and SIZE are 0, FADE and SCREEN are 1, BOTH and SPEED are
	 * 2; onMove tests type against 1 and 2 directly.
	 */
	public static final int NONE = 0, FADE = 1, SCREEN = 1, BOTH = 2, SIZE = 0, SPEED = 2;
	
	private static PressureCooker stylusCooker, fingerCooker;
	
	public static int type = FADE;
	public static float pressure, prevLength, speed, curve;
	public static boolean on = true;
	public static int mul = 1, amp = 1, mode;
	public static VelocityTracker velocityTracker;
	public static Pointer prevPointer = new Pointer(0);
	private static Path path = new Path();
	public static long then;
	public static float buffer;
	private static Interpolator interp = new DecelInterpolator(1);
	public static float intensity = 1;
	public static int x, y, prevX, prevY;

	public static void init(Context context) {
		stylusCooker = new PressureCooker(context, "STYLUS");
		fingerCooker = new PressureCooker(context, "FINGER");

		velocityTracker = VelocityTracker.obtain();
	}
	
	/**
	 * The curve is rebuilt here, so a change to curve takes effect at the next stroke; pressure is
	 * 1 when on is false but still goes through the calibrator.
	 */
	public static void onDown(Pointer p) {
		velocityTracker.clear();
		if(p.event != null) velocityTracker.addMovement(p.event);
		interp = getPressureCurve();
		speed = 0.5f;
		then = System.currentTimeMillis();
		prevLength = 0;
		prevPointer = p.copy();
		pressure = on ? p.pressure : 1;
		pressure = getCooker(p).getAdjustedPressure(pressure);
		prevPointer.pressure = pressure;
		prevX = (int) p.x;
		prevY = (int) p.y;
		path = new Path();
		path.moveTo(p.x, p.y);
	}

	private static PressureCooker getCooker(Pointer p) {
		return p.isStylus() ? stylusCooker: fingerCooker;
	}
	
	/**
	 * Speed is sampled only once the path has grown by more than 100 units since the last sample:
	 * 150 units in 300 ms gives 150/300*0.8 = 0.4. Two samples in the same millisecond make speed
	 * infinite, which speed mode clamps to 1.
	 */
	public static void onMove(Pointer p) {
		if(p.event != null) {
			velocityTracker.addMovement(p.event);
			velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);	
		}
		path.lineTo(p.x, p.y);
		// The whole path is measured again on every move, so the cost grows with stroke length.
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float dif = length - prevLength;
		if(dif > 100) {
			long now = System.currentTimeMillis();
			int lapse = (int) (now - then);
			speed = (dif / lapse) * 0.8f;
			then = now;
			prevLength = length;
		}
		
		if(on) {
			Line line = new Line(prevX, prevY, p.x, p.y);
			// Mode 1 shapes the calibrated pressure with the curve and clamps it to 0..1. Mode 2
			// clamps speed to 0.2..1, so slow strokes never drop below 0.2. Any other type keeps
			// the previous pressure.
			if(type == 1) {
				pressure = getCooker(p).getAdjustedPressure(p.pressure);
				pressure = interp.interpolate(1, pressure, 1);
				if(pressure < 0) pressure = 0;
				if(pressure > 1) pressure = 1;
			} else if(type == 2) {
				pressure = speed * 1;
				if(pressure < 0.2f) pressure = 0.2f;
				if(pressure > 1) pressure = 1;
			}
		} else {
			pressure = 1;
		}
		prevPointer.pressure = pressure;
		prevPointer = p.copy();
		p.pressure = pressure;
		prevX = (int) p.x;
		prevY = (int) p.y;
	}
	
	/**
	 * Halves the last pressure so the next read starts lower.
	 */
	public static void onUp() {
		path.rewind();
		if(on) pressure *= 0.5f;
	}
	
	/**
	 * Zero gives a linear curve, a negative value a decelerating curve of that magnitude, and a
	 * positive value an accelerating one.
	 */
	public static Interpolator getPressureCurve() {
		if(curve == 0) return new LinearInterpolator();
		if(curve < 0) return new DecelInterpolator(Math.abs(curve));
		else return new AccelInterpolator(curve);
	}
	
	/**
	 * Uses the velocity computed in onMove in units per second; x 6000 and y 4000 give 10000/20000
	 * = 0.5.
	 */
	public static float getSpeed() {
		float x = velocityTracker.getXVelocity();
		float y = velocityTracker.getYVelocity();
		return (Math.abs(x)+ Math.abs(y)) / 20000;
	}
	
	/**
	 * Applies calibration only, with no curve and no on check, clamps to 0..1 and overwrites the
	 * shared pressure.
	 */
	public static float getPressure(Pointer p) {
		pressure = getCooker(p).getAdjustedPressure(p.pressure);
		if(pressure < 0) pressure = 0;
		if(pressure > 1) pressure = 1;
		return pressure;
	}

}
