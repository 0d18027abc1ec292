/*
 * Extends Android's Path so that a path can be both drawn and queried geometrically. Alongside the
 * Android path it keeps a Path2D mirror in the field path, and most drawing calls update both in
 * step. The pen fields lastX/lastY and tanX/tanY are updated by moveTo, lineTo, quadTo and cubicTo
 * and read by the relative r* methods, so segments too close to the last point are dropped before
 * either side sees them. Boolean area operations, subpath splitting, range extraction and
 * replacement, sampling and JSON conversion all read or rebuild the mirror. Any method that
 * replaces the mirror calls super.set(getPath()) so the Android side is rebuilt from it, and
 * static helpers convert to and from PathTracer and a flat JSON number array.
 */
package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;

import com.dalvetec.design.SmartPoint;
import com.dalvetec.infinitestudio.geometry.CubicBezier;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Drawing goes through the Android superclass, while contains, iteration, splitting and the
 * boolean operations read the Path2D mirror, so the two must describe the same shape for results
 * to match what is drawn; debug draws both so they can be compared.
 */
public class APath extends Path {

	//Offset added to lineTo when y is unchanged, so segments are never perfectly flat
	private static final float FLAT_FIX = 0.001f;
	//Minimum distance from the last point for a segment to be added
	private static final float NEIGHBOR_FIX = 0.02f;
	
	/**
	 * Mirror of the Android path. It is replaced wholesale by the set overloads, the boolean
	 * operations, getBoundaryPath and convertToArea, and it is shared rather than copied when
	 * set(Path2D) is used.
	 */
	private Path2D path = new Path2D.Float();
	
	/**
	 * Point that fixes the outgoing direction at the pen: the previous point after a line, the
	 * second control point after a cubic, the control point after a quad. offset and transform
	 * move it along with the path, and close, reset and rewind zero it.
	 */
	private float tanX, tanY; //last tangent
	/**
	 * Read by the relative methods and by the FLAT_FIX and NEIGHBOR_FIX checks. It moves only when
	 * a segment is accepted, so after a dropped segment relative coordinates stay anchored at the
	 * last kept point. close zeroes it, so a relative call right after close is measured from (0,
	 * 0).
	 */
	private float lastX, lastY; //last point
	
	@Override
	public void addArc(RectF rect, float startAngle, float sweepAngle) {
		super.addArc(rect, startAngle, sweepAngle);
		Arc2D arc = new Arc2D.Float(rect.left, rect.top, rect.width(), rect.height(), startAngle, sweepAngle, Arc2D.OPEN);
		PathIterator is = arc.getPathIterator(null);
		path.append(is, false);
	}
	
	/**
	 * Builds the arc only in the mirror, passing pie straight through as the arc's closure type
	 * (Arc2D.OPEN is the type the other arc methods use). It then rebuilds the Android path from
	 * the mirror, replacing whatever the Android side held.
	 */
	public void addArc(RectF rect, float startAngle, float sweepAngle, int pie) {
		Arc2D arc = new Arc2D.Float(rect.left, rect.top, rect.width(), rect.height(), startAngle, sweepAngle, pie);
		PathIterator is = arc.getPathIterator(null);
		path.append(is, false);
		super.set(getPath());
	}
	
	@Override
	public void addCircle(float cx, float cy, float radius, Direction dir) {
		super.addCircle(cx, cy, radius, dir);
		// The mirror gets an ellipse over the circle's bounding square; dir is applied only to the
		// Android side.
		Ellipse2D circle = new Ellipse2D.Float(cx-radius, cy-radius, radius*2, radius*2);
		path.append(circle, false);
	}
	
	@Override
	public void addOval(RectF oval, Direction dir) {
		super.addOval(oval, dir);
		Ellipse2D e = new Ellipse2D.Float(oval.left, oval.top, oval.width(), oval.height());
		path.append(e, false);
	}
	
	@Override
	public void addRect(float left, float top, float right, float bottom, Direction dir) {
		super.addRect(left, top, right, bottom, dir);
		// The mirror rectangle takes its width from right-left and its height from bottom-top,
		// e.g. (10, 20, 30, 50) gives a 20 by 30 rectangle at (10, 20).
		Rectangle2D rect = new Rectangle2D.Float(left, top, right-left, bottom-top);
		path.append(rect, false);
	}
	
	@Override
	public void addRect(RectF rect, Direction dir) {
		super.addRect(rect, dir);
		Rectangle2D r = new Rectangle2D.Float(rect.left, rect.top, rect.width(), rect.height());
		path.append(r, false);
	}
	
	@Override
	public void close() {
		// Closes both sides and zeroes the pen state, so the next lineTo compares against (0, 0)
		// unless a moveTo comes first.
		super.close();
		path.closePath();
		tanX = 0;
		tanY = 0;
		lastX = 0;
		lastY = 0;
	}
	
	@Override
	public void computeBounds(RectF bounds, boolean exact) {
		// Bounds come from the Android side only; subtract, intersect, xor and contains(APath)
		// rely on it matching the mirror.
		super.computeBounds(bounds, exact);
	}
	
	@Override
	public void arcTo(RectF rect, float startAngle, float sweepAngle) {
		super.arcTo(rect, startAngle, sweepAngle);
		Arc2D arc = new Arc2D.Float(rect.left, rect.top, rect.width(), rect.height(), startAngle, sweepAngle, Arc2D.OPEN);
		PathIterator is = arc.getPathIterator(null);
		// connect is true, so the mirror joins the current point to the arc start with a line, as
		// Android arcTo does without forceMoveTo.
		path.append(is, true);
	}
	
	@Override
	public void arcTo(RectF rect, float startAngle, float sweepAngle, boolean forceMoveTo) {
		super.arcTo(rect, startAngle, sweepAngle, forceMoveTo);
		Arc2D arc = new Arc2D.Float(rect.left, rect.top, rect.width(), rect.height(), startAngle, sweepAngle, Arc2D.OPEN);
		PathIterator is = arc.getPathIterator(null);
		// forceMoveTo true starts a new contour on both sides, hence connect is its negation.
		path.append(is, !forceMoveTo);
	}
	
	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		// Drops the curve when all three points lie within NEIGHBOR_FIX of the last point. From
		// (0, 0), a cubic to (0.01, 0), (0.01, 0.01), (0, 0.015) is dropped; if any one point lies
		// farther away, the curve is kept.
		if(Line.dist(lastX, lastY, x1, y1) < NEIGHBOR_FIX &&
				Line.dist(lastX, lastY, x2, y2) < NEIGHBOR_FIX &&
				Line.dist(lastX, lastY, x3, y3) < NEIGHBOR_FIX) return;
		super.cubicTo(x1, y1, x2, y2, x3, y3);
		// Android cubicTo corresponds to the mirror's curveTo with the same six values.
		path.curveTo(x1, y1, x2, y2, x3, y3);
		// The tangent reference becomes the second control point, the point the curve leaves
		// toward its end.
		tanX = x2;
		tanY = y2;
		lastX = x3;
		lastY = y3;
	}
	
	@Override
	public void lineTo(float x, float y) {
		// When the target y equals the last y, the target is lifted by FLAT_FIX, so from (0, 5)
		// lineTo(10, 5) stores (10, 5.001). This also applies right after moveTo, which sets
		// lastY.
		if(lastY == y) {
			y += FLAT_FIX;
		}
		// The distance check uses the lifted y, so lineTo(0.01, 5) from (0, 5) becomes (0.01,
		// 5.001), about 0.01005 away, and is dropped.
		if(Line.dist(lastX, lastY, x, y) < NEIGHBOR_FIX) return;
		super.lineTo(x, y);
		path.lineTo(x, y);
		// For a line, the tangent reference is the point the line started from.
		tanX = lastX;
		tanY = lastY;
		lastX = x;
		lastY = y;
	}
	
	@Override
	public void moveTo(float x, float y) {
		// A move is never filtered and resets both pen fields to the new point.
		super.moveTo(x, y);
		path.moveTo(x, y);
		tanX = x;
		tanY = y;
		lastX = x;
		lastY = y;
	}
	
	@Override
	public void offset(float dx, float dy) {
		// Translates the mirror by the same amount as the Android path and shifts the pen fields,
		// so relative calls afterwards stay consistent.
		super.offset(dx, dy);
		AffineTransform transform = new AffineTransform();
		transform.translate(dx, dy);
		path.transform(transform);
		tanX += dx;
		tanY += dy;
		lastX += dx;
		lastY += dy;
	}
	
	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		// Dropped only when both the control point and the end point are within NEIGHBOR_FIX of
		// the last point.
		if(Line.dist(lastX, lastY, x1, y1) < NEIGHBOR_FIX &&
				Line.dist(lastX, lastY, x2, y2) < NEIGHBOR_FIX) return;
		super.quadTo(x1, y1, x2, y2);
		path.quadTo(x1, y1, x2, y2);
		tanX = x1;
		tanY = y1;
		lastX = x2;
		lastY = y2;
	}
	
	/**
	 * Draws two quads. The first uses (x1, y1) as control and ends at fraction t along the segment
	 * from (x1, y1) to (x2, y2); the second uses (x2, y2) as control and ends at (x3, y3). Because
	 * the joint lies on the line between the two controls, the tangent carries through it; with x1
	 * = 0, x2 = 10 and t = 0.5 the joint x is 5.
	 */
	public void knotTo(float x1, float y1, float x2, float y2, float x3, float y3, float t) {
		quadTo(x1, y1, (x2-x1)*t + x1, (y2-y1)*t + y1);
		quadTo(x2, y2, x3, y3);
	}
	
	@Override
	public void rCubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		// The offsets are added to lastX/lastY and passed to cubicTo, so the result passes the
		// same NEIGHBOR_FIX test as an absolute call.
		cubicTo(lastX + x1, lastY + y1, lastX + x2, lastY + y2, lastX + x3, lastY + y3);
	}
	
	@Override
	public void rLineTo(float dx, float dy) {
		// Goes through lineTo, so FLAT_FIX and NEIGHBOR_FIX apply to the absolute target.
		lineTo(lastX + dx, lastY + dy);
	}
	
	@Override
	public void rMoveTo(float dx, float dy) {
		// After close, lastX/lastY are zero, so this moves relative to the origin.
		moveTo(lastX + dx, lastY + dy);
	}
	
	@Override
	public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		quadTo(lastX + dx1, lastY + dy1, lastX + dx2, lastY + dy2);
	}
	
	@Override
	public void reset() {
		// reset and rewind both empty the mirror through path.reset and zero the pen fields; only
		// the Android side treats the two calls differently.
		super.reset();
		path.reset();
		tanX = 0;
		tanY = 0;
		lastX = 0;
		lastY = 0;
	}
	
	@Override
	public void rewind() {
		super.rewind();
		path.reset();
		tanX = 0;
		tanY = 0;
		lastX = 0;
		lastY = 0;
	}
	
	@Override
	public void set(Path src) {
	}
	
	@Override
	public void setFillType(FillType ft) {
		super.setFillType(ft);
		// Only EVEN_ODD and WINDING map to a mirror winding rule. The inverse fill types leave the
		// mirror's rule unchanged, so contains and the area operations ignore the inversion.
		if(ft == FillType.EVEN_ODD) {
			path.setWindingRule(Path2D.WIND_EVEN_ODD);
		}else if(ft == FillType.WINDING) {
			path.setWindingRule(Path2D.WIND_NON_ZERO);
		}
	}
	
	@Override
	public void toggleInverseFillType() {
	}
	
	@Override
	public void transform(Matrix matrix) {
		// Applies the same Android Matrix to the mirror, and maps the pen fields through it as
		// points so relative calls continue from the transformed position.
		super.transform(matrix);
		path.transform(matrix);
		com.dalvetec.infinitestudio.geometry.Point tan = new com.dalvetec.infinitestudio.geometry.Point(tanX, tanY);
		com.dalvetec.infinitestudio.geometry.Point last = new com.dalvetec.infinitestudio.geometry.Point(lastX, lastY);
		tan.transform(matrix);
		last.transform(matrix);
		tanX = tan.x;
		tanY = tan.y;
		lastX = last.x;
		lastY = last.y;
	}
	
	@Override
	public void addPath(Path src) {
	}
	
	@Override
	public void addPath(Path src, float dx, float dy) {
	}
	
	@Override
	public void addPath(Path src, Matrix matrix) {
	}
	
	@Override
	public void addRoundRect(float left, float top, float right, float bottom, float[] radii, Direction dir) {
	}
	
	@Override
	public void addRoundRect(RectF rect, float[] radii, Direction dir) {
	}
	
	@Override
	public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		super.addRoundRect(rect, rx, ry, dir);
		// rx and ry are passed unchanged as the round rectangle's arc values for the mirror.
		RoundRectangle2D rectangle = new RoundRectangle2D.Float(rect.left, rect.top, rect.width(), rect.height(), rx, ry);
		path.append(rectangle.getPathIterator(null), false);
	}
	
	@Override
	public void setLastPoint(float dx, float dy) {
		// The pen fields follow only when the mirror has a current point; on an empty mirror only
		// the Android side changes.
		super.setLastPoint(dx, dy);
		Point2D last = path.getCurrentPoint();
		if(last != null) {
			last.setLocation(dx, dy);
			lastX = dx;
			lastY = dy;
		}
	}
	
	public void debug(Canvas g) {
		// Draws the Android path in green and the path rebuilt from the mirror in red, both at
		// alpha 100, so places where the two disagree show in a single color.
		Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
		black.setColor(Color.GREEN);
		black.setAlpha(100);
		g.drawPath(this, black);
		black.setColor(Color.RED);
		black.setAlpha(100);
		g.drawPath(getPath(), black);
	}
	
	/**
	 * Builds a fresh Android Path by replaying each mirror segment. The result shares nothing with
	 * this object, and super.set uses it to rebuild the Android side after the mirror is replaced.
	 */
	public Path getPath() {
		Path p = new Path();
		PathIterator pi = path.getPathIterator(null);
        // Six floats hold the largest segment, a cubic's two control points and end point.
        float[] ps = new float[6];
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                    p.moveTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_LINETO:
                	p.lineTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                	p.cubicTo(ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                    break;
                case PathIterator.SEG_QUADTO:
                	p.quadTo(ps[0], ps[1], ps[2], ps[3]);
                    break;
                case PathIterator.SEG_CLOSE:
                	p.close();
                	break;
            }
        	pi.next();
        }
		return p;
	}

	/**
	 * Groups subpaths into separate shapes, each an outer contour plus the subpaths inside it. One
	 * subpath counts as containing another when the other's current point, the end of its mirror,
	 * lies inside it. For a non-CCW square around one CCW square, the inner square contains
	 * nothing and sits in the outer's list, so it is not kept alone. At level 1 the outer has one
	 * embedded path and is merged with it, giving a single result.
	 */
	public List<APath> getSeparatedPaths() {
		List<APath> paths = getPaths();
		int size = paths.size();
		// Maps each subpath to the list of other subpaths whose end point it contains; the loop
		// skips the subpath itself by identity.
		Map<APath, ArrayList<APath>> map = new ArrayMap<>(size);
		List<APath> all = new ArrayList<>(size);
		for(APath path : paths) {
			map.put(path, new ArrayList<APath>());
			all.add(path);
		}
		// Starts with every subpath. Entries are removed as they are classified, and whatever
		// remains is merged or emitted in the level loop.
		List<APath> outers = new ArrayList<>();
		int maxEmbedded = 0;
		for(APath path : paths) {
			ArrayList<APath> embedded = map.get(path);
			for(APath p : all) {
				if(path == p) continue;
				Point2D point = p.getPath2D().getCurrentPoint();
				if(path.contains((float) point.getX(), (float) point.getY())) {
					embedded.add(p);
				}
			}
			maxEmbedded = Math.max(maxEmbedded, embedded.size());
			outers.add(path);
		}
		List<APath> finalPaths = new ArrayList<>();
		for(APath path : paths) {
			// A CCW subpath that contains others, or that a remaining outer contains, is dropped
			// from outers and the map; a dropped one reaches the result only as an embedded part
			// of an outer.
			if(path.isCCW()) {
				if(! map.get(path).isEmpty()) {
					outers.remove(path);
					map.remove(path);
				}else {
					boolean added = false;
					for(APath p : outers) {
						if(map.get(p).contains(path)) {
							added = true;
							break;
						}
					}
					if(added) {
						outers.remove(path);
						map.remove(path);
					}
				}
			}else {
				// A non-CCW subpath with nothing inside it is already a complete shape and goes
				// straight to the result.
				if(map.get(path).isEmpty()) {
					outers.remove(path);
					map.remove(path);
					finalPaths.add(path);
				}
			}
		}
		// Removes from each outer's list the subpaths already emitted, so they are not merged a
		// second time; the copy avoids changing the list while iterating over it.
		for(APath path : outers) {
			List<APath> embedded = map.get(path);
			List<APath> embcopy = new ArrayList<>(embedded.size());
			for(APath e : embedded) embcopy.add(e);
			for(APath e : embcopy) {
				if(finalPaths.contains(e)) {
					embedded.remove(e);
				}
			}
		}
		// level is the embedded count being matched: outers holding exactly level subpaths are
		// merged first, so smaller groups resolve before larger ones. With counts 2 and 3, level 1
		// merges nothing and marks the pass skipped; level 2 merges the first outer and resets
		// level to 1.
		int level = 1;
		while(!outers.isEmpty()) {
			List<APath> pathss = new ArrayList<>();
			for(APath path : outers) pathss.add(path);
			boolean skipped = false;
			boolean merged = false;
			for(APath path : pathss) {
				// Skips outers already consumed as embedded parts of an outer merged earlier in
				// this pass.
				if(!outers.contains(path)) continue;
				List<APath> embedded = map.get(path);
				// Merging removes the outer and its embedded subpaths from outers and from every
				// other outer's list. It then builds a new APath from the outer followed by those
				// subpaths.
				if(embedded.size() == level) {
					outers.remove(path);
					APath finalPath = new APath();
					APath innerPath = new APath();
					for(APath p : embedded) {
						outers.remove(p);
						for(APath o : outers) {
							List<APath> list = map.get(o);
							list.remove(path);
							list.remove(p);
						}
						innerPath.addPath(p);
					}
					finalPath.set(path);
					finalPath.addPath(innerPath);
					finalPaths.add(finalPath);
					level = 1;
					merged = true;
				}else if(embedded.size() > level) skipped = true;
			}
			if(merged) level = 1;
			else level++;
			// When no outer exceeded level, every remaining outer is emitted as it is, which
			// empties outers and ends the loop.
			if(skipped) continue;
			
			List<APath> remaining = new ArrayList<>();
			for(APath path : outers) {
				remaining.add(path);
			}
			for(APath path : remaining) {
				outers.remove(path);
				finalPaths.add(path);
			}
		}
		return finalPaths;
	}
	
	public boolean hasSeparatedPaths() {
		// Runs the full grouping, so it costs as much as getSeparatedPaths.
		List<APath> paths = getSeparatedPaths();
		return paths.size() > 1;
	}
	
	/**
	 * Splits the mirror at each move into new APath objects. Segments are replayed through the
	 * APath methods, so NEIGHBOR_FIX and FLAT_FIX filtering applies again to each piece. The
	 * mirror must begin with a move, because each segment is added to the piece started by the
	 * latest move.
	 */
	public List<APath> getPaths() {
		List<APath> paths = new ArrayList<APath>();
		Path2D p = path;
		PathIterator pi = p.getPathIterator(null);
        float[] ps = new float[6];
        APath path = null;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	// Each move starts a new piece, so two moves in a row yield a piece holding
                	// only a move.
                	path = new APath();
                	paths.add(path);
                	path.moveTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_LINETO:
                	path.lineTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                	path.cubicTo(ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                    break;
                case PathIterator.SEG_QUADTO:
                	path.quadTo(ps[0], ps[1], ps[2], ps[3]);
                    break;
                case PathIterator.SEG_CLOSE:
                	path.close();
            		break;
            }
        	pi.next();
        }
        return paths;
	}

	/**
	 * Returns the live mirror, not a copy; changes made through it do not rebuild the Android
	 * side.
	 */
	public Path2D getPath2D() {
		return path;
	}

	public void set(APath p) {
		// Copies the other path's mirror, so later changes to p do not reach this one, then
		// rebuilds the Android side from the copy.
		path = p.getPath2D().copy();
		super.set(getPath());
	}
	
	public void set(Path2D p) {
		// Adopts p itself as the mirror without copying, so this path and any other holder of p
		// see each other's changes.
		path = p;
		super.set(getPath());
	}
	
	public Area union(APath p) {
		return union(null, null, p);
	}
	
	/**
	 * Appends p's mirror to this one and builds an Area from the combined outline so overlapping
	 * regions merge. It then replaces the mirror with that area's outline and rebuilds the Android
	 * side. Unlike the other operations, it runs without a bounds test and returns the Area built
	 * here.
	 */
	public Area union(Area area, Area pathArea, APath p) {
		Path2D pp = p.getPath2D();
		// connect false keeps p's contours separate until the area merges them.
		path.append(pp.getPathIterator(null), false);
		area = new Area(path);
		path = new Path2D.Float();
		path.append(area.getPathIterator(null), false);
		super.set(getPath());
		return area;
	}
	
	public Area subtract(APath p) {
		return subtract(null, null, p);
	}
	
	/**
	 * Does nothing when this path is empty, or when its bounds and p's bounds neither intersect
	 * nor contain one another, since then there is nothing to remove. In that case it returns the
	 * area argument, which is null when called through subtract(APath). A passed area or pathArea
	 * is used instead of building one from the mirrors, and area receives the result.
	 */
	public Area subtract(Area area, Area pathArea, APath p) {
		RectF bounds1 = new RectF();
		RectF bounds2 = new RectF();
		computeBounds(bounds1, false);
		p.computeBounds(bounds2, false);
		// Both bounds are Android-side bounds. For (0, 0, 10, 10) and (20, 0, 30, 10) all three
		// tests fail, so the shape is kept whole.
		if(!isEmpty() && (RectF.intersects(bounds1, bounds2) || bounds1.contains(bounds2) || bounds2.contains(bounds1))) {
			if(area == null) area = new Area(path);
			if(pathArea == null) pathArea = new Area(p.getPath2D());
			area.subtract(pathArea);
			path = new Path2D.Float();
			path.append(area.getPathIterator(null), false);
			super.set(getPath());
		}
		return area;
	}
	
	public Area intersect(APath p) {
		return intersect(null, null, p);
	}
	
	/**
	 * Uses the same bounds test as subtract, but disjoint bounds mean an empty intersection, so
	 * the path is reset instead; the returned area is then the argument, which may be null.
	 */
	public Area intersect(Area area, Area pathArea, APath p) {
		RectF bounds1 = new RectF();
		RectF bounds2 = new RectF();
		computeBounds(bounds1, false);
		p.computeBounds(bounds2, false);
		if(!isEmpty() && (RectF.intersects(bounds1, bounds2) || bounds1.contains(bounds2) || bounds2.contains(bounds1))) {
			if(area == null) area = new Area(path);
			if(pathArea == null) pathArea = new Area(p.getPath2D());
			area.intersect(pathArea);
			path = new Path2D.Float();
			path.append(area.getPathIterator(null), false);
			super.set(getPath());
		}else reset();
		return area;
	}
	
	public Area xor(APath p) {
		return xor(null, null, p);
	}
	
	/**
	 * Disjoint bounds mean the two shapes cannot overlap, so their exclusive-or is both shapes
	 * side by side, and p is simply appended through addPath(APath).
	 */
	public Area xor(Area area, Area pathArea, APath p) {
		RectF bounds1 = new RectF();
		RectF bounds2 = new RectF();
		computeBounds(bounds1, false);
		p.computeBounds(bounds2, false);
		if(!isEmpty() && (RectF.intersects(bounds1, bounds2) || bounds1.contains(bounds2) || bounds2.contains(bounds1))) {
			if(area == null) area = new Area(path);
			if(pathArea == null) pathArea = new Area(p.getPath2D());
			area.exclusiveOr(pathArea);
			path = new Path2D.Float();
			path.append(area.getPathIterator(null), false);
			super.set(getPath());
		}else {
			addPath(p);
		}
		return area;
	}
	
	/**
	 * Rebuilds the mirror from its curves taken last to first, each replaced by its reversed form,
	 * opening with a move to the start of the first reversed curve. set(Path2D) then adopts the
	 * new mirror and rebuilds the Android side, while lastX/lastY keep their old values.
	 */
	public void reverse() {
		List<Curve> curves = getPath2D().getCurves();
		Path2D p = new Path2D.Float();
		for(int i = curves.size()-1; i > 0; i--) {
			Curve c = curves.get(i).getReversedCurve();
			if(i == curves.size()-1) p.moveTo(c.getX0(), c.getY0());
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				p.moveTo(coords[0], coords[1]);
				break;
			case 1:
				p.lineTo(coords[0], coords[1]);
				break;
			case 2:
				p.quadTo(coords[0], coords[1], coords[2], coords[3]);
				break;
			case 3:
				p.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				break;
			}
		}
		set(p);
	}
	
	public void addPath(APath p) {
		// Appends p to both sides without connecting. The Android side gets p's path rebuilt from
		// p's mirror, not p's own Android path.
		super.addPath(p.getPath());
		Path2D pp = p.getPath2D();
		path.append(pp.getPathIterator(null), false);
	}
	
	public static APath fromPathTracer(PathTracer pathTracer) {
		// Hands the new path to each traced object's addToPath, in the order the tracer returns
		// them.
		APath path = new APath();
		List<PathTracer.PathObject> pathObjects = pathTracer.getPathObjects();
		for(PathTracer.PathObject object : pathObjects) {
			object.addToPath(path);
		}
		return path;
	}
	
	public static PathTracer toPathTracer(APath path) {
		// Replays the mirror segment by segment into a new PathTracer, closes included.
		PathTracer tracer = new PathTracer();
		PathIterator pi = path.getPath2D().getPathIterator(null);
        float[] ps = new float[6];
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	tracer.moveTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_LINETO:
                	tracer.lineTo(ps[0], ps[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                	tracer.cubicTo(ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                    break;
                case PathIterator.SEG_QUADTO:
                	tracer.quadTo(ps[0], ps[1], ps[2], ps[3]);
                    break;
                case PathIterator.SEG_CLOSE:
                	tracer.close();
                	break;
            }
        	pi.next();
        }
		return tracer;
	}
	
	/**
	 * Reads a flat array of command codes, each followed by its coordinates: 0 move (x, y), 1 line
	 * (x, y), 2 quad (control, end), 3 cubic (two controls, end), 4 close with none. For example,
	 * [0, 1, 2, 1, 3, 4] is moveTo(1, 2) then lineTo(3, 4). The loop's own increment plus the i +=
	 * n in each case step past the arguments, and an unknown code is passed over as a single
	 * entry. A truncated command makes getInt or getDouble throw JSONException.
	 */
	public static APath fromJSONArray(JSONArray array) throws JSONException {
		APath path = new APath();
		for(int i = 0; i < array.length(); i++) {
			int cmd = array.getInt(i);
            switch (cmd)
            {
                case 0: //MOVE
                	// Points go through the filtering moveTo, lineTo and curve methods, so the
                	// path read back can differ slightly from the array; a horizontal line, for
                	// example, gains FLAT_FIX.
                	path.moveTo((float) array.getDouble(i+1), (float) array.getDouble(i+2));
                	i += 2;
                    break;
                case 1: //LINE TO
                	path.lineTo((float) array.getDouble(i+1), (float) array.getDouble(i+2));
                	i += 2;
                    break;
                case 3: //CUBIC TO
                	path.cubicTo((float) array.getDouble(i+1), (float) array.getDouble(i+2), (float) array.getDouble(i+3), (float) array.getDouble(i+4), (float) array.getDouble(i+5), (float) array.getDouble(i+6));
                	i += 6;
                    break;
                case 2: //QUAD TO
                	path.quadTo((float) array.getDouble(i+1), (float) array.getDouble(i+2), (float) array.getDouble(i+3), (float) array.getDouble(i+4));
                	i += 4;
                    break;
                case 4: //CLOSE
                	path.close();
                	break;
            }
		}
		return path;
	}
	
	/**
	 * Writes each mirror segment's type code followed by its coordinates: two for move and line,
	 * four for quad, six for cubic and none for close, the layout fromJSONArray reads. The round
	 * trip holds as far as the iterator's type codes equal those command numbers.
	 */
	public JSONArray toJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		PathIterator pi = path.getPathIterator(null);
        float[] ps = new float[6];
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
        	array.put(type);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	array.put(ps[0]);
                	array.put(ps[1]);
                    break;
                case PathIterator.SEG_LINETO:
                	array.put(ps[0]);
                	array.put(ps[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                	array.put(ps[0]);
                	array.put(ps[1]);
                	array.put(ps[2]);
                	array.put(ps[3]);
                	array.put(ps[4]);
                	array.put(ps[5]);
                    break;
                case PathIterator.SEG_QUADTO:
                	array.put(ps[0]);
                	array.put(ps[1]);
                	array.put(ps[2]);
                	array.put(ps[3]);
                    break;
            }
        	pi.next();
        }
		return array;
	}
	
	/**
	 * Appends inPath's curves through lineTo, quadTo and cubicTo, so the pen filters apply and the
	 * segments continue from the current point. A move in first position is skipped to keep the
	 * join continuous; later moves start new subpaths.
	 */
	@SuppressWarnings("unchecked")
	public void concat(APath inPath) {
		List<Curve> curves = (List<Curve>) inPath.getPath2D().getCurves();
		for(int i = 0; i < curves.size(); i++) {
			Curve c = curves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				if(i != 0) moveTo((float) coords[0], (float) coords[1]);
				break;
			case 1:
				lineTo((float) coords[0], (float) coords[1]);
				break;
			case 2:
				quadTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				break;
			case 3:
				cubicTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				break;
			}
		}
	}
	
	//Replace section of path between pct and pct2 with path
	//Works by copying parts of path before/inside/after then reconstucting path
	public void replace(float pct, float pct2, APath pathA) {
		if(pathA.isEmpty()) return; //Do not continue if path to add is empty
		float start = pct;
		float end = pct2;
		if(pct > pct2) { //If in wrong direction flip the path being added
			// reverse works on pathA itself, so the caller's path stays reversed after this call.
			pathA.reverse();
			start = pct2;
			end = pct;
		}
		List<Curve> insideCurves = new ArrayList<Curve>();
		List<Curve> coveringCurves = getPath2D().getCurves(); //Get curves before/inside/after
		// Pass one totals the length of every segment, carrying lastX/lastY along so each segment
		// is measured from the previous end; these locals shadow the pen fields.
		float totalLength = 0;
		float lastX = 0, lastY = 0;
		//Calculate total line length
		for(int i = 0; i < coveringCurves.size(); i++) {
			Curve c = coveringCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 1:
				totalLength += new Line(lastX, lastY, (float) coords[0], (float) coords[1]).getLength();
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 2:
				totalLength += new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]).getLength();
				lastX = (float) coords[2];
				lastY = (float) coords[3];
				break;
			case 3:
				totalLength += new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]).getLength();
				lastX = (float) coords[4];
				lastY = (float) coords[5];
				break;
			}
		}
		// pct and pct2 are fractions of the total length: two 10-unit lines with start 0.25 give
		// startRemapped 5.
		float startRemapped = start * totalLength;
		float endRemapped = end * totalLength;
		Curve startCurve = null, endCurve = null;
		float len = 0;
		float startT = 0, endT = 0;
		Object si = null, ei = null;
		// Pass two finds the segment in which each remapped length falls, and the local t within
		// it, taken as the length fraction inside that segment. Five units into the path above is
		// halfway along the first line, so startT is 0.5. The loop stops once both segments are
		// found.
		for(int i = 0; i < coveringCurves.size() && !(startCurve != null && endCurve != null); i++) {
			Curve c = coveringCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 1:
				Line line = new Line(lastX, lastY, (float) coords[0], (float) coords[1]);
				float clen = line.getLength();
				// The strict > puts a point exactly on a segment boundary into the next segment:
				// with two 10-unit lines, startRemapped 10 lands on the second line with startT 0.
				if(startCurve == null && len + clen > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / clen;
					si = line;
				}
				if(endCurve == null && len + clen > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / clen;
					ei = new Line(lastX, lastY, (float) coords[0], (float) coords[1]);
				}
				len += clen;
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 2:
				QuadraticBezier quadratic = new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				float clen2 = quadratic.getLength();
				if(startCurve == null && len + clen2 > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / clen2;
					si = new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				}
				Object endQuad = new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				if(endCurve == null && len + clen2 > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / clen2;
					ei = endQuad;
				}
				len += clen2;
				lastX = (float) coords[2];
				lastY = (float) coords[3];
				break;
			case 3:
				CubicBezier curve = new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				Object startCubic = curve;
				float len2 = curve.getLength();
				if(startCurve == null && len + len2 > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / len2;
				}else {
					startCubic = si;
				}
				Object endCubic = new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				if(endCurve == null && len + len2 > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / len2;
				}else {
					endCubic = ei;
				}
				len += len2;
				lastX = (float) coords[4];
				lastY = (float) coords[5];
				ei = endCubic;
				si = startCubic;
				break;
			}
			// Curves after the start segment collect as inside curves until the end segment is
			// found; the end segment itself is not added, because endCurve is already set on that
			// step.
			if(startCurve != null && (startCurve != c && endCurve == null)) {
				insideCurves.add(c);
			}
		}
		// Pass three splits the path. Curves before the start segment go to beforeCurves, followed
		// by the head of the start segment cut at startT. The target then switches to afterCurves,
		// which receives the tail of the end segment cut at endT and the curves that follow it.
		// Inside curves and the two original cut segments are left out.
		List<Curve> beforeCurves = new ArrayList<Curve>();
		List<Curve> afterCurves = new ArrayList<Curve>();
		List<Curve> currentCurves = beforeCurves;
		for(Curve c : coveringCurves) {
			if(c == startCurve) {
				if(si instanceof Line) {
					((Line) si).getPointAtT(startT);
					Line line = (Line) ((Line) si).cut(new float[] { startT }).get(0);
					currentCurves.add(new Order1(line.x1, line.y1, line.x2, line.y2, c.direction));
				}else if(si instanceof QuadraticBezier) {
					((QuadraticBezier) si).getPointAtT(startT);
					QuadraticBezier quadratic = (QuadraticBezier) ((QuadraticBezier) si).cut(new float[] { startT }).get(0);
					currentCurves.add(new Order2(quadratic.x1, quadratic.y1, quadratic.x2, quadratic.y2, quadratic.x3, quadratic.y3, c.direction));
				}else if(si instanceof CubicBezier) {
					((CubicBezier) si).getPointAtT(startT);
					CubicBezier curve = (CubicBezier) ((CubicBezier) si).cut(new float[] { startT }).get(0);
					currentCurves.add(new Order3(curve.x1, curve.y1, curve.x2, curve.y2, curve.x3, curve.y3, curve.x4, curve.y4, c.direction));
				}
				currentCurves = afterCurves;
			}
			if(c == endCurve) {
				if(ei instanceof Line) {
					((Line) ei).getPointAtT(startT);
					Line line = (Line) ((Line) ei).cut(new float[] { endT }).get(1);
					afterCurves.add(new Order1(line.x1, line.y1, line.x2, line.y2, c.direction));
				}else if(ei instanceof QuadraticBezier) {
					((QuadraticBezier) ei).getPointAtT(startT);
					QuadraticBezier quadratic = (QuadraticBezier) ((QuadraticBezier) ei).cut(new float[] { endT }).get(1);
					afterCurves.add(new Order2(quadratic.x1, quadratic.y1, quadratic.x2, quadratic.y2, quadratic.x3, quadratic.y3, c.direction));
				}else if(ei instanceof CubicBezier) {
					((CubicBezier) ei).getPointAtT(startT);
					CubicBezier curve = (CubicBezier) ((CubicBezier) ei).cut(new float[] { endT }).get(1);
					afterCurves.add(new Order3(curve.x1, curve.y1, curve.x2, curve.y2, curve.x3, curve.y3, curve.x4, curve.y4, c.direction));
				}
				currentCurves = afterCurves;
			}
			if(c == startCurve || c == endCurve || insideCurves.contains(c)) continue;
			currentCurves.add(c);
		}
		if(beforeCurves.size() > 1) beforeCurves.remove(beforeCurves.size()-1);
		if(afterCurves.size() > 1) afterCurves.remove(0);
		// The replacement's curves go between the kept head and tail. When start is above 0, a
		// head is kept and the replacement's first curve is dropped so it continues from there;
		// when end is 0, no tail is kept.
		List<Curve> middleCurves = pathA.getPath2D().getCurves();
		// coveringCurves is reused as the output list, so it is cleared before refilling.
		coveringCurves.clear();
		if(start > 0) {
			for(Curve c : beforeCurves) {
				coveringCurves.add(c);
			}
			if(! middleCurves.isEmpty()) middleCurves.remove(0);
		}
		for(Curve c : middleCurves) {
			coveringCurves.add(c);
		}
		if(end > 0) {
			for(Curve c : afterCurves) {
				coveringCurves.add(c);
			}
		}
		// The combined curves are replayed into a new APath, passing through its filters, and
		// set(Path2D) adopts its mirror as this path's own.
		APath totalPath = new APath();
		for(int i = 0; i < coveringCurves.size(); i++) {
			Curve c = coveringCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				totalPath.moveTo((float) coords[0], (float) coords[1]);
				break;
			case 1:
				totalPath.lineTo((float) coords[0], (float) coords[1]);
				break;
			case 2:
				totalPath.quadTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				break;
			case 3:
				totalPath.cubicTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				break;
			}
		}
		set(totalPath.getPath2D());
	}
	
	/**
	 * Returns a new APath covering the part of this path between two length fractions, leaving
	 * this path's mirror untouched. When pct is greater than pct2, the range is taken in forward
	 * order and the result is reversed.
	 */
	public APath getSubPath(float pct, float pct2) {
		float start = pct;
		float end = pct2;
		boolean flip = false;
		if(pct > pct2) { //If in wrong direction reverse the result
			start = pct2;
			end = pct;
			flip = true;
		}
		List<Curve> insideCurves = new ArrayList<Curve>();
		List<Curve> coveringCurves = getPath2D().getCurves();
		float totalLength = 0;
		float lastX = 0, lastY = 0;
		// Finds the length total and the start and end segments the same way replace does, with
		// the same boundary rule.
		for(int i = 0; i < coveringCurves.size(); i++) {
			Curve c = coveringCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 1:
				totalLength += new Line(lastX, lastY, (float) coords[0], (float) coords[1]).getLength();
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 2:
				totalLength += new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]).getLength();
				lastX = (float) coords[2];
				lastY = (float) coords[3];
				break;
			case 3:
				totalLength += new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]).getLength();
				lastX = (float) coords[4];
				lastY = (float) coords[5];
				break;
			}
		}
		float startRemapped = start * totalLength;
		float endRemapped = end * totalLength;
		Curve startCurve = null, endCurve = null;
		float len = 0;
		float startT = 0, endT = 0;
		Object si = null, ei = null;
		for(int i = 0; i < coveringCurves.size() && !(startCurve != null && endCurve != null); i++) {
			Curve c = coveringCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 1:
				Line line = new Line(lastX, lastY, (float) coords[0], (float) coords[1]);
				float clen = line.getLength();
				if(startCurve == null && len + clen > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / clen;
					si = line;
				}
				if(endCurve == null && len + clen > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / clen;
					ei = new Line(lastX, lastY, (float) coords[0], (float) coords[1]);
				}
				len += clen;
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 2:
				QuadraticBezier quadratic = new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				Object startQuad = quadratic;
				float clen2 = quadratic.getLength();
				if(startCurve == null && len + clen2 > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / clen2;
					si = startQuad;
				}
				Object endQuad = new QuadraticBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				if(endCurve == null && len + clen2 > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / clen2;
					ei = endQuad;
				}
				len += clen2;
				lastX = (float) coords[2];
				lastY = (float) coords[3];
				break;
			case 3:
				CubicBezier curve = new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				Object startCubic = curve;
				float len2 = curve.getLength();
				if(startCurve == null && len + len2 > startRemapped) {
					startCurve = c;
					startT = (startRemapped - len) / len2;
					si = startCubic;
				}
				Object endCubic = new CubicBezier(lastX, lastY, (float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				if(endCurve == null && len + len2 > endRemapped) {
					endCurve = c;
					endT = (endRemapped - len) / len2;
					ei = endCubic;
				}
				len += len2;
				lastX = (float) coords[4];
				lastY = (float) coords[5];
				break;
			}
			if(startCurve != null && (startCurve != c && endCurve == null)) {
				insideCurves.add(c);
			}
		}
		// The start segment contributes its tail from startT, inserted at the front. When the same
		// segment also holds the end, that tail is cut again at the end position rescaled to the
		// tail: startT 0.2 and endT 0.6 give (0.6 - 0.2) / (1 - 0.2) = 0.5. A separate end segment
		// contributes its head up to endT at the back.
		for(Curve c : coveringCurves) {
			if(c == startCurve) {
				if(si instanceof Line) {
					Line line = (Line) ((Line) si).cut(new float[] { startT }).get(1);
					if(c == endCurve) line = (Line) line.cut(new float[] { (endT - startT) / (1 - startT) }).get(0);
					insideCurves.add(0, new Order1(line.x1, line.y1, line.x2, line.y2, c.direction));
				}else if(si instanceof QuadraticBezier) {
					QuadraticBezier quadratic = (QuadraticBezier) ((QuadraticBezier) si).cut(new float[] { startT }).get(1);
					if(c == endCurve) quadratic = (QuadraticBezier) quadratic.cut(new float[] { (endT - startT) / (1 - startT) }).get(0);
					insideCurves.add(0, new Order2(quadratic.x1, quadratic.y1, quadratic.x2, quadratic.y2, quadratic.x3, quadratic.y3, c.direction));
				}else if(si instanceof CubicBezier) {
					CubicBezier curve = (CubicBezier) ((CubicBezier) si).cut(new float[] { startT }).get(1);
					if(c == endCurve) curve = (CubicBezier) curve.cut(new float[] { (endT - startT) / (1 - startT) }).get(0);
					insideCurves.add(0, new Order3(curve.x1, curve.y1, curve.x2, curve.y2, curve.x3, curve.y3, curve.x4, curve.y4, c.direction));
				}
			}else if(c == endCurve) {
				if(ei instanceof Line) {
					Line line = (Line) ((Line) ei).cut(new float[] { endT }).get(0);
					insideCurves.add(new Order1(line.x1, line.y1, line.x2, line.y2, c.direction));
				}else if(ei instanceof QuadraticBezier) {
					QuadraticBezier quadratic = (QuadraticBezier) ((QuadraticBezier) ei).cut(new float[] { endT }).get(0);
					insideCurves.add(new Order2(quadratic.x1, quadratic.y1, quadratic.x2, quadratic.y2, quadratic.x3, quadratic.y3, c.direction));
				}else if(ei instanceof CubicBezier) {
					CubicBezier curve = (CubicBezier) ((CubicBezier) ei).cut(new float[] { endT }).get(0);
					insideCurves.add(new Order3(curve.x1, curve.y1, curve.x2, curve.y2, curve.x3, curve.y3, curve.x4, curve.y4, c.direction));
				}
			}
		}
		// The collected curves are replayed into a fresh APath, so its filters apply to the
		// result.
		APath totalPath = new APath();
		for(int i = 0; i < insideCurves.size(); i++) {
			Curve c = insideCurves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			if(i == 0) totalPath.moveTo((float) coords[0], (float) coords[1]);
			switch(c.getOrder()) {
			case 0:
				totalPath.moveTo((float) coords[0], (float) coords[1]);
				break;
			case 1:
				totalPath.lineTo((float) coords[0], (float) coords[1]);
				break;
			case 2:
				totalPath.quadTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
				break;
			case 3:
				totalPath.cubicTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3], (float) coords[4], (float) coords[5]);
				break;
			}
		}
		if(flip) totalPath.reverse();
		return totalPath;
	}

	/**
	 * Tests against the mirror, not the Android path.
	 */
	public boolean contains(float x, float y) {
		return getPath2D().contains(x, y);
	}

	/**
	 * Takes the first coordinate pair of the first curve; an empty mirror yields a default Point.
	 */
	public Point getStartPoint() {
		Point p = new Point();
		List<Curve> curves = getPath2D().getCurves();
		if(curves.isEmpty()) return p;
		Curve c = curves.get(0);
		double[] coords = new double[6];
		c.getSegment(coords);
		p.set((float) coords[0], (float) coords[1]);
		return p;
	}
	
	/**
	 * Takes the end point of the last curve: pair 0 for moves and lines, pair 1 for quads, pair 2
	 * for cubics. An empty mirror yields a default Point, never null.
	 */
	public Point getLastPoint() {
		Point p = new Point();
		List<Curve> curves = getPath2D().getCurves();
		if(curves.isEmpty()) return p;
		Curve c = curves.get(curves.size()-1);
		double[] coords = new double[6];
		c.getSegment(coords);
		switch(c.getOrder()) {
		case 0:
			p.set((float) coords[0], (float) coords[1]);
			break;
		case 1:
			p.set((float) coords[0], (float) coords[1]);
			break;
		case 2:
			p.set((float) coords[2], (float) coords[3]);
			break;
		case 3:
			p.set((float) coords[4], (float) coords[5]);
			break;
		}
		return p;
	}
	
	public boolean contains(APath p) {
		return contains(p, 1);
	}
	
	/**
	 * With startAmt 1, every point of p, control points included, must lie inside this mirror,
	 * after p's bounds are checked to fit inside this path's bounds. Below 1 it counts points (one
	 * for a move or line, two for a quad, three for a cubic) and returns true as soon as more than
	 * the floored fraction lie inside. A move plus a cubic is 4 points, so startAmt 0.5 gives goal
	 * 2 and needs 3 points inside.
	 */
	public boolean contains(APath p, float startAmt) {
		boolean all = startAmt == 1;
		boolean test = true;
		if(all) {
			// Bounds for this side come from the mirror through getPath, and for p from p's
			// Android side.
			Path gap = getPath();
			RectF rect1 = new RectF();
			gap.computeBounds(rect1, false);
			RectF rect2 = new RectF();
			p.computeBounds(rect2, false);
			test = rect1.contains(rect2);
		}
		if(!test) return false;
		
		Path2D path2D = p.getPath2D();
		List<Curve> curves = path2D.getCurves();
		
		int count = 0;
		for(int i = 0; i < curves.size(); i++) {
			Curve c = curves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				count++;
				break;
			case 1:
				count++;
				break;
			case 2:
				count += 2;
				break;
			case 3:
				count += 3;
				break;
			}
		}
		// With startAmt 1, goal equals count, so the early return below cannot fire and the result
		// comes from the last line once no point has failed.
		int goal = (int) (count * startAmt);
		count = 0;
		
		for(int i = 0; i < curves.size(); i++) {
			Curve c = curves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				if(this.path.contains(coords[0], coords[1])) count++;
				else if(all) return false;
				break;
			case 1:
				if(this.path.contains(coords[0], coords[1])) count++;
				else if(all) return false;
				break;
			case 2:
				if(this.path.contains(coords[0], coords[1])) count++;
				else if(all) return false;
				if(this.path.contains(coords[2], coords[3])) count++;
				else if(all) return false;
				break;
			case 3:
				if(this.path.contains(coords[0], coords[1])) count++;
				else if(all) return false;
				if(this.path.contains(coords[2], coords[3])) count++;
				else if(all) return false;
				if(this.path.contains(coords[4], coords[5])) count++;
				else if(all) return false;
				break;
			}
			if(count > goal) return true;
		}
		return all ? true : count > goal;
	}
	
	/**
	 * Lists on-curve and control points in path order and repeats the subpath's starting point at
	 * each close.
	 */
	public List<Point> getPoints() {
		List<Point> points = new ArrayList<>();
		PathIterator pi = path.getPathIterator(null);
		Point lastPoint = null;
        float[] ps = new float[6];
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	lastPoint = new Point(ps[0], ps[1]);
                	points.add(lastPoint.copy());
                    break;
                case PathIterator.SEG_LINETO:
                	points.add(new Point(ps[0], ps[1]));
                    break;
                case PathIterator.SEG_CUBICTO:
                	points.add(new Point(ps[0], ps[1]));
                	points.add(new Point(ps[2], ps[3]));
                	Point p = new Point(ps[4], ps[5]);
                	points.add(p);
                    break;
                case PathIterator.SEG_QUADTO:
                	points.add(new Point(ps[0], ps[1]));
                	p = new Point(ps[2], ps[3]);
                	points.add(p);
                    break;
                case PathIterator.SEG_CLOSE:
                	points.add(lastPoint.copy());
                	break;
            }
        	pi.next();
        }
		return points;
	}
	
	/**
	 * Flattens the path into points spaced about resolution apart, so resolution must be positive.
	 * Each segment is split into floor(length / resolution) equal parameter steps, and the points
	 * after the segment start are added: a 10-unit line at resolution 3 gives points at t 1/3, 2/3
	 * and 1.
	 */
	public List<Point> getPoints(float resolution) {
		List<Point> points = new ArrayList<>();
		PathIterator pi = path.getPathIterator(null);
		Point lastPoint = null;
        float[] ps = new float[6];
        float lastX = 0, lastY = 0;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	lastPoint = new Point(ps[0], ps[1]);
                	points.add(lastPoint.copy());
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_LINETO:
                	Line line = new Line(lastX, lastY, ps[0], ps[1]);
                	// Integer truncation means a 7-unit line at resolution 3 gets detail 2, with
                	// points at t 0.5 and 1.
                	int detail = (int) (line.getLength() / resolution);
                	// A line too short for two steps adds only its end point; curves are clamped
                	// to at least one step, which also ends at their end point.
                	if(detail <= 1) points.add(new Point(ps[0], ps[1]));
                	else {
	                	for(int i = 1; i <= detail; i++) {
	                		float amt = (float) i / (float) detail;
	                		points.add(line.getPointAtT(amt));
	                	}
                	}
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_CUBICTO:
                	CubicBezier cubic = new CubicBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                	detail = (int) (cubic.getLength() / resolution);
                	if(detail < 1) detail = 1;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(cubic.getPointAtT(amt));
                	}
                	lastX = ps[4];
                	lastY = ps[5];
                    break;
                case PathIterator.SEG_QUADTO:
                	QuadraticBezier quad = new QuadraticBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3]);
                	detail = (int) (quad.getLength() / resolution);
                	if(detail < 1) detail = 1;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(quad.getPointAtT(amt));
                	}
                	lastX = ps[2];
                	lastY = ps[3];
                    break;
                case PathIterator.SEG_CLOSE:
                	// A close adds the subpath's start again and moves the pen back to it, so the
                	// next segment is measured from there.
                	points.add(lastPoint.copy());
                	lastX = lastPoint.x;
                	lastY = lastPoint.y;
                	break;
            }
        	pi.next();
        }
		return points;
	}
	
	public List<Point> getContourPoints() { //Samples each segment with a fixed number of points
		List<Point> points = new ArrayList<>();
		PathIterator pi = path.getPathIterator(null);
		Point lastPoint = null;
        float[] ps = new float[6];
        float lastX = 0, lastY = 0;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	lastPoint = new Point(ps[0], ps[1]);
                	points.add(lastPoint.copy());
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_LINETO:
                	Line line = new Line(lastX, lastY, ps[0], ps[1]);
                	// Lines get 2 samples (midpoint and end), quads 9 and cubics 12, so curves
                	// dominate the point count.
                	int detail = 2;
                	if(detail <= 1) points.add(new Point(ps[0], ps[1]));
                	else {
	                	for(int i = 1; i <= detail; i++) {
	                		float amt = (float) i / (float) detail;
	                		points.add(line.getPointAtT(amt));
	                	}
                	}
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_QUADTO:
                	QuadraticBezier quad = new QuadraticBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3]);
                	detail = 9;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(quad.getPointAtT(amt));
                	}
                	lastX = ps[2];
                	lastY = ps[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                	CubicBezier cubic = new CubicBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                	detail = 12;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(cubic.getPointAtT(amt));
                	}
                	lastX = ps[4];
                	lastY = ps[5];
                    break;
                case PathIterator.SEG_CLOSE:
                	points.add(lastPoint.copy());
                	lastX = lastPoint.x;
                	lastY = lastPoint.y;
                	break;
            }
        	pi.next();
        }
		return points;
	}
	
	public List<SmartPoint> getSmartPoints() { //Line ends become angle points, curves are sampled into curve points
		List<SmartPoint> points = new ArrayList<>();
		PathIterator pi = path.getPathIterator(null);
		SmartPoint lastPoint = null;
        float[] ps = new float[6];
        float lastX = 0, lastY = 0;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	// The third argument is 0 for moves, line ends and close points and 1 for
                	// sampled curve points; quads give 2 samples at t 0.5 and 1, cubics 4 at
                	// quarter steps.
                	lastPoint = new SmartPoint(ps[0], ps[1], 0);
                	points.add(lastPoint.copy());
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_LINETO:
                	Line line = new Line(lastX, lastY, ps[0], ps[1]);
                	int detail = 2;
                	points.add(new SmartPoint(ps[0], ps[1], 0));
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_QUADTO:
                	QuadraticBezier quad = new QuadraticBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3]);
                	detail = 2;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		com.dalvetec.infinitestudio.geometry.Point point = quad.getPointAtT(amt);
                		points.add(new SmartPoint(point.x, point.y, 1));
                	}
                	lastX = ps[2];
                	lastY = ps[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                	CubicBezier cubic = new CubicBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                	detail = 4;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		com.dalvetec.infinitestudio.geometry.Point point = cubic.getPointAtT(amt);
                		points.add(new SmartPoint(point.x, point.y, 1));
                	}
                	lastX = ps[4];
                	lastY = ps[5];
                    break;
                case PathIterator.SEG_CLOSE:
                	points.add(lastPoint.copy());
                	lastX = lastPoint.x;
                	lastY = lastPoint.y;
                	break;
            }
        	pi.next();
        }
		return points;
	}
	
	/**
	 * Samples every line, quad and cubic at num equal parameter steps, ending on each segment's
	 * end point; num 0 or below adds only move and close points.
	 */
	public List<Point> getCutPoints(int num) {
		List<Point> points = new ArrayList<>();
		PathIterator pi = path.getPathIterator(null);
		Point lastPoint = null;
        float[] ps = new float[6];
        float lastX = 0, lastY = 0;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	lastPoint = new Point(ps[0], ps[1]);
                	points.add(lastPoint.copy());
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_LINETO:
                	Line line = new Line(lastX, lastY, ps[0], ps[1]);
                	int detail = num;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(line.getPointAtT(amt));
                	}
                	lastX = ps[0];
                	lastY = ps[1];
                    break;
                case PathIterator.SEG_QUADTO:
                	QuadraticBezier quadratic = new QuadraticBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3]);
                	detail = num;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(quadratic.getPointAtT(amt));
                	}
                	lastX = ps[2];
                	lastY = ps[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                	CubicBezier cubic = new CubicBezier(lastX, lastY, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5]);
                	detail = num;
                	for(int i = 1; i <= detail; i++) {
                		float amt = (float) i / (float) detail;
                		points.add(cubic.getPointAtT(amt));
                	}
                	lastX = ps[4];
                	lastY = ps[5];
                    break;
                case PathIterator.SEG_CLOSE:
                	points.add(lastPoint.copy());
                	lastX = lastPoint.x;
                	lastY = lastPoint.y;
                	break;
            }
        	pi.next();
        }
		return points;
	}
	
	public boolean canClose() { //True if the last subpath is still open
		PathIterator pi = path.getPathIterator(null);
        float[] ps = new float[6];
        // A move sets the flag and a close clears it, while other segment types leave it as is, so
        // an empty mirror gives false.
        boolean canClose = false;
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                	canClose = true;
                	break;
                case PathIterator.SEG_CLOSE:
                	canClose = false;
                	break;
            }
        	pi.next();
        }
		return canClose;
	}
	
	/**
	 * True if the mirror contains a close anywhere, not only at its end. Otherwise it is true when
	 * the first and last points are exactly equal, so a shape ending within rounding of its start
	 * counts as open.
	 */
	public boolean isClosed() {
		PathIterator pi = path.getPathIterator(null);
        float[] ps = new float[6];
        while(!pi.isDone()) {
        	int type = pi.currentSegment(ps);
            switch (type)
            {
                case PathIterator.SEG_CLOSE:
                	return true;
            }
        	pi.next();
        }
		Point last = getLastPoint();
		Point start = getStartPoint();
		boolean closed = false;
		if(last != null && start != null) {
			closed = last.x == start.x && last.y == start.y;
		}
		return closed;
	}
	
	/**
	 * Returns the CCW subpaths together with each non-CCW subpath whose end point lies inside
	 * another non-CCW subpath; getOuterPaths returns the remaining non-CCW ones. Each pair is
	 * tested once, checking p1 around p2 before p2 around p1.
	 */
	public List<APath> getInnerPaths() {
		List<APath> paths = getPaths();
		List<APath> inner = new ArrayList<>();
		List<APath> outer = new ArrayList<>();
		for(APath path : paths) {
			if(path.isCCW()) outer.add(path);
			else inner.add(path);
		}
		List<APath> embedded = new ArrayList<>();
		for(int i = 0; i < inner.size()-1; i++) {
			for(int j = i+1; j < inner.size(); j++) {
				APath p1 = inner.get(i);
				APath p2 = inner.get(j);
				Point2D d1 = p1.getPath2D().getCurrentPoint();
				Point2D d2 = p2.getPath2D().getCurrentPoint();
				if(p1.contains((float) d2.getX(), (float) d2.getY())) {
					embedded.add(p2);
				}else if(p2.contains((float) d1.getX(), (float) d1.getY())) {
					embedded.add(p1);
				}
			}
		}
		for(APath p : embedded) {
			inner.remove(p);
			outer.add(p);
		}
		return outer;
	}
	
	/**
	 * Uses the same classification as getInnerPaths but returns the non-CCW subpaths not found
	 * inside another non-CCW subpath by that end-point test.
	 */
	public List<APath> getOuterPaths() {
		List<APath> paths = getPaths();
		List<APath> inner = new ArrayList<>();
		List<APath> outer = new ArrayList<>();
		for(APath path : paths) {
			if(path.isCCW()) outer.add(path);
			else inner.add(path);
		}
		List<APath> embedded = new ArrayList<>();
		for(int i = 0; i < inner.size()-1; i++) {
			for(int j = i+1; j < inner.size(); j++) {
				APath p1 = inner.get(i);
				APath p2 = inner.get(j);
				Point2D d1 = p1.getPath2D().getCurrentPoint();
				Point2D d2 = p2.getPath2D().getCurrentPoint();
				if(p1.contains((float) d2.getX(), (float) d2.getY())) {
					embedded.add(p2);
				}else if(p2.contains((float) d1.getX(), (float) d1.getY())) {
					embedded.add(p1);
				}
			}
		}
		for(APath p : embedded) {
			inner.remove(p);
			outer.add(p);
		}
		return inner;
	}
	
	/**
	 * Replaces this mirror with the outline of its Area, then returns a new APath that adopts the
	 * very same Path2D object, so the two share one mirror afterwards.
	 */
	public APath getBoundaryPath() {
		Area area = new Area(path);
		path = new Path2D.Float();
		path.append(area.getPathIterator(null), false);
		APath p = new APath();
		p.set(path);
		return p;
	}
	
	/**
	 * Performs the same replacement as getBoundaryPath, but this path adopts the result itself and
	 * rebuilds its Android side; returns the Area used.
	 */
	public Area convertToArea() {
		Area area = new Area(path);
		path = new Path2D.Float();
		path.append(area.getPathIterator(null), false);
		set(path);
		return area;
	}
	
	/**
	 * Rebuilds the mirror without near-zero segments, using a tolerance of 0.1% of the larger
	 * bounds side, e.g. 0.2 for a 200 by 50 path. A line is kept only if its end lies farther than
	 * that from the last kept point, and a quad or cubic is dropped only when all its points lie
	 * within it. Because distances run from the last kept point, a run of tiny segments is dropped
	 * until their ends drift past the tolerance.
	 */
	@SuppressWarnings("unchecked")
	public void cleanUp() {
		List<Curve> curves = (List<Curve>) getPath2D().getCurves();
		Path2D newPath = new Path2D.Float();
		RectF r = new RectF();
		computeBounds(r, false);
		float dist = 0.001f * Math.max(r.width(), r.height());
		float lastX = 0, lastY = 0;
		int skipped = 0;
		for(int i = 0; i < curves.size(); i++) {
			Curve c = curves.get(i);
			double[] coords = new double[6];
			c.getSegment(coords);
			switch(c.getOrder()) {
			case 0:
				newPath.moveTo(coords[0], coords[1]);
				lastX = (float) coords[0];
				lastY = (float) coords[1];
				break;
			case 1:
				if(Line.dist(lastX, lastY, (float) coords[0], (float) coords[1]) > dist) {
					newPath.lineTo(coords[0], coords[1]);
					lastX = (float) coords[0];
					lastY = (float) coords[1];
				}else skipped++;
				break;
			case 2:
				if(!(Line.dist(lastX, lastY, (float) coords[0], (float) coords[1]) > dist) && 
						!(Line.dist(lastX, lastY, (float) coords[2], (float) coords[3]) > dist)) {
					skipped++;
					continue;
				}
				newPath.quadTo(coords[0], coords[1], coords[2], coords[3]);
				lastX = (float) coords[2];
				lastY = (float) coords[3];
				break;
			case 3:
				if(!(Line.dist(lastX, lastY, (float) coords[0], (float) coords[1]) > dist) && 
					!(Line.dist(lastX, lastY, (float) coords[2], (float) coords[3]) > dist) &&
					!(Line.dist(lastX, lastY, (float) coords[4], (float) coords[5]) > dist)) {
					skipped++;
					continue;
				}
				newPath.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				lastX = (float) coords[4];
				lastY = (float) coords[5];
				break;
			}
		}
		// When nothing was dropped, neither the mirror nor the Android side is touched.
		if(skipped > 0) {
			Debugger.print("Clean up - skipped = " + skipped);
			set(newPath);
		}
	}
	
	/**
	 * Counts the mirror segments n, simplifies into a new path with argument 1, and returns 1
	 * minus the simplified path's getPoints count over n; 20 segments simplifying to 5 points give
	 * 0.75. An empty mirror returns 0 before the simplifier runs.
	 */
	public float calculateComplexity() {
		PathIterator pi = path.getPathIterator(null);
		float total = 0;
		while (!pi.isDone()) {
		    total++;
		  pi.next();
		}
		if(total == 0) return 0;
		APath simplified = new APath();
		new PathSimplifier().simplify(this, simplified, 1);
		return 1 - (simplified.getPoints().size() / total);
	}
	
	/**
	 * Orientation comes from the mirror; isCW is its negation, so any path that isCCW rejects
	 * counts as clockwise.
	 */
	public boolean isCCW() {
		return path.isCCW();
	}
	
	public boolean isCW() {
		return ! isCCW();
	}
}
