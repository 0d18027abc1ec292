package com.dalvetec.design.splines;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a smooth path through a list of points. closed joins the last point back to the first;
 * drawing is set while the user is still placing points, for splines that work differently then.
 */
public abstract class Spline {

	/**
	 * The points are passed to createPath in a new list, so the caller's list is never changed.
	 */
	public APath getPath(List<? extends Point> points, boolean closed, boolean drawing) {
		List<Point> list = new ArrayList<Point>(points.size());
		for(Point p : points)
			list.add(p);
		return createPath(list, closed, drawing);
	}

	protected abstract APath createPath(List<Point> points, boolean closed, boolean isDrawing);
}
