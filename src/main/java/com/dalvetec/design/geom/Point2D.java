package com.dalvetec.design.geom;

/**
 * A point of a path. Path2D.getCurrentPoint hands out one that is tied to the path, so
 * setLocation moves the path's last point.
 */
public abstract class Point2D {

	public abstract double getX();

	public abstract double getY();

	public abstract void setLocation(double x, double y);
}
