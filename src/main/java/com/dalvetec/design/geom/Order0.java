package com.dalvetec.design.geom;

/**
 * A move: a single point that starts a subpath.
 */
public class Order0 extends Curve {

	Order0(double[] pts, int direction) {
		super(pts, direction);
	}
}
