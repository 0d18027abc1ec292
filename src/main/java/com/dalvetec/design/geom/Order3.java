package com.dalvetec.design.geom;

/**
 * A cubic from (x0, y0) through the controls (cx0, cy0) and (cx1, cy1) to (x1, y1).
 */
public class Order3 extends Curve {

	public Order3(double x0, double y0, double cx0, double cy0, double cx1, double cy1, double x1, double y1, int direction) {
		this(new double[]{x0, y0, cx0, cy0, cx1, cy1, x1, y1}, direction);
	}

	Order3(double[] pts, int direction) {
		super(pts, direction);
	}
}
