package com.dalvetec.design;

import com.dalvetec.infinitestudio.geometry.Point;

/**
 * A pen node: a point with a node type (0 corner/line, 1 curve).
 */
public class SmartPoint extends Point {

	public int type;

	public SmartPoint(float x, float y, int type) {
		super(x, y);
		this.type = type;
	}

	@Override
	public SmartPoint copy() {
		SmartPoint p = new SmartPoint(x, y, type);
		p.pressure = pressure;
		return p;
	}

}
