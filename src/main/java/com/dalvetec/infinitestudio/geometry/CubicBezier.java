package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Cubic curve from (x1, y1) with controls (x2, y2), (x3, y3) to (x4, y4).
 */
public class CubicBezier {

	private static final int LENGTH_STEPS = 64;

	public float x1, y1, x2, y2, x3, y3, x4, y4;

	public CubicBezier(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x3 = x3;
		this.y3 = y3;
		this.x4 = x4;
		this.y4 = y4;
	}

	/** The straight line as a cubic, with its controls at a third and two thirds. */
	public CubicBezier(Line line) {
		this(line.x1, line.y1,
				line.x1 + (line.x2 - line.x1) / 3f, line.y1 + (line.y2 - line.y1) / 3f,
				line.x1 + (line.x2 - line.x1) * 2f / 3f, line.y1 + (line.y2 - line.y1) * 2f / 3f,
				line.x2, line.y2);
	}

	/** The same curve as the quadratic, raised to a cubic. */
	public CubicBezier(QuadraticBezier q) {
		this(q.x1, q.y1,
				q.x1 + (q.x2 - q.x1) * 2f / 3f, q.y1 + (q.y2 - q.y1) * 2f / 3f,
				q.x3 + (q.x2 - q.x3) * 2f / 3f, q.y3 + (q.y2 - q.y3) * 2f / 3f,
				q.x3, q.y3);
	}

	public Point getPointAtT(float t) {
		float u = 1 - t;
		float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
		return new Point(a * x1 + b * x2 + c * x3 + d * x4, a * y1 + b * y2 + c * y3 + d * y4);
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

	/**
	 * Samples the curve every precision units of length, then narrows the interval round the
	 * nearest sample until it is tiny.
	 */
	float getClosestT(Point p, float precision) {
		int steps = precision > 0 ? (int) Math.ceil(getLength() / precision) : LENGTH_STEPS;
		if (steps < 4) steps = 4;
		float bestT = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i <= steps; i++) {
			float t = i / (float) steps;
			float d = dist2(getPointAtT(t), p);
			if (d < best) {
				best = d;
				bestT = t;
			}
		}
		float span = 1f / steps;
		while (span > 1e-6f) {
			span /= 2;
			float lo = Math.max(0, bestT - span);
			float hi = Math.min(1, bestT + span);
			float dl = dist2(getPointAtT(lo), p);
			float dh = dist2(getPointAtT(hi), p);
			if (dl < best) {
				best = dl;
				bestT = lo;
			}
			if (dh < best) {
				best = dh;
				bestT = hi;
			}
		}
		return bestT;
	}

	private static float dist2(Point a, Point b) {
		float dx = a.x - b.x, dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	/** Splits the curve at the ascending ts (0..1) into ts.length + 1 curves. */
	public List<CubicBezier> cut(float[] ts) {
		List<CubicBezier> curves = new ArrayList<>();
		CubicBezier rest = this;
		float done = 0;
		for (float t : ts) {
			// t is of the whole curve; rescale it onto the part not yet cut off
			float local = done >= 1 ? 0 : (t - done) / (1 - done);
			CubicBezier[] halves = rest.split(local);
			curves.add(halves[0]);
			rest = halves[1];
			done = t;
		}
		curves.add(rest);
		return curves;
	}

	/** Splits the curve at the point of it nearest to p. */
	public List<CubicBezier> cut(Point p) {
		return cut(new float[] { getClosestT(p, getLength() / LENGTH_STEPS) });
	}

	private CubicBezier[] split(float t) {
		float ax = x1 + (x2 - x1) * t, ay = y1 + (y2 - y1) * t;
		float bx = x2 + (x3 - x2) * t, by = y2 + (y3 - y2) * t;
		float cx = x3 + (x4 - x3) * t, cy = y3 + (y4 - y3) * t;
		float dx = ax + (bx - ax) * t, dy = ay + (by - ay) * t;
		float ex = bx + (cx - bx) * t, ey = by + (cy - by) * t;
		float mx = dx + (ex - dx) * t, my = dy + (ey - dy) * t;
		return new CubicBezier[] {
				new CubicBezier(x1, y1, ax, ay, dx, dy, mx, my),
				new CubicBezier(mx, my, ex, ey, cx, cy, x4, y4) };
	}

}
