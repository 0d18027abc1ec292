/*
 * Turns a point list into a smooth path by fitting a circle through each three consecutive points
 * and splitting it into two arcs: one to the middle point and one from it to the third.
 * Neighbouring triples both cover the span between the points they share, and their two arcs for
 * that span are cross-faded. The samples form a straight-line APath, or are passed to
 * CubicFitSpline while drawing.
 */
package com.dalvetec.design.splines;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;

import java.util.ArrayList;
import java.util.List;

public class ArcSpline extends Spline {

	@Override
	protected APath createPath(List<Point> points, boolean closed, boolean isDrawing) {
		if(closed) {
			// Repeating the first point adds one more triple, so the closing span is fitted too;
			// this changes the caller's list.
			points.add(points.get(0));
		}
		int l = points.size();
		List<SplineSegment> splines = new ArrayList<SplineSegment>();
		for(int i = 0; i < l-2; i++) {
			Point a = points.get(i);
			Point b = points.get(i+1);
			Point c = points.get(i+2);
			// Null means the points are near collinear, so a single Line from a to c replaces both
			// arcs.
			Point center = getCenterOfCircle(a, b, c);
			if(center == null) {
				Line line0 = new Line(a, c);
				splines.add(line0);
				continue;
			}
			float startAngle = (float) Math.toDegrees(Math.atan2(a.y-center.y, a.x-center.x));
			float middleAngle = (float) Math.toDegrees(Math.atan2(b.y-center.y, b.x-center.x));
			float endAngle = (float) Math.toDegrees(Math.atan2(c.y-center.y, c.x-center.x));
			float diffAngle0 = com.dalvetec.infinitestudio.geometry.Line.getDifferenceAngle(startAngle, middleAngle);
			float diffAngle1 = com.dalvetec.infinitestudio.geometry.Line.getDifferenceAngle(startAngle, endAngle);
			// If c comes before b in the signed sweep from a, or lies on the other side, the sweep
			// to c is taken the long way round. For example, diffAngle0 = 60 and diffAngle1 = 30
			// give diffAngle1 = -330. The next test then turns diffAngle0 into -300, so arc0
			// sweeps -300 and arc1 sweeps -30.
			if((diffAngle0 > 0 && (diffAngle1 < 0 || diffAngle1 < diffAngle0)) || (diffAngle0 < 0 && (diffAngle1 > 0 || diffAngle1 > diffAngle0))) {
				if(diffAngle1 > 0) {
					diffAngle1 -= 360;
				} else {
					diffAngle1 += 360;
				}
			}
			if(diffAngle1 > 180 && diffAngle0 < 0) {
				diffAngle0 = 360 + diffAngle0;
			} else if(diffAngle1 < -180 && diffAngle0 > 0) {
				diffAngle0 = -360 + diffAngle0;
			}
			Arc arc0 = new Arc(center, a, b, startAngle, diffAngle0);
			Arc arc1 = new Arc(center, b, c, middleAngle, diffAngle1-diffAngle0);
			splines.add(arc0);
			splines.add(arc1);
		}
		List<Point> finalPoints = new ArrayList<Point>();
		finalPoints.add(points.get(0));
		// Index 0 is sampled alone. After that, i steps by 2, pairing splines[i], the b-to-c arc
		// of one triple, with splines[i+1], the a-to-b arc of the next triple, which spans the
		// same two points. With four points the list is [arc01, arc12, arc12', arc23]: i = 0
		// samples arc01, i = 1 blends arc12 with arc12', and i = 3 samples arc23 alone.
		for(int i = 0; i < splines.size(); i+= i == 0 ? 1 : 2) {
			SplineSegment spline0 = splines.get(i);
			SplineSegment spline1 = null;
			if(i > 0 && i < splines.size() - 1) {
				spline1 = splines.get(i+1);
			}
			if(spline1 != null) {
				// The segment needing more samples sets the count; s starts at 1 because the point
				// at t = 0 was added as the previous end.
				float divisions = Math.max(spline0.getSubdivisions(), spline1.getSubdivisions());
				for(int s = 1; s <= divisions; s++) {
					float t = s / (float) divisions;
					Point p0 = spline0.getPointAtT(t);
					Point p1 = spline1.getPointAtT(t);
					// The blend weight equals t, so the samples start on the earlier circle and
					// end on the later one.
					float ax = p0.x + (p1.x - p0.x) * t;
					float ay = p0.y + (p1.y - p0.y) * t;
					finalPoints.add(new Point(ax, ay));
				}
			} else {
				float divisions = spline0.getSubdivisions();
				for(int s = 1; s <= divisions; s++) {
					float t = s / (float) divisions;
					Point p0 = spline0.getPointAtT(t);
					finalPoints.add(p0);
				}
			}
		}
		if(!isDrawing) {
			APath path = new APath();
			boolean start = true;
			for(Point p : finalPoints) {
				if(start) {
					path.moveTo(p.x, p.y);
					start = false;
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			if(closed) path.close();
			return path;
		} else {
			CubicFitSpline cubic = new CubicFitSpline();
			return cubic.getPath(finalPoints, closed, isDrawing);
		}
	}

	/**
	 * Returns the circumcenter by intersecting the perpendicular bisectors of xy and yz. Each
	 * bisector is given by its midpoint and a second point 1,000,000 units away at the segment's
	 * angle plus 90 degrees.
	 */
	Point getCenterOfCircle(Point x, Point y, Point z)
	{
	    float dx = 0.5f;
	    float xa = x.x;
	    float xb = y.x;
	    float xc = z.x;
	    float ya = x.y;
	    float yb = y.y;
	    float yc = z.y;
	    float mnab = ya + (yb-ya) * dx;
	    float mxab = xa + (xb-xa) * dx;
	    float angab = (float) Math.atan2(yb-ya, xb-xa);
	    float mnbc = yb + (yc-yb) * dx;
	    float mxbc = xb + (xc-xb) * dx;
	    float angbc = (float) Math.atan2(yc-yb, xc-xb);
	    float largeDist = 1000000;
	    float axx = (float) (mxab + Math.cos(angab + Math.PI/2) * largeDist);
	    float ayy = (float) (mnab + Math.sin(angab + Math.PI/2) * largeDist);
	    float bxx = (float) (mxbc + Math.cos(angbc + Math.PI/2) * largeDist);
	    float byy = (float) (mnbc + Math.sin(angbc + Math.PI/2) * largeDist);
	    return intersectsAt(mxab, mnab, axx, ayy, mxbc, mnbc, bxx, byy);
	}

	/**
	 * Intersects the infinite lines through the two point pairs in determinant form; d is zero for
	 * parallel lines, so any |d| below 0.00001 returns null.
	 */
	Point intersectsAt(float a0x, float a0y, float a1x, float a1y, float b0x, float b0y, float b1x, float b1y)
	{
	    float x1 = a0x;
	    float y1 = a0y;
	    float x2 = a1x;
	    float y2 = a1y;
	    float x3 = b0x;
	    float y3 = b0y;
	    float x4 = b1x;
	    float y4 = b1y;

	    float d = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);

	    if (Math.abs(d) < 0.00001f)
	    {
	        return null;
	    }
	    
	    Point a = new Point();
	    float pre = (x1*y2 - y1*x2), post= (x3*y4 - y3*x4);
	    
	    a.x = ( pre * (x3-x4) - (x1-x2) * post ) / d;
	    a.y = ( pre * (y3-y4) - (y1-y2) * post ) / d;
	    
	    return a;
	}

	private abstract class SplineSegment {
		public abstract Point getPointAtT(float t);
		public abstract float getSubdivisions();
	}

	private class Quad extends SplineSegment {
		Point a, b, c;
		QuadraticBezier quad;
		public Quad(Point a, Point b, Point c) {
			this.a = a;
			this.b = b;
			this.c = c;
			quad = new QuadraticBezier(a.x,a.y,b.x,b.y,c.x,c.y);
		}
		@Override
		public Point getPointAtT(float t) {
			return quad.getPointAtT(t);
		}
		@Override
		public float getSubdivisions() {
			return 9;
		}
	}

	private class Line extends SplineSegment {
		Point a, b;
		public Line(Point a, Point b) {
			this.a = a;
			this.b = b;
		}
		@Override
		public Point getPointAtT(float t) {
			float x = a.x + (b.x - a.x) * t;
			float y = a.y + (b.y - a.y) * t;
			return new Point(x, y);
		}
		@Override
		public float getSubdivisions() {
			return 1;
		}
	}

	private class Arc extends SplineSegment {
		Point center, startPoint, lastPoint;
		float startAngle, diffAngle, radius;
		public Arc(Point center, Point startPoint, Point lastPoint, float startAngle, float diffAngle) {
			this.center = center;
			this.startPoint = startPoint;
			this.lastPoint = lastPoint;
			this.startAngle = startAngle;
			this.diffAngle = diffAngle;
			this.radius = com.dalvetec.infinitestudio.geometry.Line.dist(center.x, center.y, lastPoint.x, lastPoint.y);
		}
		@Override
		public Point getPointAtT(float t) {
			float angle = startAngle + diffAngle * t;
			angle = (float) Math.toRadians(angle);
			float x = (float) (center.x + radius * Math.cos(angle));
			float y = (float) (center.y + radius * Math.sin(angle));
			return new Point(x, y);
		}
		@Override
		public float getSubdivisions() {
			// One sample per started 12 degrees of sweep: 90 degrees gives ceil(7.5) = 8, and a
			// zero sweep gives 0, adding no points.
			return (float) Math.ceil(Math.abs(diffAngle) / 12f);
		}
	}
	
	private class CombineSegment extends SplineSegment {
		SplineSegment a, b;
		float combine;
		public CombineSegment(SplineSegment a, SplineSegment b, float combine) {
			this.a = a;
			this.b = b;
			this.combine = combine;
		}
		@Override
		public Point getPointAtT(float t) {
			Point p0 = a.getPointAtT(t);
			Point p1 = b.getPointAtT(t);
			float x = p0.x + (p1.x - p0.x) * combine;
			float y = p0.y + (p1.y - p0.y) * combine;
			return new Point(x, y);
		}
		@Override
		public float getSubdivisions() {
			float sa = a.getSubdivisions();
			float sb = b.getSubdivisions();
			float s = sa + (sb - sa) * combine;
			return s;
		}
	}

}
