/*
 * Reduces a drawn path to fewer line, quadratic or cubic segments. simplify scales each contour
 * into a square, samples or collects its points, and thins them with the Simplify library once
 * there are more than ten. The second simplify overload then fits curves, either by recursive
 * line-or-quad splitting or by Bezier fitting, and the results are mapped back with the inverse
 * matrix. normPoints, polyLine, linePath and quadPath are instance fields reused on every call, so
 * calls on one instance must not overlap.
 */
package com.dalvetec.design.geom;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.design.utils.Bezier;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;

import java.util.ArrayList;
import java.util.List;

public class PathSimplifier {

	/**
	 * TYPE_SIMPLE selects recursive line and quad fitting; any other value selects cubic fitting
	 * through Bezier.
	 */
	public static final int TYPE_SIMPLE = 0;
	public static final int TYPE_CUBICS = 1;

	/**
	 * Side of the square that the point-list simplify normalizes into before fitting, so
	 * linePercent is measured in these units.
	 */
	public static final float SIMPLIFY_QUALITY = 512f;
	/**
	 * Base side of the sampling square, halved for each unit of smooth.
	 */
	public static final float SMOOTH_QUALITY = 1024f;

	public static final float POINT_TOLERANCE = 10000f * 20f;
	/**
	 * 10000, the thinning tolerance passed to Simplify.
	 */
	public static final float PATH_TOLERANCE = POINT_TOLERANCE / 20f;

	private int type = TYPE_SIMPLE;
	public float smooth = 0f;
	public boolean normalize = true;

	private final RectF norm = new RectF(0, 0, SIMPLIFY_QUALITY, SIMPLIFY_QUALITY);
	private ArrayList<Point> normPoints = new ArrayList<>();
	private Path polyLine = new Path();
	private Path linePath = new Path();
	private Path quadPath = new Path();

	public PathSimplifier() {
	}

	public PathSimplifier(int type) {
		this.type = type;
	}

	public float compare(Path p1, Path p2, float separation) {

		float[] p1Coords = new float[2];
		float[] p2Coords = new float[2];

		PathMeasure p1Measure = new PathMeasure(p1, false);
		PathMeasure p2Measure = new PathMeasure(p2, false);

		float p1Length = p1Measure.getLength();
		float p2Length = p2Measure.getLength();

		float total = 0;
		float count = 0;

		for (float i = 0; i <= 1f; i += separation) {
			p1Measure.getPosTan(i * p1Length, p1Coords, null);
			p2Measure.getPosTan(i * p2Length, p2Coords, null);
			total += UsefulMethods.dist(p1Coords[0], p1Coords[1], p2Coords[0], p2Coords[1]);
			count += 1;
		}

		return total / count;
	}

	public void simplify(Path rawPath, APath newPath, float linePercent) {

		float quality = SMOOTH_QUALITY;
		// For example, smooth 1 gives a 512 square and smooth 2 a 256 square, which means fewer
		// samples and a coarser result.
		if (smooth > 0) quality = SMOOTH_QUALITY / (float) Math.pow(2, smooth);
		List<Point> points = new ArrayList<>();
		float[] coords = new float[2];
		if (rawPath instanceof  APath) {
			APath multiPath = (APath) rawPath;
			// A linePercent of 0 copies a multi-part APath unchanged, but only in this branch.
			if(linePercent == 0) {
				newPath.set(multiPath);
				return;
			}
			for (APath path : multiPath.getPaths()) {
				List<Point> contourPoints = path.getContourPoints();
				RectF bounds = new RectF();
				boolean pointBounds = true;
				for(Point point : contourPoints) {
					if(pointBounds) {
						pointBounds = false;
						bounds.set(point.x, point.y, point.x, point.y);
					} else {
						bounds.union(point.x, point.y);
					}
				}
				Matrix m1 = new Matrix();
				// FILL scales each axis separately, and m1 is inverted after the points move so
				// that the fitted result can be mapped back.
				m1.setRectToRect(bounds, new RectF(0, 0, quality, quality), Matrix.ScaleToFit.FILL);
				for(Point point : contourPoints) {
					point.transform(m1);
				}
				m1.invert(m1);
				if(contourPoints.size() > 10) {
					Point[] ogArray = new Point[contourPoints.size()];
					for(int i = 0; i < ogArray.length; i ++) {
						ogArray[i] = contourPoints.get(i);
					}
					Point[] simplifiedArray = new Simplify<Point>(new Point[0], pointExtractor).simplify(ogArray, PATH_TOLERANCE, false);
					contourPoints.clear();
					for(int i = 0; i < simplifiedArray.length; i ++) {
						contourPoints.add(simplifiedArray[i]);
					}
					Debugger.print("PathSimplify: point reduction = " + ogArray.length + " / " + simplifiedArray.length);
				}
				APath apath = new APath();
				simplify(apath, contourPoints, linePercent);
				apath.transform(m1);
				newPath.addPath(apath);
			}
		} else {
			float length;
			RectF bounds = new RectF();
			// The transform is applied to a copy so that the caller's raw path stays untouched.
			Path rp = new Path();
			rp.set(rawPath);
			rp.computeBounds(bounds, false);
			Matrix m = new Matrix();
			m.setRectToRect(bounds, new RectF(0, 0, quality, quality), Matrix.ScaleToFit.FILL);
			rp.transform(m);
			m.invert(m);
			PathMeasure meas = new PathMeasure(rp, false);
			// Each pass samples one contour; points is cleared so that contours stay separate, and
			// newPath is mapped back only once, after the last contour.
			do {
				length = meas.getLength();

				points.clear();
				// Samples are one unit apart along the length in the scaled space, so a contour as
				// long as the 1024 square yields about 1025 points.
				for (float i = 0; i <= length; i += 1f) {
					meas.getPosTan(i, coords, null);
					points.add(new Point(coords[0], coords[1]));
				}
				if(points.size() > 10) {
					Point[] ogArray = new Point[points.size()];
					for(int i = 0; i < ogArray.length; i ++) {
						ogArray[i] = points.get(i);
					}
					Point[] simplifiedArray = new Simplify<Point>(new Point[0], pointExtractor).simplify(ogArray, PATH_TOLERANCE, false);
					points.clear();
					for(int i = 0; i < simplifiedArray.length; i ++) {
						points.add(simplifiedArray[i]);
					}
				}
				simplify(newPath, points, linePercent);
			} while (meas.nextContour());

			newPath.transform(m);

		}
	}

	/**
	 * Coordinates are scaled by one million before Simplify sees them, so PATH_TOLERANCE applies
	 * to these scaled values.
	 */
	public static PointExtractor<Point> pointExtractor = new PointExtractor<Point>() {
		@Override
		public double getX(Point p) {
			return p.x * 1000000f;
		}

		@Override
		public double getY(Point p) {
			return p.y * 1000000f;
		}
	};

	public void simplify(APath newPath, List<Point> points, float linePercent) {

		// Exactly two points give a straight segment with no normalization or fitting.
		if(points.size() == 2) {
			Point p1 = points.get(0);
			Point p2 = points.get(1);
			newPath.moveTo(p1.x, p1.y);
			newPath.lineTo(p2.x, p2.y);
			return;
		}

		Matrix m = new Matrix();

		//Normalize points
		if (normalize) {

			RectF sourceBounds = new RectF();
			if (!points.isEmpty()) sourceBounds.set(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);

			for (Point point : points) {
				sourceBounds.union(point.x, point.y);
			}

			// Bounds with zero width or height, such as collinear horizontal points, count as
			// empty, so the matrix stays identity.
			if (!sourceBounds.isEmpty()) m.setRectToRect(sourceBounds, norm, Matrix.ScaleToFit.FILL);
		}

		normPoints.clear();
		normPoints.ensureCapacity(points.size());

		// Copies are transformed, so the caller's points keep their coordinates.
		for (Point point : points) {
			Point p = point.copy();
			p.transform(m);
			normPoints.add(p);
		}

		//Fill path and adjust
		if (type == TYPE_SIMPLE) {

			Debugger.startTracking();
			simplifyNormalized(newPath, normPoints, linePercent, true);
			Debugger.stopTracking("SIMPLIFY 1: " + normPoints.size() + " -> " + newPath.getPoints().size());
		} else {
			Debugger.startTracking();
			simplifyNormalized2(newPath, normPoints, linePercent, true);
			Debugger.stopTracking("SIMPLIFY 2: " + normPoints.size() + " -> " + newPath.getPoints().size());
		}

		// With normalize off or empty bounds the matrix is identity, so the inverse leaves the
		// result in place.
		m.invert(m);
		newPath.transform(m);
	}

	/**
	 * Fits one line or quad when either stays within linePercent of the points' polyline on
	 * average, and otherwise splits at the farthest point and recurses.
	 */
	public void simplifyNormalized(APath path, List<Point> points, float linePercent, boolean first) {

		int len = points.size();
		if (len < 2) return;

		Point p1 = points.get(0);
		Point p2 = points.get(len - 1);

		// Only the first call opens a subpath; the recursive calls continue from the previous end,
		// which is the shared split point.
		if (first) path.moveTo(p1.x, p1.y);

		if (len == 2) {
			path.lineTo(p2.x, p2.y);
			return;
		}

		//Find best curve control point
		Line line = new Line(p1, p2);
		Point maxPoint = null;
		float maxDist = 0;
		// Finds the interior point farthest from the chord; the strict comparison keeps the
		// earliest point on ties.
		for (int i = 1; i < len - 1; i ++) {
			Point sp = points.get(i);
			float dist = Line.distanceFromLine(line, sp);
			if (maxPoint == null || dist > maxDist) {
				maxPoint = sp;
				maxDist = dist;
			}
		}

		Point qp = QuadraticBezier.getControlPointFromMaxPoint(p1, maxPoint, p2);

		//Build the polyline to compare against
		polyLine.rewind();
		for (int i = 0; i < len; i ++) {
			Point sp = points.get(i);
			if (i == 0) polyLine.moveTo(sp.x, sp.y);
			else polyLine.lineTo(sp.x, sp.y);
		}

		float lineDist = testLine(p1, p2, polyLine);
		float quadDist = testQuad(p1, qp, p2, polyLine);

		//If line distance, draw line or quad curve
		if (lineDist <= linePercent || quadDist <= linePercent) {
			if (lineDist < quadDist) {
				path.lineTo(p2.x, p2.y);
			} else {
				path.quadTo(qp.x, qp.y, p2.x, p2.y);
			}
		} else {
			//Split into two halves
			List<Point> left = new ArrayList<>();
			List<Point> right = new ArrayList<>();
			List<Point> list = left;
			// The farthest point goes into both halves, so they join; for example, five points
			// split at index 2 give halves of three points each, and halves shrink until two
			// points draw a line.
			for (int i = 0; i < len; i ++) {
				Point sp = points.get(i);
				list.add(sp);
				if (sp == maxPoint) {
					right.add(sp);
					list = right;
				}
			}

			//Add each half separately
			simplifyNormalized(path, left, linePercent, false);
			simplifyNormalized(path, right, linePercent, false);

		}
	}

	/**
	 * Reuses linePath and samples both paths at tenths of their length for the average distance.
	 */
	private float testLine(Point p1, Point p2, Path polyLine) {
		linePath.rewind();
		linePath.moveTo(p1.x, p1.y);
		linePath.lineTo(p2.x, p2.y);
		return compare(linePath, polyLine, .1f);
	}

	private float testQuad(Point p1, Point qp, Point p2, Path polyLine) {
		quadPath.rewind();
		quadPath.moveTo(p1.x, p1.y);
		quadPath.quadTo(qp.x, qp.y, p2.x, p2.y);
		return compare(quadPath, polyLine, .1f);
	}

	/**
	 * The fitting tolerance grows with linePercent; for example, 0.5 gives 0.2 + 2 = 2.2.
	 */
	public void simplifyNormalized2(APath path, List<Point> points, float linePercent, boolean first) {
		Bezier bez1 = new Bezier();
		bez1.splitAtCorners = false;
		path.addPath(bez1.fitBezierPath(points, .2f + linePercent * 4f));
	}

}
