package com.dalvetec.design.geom;

/**
 * A quadratic from (x0, y0) through the control (cx0, cy0) to (x1, y1).
 */
public class Order2 extends Curve {

	public Order2(double x0, double y0, double cx0, double cy0, double x1, double y1, int direction) {
		this(new double[]{x0, y0, cx0, cy0, x1, y1}, direction);
	}

	Order2(double[] pts, int direction) {
		super(pts, direction);
	}
}
