package com.dalvetec.design.geom;

/**
 * An arc of the ellipse inscribed in a box. Angles are in degrees as in android's Path.addArc:
 * 0 points right and positive sweeps turn clockwise on screen. OPEN leaves the arc open, CHORD
 * closes it straight, PIE closes it through the centre.
 */
public abstract class Arc2D implements Shape {

	public static final int OPEN = 0;
	public static final int CHORD = 1;
	public static final int PIE = 2;

	public static class Float extends Arc2D {

		public float x, y, width, height, start, extent;
		public int type;

		public Float(float x, float y, float w, float h, float start, float extent, int type) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.start = start;
			this.extent = extent;
			this.type = type;
		}

		@Override
		public PathIterator getPathIterator(AffineTransform at) {
			Path2D p = new Path2D.Float();
			double cx = x + width / 2.0, cy = y + height / 2.0;
			double rx = width / 2.0, ry = height / 2.0;
			double sweep = Math.max(-360, Math.min(360, extent));
			double a0 = Math.toRadians(start);
			if(type == PIE) {
				p.moveTo(cx, cy);
				p.lineTo(cx + rx * Math.cos(a0), cy + ry * Math.sin(a0));
			} else {
				p.moveTo(cx + rx * Math.cos(a0), cy + ry * Math.sin(a0));
			}
			addArc(p, cx, cy, rx, ry, a0, Math.toRadians(sweep));
			if(type != OPEN) p.closePath();
			return p.getPathIterator(at);
		}
	}

	/**
	 * Appends cubics (one per quarter turn at most) following the ellipse from angle a0 over
	 * sweep radians; the path must already stand at the arc's start.
	 */
	static void addArc(Path2D p, double cx, double cy, double rx, double ry, double a0, double sweep) {
		int n = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9);
		if(n < 1) n = 1;
		double step = sweep / n;
		double k = 4.0 / 3.0 * Math.tan(step / 4);
		double a = a0;
		for(int i = 0; i < n; i++) {
			double c0 = Math.cos(a), s0 = Math.sin(a);
			double c1 = Math.cos(a + step), s1 = Math.sin(a + step);
			p.curveTo(cx + rx * (c0 - k * s0), cy + ry * (s0 + k * c0),
					cx + rx * (c1 + k * s1), cy + ry * (s1 - k * c1),
					cx + rx * c1, cy + ry * s1);
			a += step;
		}
	}
}
