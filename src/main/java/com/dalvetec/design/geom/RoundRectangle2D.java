package com.dalvetec.design.geom;

/**
 * A rectangle with elliptic corners of radii rx and ry (as in android's addRoundRect), each at
 * most half the side. The outline runs clockwise on screen.
 */
public abstract class RoundRectangle2D implements Shape {

	public static class Float extends RoundRectangle2D {

		public float x, y, width, height, rx, ry;

		public Float(float x, float y, float w, float h, float rx, float ry) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.rx = rx;
			this.ry = ry;
		}

		@Override
		public PathIterator getPathIterator(AffineTransform at) {
			Path2D p = new Path2D.Float();
			double l = x, t = y, r = x + width, b = y + height;
			double ax = Math.max(0, Math.min(rx, width / 2.0));
			double ay = Math.max(0, Math.min(ry, height / 2.0));
			double h = Math.PI / 2;
			p.moveTo(l + ax, t);
			p.lineTo(r - ax, t);
			if(ax > 0 && ay > 0) Arc2D.addArc(p, r - ax, t + ay, ax, ay, -h, h);
			p.lineTo(r, b - ay);
			if(ax > 0 && ay > 0) Arc2D.addArc(p, r - ax, b - ay, ax, ay, 0, h);
			p.lineTo(l + ax, b);
			if(ax > 0 && ay > 0) Arc2D.addArc(p, l + ax, b - ay, ax, ay, h, h);
			p.lineTo(l, t + ay);
			if(ax > 0 && ay > 0) Arc2D.addArc(p, l + ax, t + ay, ax, ay, 2 * h, h);
			p.closePath();
			return p.getPathIterator(at);
		}
	}
}
