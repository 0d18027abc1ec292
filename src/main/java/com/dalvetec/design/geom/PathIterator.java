package com.dalvetec.design.geom;

/**
 * Walks the segments of a path or shape one at a time. currentSegment fills the coordinates
 * after the segment's start point (one point for move and line, two for quad, three for cubic,
 * none for close) and returns the segment type.
 */
public interface PathIterator {

	public static final int SEG_MOVETO = 0;
	public static final int SEG_LINETO = 1;
	public static final int SEG_QUADTO = 2;
	public static final int SEG_CUBICTO = 3;
	public static final int SEG_CLOSE = 4;

	public int currentSegment(float[] coords);

	public boolean isDone();

	public void next();
}
