package com.dalvetec.design.geom;

/**
 * A line from (x0, y0) to (x1, y1).
 */
public class Order1 extends Curve {

	public Order1(double x0, double y0, double x1, double y1, int direction) {
		this(new double[]{x0, y0, x1, y1}, direction);
	}

	Order1(double[] pts, int direction) {
		super(pts, direction);
	}
}
