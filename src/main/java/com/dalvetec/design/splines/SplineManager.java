package com.dalvetec.design.splines;

/**
 * The spline type picked in the pen tool's spinner (R.array.spline_types, in the same order):
 * 0 smooth (centripetal Catmull-Rom), 1 arcs.
 */
public class SplineManager {

	public static final int SMOOTH = 0;
	public static final int ARC = 1;

	public static int type = SMOOTH;

	/**
	 * A new spline of the current type. The choice does not depend on closed; the caller passes
	 * closed again to getPath.
	 */
	public static Spline getSpline(boolean closed) {
		switch(type) {
		case ARC: return new ArcSpline();
		default: return new CatmullRomSpline(CatmullRomSpline.CENTRIPETAL);
		}
	}
}
