package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment from (x1, y1) to (x2, y2). Angles of a line are in radians; getDifferenceAngle and
 * snapAngle work in degrees.
 */
public class Line {

	public float x1, y1, x2, y2;

	public Line(Point a, Point b) {
		init(a, b);
	}

	public Line(float x1, float y1, float x2, float y2) {
		init(x1, y1, x2, y2);
	}

	public void init(Point a, Point b) {
		init(a.x, a.y, b.x, b.y);
	}

	public void init(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** Direction from the first to the second end, in radians (-PI..PI). */
	public float getAngle() {
		return angle(x1, y1, x2, y2);
	}

	public float getLength() {
		return length(x1, y1, x2, y2);
	}

	public Point getCenter() {
		return new Point((x1 + x2) / 2f, (y1 + y2) / 2f);
	}

	public Point getPointAtT(float t) {
		return new Point(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
	}

	public void transform(Matrix matrix) {
		float[] pts = new float[] { x1, y1, x2, y2 };
		matrix.mapPoints(pts);
		init(pts[0], pts[1], pts[2], pts[3]);
	}

	/** t of the foot of the perpendicular from p on the infinite line; 0 for a zero-length line. */
	private float getT(Point p) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len2 = dx * dx + dy * dy;
		if (len2 == 0) return 0;
		return ((p.x - x1) * dx + (p.y - y1) * dy) / len2;
	}

	/** The point of the segment nearest to p. */
	public Point getClosestPoint(Point p) {
		float t = getT(p);
		if (t < 0) t = 0;
		if (t > 1) t = 1;
		return getPointAtT(t);
	}

	/**
	 * The point of the segment nearest to p, or null when the foot of the perpendicular lies more
	 * than tolerance beyond either end (p is then not beside the segment).
	 */
	public Point getClosestPoint(Point p, float tolerance) {
		float t = getT(p);
		float length = getLength();
		float over = 0;
		if (t < 0) over = -t * length;
		if (t > 1) over = (t - 1) * length;
		if (over > tolerance) return null;
		return getClosestPoint(p);
	}

	/**
	 * Where the infinite lines through both segments cross, or null when they are parallel.
	 */
	public Point intersectsAt(Line other) {
		float d = (x1 - x2) * (other.y1 - other.y2) - (y1 - y2) * (other.x1 - other.x2);
		if (d == 0) return null;
		float a = x1 * y2 - y1 * x2;
		float b = other.x1 * other.y2 - other.y1 * other.x2;
		float x = (a * (other.x1 - other.x2) - (x1 - x2) * b) / d;
		float y = (a * (other.y1 - other.y2) - (y1 - y2) * b) / d;
		return new Point(x, y);
	}

	/** True when the two segments share a point, touching ends included. */
	public boolean intersectSegments(Line other) {
		float d1 = cross(other.x1, other.y1, other.x2, other.y2, x1, y1);
		float d2 = cross(other.x1, other.y1, other.x2, other.y2, x2, y2);
		float d3 = cross(x1, y1, x2, y2, other.x1, other.y1);
		float d4 = cross(x1, y1, x2, y2, other.x2, other.y2);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true;
		if (d1 == 0 && within(other.x1, other.y1, other.x2, other.y2, x1, y1)) return true;
		if (d2 == 0 && within(other.x1, other.y1, other.x2, other.y2, x2, y2)) return true;
		if (d3 == 0 && within(x1, y1, x2, y2, other.x1, other.y1)) return true;
		if (d4 == 0 && within(x1, y1, x2, y2, other.x2, other.y2)) return true;
		return false;
	}

	private static float cross(float ax, float ay, float bx, float by, float px, float py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	// p is known to be on the line through a and b: is it inside their bounding box?
	private static boolean within(float ax, float ay, float bx, float by, float px, float py) {
		return px >= Math.min(ax, bx) && px <= Math.max(ax, bx) && py >= Math.min(ay, by) && py <= Math.max(ay, by);
	}

	/** Splits the segment at the ascending ts (0..1) into ts.length + 1 pieces. */
	public List<Line> cut(float[] ts) {
		List<Line> lines = new ArrayList<>();
		Point start = new Point(x1, y1);
		for (float t : ts) {
			Point p = getPointAtT(t);
			lines.add(new Line(start, p));
			start = p;
		}
		lines.add(new Line(start.x, start.y, x2, y2));
		return lines;
	}

	/** Splits the segment at the point of it nearest to p. */
	public List<Line> cut(Point p) {
		float t = getT(p);
		if (t < 0) t = 0;
		if (t > 1) t = 1;
		return cut(new float[] { t });
	}

	public static float dist(float x1, float y1, float x2, float y2) {
		return length(x1, y1, x2, y2);
	}

	public static float length(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** Angle in radians of the direction from (x1, y1) to (x2, y2). */
	public static float angle(float x1, float y1, float x2, float y2) {
		return (float) Math.atan2(y2 - y1, x2 - x1);
	}

	/** The point distance away from from, in the direction angle (radians). */
	public static Point project(Point from, float distance, float angle) {
		return new Point((float) (from.x + distance * Math.cos(angle)), (float) (from.y + distance * Math.sin(angle)));
	}

	/**
	 * The turn in degrees from angle a to angle b, wrapped into [-180, 180]: 350 to 10 gives 20.
	 */
	/**
	 * The mean direction of two lines in radians, taken around the circle, so two angles on either
	 * side of the ±π wrap average to a direction between them, not the opposite one.
	 */
	public static double getAverageAngle(Line a, Line b) {
		return Math.atan2(Math.sin(a.getAngle()) + Math.sin(b.getAngle()), Math.cos(a.getAngle()) + Math.cos(b.getAngle()));
	}

	public static float getDifferenceAngle(double a, double b) {
		double diff = b - a;
		while (diff < -180) diff += 360;
		while (diff > 180) diff -= 360;
		return (float) diff;
	}

	/**
	 * Snapping of an angle (degrees) to the nearest multiple of 360/divisions. Returns the
	 * correction to add to the angle, or 0 when the angle is not near enough. The snap reaches
	 * tolerance times half a division (1 always snaps), widened by offset degrees.
	 * Example: (47, 0.2, 8, 0) snaps within 4.5 degrees of 45 and gives -2.
	 */
	public static float snapAngle(float angle, float tolerance, int divisions, float offset) {
		float step = 360f / divisions;
		float nearest = Math.round(angle / step) * step;
		float correction = getDifferenceAngle(angle, nearest);
		float reach = tolerance * step / 2f + offset;
		if (Math.abs(correction) <= reach) return correction;
		return 0;
	}

	/** Distance from p to the nearest point of the segment. */
	public static float distanceFromLine(Line line, Point p) {
		Point c = line.getClosestPoint(p);
		return dist(c.x, c.y, p.x, p.y);
	}

	/** Moves p onto the infinite line through the segment, along the perpendicular. */
	public static void snap(Line line, Point p) {
		float t = line.getT(p);
		p.set(line.x1 + (line.x2 - line.x1) * t, line.y1 + (line.y2 - line.y1) * t);
	}

}
