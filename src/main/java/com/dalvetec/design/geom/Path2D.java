package com.dalvetec.design.geom;

import android.graphics.Matrix;

import java.util.Arrays;
import java.util.Vector;

/**
 * A path of move, line, quad, cubic and close segments kept in float arrays. Open subpaths count
 * as closed for contains, isCCW and the Area built from the path.
 */
public abstract class Path2D implements Shape {

	public static final int WIND_EVEN_ODD = 0;
	public static final int WIND_NON_ZERO = 1;

	byte[] types = new byte[16];
	float[] coords = new float[32];
	int numTypes;
	int numCoords;
	int windingRule = WIND_NON_ZERO;
	/**
	 * The curves handed out by getCurves, kept until the path changes, so that curves taken at
	 * different times are the same objects (Intersection matches curves by identity).
	 */
	private Vector<Curve> curves;

	public static class Float extends Path2D {

		public Float() {
		}
	}

	private void add(int type, int n) {
		curves = null;
		if(numTypes == types.length) types = Arrays.copyOf(types, types.length * 2);
		if(numCoords + n > coords.length) coords = Arrays.copyOf(coords, Math.max(coords.length * 2, numCoords + n));
		types[numTypes++] = (byte) type;
	}

	/**
	 * A segment with no subpath before it starts from (0, 0), as an android Path does.
	 */
	private void ensureStart() {
		if(numTypes == 0) moveTo(0, 0);
	}

	public void moveTo(double x, double y) {
		moveTo((float) x, (float) y);
	}

	public void moveTo(float x, float y) {
		// A move right after a move only replaces its point.
		if(numTypes > 0 && types[numTypes - 1] == PathIterator.SEG_MOVETO) {
			curves = null;
			coords[numCoords - 2] = x;
			coords[numCoords - 1] = y;
			return;
		}
		add(PathIterator.SEG_MOVETO, 2);
		coords[numCoords++] = x;
		coords[numCoords++] = y;
	}

	public void lineTo(double x, double y) {
		lineTo((float) x, (float) y);
	}

	public void lineTo(float x, float y) {
		ensureStart();
		add(PathIterator.SEG_LINETO, 2);
		coords[numCoords++] = x;
		coords[numCoords++] = y;
	}

	public void quadTo(double x1, double y1, double x2, double y2) {
		quadTo((float) x1, (float) y1, (float) x2, (float) y2);
	}

	public void quadTo(float x1, float y1, float x2, float y2) {
		ensureStart();
		add(PathIterator.SEG_QUADTO, 4);
		coords[numCoords++] = x1;
		coords[numCoords++] = y1;
		coords[numCoords++] = x2;
		coords[numCoords++] = y2;
	}

	public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		ensureStart();
		add(PathIterator.SEG_CUBICTO, 6);
		coords[numCoords++] = x1;
		coords[numCoords++] = y1;
		coords[numCoords++] = x2;
		coords[numCoords++] = y2;
		coords[numCoords++] = x3;
		coords[numCoords++] = y3;
	}

	public void closePath() {
		if(numTypes == 0 || types[numTypes - 1] == PathIterator.SEG_CLOSE) return;
		add(PathIterator.SEG_CLOSE, 0);
	}

	public void reset() {
		curves = null;
		numTypes = 0;
		numCoords = 0;
	}

	public void setWindingRule(int rule) {
		windingRule = rule;
	}

	/**
	 * Adds the segments of pi. With connect, a leading move becomes a line from the current point
	 * (or is dropped when it is that point), so the added segments continue the last subpath.
	 */
	public void append(PathIterator pi, boolean connect) {
		float[] c = new float[6];
		while(!pi.isDone()) {
			int type = pi.currentSegment(c);
			switch(type) {
			case PathIterator.SEG_MOVETO:
				if(connect && numTypes > 0 && types[numTypes - 1] != PathIterator.SEG_CLOSE) {
					if(coords[numCoords - 2] != c[0] || coords[numCoords - 1] != c[1]) lineTo(c[0], c[1]);
				} else {
					moveTo(c[0], c[1]);
				}
				break;
			case PathIterator.SEG_LINETO:
				lineTo(c[0], c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				quadTo(c[0], c[1], c[2], c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
				break;
			case PathIterator.SEG_CLOSE:
				closePath();
				break;
			}
			connect = false;
			pi.next();
		}
	}

	public void append(Shape s, boolean connect) {
		append(s.getPathIterator(null), connect);
	}

	@Override
	public PathIterator getPathIterator(final AffineTransform at) {
		return new PathIterator() {
			int t, c;

			@Override
			public int currentSegment(float[] out) {
				int type = types[t];
				int n = pointCount(type);
				System.arraycopy(coords, c, out, 0, n * 2);
				if(at != null) at.transform(out, 0, n);
				return type;
			}

			@Override
			public boolean isDone() {
				return t >= numTypes;
			}

			@Override
			public void next() {
				c += pointCount(types[t]) * 2;
				t++;
			}
		};
	}

	static int pointCount(int type) {
		switch(type) {
		case PathIterator.SEG_MOVETO:
		case PathIterator.SEG_LINETO:
			return 1;
		case PathIterator.SEG_QUADTO:
			return 2;
		case PathIterator.SEG_CUBICTO:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * The path's current point: the last point written, or after a close the start of the
	 * closed subpath. setLocation on the result moves that point in the path. Null when empty.
	 */
	public Point2D getCurrentPoint() {
		if(numTypes == 0) return null;
		int index = numCoords - 2;
		if(types[numTypes - 1] == PathIterator.SEG_CLOSE) {
			int c = numCoords;
			for(int t = numTypes - 1; t >= 0; t--) {
				c -= pointCount(types[t]) * 2;
				if(types[t] == PathIterator.SEG_MOVETO) {
					index = c;
					break;
				}
			}
		}
		final int i = index;
		return new Point2D() {
			@Override
			public double getX() {
				return coords[i];
			}

			@Override
			public double getY() {
				return coords[i + 1];
			}

			@Override
			public void setLocation(double x, double y) {
				curves = null;
				coords[i] = (float) x;
				coords[i + 1] = (float) y;
			}
		};
	}

	public void transform(AffineTransform at) {
		curves = null;
		at.transform(coords, 0, numCoords / 2);
	}

	public void transform(Matrix matrix) {
		curves = null;
		matrix.mapPoints(coords, 0, coords, 0, numCoords / 2);
	}

	public Path2D copy() {
		Path2D.Float p = new Path2D.Float();
		p.windingRule = windingRule;
		p.types = Arrays.copyOf(types, Math.max(numTypes, 1));
		p.coords = Arrays.copyOf(coords, Math.max(numCoords, 2));
		p.numTypes = numTypes;
		p.numCoords = numCoords;
		return p;
	}

	/**
	 * The segments as point lists in travel order (start point first), every subpath closed by a
	 * line back to its start when it does not end there.
	 */
	java.util.List<double[]> getClosedSegments() {
		java.util.List<double[]> segs = new java.util.ArrayList<>();
		double mx = 0, my = 0, cx = 0, cy = 0;
		int c = 0;
		for(int t = 0; t < numTypes; t++) {
			int type = types[t];
			switch(type) {
			case PathIterator.SEG_MOVETO:
				if(cx != mx || cy != my) segs.add(new double[]{cx, cy, mx, my});
				mx = cx = coords[c];
				my = cy = coords[c + 1];
				break;
			case PathIterator.SEG_CLOSE:
				if(cx != mx || cy != my) segs.add(new double[]{cx, cy, mx, my});
				cx = mx;
				cy = my;
				break;
			default:
				int n = pointCount(type);
				double[] s = new double[2 + n * 2];
				s[0] = cx;
				s[1] = cy;
				for(int k = 0; k < n * 2; k++) s[2 + k] = coords[c + k];
				segs.add(s);
				cx = s[s.length - 2];
				cy = s[s.length - 1];
				break;
			}
			c += pointCount(type) * 2;
		}
		if(cx != mx || cy != my) segs.add(new double[]{cx, cy, mx, my});
		return segs;
	}

	public boolean contains(double x, double y) {
		int w = 0;
		for(double[] s : getClosedSegments()) w += Curve.crossings(s, x, y);
		return windingRule == WIND_EVEN_ODD ? (w & 1) != 0 : w != 0;
	}

	/**
	 * True when the enclosed signed area is negative, which on a y-down screen is a path that
	 * turns counter-clockwise. Example: (0,0) (10,0) (10,10) (0,10) turns clockwise, so false.
	 */
	public boolean isCCW() {
		double a = 0;
		for(double[] s : getClosedSegments()) a += Curve.signedArea(s);
		return a < 0;
	}

	/**
	 * One curve per y-monotone piece of every segment, in travel order, with an Order0 for each
	 * move. A close adds a line back to the subpath's start when it does not end there. Each
	 * call gives a new list, but of the same curve objects until the path changes.
	 */
	public Vector<Curve> getCurves() {
		if(this.curves == null) this.curves = buildCurves();
		return new Vector<>(this.curves);
	}

	private Vector<Curve> buildCurves() {
		Vector<Curve> curves = new Vector<>();
		double mx = 0, my = 0, cx = 0, cy = 0;
		int c = 0;
		for(int t = 0; t < numTypes; t++) {
			int type = types[t];
			switch(type) {
			case PathIterator.SEG_MOVETO:
				mx = cx = coords[c];
				my = cy = coords[c + 1];
				Curve.insertMove(curves, mx, my);
				break;
			case PathIterator.SEG_CLOSE:
				if(cx != mx || cy != my) Curve.insertMonotone(curves, new double[]{cx, cy, mx, my});
				cx = mx;
				cy = my;
				break;
			default:
				int n = pointCount(type);
				double[] s = new double[2 + n * 2];
				s[0] = cx;
				s[1] = cy;
				for(int k = 0; k < n * 2; k++) s[2 + k] = coords[c + k];
				Curve.insertMonotone(curves, s);
				cx = s[s.length - 2];
				cy = s[s.length - 1];
				break;
			}
			c += pointCount(type) * 2;
		}
		return curves;
	}

	public int getNumberOfCurves() {
		return getCurves().size();
	}
}
