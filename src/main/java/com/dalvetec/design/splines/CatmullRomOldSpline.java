/*
 * Draws a cubic Bezier path through knots, solving a tridiagonal system per axis for each
 * segment's two control points. Open lists use these controls as they are. Closed lists average
 * them with the controls solved for the reversed knot order, then pass knots through Line.snap
 * against the line between their surrounding controls. Fewer than two knots give an empty path,
 * and two give one line.
 */
package com.dalvetec.design.splines;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class CatmullRomOldSpline extends Spline {

	@Override
	protected APath createPath(List<Point> points, boolean isClosed, boolean isDrawing) {
		APath path = new APath();
		if(isClosed) knotSmoothClosed(points, path);
		else knotSmooth(points, path);
		return path;
	}
	
	private void knotSmooth(List<Point> knots, APath path) {
		int size = knots.size();
		if(size < 2) return;
		if(size == 2) {
			Point p0 = knots.get(0);
			Point p1 = knots.get(1);
			path.moveTo(p0.x,p0.y);
			path.lineTo(p1.x,p1.y);
			return;
		}
		float[] x = new float[size];
		float[] y = new float[size];
		for(int i = 0; i < size; i++){
			Point point = knots.get(i);
			x[i] = point.x;
			y[i] = point.y;
		}
		List<float[]> xs = computeControlSmartPoints(x);
		List<float[]> ys = computeControlSmartPoints(y);
		path.moveTo(x[0],y[0]);
		float[] p1x = xs.get(0);
		float[] p1y = ys.get(0);
		float[] p2x = xs.get(1);
		float[] p2y = ys.get(1);
		for(int i = 0; i < size-1; i++){
			path.cubicTo(p1x[i], p1y[i],
					p2x[i], p2y[i], 
					x[i+1], y[i+1]);
		}
	}

	private void knotSmoothClosed(List<Point> knots, APath path) {
		int size = knots.size();
		if(size < 2) return;
		if(size == 2) {
			Point p0 = knots.get(0);
			Point p1 = knots.get(1);
			path.moveTo(p0.x,p0.y);
			path.lineTo(p1.x,p1.y);
			return;
		}
		float[] x = new float[size];
		float[] y = new float[size];
		for(int i = 0; i < size; i++){
			Point point = knots.get(i);
			x[i] = point.x;
			y[i] = point.y;
		}
		List<float[]> xs = computeControlSmartPoints(x);
		List<float[]> ys = computeControlSmartPoints(y);
		
		float[] x2 = new float[size];
		float[] y2 = new float[size];
		for(int i = 0; i < size; i++){
			Point point = knots.get(size - 1 - i);
			x2[i] = point.x;
			y2[i] = point.y;
		}
		List<float[]> xs2 = computeControlSmartPoints(x2);
		List<float[]> ys2 = computeControlSmartPoints(y2);
		
		float[] p1x = xs.get(0);
		float[] p1y = ys.get(0);
		float[] p2x = xs.get(1);
		float[] p2y = ys.get(1);
		float[] p1x2 = xs2.get(0);
		float[] p1y2 = ys2.get(0);
		float[] p2x2 = xs2.get(1);
		float[] p2y2 = ys2.get(1);
		
		// Reversed segment k runs from knot i+1 back to knot i, so its second control lies beside
		// forward segment i's first control, and the reverse also holds. Averaging each pair makes
		// the controls independent of traversal direction.
		for(int i = 0; i < size-1; i++){
			int k = size - 2 - i;
			p1x[i] = (p1x[i] + p2x2[k]) * 0.5f;
			p1y[i] = (p1y[i] + p2y2[k]) * 0.5f;
			p2x[i] = (p2x[i] + p1x2[k]) * 0.5f;
			p2y[i] = (p2y[i] + p1y2[k]) * 0.5f;
		}
		
		Point a, b, c;
		
		// Knot 0 takes the last segment's second control as its incoming one, which stands in for
		// a predecessor when the last knot repeats the first. The coordinates of c after Line.snap
		// replace the knot, and the last knot is never adjusted.
		for(int i = 0; i < size-1; i++){
			int j = i - 1;
			if(j < 0) j = size-2;
			a = new Point(p2x[j], p2y[j]);
			b = new Point(p1x[i], p1y[i]);
			c = new Point(x[i], y[i]);
			Line l = new Line(a, b);
			Line.snap(l, c);
			x[i] = c.x;
			y[i] = c.y;
		}
		
		path.moveTo(x[0],y[0]);
		for(int i = 0; i < size-1; i++){
			path.cubicTo(p1x[i], p1y[i],
					p2x[i], p2y[i], 
					x[i+1], y[i+1]);
		}
	}
	
	/*
	 * Computes the two control point arrays of a smooth cubic bezier spline through the given knots.
	 */
	private List<float[]> computeControlSmartPoints(float[] K) {
		// Rows read 2*p1[0] + p1[1] = K0 + 2*K1, then p1[i-1] + 4*p1[i] + p1[i+1] = 4*K[i] +
		// 2*K[i+1], and finally 2*p1[n-2] + 7*p1[n-1] = 8*K[n-1] + K[n]. At least three knots are
		// needed, and both callers return earlier for two.
		float[] p1 = new float[K.length-1];
	    float[] p2 = new float[K.length-1];
		int n = K.length-1;
	    
		int i;

	    //tridiagonal coefficients and rhs vector
	    float[] a = new float[n], b = new float[n], c = new float[n], r = new float[n];

	    //left most segment
	    a[0] = 0;
	    b[0] = 2;
	    c[0] = 1;
	    r[0] = K[0] + 2*K[1];

	    //internal segments
	    for (i = 1; i < n - 1; i++)
	    {
	        a[i] = 1;
	        b[i] = 4;
	        c[i] = 1;
	        r[i] = 4 * K[i] + 2 * K[i+1];
	    }

	    //right segment
	    a[n-1] = 2;
	    b[n-1] = 7;
	    c[n-1] = 0;
	    r[n-1] = 8*K[n-1] + K[n];

	    //solves Ax=b with the Thomas algorithm
	    for (i = 1; i < n; i++)
	    {
	        float m = a[i]/b[i-1];
	        b[i] = b[i] - m * c[i - 1];
	        r[i] = r[i] - m*r[i-1];
	    }

	    // For K = {0, 1, 2}, elimination leaves b[1] = 6 and r[1] = 8, so p1 = {1/3, 4/3} and p2 =
	    // {2/3, 5/3}, evenly spaced controls that draw a straight line.
	    p1[n-1] = r[n-1]/b[n-1];
	    for (i = n - 2; i >= 0; --i)
	        p1[i] = (r[i] - c[i] * p1[i+1]) / b[i];

	    //we have p1, now compute p2
	    for (i=0;i<n-1;i++)
	        p2[i]=2*K[i+1]-p1[i+1];

	    // Each earlier p2 mirrors the next segment's p1 about their shared knot, keeping tangents
	    // continuous. The last segment has no successor, so its p2 is the midpoint of its end knot
	    // and its p1.
	    p2[n-1] = 0.5f * (K[n] + p1[n-1]);

		List<float[]> list = new ArrayList<>();
		list.add(p1); list.add(p2);
		return list;
	}

}
