package com.dalvetec.design.geom;

/**
 * An axis-aligned rectangle. Its outline runs clockwise on screen from the top-left corner, as
 * android's addRect does by default.
 */
public abstract class Rectangle2D implements Shape {

	public static class Float extends Rectangle2D {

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
			p.moveTo(x, y);
			p.lineTo(x + width, y);
			p.lineTo(x + width, y + height);
			p.lineTo(x, y + height);
			p.closePath();
			return p.getPathIterator(at);
		}
	}
}
