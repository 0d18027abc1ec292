package com.dalvetec.infinitestudio.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.splines.ArcSpline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	private static final float E = 1e-3f;

	@Test
	public void segmentsIntersectOnlyWhereTheyMeet() {
		Line a = new Line(0, 0, 10, 10);
		assertTrue(a.intersectSegments(new Line(0, 10, 10, 0)));
		// touching at an end counts
		assertTrue(a.intersectSegments(new Line(10, 10, 20, 0)));
		// the infinite lines cross at (15, 15), beyond both segments
		assertFalse(a.intersectSegments(new Line(20, 10, 15, 15.1f)));
		// parallel, and collinear but apart
		assertFalse(a.intersectSegments(new Line(1, 0, 11, 10)));
		assertFalse(a.intersectSegments(new Line(11, 11, 20, 20)));
		assertTrue(a.intersectSegments(new Line(5, 5, 20, 20)));

		// intersectsAt works on the infinite lines
		Point p = a.intersectsAt(new Line(20, 0, 20, 1));
		assertEquals(20, p.x, E);
		assertEquals(20, p.y, E);
		assertNull(a.intersectsAt(new Line(1, 0, 11, 10)));
	}

	@Test
	public void closestPointOnLine() {
		Line l = new Line(0, 0, 10, 0);
		Point c = l.getClosestPoint(new Point(4, 7));
		assertEquals(4, c.x, E);
		assertEquals(0, c.y, E);
		// clamped to the ends
		c = l.getClosestPoint(new Point(-5, 3));
		assertEquals(0, c.x, E);
		// with a tolerance, a point beside the segment or just beyond an end has a closest point,
		// one farther past the end has none
		assertEquals(10, l.getClosestPoint(new Point(13, 3), 5).x, E);
		assertNull(l.getClosestPoint(new Point(16, 3), 5));
		assertNull(l.getClosestPoint(new Point(-6, 0), 5));
		assertEquals(7, Line.distanceFromLine(l, new Point(4, -7)), E);
		assertEquals(5, Line.distanceFromLine(l, new Point(13, 4)), E);

		Point s = new Point(20, 5);
		Line.snap(l, s);
		assertEquals(20, s.x, E);
		assertEquals(0, s.y, E);

		List<Line> pieces = l.cut(new Point(3, 9));
		assertEquals(2, pieces.size());
		assertEquals(3, pieces.get(0).x2, E);
		assertEquals(3, pieces.get(1).x1, E);
		assertEquals(10, pieces.get(1).x2, E);
	}

	@Test
	public void closestPointOnCurves() {
		// quarter-circle-like quadratic bulging towards (10, 10)
		QuadraticBezier q = new QuadraticBezier(0, 0, 10, 10, 20, 0);
		Point c = q.getClosestPoint(new Point(10, 20), q.getLength() * 0.1f);
		assertEquals(10, c.x, 0.01f);
		assertEquals(5, c.y, 0.01f);

		CubicBezier cubic = new CubicBezier(0, 0, 0, 10, 20, 10, 20, 0);
		Point target = cubic.getPointAtT(0.3f);
		Point near = new Point(target.x, target.y + 0.5f);
		// the found point is at least as near as the curve's own point at 0.3
		c = cubic.getClosestPoint(near, cubic.getLength() * 0.1f);
		float found = Line.dist(c.x, c.y, near.x, near.y);
		assertTrue(found <= 0.5f + E);
		assertEquals(target.x, c.x, 0.5f);
	}

	@Test
	public void bezierCutAndLength() {
		// a cubic with evenly spread controls is a straight line, so its length is exact
		CubicBezier straight = new CubicBezier(new Line(0, 0, 30, 40));
		assertEquals(50, straight.getLength(), 0.01f);
		// raising a quadratic to a cubic keeps its points
		QuadraticBezier q = new QuadraticBezier(0, 0, 50, 100, 100, 0);
		CubicBezier raised = new CubicBezier(q);
		for (float t = 0; t <= 1; t += 0.25f) {
			assertEquals(q.getPointAtT(t).x, raised.getPointAtT(t).x, E);
			assertEquals(q.getPointAtT(t).y, raised.getPointAtT(t).y, E);
		}
		assertEquals(q.getLength(), raised.getLength(), 0.01f);

		// cutting at two ts gives three pieces that join and follow the curve
		List<CubicBezier> parts = raised.cut(new float[] { 0.25f, 0.5f });
		assertEquals(3, parts.size());
		Point at25 = raised.getPointAtT(0.25f);
		assertEquals(at25.x, parts.get(0).x4, E);
		assertEquals(at25.y, parts.get(1).y1, E);
		Point mid = raised.getPointAtT(0.375f);
		assertEquals(mid.x, parts.get(1).getPointAtT(0.5f).x, E);
		assertEquals(mid.y, parts.get(1).getPointAtT(0.5f).y, E);
		assertEquals(raised.getLength(), parts.get(0).getLength() + parts.get(1).getLength() + parts.get(2).getLength(), 0.01f);

		List<QuadraticBezier> halves = q.cut(new float[] { 0.5f });
		assertEquals(50, halves.get(0).x3, E);
		assertEquals(50, halves.get(0).y3, E);
		assertEquals(100, halves.get(1).x3, E);

		// the control point of a curve through a given top point, and back
		Point control = QuadraticBezier.getControlPointFromMaxPoint(new Point(0, 0), new Point(50, 50), new Point(100, 0));
		assertEquals(100, control.y, E);
		Point max = QuadraticBezier.getMaxPointFromControlPoint(new Point(0, 0), control, new Point(100, 0));
		assertEquals(50, max.x, E);
		assertEquals(50, max.y, E);
	}

	@Test
	public void anglesDifferenceAndSnapping() {
		assertEquals(Math.PI / 2, new Line(0, 0, 0, 5).getAngle(), E);
		assertEquals(20, Line.getDifferenceAngle(350, 10), E);
		assertEquals(-20, Line.getDifferenceAngle(10, 350), E);
		assertEquals(180, Math.abs(Line.getDifferenceAngle(0, 180)), E);

		// 45-degree steps, snapping within 4.5 degrees
		assertEquals(-2, Line.snapAngle(47, 0.2f, 8, 0), E);
		assertEquals(0, Line.snapAngle(52, 0.2f, 8, 0), E);
		// across zero
		assertEquals(3, Line.snapAngle(-3, 0.2f, 8, 0), E);
		// full tolerance always snaps to the nearest quarter turn
		assertEquals(10, Line.snapAngle(-100, 1, 4, 1), E);

		Point p = Line.project(new Point(1, 1), 2, (float) Math.PI);
		assertEquals(-1, p.x, E);
		assertEquals(1, p.y, E);
	}

	@Test
	public void arcSplineFollowsTheCircleThroughItsPoints() {
		// the arc pen turns with getDifferenceAngle: the path through three points of a circle,
		// against the clock and across the 180-degree seam, must stay on that circle
		List<Point> points = Arrays.asList(new Point(0, -100), new Point(-100, 0), new Point(0, 100));
		float[] a = new ArcSpline().getPath(points, false, false).getPath().approximate(0.5f);
		float lowestX = 0;
		for (int i = 0; i < a.length; i += 3) {
			assertEquals(100, Line.dist(0, 0, a[i + 1], a[i + 2]), 1f);
			lowestX = Math.min(lowestX, a[i + 1]);
		}
		assertEquals(-100, lowestX, 1f);
	}

	@Test
	public void pointsFollowMatrices() {
		Matrix m = new Matrix();
		m.setRotate(90, 0, 0);
		SmartPoint sp = new SmartPoint(10, 0, 1);
		SmartPoint copy = sp.copy();
		sp.transform(m);
		assertEquals(0, sp.x, E);
		assertEquals(10, sp.y, E);
		assertEquals(10, copy.x, E);
		assertEquals(1, copy.type);
		Line l = new Line(0, 0, 10, 0);
		l.transform(m);
		assertEquals(10, l.y2, E);
	}

}
