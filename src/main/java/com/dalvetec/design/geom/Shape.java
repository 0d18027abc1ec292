package com.dalvetec.design.geom;

/**
 * Anything whose outline can be walked as path segments.
 */
public interface Shape {

	public PathIterator getPathIterator(AffineTransform at);
}
