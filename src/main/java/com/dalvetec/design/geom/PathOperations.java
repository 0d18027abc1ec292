/*
 * Removes parts of paths at their crossing points, and finds where paths cross. removeSegments
 * reads intersections that are already stored in the shared static
 * IntersectionManager.intersections list. It splits each path's curves at the first and last
 * matched curve and rebuilds the path from the pieces that the END or MIDDLE mode keeps. The
 * getIntersections overloads pair every drawable curve of one path with every drawable curve of
 * another, let Curve.findIntersections add hits to one result Vector, and skip move curves of
 * order 0. The point-based overload instead unions the two paths and keeps the union's vertices
 * that neither input already had.
 */
package com.dalvetec.design.geom;

import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class performs "boolean" operations on paths
 */
public class PathOperations {
	
	/**
	 * END and MIDDLE choose what removeSegments keeps: END keeps the pieces flagged true, which
	 * run from the first split point to the last, and MIDDLE keeps the pieces flagged false before
	 * and after that span.
	 */
	public static final int END = 0;
	public static final int MIDDLE = 1;

	/**
	 * 
	 * @param paths paths that have already intersection finding
	 */
	public static void removeSegments(List<Path2D> paths, int type) {

		List<List<Curve>> pathCurves = new ArrayList<>(paths.size());
		for(Path2D path : paths) {
			pathCurves.add(path.getCurves());
		}
		// This shared static list must already hold the intersections for these paths before the
		// call.
		Vector<Intersection> intersections = IntersectionManager.intersections;

		for(int i = 0; i < paths.size(); i ++) {
			Path2D path1 = paths.get(i);
			List<Curve> curves = pathCurves.get(paths.indexOf(path1));
			List<Intersection> pathIntersections = new ArrayList<>();
			// Only the first intersection that contains a curve is recorded for it, so one
			// intersection can be added more than once if it contains several curves.
			for(Curve curve : curves) {
				for(Intersection intersection : intersections) {
					if(intersection.contains(curve)) {
						pathIntersections.add(intersection);
						break;
					}
				}
			}
			// A start split and an end split are both needed, so a path with fewer than two
			// recorded hits is left as it is.
			if(pathIntersections.size() < 2)
				continue;
			// splits and outside are parallel lists: each curve added to splits needs a flag at
			// the same index, because the rebuild loop reads them in pairs.
			Vector<Curve> splits = new Vector<>();
			Vector<Boolean> outside = new Vector<>();
			// ic counts the matched curves seen so far, and out is the flag given to unsplit
			// curves, which is true only between the first and the last split.
			int ic = 0;
			boolean out = false;
			for(Curve curve : curves) {
				Intersection match = null;
				for(Intersection i3 : pathIntersections) {
					if(i3.contains(curve)) {
						match = i3;
						break;
					}
				}
				if(match != null) {
					// Example with curves A, B, C, D where B and D match: A false, B's first half
					// false, move true, B's second half true, C true, D's first half true, move
					// false, D's second half false.
					if(ic == 0) {
						Curve[] sv = match.getSplit(curve);
						splits.add(sv[0]);
						outside.add(out);
						out = true;
						Curve outCurve = sv[1];
						Curve.insertMove(splits, outCurve.getX0(), outCurve.getY0());
						outside.add(true);
						splits.add(outCurve); // 2nd is added, is new start
						outside.add(true);
					} else if(ic == pathIntersections.size() - 1) {
						Curve[] sv = match.getSplit(curve);
						Curve inCurve = sv[0];   // 1st part added, is last
						Curve outCurve = sv[1];

						splits.add(inCurve);
						outside.add(out);
						Curve.insertMove(splits, outCurve.getX0(), outCurve.getY0());
						out = false;
						outside.add(false);
						splits.add(outCurve);
						outside.add(false);
					} else if(ic > pathIntersections.size() - 1) {
						splits.add(curve);
						outside.add(false);
						out = false;
					} else {
						splits.add(curve);
						outside.add(out);
						// 3rd part added, part of keep
					}
					ic += 1;
				} else {
					splits.add(curve);
					outside.add(out);
				}
			}
			double[] c = new double[6];
			// The path is cleared and refilled in order from the kept pieces; getSegment fills c,
			// and the curve's order picks moveTo, lineTo, quadTo or curveTo.
			path1.reset();
			for(int j = 0; j < splits.size(); j ++) {
				Curve curve = splits.get(j);
				boolean bool = outside.get(j);
				// && binds tighter than ||, so a piece is kept when it is unflagged in MIDDLE mode
				// or flagged in END mode.
				if(!bool && type == MIDDLE || bool && type == END) {
					curve.getSegment(c);
					switch(curve.getOrder()) {
					case 0:
						path1.moveTo(c[0], c[1]);
						break;
					case 1:
						path1.lineTo(c[0], c[1]);
						break;
					case 2:
						path1.quadTo(c[0], c[1], c[2], c[3]);
						break;
					case 3:
						path1.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
						break;
					}
				}
			}
		}

	}

	/**
	 * Returns each segment end point of the union that is not the end point of a segment of the
	 * same type in either input, so only vertices created by the union are kept.
	 */
	public static Vector<Point> getIntersections(APath apath1, APath apath2) {
		Vector<Point> list = new Vector<Point>();
		APath area = new APath();
		area.set(apath1);
		area.union(apath2);
		Path2D p1 = apath1.getPath2D();
		Path2D p2 = apath2.getPath2D();
		Path2D path = area.getPath2D();
		PathIterator pathIterator = path.getPathIterator(null);
		float[] floats = new float[6];
		while(!pathIterator.isDone()) {
			// The segment codes, as the case comments show, are 0 for move, 1 for line, 2 for
			// quad, 3 for cubic and 4 for close.
			int com = pathIterator.currentSegment(floats);
			switch(com) {
			case 0: // move
			case 4: // close
				break;
			default:
				// end point sits at 0/1 for lines, 2/3 for quads, 4/5 for cubics
				float x = floats[0];
				float y = floats[1];
				if(com == 2) {
					x = floats[2];
					y = floats[3];
				} else if(com == 3) {
					x = floats[4];
					y = floats[5];
				}
				// The inner iterators write into the same floats array, which is safe only because
				// x and y were copied out first.
				PathIterator iter1 = p1.getPathIterator(null);
				boolean exists1 = false;
				while(!iter1.isDone()) {
					int com1 = iter1.currentSegment(floats);
					if(com == com1) {
						float sx = floats[0];
						float sy = floats[1];
						if(com1 == 2) {
							sx = floats[2];
							sy = floats[3];
						} else if(com1 == 3) {
							sx = floats[4];
							sy = floats[5];
						}
						// Points must match exactly as floats, so an end point that differs
						// slightly from an input vertex is reported as new.
						if(x == sx && y == sy) {
							exists1 = true;
							break;
						}
					}
					iter1.next();
				}

				// The second path is scanned only when the first path had no match.
				if(!exists1) {
					PathIterator iter2 = p2.getPathIterator(null);
					boolean exists2 = false;
					while(!iter2.isDone()) {
						int com2 = iter2.currentSegment(floats);
						if(com == com2) {
							float tx = floats[0];
							float ty = floats[1];
							if(com2 == 2) {
								tx = floats[2];
								ty = floats[3];
							} else if(com2 == 3) {
								tx = floats[4];
								ty = floats[5];
							}
							if(x == tx && y == ty) {
								exists2 = true;
								break;
							}
						}
						iter2.next();
					}
					if(!exists2) {
						list.add(new Point(x, y));
					}
				}

				break;
			}
			pathIterator.next();
		}

		return list;
	}

	public static Vector<Intersection> getIntersections2(APath apath1, APath apath2, RectF r1, RectF r2) {
		return getIntersections2(apath1, apath2, r1, r2, true);
	}

	/**
	 * Null rectangles are replaced by empty ones before they are passed to findIntersections,
	 * which also receives apath2.
	 */
	public static Vector<Intersection> getIntersections2(APath apath1, APath apath2, RectF r1, RectF r2, boolean bidirectional) {
		Vector<Intersection> intersections = new Vector<>();
		if(r1 == null) r1 = new RectF();
		if(r2 == null) r2 = new RectF();
		Path2D p1 = apath1.getPath2D();
		Path2D p2 = apath2.getPath2D();
		Vector<Curve> curves1 = p1.getCurves();
		Vector<Curve> curves2 = p2.getCurves();
		for(Curve curve1 : curves1) {
			if(curve1.getOrder() > 0) {
				for(Curve curve2 : curves2) {
					if(curve2.getOrder() > 0) {
						curve1.findIntersections(curve2, intersections, r1, r2, apath2);
					}
				}
			}
		}
		return intersections;
	}

	/**
	 * Each unordered pair of paths is checked once; for example, three paths give the pairs (0,1),
	 * (0,2) and (1,2), and every hit goes into one Vector with r1 and r2 reused as scratch.
	 */
	public static Vector<Intersection> getIntersections(List<Path2D> paths) {
		List<List<Curve>> pathCurves = new ArrayList<>(paths.size());
		for(Path2D path : paths) {
			pathCurves.add(path.getCurves());
		}

		RectF r1 = new RectF();
		RectF r2 = new RectF();

		//Same layer intersections
		Vector<Intersection> intersections = new Vector<>();
		for(int i = 0; i < paths.size() - 1; i++) {
			int start =  i + 1;
			for(int j = start; j < paths.size(); j ++) {
				List<Curve> curves1 = pathCurves.get(i);
				List<Curve> curves2 = pathCurves.get(j);
				Path2D p2 = paths.get(j);
				for(Curve curve1 : curves1) {
					if(curve1.getOrder() > 0) {
						for(Curve curve2 : curves2) {
							if(curve2.getOrder() > 0) {
								curve1.findIntersections(curve2, intersections, r1, r2, null);
							}
						}
					}
				}
			}
		}

		return intersections;
	}

	/**
	 * Checks p1's curves against every path in the list and collects all hits in one Vector.
	 */
	public static Vector<Intersection> getIntersections(Path2D p1, List<Path2D> paths) {
		RectF r1 = new RectF();
		RectF r2 = new RectF();
		List<Curve> curves = p1.getCurves();
		Vector<Intersection> intersections = new Vector<>();
		for(int i = 0; i < paths.size(); i ++) {
			Path2D p2 = paths.get(i);
			List<Curve> curves2 = p2.getCurves();

			for(Curve curve1 : curves) {
				if(curve1.getOrder() > 0) {
					for(Curve curve2 : curves2) {
						if(curve2.getOrder() > 0) {
							curve1.findIntersections(curve2, intersections, r1, r2, null);
						}
					}
				}
			}
		}
		return intersections;
	}

	/**
	 * True when the two paths have at least one intersection.
	 */
	public static boolean intersects(APath path, APath comparison) {
		return !getIntersections2(path, comparison, null, null).isEmpty();
	}

	public static boolean intersects(APath path, APath comparison, RectF r1, RectF r2) {
		return !getIntersections2(path, comparison, r1, r2).isEmpty();
	}

}
