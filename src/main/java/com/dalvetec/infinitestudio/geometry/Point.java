package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;

/**
 * A point in the plane. pressure rides along with drawn points; some tools also use it as scratch
 * storage.
 */
public class Point {

	public float x, y;
	public float pressure;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point copy() {
		Point p = new Point(x, y);
		p.pressure = pressure;
		return p;
	}

	public void set(Point p) {
		this.x = p.x;
		this.y = p.y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Maps this point through the matrix, perspective included.
	 */
	public void transform(Matrix matrix) {
		float[] pts = new float[] { x, y };
		matrix.mapPoints(pts);
		x = pts[0];
		y = pts[1];
	}

}
