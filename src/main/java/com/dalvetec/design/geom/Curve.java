package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * One piece of a path: a move (Order0), line (Order1), quadratic (Order2) or cubic (Order3). The
 * points are kept in travel order, so getX0/getY0 is where the piece starts and getSegment gives
 * the rest as a PathIterator segment. Pieces made by Path2D.getCurves run one way in y only, and
 * direction tells which: INCREASING when y grows along the travel, DECREASING when it falls.
 */
public abstract class Curve {

	public static final int INCREASING = 1;
	public static final int DECREASING = -1;

	/**
	 * findIntersections subdivides until a piece lies within 10^-CURVE_PRECISION of its chord.
	 */
	public static int CURVE_PRECISION = 3;

	public int direction;

	/** x0, y0, then the control points and the end point, in travel order. */
	final double[] pts;

	Curve(double[] pts, int direction) {
		this.pts = pts;
		this.direction = direction;
	}

	static Curve create(double[] p, int direction) {
		switch(p.length) {
		case 2:
			return new Order0(p, direction);
		case 4:
			return new Order1(p, direction);
		case 6:
			return new Order2(p, direction);
		default:
			return new Order3(p, direction);
		}
	}

	public int getOrder() {
		return pts.length / 2 - 1;
	}

	public double getX0() {
		return pts[0];
	}

	public double getY0() {
		return pts[1];
	}

	/**
	 * Fills coords with the points after the start (for a move, the point itself) and returns the
	 * PathIterator segment type, which equals the order.
	 */
	public int getSegment(double[] coords) {
		if(pts.length == 2) {
			coords[0] = pts[0];
			coords[1] = pts[1];
			return PathIterator.SEG_MOVETO;
		}
		System.arraycopy(pts, 2, coords, 0, pts.length - 2);
		return getOrder();
	}

	public Curve getReversedCurve() {
		return create(reverse(pts), -direction);
	}

	/**
	 * The part of this (y-monotone) curve between the two heights, in the same direction. A flat
	 * piece has no such part and is returned whole.
	 */
	public Curve getSubCurve(double ystart, double yend) {
		if(pts.length == 2 || pts[1] == pts[pts.length - 1]) return create(pts.clone(), direction);
		double ta = tForY(pts, Math.min(ystart, yend));
		double tb = tForY(pts, Math.max(ystart, yend));
		return create(sub(pts, Math.min(ta, tb), Math.max(ta, tb)), direction);
	}

	public static void insertMove(Vector<Curve> curves, double x, double y) {
		curves.add(new Order0(new double[]{x, y}, INCREASING));
	}

	/**
	 * Crossings of the line (x0,y0)-(x1,y1) with the ray going right from (px,py): +1 where the
	 * line goes down the screen (y grows), -1 where it goes up, 0 when it misses. The line holds
	 * its upper end and not its lower one, so a path through a vertex is counted once.
	 */
	public static int pointCrossingsForLine(double px, double py, double x0, double y0, double x1, double y1) {
		if(y0 == y1) return 0;
		if(py < Math.min(y0, y1) || py >= Math.max(y0, y1)) return 0;
		if(px >= Math.max(x0, x1)) return 0;
		int dir = y1 > y0 ? 1 : -1;
		if(px < Math.min(x0, x1)) return dir;
		double x = x0 + (py - y0) * (x1 - x0) / (y1 - y0);
		return x > px ? dir : 0;
	}

	public void draw(Canvas canvas, Paint paint) {
		Path path = new Path();
		path.moveTo((float) pts[0], (float) pts[1]);
		switch(getOrder()) {
		case 1:
			path.lineTo((float) pts[2], (float) pts[3]);
			break;
		case 2:
			path.quadTo((float) pts[2], (float) pts[3], (float) pts[4], (float) pts[5]);
			break;
		case 3:
			path.cubicTo((float) pts[2], (float) pts[3], (float) pts[4], (float) pts[5], (float) pts[6], (float) pts[7]);
			break;
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Adds one Intersection per point where this curve meets c. r1 and r2 receive the control
	 * boxes of the two curves; boxes that do not meet give nothing. Each Intersection records the
	 * subdivision level it was found at and the y span of this curve's last piece there.
	 */
	public void findIntersections(Curve c, Vector<Intersection> intersections, RectF r1, RectF r2, APath otherPath) {
		double[] b1 = bounds(pts);
		double[] b2 = bounds(c.pts);
		r1.set((float) b1[0], (float) b1[1], (float) b1[2], (float) b1[3]);
		r2.set((float) b2[0], (float) b2[1], (float) b2[2], (float) b2[3]);
		if(b1[0] > b2[2] || b2[0] > b1[2] || b1[1] > b2[3] || b2[1] > b1[3]) return;
		double tol = Math.pow(10, -CURVE_PRECISION);
		for(double[] h : intersect(pts, c.pts, tol, tol)) {
			intersections.add(new Intersection(this, c, (float) h[2], (float) h[3], (float) h[5], (float) h[6], (float) h[4], otherPath));
		}
	}

	// ---- Bezier arithmetic on point arrays (x0, y0, ..., xn, yn) ----

	static double[] reverse(double[] p) {
		double[] r = new double[p.length];
		for(int i = 0; i < p.length; i += 2) {
			r[p.length - 2 - i] = p[i];
			r[p.length - 1 - i] = p[i + 1];
		}
		return r;
	}

	/** Point at t by de Casteljau. */
	static void eval(double[] p, double t, double[] out) {
		int n = p.length;
		double[] w = p.clone();
		for(int len = n - 2; len > 0; len -= 2) {
			for(int i = 0; i < len; i += 2) {
				w[i] += (w[i + 2] - w[i]) * t;
				w[i + 1] += (w[i + 3] - w[i + 1]) * t;
			}
		}
		out[0] = w[0];
		out[1] = w[1];
	}

	/** Derivative at t. */
	static void deriv(double[] p, double t, double[] out) {
		int deg = p.length / 2 - 1;
		if(deg < 1) {
			out[0] = out[1] = 0;
			return;
		}
		double[] d = new double[p.length - 2];
		for(int i = 0; i < d.length; i++) d[i] = deg * (p[i + 2] - p[i]);
		if(d.length == 2) {
			out[0] = d[0];
			out[1] = d[1];
		} else {
			eval(d, t, out);
		}
	}

	/** The two halves at t: [left, right]. */
	static double[][] split(double[] p, double t) {
		int n = p.length;
		double[] left = new double[n];
		double[] right = new double[n];
		double[] w = p.clone();
		int k = 0;
		for(int len = n; len > 0; len -= 2) {
			left[k] = w[0];
			left[k + 1] = w[1];
			right[n - 2 - k] = w[len - 2];
			right[n - 1 - k] = w[len - 1];
			for(int i = 0; i < len - 2; i += 2) {
				w[i] += (w[i + 2] - w[i]) * t;
				w[i + 1] += (w[i + 3] - w[i + 1]) * t;
			}
			k += 2;
		}
		return new double[][]{left, right};
	}

	/** The piece between t0 and t1 (t0 <= t1), ends placed exactly at the curve's points. */
	static double[] sub(double[] p, double t0, double t1) {
		if(t0 <= 0 && t1 >= 1) return p.clone();
		double[] q = p;
		if(t1 < 1) q = split(q, t1)[0];
		if(t0 > 0) q = split(q, t1 <= 0 ? 0 : t0 / t1)[1];
		return q;
	}

	/** Box of the control points: minX, minY, maxX, maxY. */
	static double[] bounds(double[] p) {
		double[] b = {p[0], p[1], p[0], p[1]};
		for(int i = 2; i < p.length; i += 2) {
			b[0] = Math.min(b[0], p[i]);
			b[1] = Math.min(b[1], p[i + 1]);
			b[2] = Math.max(b[2], p[i]);
			b[3] = Math.max(b[3], p[i + 1]);
		}
		return b;
	}

	/** Parameters in (0, 1) where y turns (dy/dt = 0), ascending. */
	static List<Double> yTurns(double[] p) {
		return turns(p, 1);
	}

	/** Parameters in (0, 1) where x (axis 0) or y (axis 1) turns, ascending. */
	static List<Double> turns(double[] p, int axis) {
		List<Double> ts = new ArrayList<>();
		if(p.length == 6) {
			double den = p[axis] - 2 * p[2 + axis] + p[4 + axis];
			if(den != 0) addRoot(ts, (p[axis] - p[2 + axis]) / den);
		} else if(p.length == 8) {
			// derivative / 3 = a t^2 + b t + c
			double a = -p[axis] + 3 * p[2 + axis] - 3 * p[4 + axis] + p[6 + axis];
			double b = 2 * (p[axis] - 2 * p[2 + axis] + p[4 + axis]);
			double c = p[2 + axis] - p[axis];
			if(Math.abs(a) < 1e-12 * (Math.abs(b) + Math.abs(c) + 1e-300)) {
				if(b != 0) addRoot(ts, -c / b);
			} else {
				double disc = b * b - 4 * a * c;
				if(disc >= 0) {
					double s = Math.sqrt(disc);
					double q = -0.5 * (b + (b < 0 ? -s : s));
					addRoot(ts, q / a);
					if(q != 0) addRoot(ts, c / q);
				}
			}
			Collections.sort(ts);
			if(ts.size() == 2 && ts.get(1) - ts.get(0) < 1e-12) ts.remove(1);
		}
		return ts;
	}

	/** The pieces of p between the given ascending parameters, sharing their joints exactly. */
	static List<double[]> cut(double[] p, List<Double> ts) {
		List<double[]> pieces = new ArrayList<>();
		double last = 0;
		for(double t : ts) {
			pieces.add(sub(p, last, t));
			last = t;
		}
		pieces.add(sub(p, last, 1));
		for(int i = 0; i < pieces.size() - 1; i++) {
			double[] a = pieces.get(i);
			double[] b = pieces.get(i + 1);
			b[0] = a[a.length - 2];
			b[1] = a[a.length - 1];
		}
		return pieces;
	}

	/** Pieces of p that run one way in both x and y, so none of them crosses itself. */
	static List<double[]> xyMonotone(double[] p) {
		List<Double> ts = turns(p, 0);
		ts.addAll(turns(p, 1));
		Collections.sort(ts);
		for(int i = ts.size() - 1; i > 0; i--) {
			if(ts.get(i) - ts.get(i - 1) < 1e-9) ts.remove(i);
		}
		return cut(p, ts);
	}

	private static void addRoot(List<Double> ts, double t) {
		if(t > 1e-7 && t < 1 - 1e-7) ts.add(t);
	}

	/** The y-monotone pieces of p. */
	static List<double[]> monotone(double[] p) {
		List<double[]> pieces = cut(p, yTurns(p));
		// rounding is kept from bending a piece past its end heights, so every piece stays monotone
		if(pieces.size() > 1) for(double[] m : pieces) clampMonotone(m);
		return pieces;
	}

	/** Keeps inner control y values between the end y values. */
	private static void clampMonotone(double[] p) {
		double lo = Math.min(p[1], p[p.length - 1]);
		double hi = Math.max(p[1], p[p.length - 1]);
		for(int i = 3; i < p.length - 2; i += 2) p[i] = Math.max(lo, Math.min(hi, p[i]));
	}

	static void insertMonotone(Vector<Curve> curves, double[] p) {
		for(double[] m : monotone(p)) {
			curves.add(create(m, m[m.length - 1] < m[1] ? DECREASING : INCREASING));
		}
	}

	/** Parameter where a y-monotone curve reaches y; the nearer end when it never does. */
	static double tForY(double[] p, double y) {
		return solve(p, 1, y);
	}

	/**
	 * Parameter where coordinate o (0 = x, 1 = y) of a curve monotone in it reaches c; the
	 * nearer end when it never does. Newton steps kept inside a shrinking bracket.
	 */
	static double solve(double[] p, int o, double c) {
		int n = p.length;
		double a0 = p[o], a1 = p[n - 2 + o];
		boolean up = a1 > a0;
		if(up ? c <= a0 : c >= a0) return 0;
		if(up ? c >= a1 : c <= a1) return 1;
		if(n == 4) return (c - a0) / (a1 - a0);
		// power form k3 t^3 + k2 t^2 + k1 t + k0
		double k0 = a0, k1, k2, k3;
		if(n == 6) {
			double b = p[2 + o];
			k3 = 0;
			k2 = a0 - 2 * b + a1;
			k1 = 2 * (b - a0);
		} else {
			double b = p[2 + o], d = p[4 + o];
			k3 = a1 - a0 + 3 * (b - d);
			k2 = 3 * (a0 - 2 * b + d);
			k1 = 3 * (b - a0);
		}
		double lo = 0, hi = 1;
		double t = (c - a0) / (a1 - a0);
		for(int i = 0; i < 100; i++) {
			double f = ((k3 * t + k2) * t + k1) * t + k0 - c;
			if(f == 0) return t;
			if((f < 0) == up) lo = t;
			else hi = t;
			if(hi - lo < 1e-15) break;
			double df = (3 * k3 * t + 2 * k2) * t + k1;
			double next = df != 0 ? t - f / df : -1;
			t = next > lo && next < hi ? next : (lo + hi) * 0.5;
		}
		return t;
	}

	/**
	 * Signed crossings of a y-monotone piece with the ray going right from (px, py), counted as
	 * in pointCrossingsForLine.
	 */
	static int monoCrossings(double[] p, double px, double py) {
		double y0 = p[1], y1 = p[p.length - 1];
		if(y0 == y1) return 0;
		if(py < Math.min(y0, y1) || py >= Math.max(y0, y1)) return 0;
		double xmin = p[0], xmax = p[0];
		for(int i = 2; i < p.length; i += 2) {
			xmin = Math.min(xmin, p[i]);
			xmax = Math.max(xmax, p[i]);
		}
		if(px >= xmax) return 0;
		int dir = y1 > y0 ? 1 : -1;
		if(px < xmin) return dir;
		double[] pt = new double[2];
		eval(p, tForY(p, py), pt);
		return pt[0] > px ? dir : 0;
	}

	/** Signed crossings of any segment with the ray going right from (px, py). */
	static int crossings(double[] p, double px, double py) {
		double[] b = bounds(p);
		if(py < b[1] || py >= b[3] || px >= b[2]) return 0;
		if(p.length == 4) return pointCrossingsForLine(px, py, p[0], p[1], p[2], p[3]);
		int w = 0;
		for(double[] m : monotone(p)) w += monoCrossings(m, px, py);
		return w;
	}

	private static final double[] GAUSS_T = {0.5 - Math.sqrt(0.15), 0.5, 0.5 + Math.sqrt(0.15)};
	private static final double[] GAUSS_W = {5.0 / 18, 8.0 / 18, 5.0 / 18};

	/**
	 * The segment's share of the shoelace area, (x dy - y dx) / 2 integrated along it; exact for
	 * cubics with three Gauss points.
	 */
	static double signedArea(double[] p) {
		if(p.length == 4) return (p[0] * p[3] - p[2] * p[1]) * 0.5;
		double a = 0;
		double[] pt = new double[2], d = new double[2];
		for(int i = 0; i < 3; i++) {
			eval(p, GAUSS_T[i], pt);
			deriv(p, GAUSS_T[i], d);
			a += GAUSS_W[i] * (pt[0] * d[1] - pt[1] * d[0]);
		}
		return a * 0.5;
	}

	/** Largest distance of the inner control points from the chord. */
	static double flatness(double[] p) {
		if(p.length <= 4) return 0;
		double x0 = p[0], y0 = p[1], x1 = p[p.length - 2], y1 = p[p.length - 1];
		double dx = x1 - x0, dy = y1 - y0;
		double len = Math.sqrt(dx * dx + dy * dy);
		double f = 0;
		for(int i = 2; i < p.length - 2; i += 2) {
			double d;
			if(len == 0) d = Math.hypot(p[i] - x0, p[i + 1] - y0);
			else d = Math.abs((p[i] - x0) * dy - (p[i + 1] - y0) * dx) / len;
			f = Math.max(f, d);
		}
		return f;
	}

	// ---- intersections ----

	private static final int CALL_LIMIT = 10000;

	/**
	 * Points where the curves P and Q meet, each as {t, u, x, y, level, yTop, yBot}: t on P, u on
	 * Q. Pieces are halved until both lie within flat of their chords, the chords are crossed,
	 * and the result is polished by Newton steps on P(t) = Q(u). Hits closer than merge are one.
	 */
	static List<double[]> intersect(double[] P, double[] Q, double flat, double merge) {
		List<double[]> raw = overlap(P, Q, merge * 10);
		if(raw != null) return raw;
		raw = new ArrayList<>();
		int[] calls = new int[1];
		recurse(P, 0, 1, Q, 0, 1, 0, flat, raw, calls);
		if(raw.isEmpty()) return raw;
		Collections.sort(raw, (a, b) -> Double.compare(a[0], b[0]));
		List<double[]> out = new ArrayList<>();
		for(double[] h : raw) {
			// a near miss (the curves pass close by without meeting) is no hit
			if(refine(P, Q, h) > 4 * flat + merge) continue;
			boolean dup = false;
			for(double[] o : out) {
				if(Math.hypot(o[2] - h[2], o[3] - h[3]) <= merge) {
					dup = true;
					break;
				}
			}
			if(!dup) out.add(h);
		}
		return out;
	}

	/**
	 * When P and Q run along one and the same curve for a stretch (as pieces cut from one
	 * outline do), they meet all along it and only the ends of the shared stretch count: those
	 * are returned. Null when the curves do not share a stretch.
	 */
	private static List<double[]> overlap(double[] P, double[] Q, double tol) {
		if(P.length == 4 && Q.length == 4) return null;
		List<double[]> ends = new ArrayList<>();
		int np = P.length, nq = Q.length;
		for(int k = 0; k < 2; k++) {
			double t = paramOn(P, Q[k * (nq - 2)], Q[k * (nq - 2) + 1], tol);
			if(t >= 0) ends.add(new double[]{t, k, Q[k * (nq - 2)], Q[k * (nq - 2) + 1], 0, 0, 0});
			double u = paramOn(Q, P[k * (np - 2)], P[k * (np - 2) + 1], tol);
			if(u >= 0) ends.add(new double[]{k, u, P[k * (np - 2)], P[k * (np - 2) + 1], 0, 0, 0});
		}
		if(ends.size() < 2) return null;
		Collections.sort(ends, (a, b) -> Double.compare(a[0], b[0]));
		double[] a = ends.get(0), b = ends.get(ends.size() - 1);
		// a stretch about as short as the tolerance says nothing: such curves are crossed instead
		if(b[0] - a[0] < 1e-9 || Math.hypot(b[2] - a[2], b[3] - a[3]) < 100 * tol) return null;
		// the stretch between the outermost ends must lie on both curves
		double[] pt = new double[2];
		for(int i = 1; i < 16; i++) {
			eval(P, a[0] + (b[0] - a[0]) * i / 16, pt);
			if(paramOn(Q, pt[0], pt[1], tol) < 0) return null;
		}
		List<double[]> out = new ArrayList<>();
		for(double[] e : ends) {
			boolean dup = false;
			for(double[] o : out) {
				if(Math.hypot(o[2] - e[2], o[3] - e[3]) <= tol) dup = true;
			}
			if(!dup) {
				e[5] = e[6] = e[3];
				out.add(e);
			}
		}
		return out;
	}

	/**
	 * Parameter of the point (x, y) on a piece monotone in x and y, or -1 when the point is
	 * further than tol from it.
	 */
	static double paramOn(double[] p, double x, double y, double tol) {
		int n = p.length;
		double[] b = bounds(p);
		if(x < b[0] - tol || x > b[2] + tol || y < b[1] - tol || y > b[3] + tol) return -1;
		// solve along the coordinate that changes more
		int o = Math.abs(p[n - 2] - p[0]) >= Math.abs(p[n - 1] - p[1]) ? 0 : 1;
		double c = o == 0 ? x : y;
		double c0 = p[o], c1 = p[n - 2 + o];
		if(c0 == c1) return -1;
		double t = solve(p, o, c);
		double[] pt = new double[2];
		eval(p, t, pt);
		return Math.hypot(pt[0] - x, pt[1] - y) <= tol ? t : -1;
	}

	private static void recurse(double[] p, double t0, double t1, double[] q, double u0, double u1, int depth,
			double flat, List<double[]> out, int[] calls) {
		if(++calls[0] > CALL_LIMIT) return;
		double[] bp = bounds(p), bq = bounds(q);
		if(bp[0] > bq[2] + flat || bq[0] > bp[2] + flat || bp[1] > bq[3] + flat || bq[1] > bp[3] + flat) return;
		boolean fp = flatness(p) <= flat, fq = flatness(q) <= flat;
		if((fp && fq) || depth > 60) {
			int np = p.length, nq = q.length;
			for(double[] su : crossChords(p[0], p[1], p[np - 2], p[np - 1], q[0], q[1], q[nq - 2], q[nq - 1], flat)) {
				double x = p[0] + su[0] * (p[np - 2] - p[0]), y = p[1] + su[0] * (p[np - 1] - p[1]);
				// the chord point is found again on each curve, as their speed may be far from even
				double t = t0 + localParam(p, x, y, su[0]) * (t1 - t0);
				double u = u0 + localParam(q, x, y, su[1]) * (u1 - u0);
				out.add(new double[]{t, u, x, y, depth, bp[1], bp[3]});
			}
			return;
		}
		double sp = Math.max(bp[2] - bp[0], bp[3] - bp[1]);
		double sq = Math.max(bq[2] - bq[0], bq[3] - bq[1]);
		if(!fp && (fq || sp >= sq)) {
			double[][] h = split(p, 0.5);
			double tm = (t0 + t1) * 0.5;
			recurse(h[0], t0, tm, q, u0, u1, depth + 1, flat, out, calls);
			recurse(h[1], tm, t1, q, u0, u1, depth + 1, flat, out, calls);
		} else {
			double[][] h = split(q, 0.5);
			double um = (u0 + u1) * 0.5;
			recurse(p, t0, t1, h[0], u0, um, depth + 1, flat, out, calls);
			recurse(p, t0, t1, h[1], um, u1, depth + 1, flat, out, calls);
		}
	}

	/** Parameter of the point on a small, nearly straight piece; fallback when it has no extent. */
	private static double localParam(double[] p, double x, double y, double fallback) {
		int n = p.length;
		if(n == 4) return fallback;
		double dx = Math.abs(p[n - 2] - p[0]), dy = Math.abs(p[n - 1] - p[1]);
		if(dx == 0 && dy == 0) return fallback;
		return dx >= dy ? solve(p, 0, x) : solve(p, 1, y);
	}

	/**
	 * Crossing parameters {s, r} of the segments a-b and c-d. Collinear overlapping segments give
	 * the end points of each that lie on the other.
	 */
	static List<double[]> crossChords(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, double tol) {
		List<double[]> res = new ArrayList<>();
		double rx = bx - ax, ry = by - ay, sx = dx - cx, sy = dy - cy;
		double den = rx * sy - ry * sx;
		double lr = Math.hypot(rx, ry), ls = Math.hypot(sx, sy);
		double qx = cx - ax, qy = cy - ay;
		if(Math.abs(den) > 1e-9 * lr * ls) {
			double s = (qx * sy - qy * sx) / den;
			double r = (qx * ry - qy * rx) / den;
			double es = lr > 0 ? tol / lr : 0, er = ls > 0 ? tol / ls : 0;
			es = Math.min(es, 1e-3) + 1e-9;
			er = Math.min(er, 1e-3) + 1e-9;
			if(s >= -es && s <= 1 + es && r >= -er && r <= 1 + er) {
				res.add(new double[]{clamp01(s), clamp01(r)});
			}
			return res;
		}
		// parallel: only collinear ones touch
		if(lr == 0 && ls == 0) {
			if(Math.hypot(qx, qy) <= tol) res.add(new double[]{0, 0});
			return res;
		}
		if(lr > 0 && Math.abs(qx * ry - qy * rx) / lr > tol) return res;
		if(lr == 0 && Math.abs((ax - cx) * sy - (ay - cy) * sx) / ls > tol) return res;
		if(ls > 0) {
			double ua = ((ax - cx) * sx + (ay - cy) * sy) / (ls * ls);
			double ub = ((bx - cx) * sx + (by - cy) * sy) / (ls * ls);
			if(ua >= 0 && ua <= 1) res.add(new double[]{0, ua});
			if(ub >= 0 && ub <= 1) res.add(new double[]{1, ub});
		}
		if(lr > 0) {
			double tc = (qx * rx + qy * ry) / (lr * lr);
			double td = ((dx - ax) * rx + (dy - ay) * ry) / (lr * lr);
			if(tc > 0 && tc < 1) res.add(new double[]{tc, 0});
			if(td > 0 && td < 1) res.add(new double[]{td, 1});
		}
		return res;
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	/**
	 * Newton steps on P(t) - Q(u) = 0, kept only when they bring the points closer. Returns the
	 * distance left between P(t) and Q(u).
	 */
	private static double refine(double[] P, double[] Q, double[] h) {
		double t = h[0], u = h[1];
		double[] a = new double[2], b = new double[2], da = new double[2], db = new double[2];
		eval(P, t, a);
		eval(Q, u, b);
		double err0 = Math.hypot(a[0] - b[0], a[1] - b[1]);
		double err = err0;
		double bt = t, bu = u;
		for(int i = 0; i < 12 && err > 0; i++) {
			deriv(P, t, da);
			deriv(Q, u, db);
			double fx = a[0] - b[0], fy = a[1] - b[1];
			// J = [da, -db]
			double det = da[0] * -db[1] - (-db[0]) * da[1];
			if(Math.abs(det) < 1e-300) break;
			double dt = (fx * -db[1] - (-db[0]) * fy) / det;
			double du = (da[0] * fy - da[1] * fx) / det;
			t = clamp01(t - dt);
			u = clamp01(u - du);
			eval(P, t, a);
			eval(Q, u, b);
			double e = Math.hypot(a[0] - b[0], a[1] - b[1]);
			if(e < err) {
				err = e;
				bt = t;
				bu = u;
			}
		}
		if(err < err0 && Math.abs(bt - h[0]) < 0.05 && Math.abs(bu - h[1]) < 0.05) {
			eval(P, bt, a);
			eval(Q, bu, b);
			h[0] = bt;
			h[1] = bu;
			h[2] = (a[0] + b[0]) * 0.5;
			h[3] = (a[1] + b[1]) * 0.5;
			return err;
		}
		return err0;
	}
}
