package com.dalvetec.design.splines;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.List;

/**
 * Catmull-Rom spline through every point, written as one cubic per pair of neighbours. The type
 * picks the knot spacing: UNIFORM (0), CENTRIPETAL (1, no cusps or loops inside a segment) or
 * CHORDAL (2). An open spline repeats its end points as outer neighbours; a closed one wraps.
 */
public class CatmullRomSpline extends Spline {

	public static final int UNIFORM = 0;
	public static final int CENTRIPETAL = 1;
	public static final int CHORDAL = 2;

	private final float alpha;

	public CatmullRomSpline(int type) {
		switch(type) {
		case CENTRIPETAL: alpha = 0.5f; break;
		case CHORDAL: alpha = 1f; break;
		default: alpha = 0f; break;
		}
	}

	@Override
	protected APath createPath(List<Point> points, boolean closed, boolean isDrawing) {
		APath path = new APath();
		int n = points.size();
		if(n == 0)
			return path;
		Point first = points.get(0);
		path.moveTo(first.x, first.y);
		if(n == 1)
			return path;
		int segments = closed ? n : n - 1;
		for(int i = 0; i < segments; i++) {
			Point p1 = points.get(i);
			Point p2 = points.get((i + 1) % n);
			Point p0, p3;
			if(closed) {
				p0 = points.get((i - 1 + n) % n);
				p3 = points.get((i + 2) % n);
			}else {
				p0 = i > 0 ? points.get(i - 1) : p1;
				p3 = i + 2 < n ? points.get(i + 2) : p2;
			}
			segment(path, p0, p1, p2, p3);
		}
		if(closed)
			path.close();
		return path;
	}

	/**
	 * Adds the cubic from p1 to p2. The tangents come from the non-uniform Catmull-Rom form with
	 * knot gaps |p(i+1) - p(i)|^alpha, scaled to the segment's own knot gap.
	 */
	private void segment(APath path, Point p0, Point p1, Point p2, Point p3) {
		float d0 = gap(p0, p1), d1 = gap(p1, p2), d2 = gap(p2, p3);
		if(d1 == 0) {
			path.lineTo(p2.x, p2.y);
			return;
		}
		// A repeated end point has no gap; it then borrows the middle gap, which gives a zero
		// tangent contribution from the missing side.
		if(d0 == 0) d0 = d1;
		if(d2 == 0) d2 = d1;
		float m1x = d1 * ((p1.x - p0.x) / d0 - (p2.x - p0.x) / (d0 + d1)) + (p2.x - p1.x);
		float m1y = d1 * ((p1.y - p0.y) / d0 - (p2.y - p0.y) / (d0 + d1)) + (p2.y - p1.y);
		float m2x = d1 * ((p3.x - p2.x) / d2 - (p3.x - p1.x) / (d1 + d2)) + (p2.x - p1.x);
		float m2y = d1 * ((p3.y - p2.y) / d2 - (p3.y - p1.y) / (d1 + d2)) + (p2.y - p1.y);
		path.cubicTo(p1.x + m1x / 3f, p1.y + m1y / 3f,
				p2.x - m2x / 3f, p2.y - m2y / 3f,
				p2.x, p2.y);
	}

	private float gap(Point a, Point b) {
		float dx = b.x - a.x, dy = b.y - a.y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if(d == 0)
			return 0;
		return (float) Math.pow(d, alpha);
	}
}
