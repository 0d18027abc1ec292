package com.dalvetec.infinitestudio.image.svg;

import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.PathTracer;

/**
 * One drawn SVG shape: its outline, and how it is filled and stroked. fill or stroke is null when
 * the shape has none.
 */
public class Stroke {

	public PathTracer path;
	public StrokePaint fill;
	public StrokePaint stroke;

	public Stroke(PathTracer path, StrokePaint fill, StrokePaint stroke) {
		this.path = path;
		this.fill = fill;
		this.stroke = stroke;
	}

	/**
	 * A paint that also keeps the SVG line cap (0 butt, 1 round, 2 square) and line join
	 * (0 miter, 1 round, 2 bevel) as the numbers the stroker takes.
	 */
	public static class StrokePaint extends Paint {

		public int cap = 0;
		public int join = 0;

		public StrokePaint() {
			super(Paint.ANTI_ALIAS_FLAG);
		}

	}

}
