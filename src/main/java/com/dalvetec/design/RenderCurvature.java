/*
 * Draws a curvature comb along each contour of a path. Points are sampled every 36 units of
 * length, and signed curvature is estimated from each sliding triple of samples and then smoothed.
 * One tooth is drawn per window, perpendicular to its chord, with a Catmull-Rom spline through the
 * tooth ends. One anti-aliased stroke paint is made on first use and shared by all calls.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.splines.CatmullRomSpline;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws curvature comb lines along the contours of a path.
 */
public class RenderCurvature {

	private static final float STROKE_SIZE = 4;
	
	/**
	 * Created lazily on the first draw and reused afterwards.
	 */
	private static Paint paint;

	public static void drawCombLines(Canvas canvas, APath path) {
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(STROKE_SIZE);
			paint.setColor(Colors.HOLO_ORANGE);
		}
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		int size = 3;
		List<Point> points = new ArrayList<>(size);
		do {
			points.clear();
			List<Curvature> lines = new ArrayList<>();
			float dist = pm.getLength();
			// Samples land every 36 units: e.g. length 360 gives spacing 10 and samples at 0, 36,
			// and so on up to 360.
			float spacing = dist / 36;
			for (float a = 0; a <= spacing; a++) {
				pm.getPosTan(dist * (a / spacing), pos, null);
				Point newAddition = new Point(pos[0], pos[1]);
				// The first three samples only fill the window; each later sample slides it, so 11
				// samples give 8 teeth.
				if (points.size() < size) {
					points.add(newAddition);
				} else {
					points.remove(0);
					points.add(newAddition);

					Point a0 = points.get(0);
					Point a1 = points.get(1);
					Point a2 = points.get(2);

					float curv = computeCurvature(a0, a1, a2);

					// The tooth direction is the a0-to-a2 chord angle turned by minus 90 degrees.
					final float perp = (float) (Math.atan2((a2.y - a0.y), a2.x - a0.x) - Math.PI / 2);

					// Curvature times 5120 is passed to Line.project as the tooth's extent.
					lines.add(new Curvature(a1, perp, curv * 5120));
				}
			}
			int linesSize = lines.size();
			int smoothPasses = 1;
			// Averages each value with one neighbour on either side.
			smoothCurvature(lines, smoothPasses);
			List<Point> linePoints = new ArrayList<>(linesSize);
			for (int a = 0; a < linesSize; a++) {
				Curvature curvature = lines.get(a);
				Point p0 = curvature.p;
				Point p1 = Line.project(curvature.p, curvature.k, curvature.angle);
				RenderManager.drawLine(canvas, p0.x, p0.y, p1.x, p1.y, Colors.HOLO_ORANGE, 1f);
				linePoints.add(p1);
			}
			if (linePoints.size() > 1) {
				SafePathRenderer.drawPath(canvas, (new CatmullRomSpline(1)).getPath(linePoints, false, false), paint);
			}
		} while (pm.nextContour());
	}

	/**
	 * Signed curvature: 4 times the cross product (8 times the triangle area) over the product of
	 * the three sides, i.e. twice 1/R of the circle through the points. E.g. (0,0),(1,1),(2,0)
	 * gives -8/4 = -2 on a unit circle. Coincident points make the divisor zero.
	 */
	private static float computeCurvature(Point a, Point b, Point c) {
		float x1 = b.x - a.x;
		float x2 = c.x - a.x;
		float y1 = b.y - a.y;
		float y2 = c.y - a.y;
		float k = 4 * (x1 * y2 - y1 * x2);
		k /= Line.dist(a.x, a.y, b.x, b.y) * Line.dist(b.x, b.y, c.x, c.y) * Line.dist(c.x, c.y, a.x, a.y);
		return k;
	}

	@SuppressWarnings("unused")
	private static Point getCenterOfCircle(Point p0, Point p1, Point p2) {
		//get midpoints for a and b lines
		float ax = p0.x + (p1.x - p0.x) * .5f;
		float ay = p0.y + (p1.y - p0.y) * .5f;
		float aAngle = (float) Math.atan2(p1.y - p0.y, p1.x - p0.x);

		float bx = p1.x + (p2.x - p1.x) * .5f;
		float by = p1.y + (p2.y - p1.y) * .5f;
		float bAngle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);

		//length of the perpendicular bisectors
		float aDis = 1e6f;
		float bDis = 1e6f;

		float aEndX = (float) (ax + aDis * Math.cos(aAngle + Math.PI / 2));
		float aEndY = (float) (ay + aDis * Math.sin(aAngle + Math.PI / 2));
		float bEndX = (float) (bx + bDis * Math.cos(bAngle + Math.PI / 2));
		float bEndY = (float) (by + bDis * Math.sin(bAngle + Math.PI / 2));

		Point pt = intersectsAt(ax, ay, aEndX, aEndY, bx, by, bEndX, bEndY);
		return pt;
	}

	/**
	 * Intersects the infinite lines AB and CD by Cramer's rule; returns null when the determinant
	 * is under 0.00001, meaning the lines are nearly parallel.
	 */
	private static Point intersectsAt(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
		float d = (ax - bx) * (cy - dy) - (ay - by) * (cx - dx);
		if (Math.abs(d) < .00001f) {
			return null;
		}
		Point pt = new Point();
		float a = ax * by - ay * bx;
		float b = cx * dy - cy * dx;
		pt.x = (float) ((a * (cx - dx) - b * (ax - bx)) / d);
		pt.y = (float) ((a * (cy - dy) - b * (ay - by)) / d);
		return pt;
	}

	/**
	 * Moving average over up to 2*passes+1 values, with fewer at the ends. It runs in place, so
	 * each average already includes smoothed values from lower indexes.
	 */
	private static void smoothCurvature(List<Curvature> lines, int passes) {
		int linesSize = lines.size();
		for (int a = 0; a < linesSize; a++) {
			float k = 0;
			float dis = 0;
			for (int b = -passes; b <= passes; b++) {
				int index = a + b;
				if (index >= 0 && index < linesSize) {
					k += lines.get(index).k;
					dis++;
				}
			}
			k /= dis;
			lines.get(a).k = k;
		}
	}

	/**
	 * One comb tooth: base sample p, curvature extent k and direction angle.
	 */
	private static class Curvature {
		Point p;
		float k, angle;

		Curvature(Point p, float angle, float k) {
			this.p = p;
			this.angle = angle;
			this.k = k;
		}
	}

}
