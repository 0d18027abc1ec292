package com.dalvetec.design.geom;

/**
 * The ellipse inscribed in a box, as four cubics running clockwise on screen from the rightmost
 * point, like android's addOval and addCircle by default.
 */
public abstract class Ellipse2D implements Shape {

	public static class Float extends Ellipse2D {

		public float x, y, width, height;

		public Float(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
		}

		@Override
		public PathIterator getPathIterator(AffineTransform at) {
			Path2D p = new Path2D.Float();
			double cx = x + width / 2.0, cy = y + height / 2.0;
			p.moveTo(cx + width / 2.0, cy);
			Arc2D.addArc(p, cx, cy, width / 2.0, height / 2.0, 0, 2 * Math.PI);
			p.closePath();
			return p.getPathIterator(at);
		}
	}
}
