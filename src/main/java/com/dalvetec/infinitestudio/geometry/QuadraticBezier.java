package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Quadratic curve from (x1, y1) through control (x2, y2) to (x3, y3).
 */
public class QuadraticBezier {

	private static final int LENGTH_STEPS = 64;

	public float x1, y1, x2, y2, x3, y3;

	public QuadraticBezier(float x1, float y1, float x2, float y2, float x3, float y3) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x3 = x3;
		this.y3 = y3;
	}

	public Point getPointAtT(float t) {
		float u = 1 - t;
		float a = u * u, b = 2 * u * t, c = t * t;
		return new Point(a * x1 + b * x2 + c * x3, a * y1 + b * y2 + c * y3);
	}

	/** Arc length, summed over short chords. */
	public float getLength() {
		float length = 0;
		Point prev = new Point(x1, y1);
		for (int i = 1; i <= LENGTH_STEPS; i++) {
			Point p = getPointAtT(i / (float) LENGTH_STEPS);
			length += Line.dist(prev.x, prev.y, p.x, p.y);
			prev = p;
		}
		return length;
	}

	/**
	 * The point of the curve nearest to p. The curve is first sampled every precision units of
	 * length, then the best sample is refined.
	 */
	public Point getClosestPoint(Point p, float precision) {
		return getPointAtT(getClosestT(p, precision));
	}

	private float getClosestT(Point p, float precision) {
		// the same curve as a cubic runs through the same points at the same ts
		return new CubicBezier(this).getClosestT(p, precision);
	}

	/** Splits the curve at the ascending ts (0..1) into ts.length + 1 curves. */
	public List<QuadraticBezier> cut(float[] ts) {
		List<QuadraticBezier> curves = new ArrayList<>();
		QuadraticBezier rest = this;
		float done = 0;
		for (float t : ts) {
			// t is of the whole curve; rescale it onto the part not yet cut off
			float local = done >= 1 ? 0 : (t - done) / (1 - done);
			QuadraticBezier[] halves = rest.split(local);
			curves.add(halves[0]);
			rest = halves[1];
			done = t;
		}
		curves.add(rest);
		return curves;
	}

	/** Splits the curve at the point of it nearest to p. */
	public List<QuadraticBezier> cut(Point p) {
		return cut(new float[] { getClosestT(p, getLength() / LENGTH_STEPS) });
	}

	private QuadraticBezier[] split(float t) {
		float ax = x1 + (x2 - x1) * t, ay = y1 + (y2 - y1) * t;
		float bx = x2 + (x3 - x2) * t, by = y2 + (y3 - y2) * t;
		float mx = ax + (bx - ax) * t, my = ay + (by - ay) * t;
		return new QuadraticBezier[] {
				new QuadraticBezier(x1, y1, ax, ay, mx, my),
				new QuadraticBezier(mx, my, bx, by, x3, y3) };
	}

	/**
	 * The control point that makes the curve from start to end pass through max at t = 0.5.
	 */
	public static Point getControlPointFromMaxPoint(Point start, Point max, Point end) {
		return new Point(2 * max.x - (start.x + end.x) / 2f, 2 * max.y - (start.y + end.y) / 2f);
	}

	/** The point at t = 0.5 of the curve from start through control to end. */
	public static Point getMaxPointFromControlPoint(Point start, Point control, Point end) {
		return new Point((start.x + 2 * control.x + end.x) / 4f, (start.y + 2 * control.y + end.y) / 4f);
	}

}
