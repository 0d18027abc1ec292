package com.dalvetec.design.splines;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.List;

/**
 * Fits as few cubics as it can to densely sampled points. Each run of points is fitted by least
 * squares with its end tangents fixed (chord-length parameters); when the worst point is farther
 * than the tolerance, the run is split there and both halves are fitted again. The cubics share
 * their end points with the samples, so the path runs through the first and last point of every
 * run.
 */
public class CubicFitSpline extends Spline {

	private static final float TOLERANCE = 0.5f;

	@Override
	protected APath createPath(List<Point> points, boolean closed, boolean isDrawing) {
		APath path = new APath();
		int n = points.size();
		if(n == 0)
			return path;
		if(closed && n > 2)
			points.add(points.get(0));
		n = points.size();
		Point first = points.get(0);
		path.moveTo(first.x, first.y);
		if(n == 2) {
			Point p = points.get(1);
			path.lineTo(p.x, p.y);
		}else if(n > 2) {
			float[] t0 = tangent(points, 0, 1);
			float[] t1 = tangent(points, n - 1, n - 2);
			fit(path, points, 0, n - 1, t0, t1);
		}
		if(closed)
			path.close();
		return path;
	}

	/**
	 * Unit direction from point a toward point b.
	 */
	private float[] tangent(List<Point> points, int a, int b) {
		Point pa = points.get(a), pb = points.get(b);
		float dx = pb.x - pa.x, dy = pb.y - pa.y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if(d == 0)
			return new float[] { 0, 0 };
		return new float[] { dx / d, dy / d };
	}

	private void fit(APath path, List<Point> points, int first, int last, float[] t0, float[] t1) {
		Point p0 = points.get(first), p3 = points.get(last);
		if(last - first == 1) {
			float d = dist(p0, p3) / 3f;
			path.cubicTo(p0.x + t0[0] * d, p0.y + t0[1] * d, p3.x + t1[0] * d, p3.y + t1[1] * d, p3.x, p3.y);
			return;
		}
		// chord-length parameters
		int count = last - first + 1;
		float[] u = new float[count];
		for(int i = 1; i < count; i++)
			u[i] = u[i - 1] + dist(points.get(first + i - 1), points.get(first + i));
		float total = u[count - 1];
		if(total == 0) {
			path.lineTo(p3.x, p3.y);
			return;
		}
		for(int i = 1; i < count; i++)
			u[i] /= total;

		// least squares for the two handle lengths
		float c00 = 0, c01 = 0, c11 = 0, x0 = 0, x1 = 0;
		for(int i = 0; i < count; i++) {
			float t = u[i], mt = 1 - t;
			float b0 = mt * mt * mt, b1 = 3 * t * mt * mt, b2 = 3 * t * t * mt, b3 = t * t * t;
			float a0x = t0[0] * b1, a0y = t0[1] * b1;
			float a1x = t1[0] * b2, a1y = t1[1] * b2;
			c00 += a0x * a0x + a0y * a0y;
			c01 += a0x * a1x + a0y * a1y;
			c11 += a1x * a1x + a1y * a1y;
			Point p = points.get(first + i);
			float rx = p.x - (p0.x * (b0 + b1) + p3.x * (b2 + b3));
			float ry = p.y - (p0.y * (b0 + b1) + p3.y * (b2 + b3));
			x0 += a0x * rx + a0y * ry;
			x1 += a1x * rx + a1y * ry;
		}
		float det = c00 * c11 - c01 * c01;
		float seg = dist(p0, p3);
		float alpha0, alpha1;
		if(Math.abs(det) > 1e-9f) {
			alpha0 = (x0 * c11 - x1 * c01) / det;
			alpha1 = (c00 * x1 - c01 * x0) / det;
		}else {
			alpha0 = alpha1 = seg / 3f;
		}
		// Handles that point backwards or vanish fall back to a third of the chord.
		if(alpha0 < seg * 1e-3f || alpha1 < seg * 1e-3f) {
			alpha0 = alpha1 = seg / 3f;
		}
		float c1x = p0.x + t0[0] * alpha0, c1y = p0.y + t0[1] * alpha0;
		float c2x = p3.x + t1[0] * alpha1, c2y = p3.y + t1[1] * alpha1;

		// worst point
		float maxError = 0;
		int split = (first + last) / 2;
		for(int i = 1; i < count - 1; i++) {
			float t = u[i], mt = 1 - t;
			float bx = mt * mt * mt * p0.x + 3 * t * mt * mt * c1x + 3 * t * t * mt * c2x + t * t * t * p3.x;
			float by = mt * mt * mt * p0.y + 3 * t * mt * mt * c1y + 3 * t * t * mt * c2y + t * t * t * p3.y;
			Point p = points.get(first + i);
			float e = (p.x - bx) * (p.x - bx) + (p.y - by) * (p.y - by);
			if(e > maxError) {
				maxError = e;
				split = first + i;
			}
		}
		if(maxError <= TOLERANCE * TOLERANCE) {
			path.cubicTo(c1x, c1y, c2x, c2y, p3.x, p3.y);
			return;
		}
		// Split at the worst point with one shared tangent, so the join stays smooth.
		float[] center = tangent(points, split + 1, split - 1);
		fit(path, points, first, split, t0, center);
		fit(path, points, split, last, new float[] { -center[0], -center[1] }, t1);
	}

	private static float dist(Point a, Point b) {
		float dx = b.x - a.x, dy = b.y - a.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
