/*
 * Replaces a stretch of one subpath with a single cubic curve. A long press picks the subpath and
 * the start snap, and moves then snap the end point onto that same subpath. Once a curve exists, a
 * later press near either end point or either control handle grabs it. Moves then re-snap that end
 * or slide that handle along its tangent. updateSmoothSegment derives the curve from the two snap
 * parameters and the fillet ratios, and both draw and getPath(true) rebuild it before using it.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class SmoothEdit extends PathEditor {

	/**
	 * Each ratio sets a handle's length as a fraction of half the chord. With a chord of 100 and a
	 * ratio of .5, the handle is 25 long.
	 */
	private float minFillet = .5f, maxFillet = .5f;
	PathSnap.SnapResult selectedResult, nextResult;
	/**
	 * These are copies of the snap positions taken at press time and serve only as grab targets.
	 * adjust holds one of the four candidates and is matched by identity.
	 */
	private Point minPoint, maxPoint;
	List<APath> paths = new ArrayList<APath>();
	/**
	 * min, max, the two angles, distance and both controls are written only by
	 * updateSmoothSegment. onMove relies on the values from the most recent draw.
	 */
	private Point min;
	private Point max;
	private float distance;
	private Point control1;
	private Point control2;
	private float minAngle;
	private float maxAngle;
	private APath smoothSegment = new APath();
	
	
	@Override
	public void set(APath path) {
		super.set(path);
		paths = path.getPaths();
	}
	
	@Override
	public void onDown(float xc, float yc) {
		
	}

	@Override
	public void onMove(float xc, float yc) {
		if(selectedResult != null) {
			Point point = new Point(xc, yc);
			if(adjust != null) {
				// The grabbed handle stays on its tangent line from min. The touch is projected
				// onto that line along the perpendicular, at minAngle plus π/2, and the 100000
				// length makes the perpendicular effectively unbounded.
				if(adjust == control1) {
					Line line1 = new Line(min, control1);
					Point line2Endpoint = Line.project(point, 100000, (float)(minAngle + Math.PI/2));
					Line line2 = new Line(point, line2Endpoint);
					Point intersection = line1.intersectsAt(line2);

					// This is the inverse of the handle-length formula in updateSmoothSegment.
					// With a chord of 100 and the intersection 30 from min, minFillet becomes 0.6.
					minFillet = Line.dist(min.x, min.y, intersection.x, intersection.y)/(distance*.5f);

					control1.x = intersection.x;
					control1.y = intersection.y;
				} else if(adjust == control2) {
					Line line1 = new Line(max, control2);
					Point line2Endpoint = Line.project(point, 100000, (float)(maxAngle + Math.PI/2));
					Line line2 = new Line(point, line2Endpoint);
					Point intersection = line1.intersectsAt(line2);

					maxFillet = Line.dist(max.x, max.y, intersection.x, intersection.y)/(distance*.5f);

					control2.x = intersection.x;
					control2.y = intersection.y;
				} else if(adjust == minPoint) {
					// Dragging an end point re-snaps it on the same subpath, and it stays where it
					// was if no snap is found.
					PathSnap.SnapResult r = PathSnap.findSnapResult(xc, yc, selectedResult.path);
					if(r != null) selectedResult = r;
				} else if(adjust == maxPoint) {
					PathSnap.SnapResult r = PathSnap.findSnapResult(xc, yc, selectedResult.path);
					if(r != null) nextResult = r;
				}
			} else {
				// When nothing is grabbed, a move drags the end snap.
				PathSnap.SnapResult r = PathSnap.findSnapResult(xc, yc, selectedResult.path);
				if(r != null) nextResult = r;
			}
		}
	}

	@Override
	public void onUp() {
		
	}
	
	@Override
	public void onShowPressed(float xc, float yc) {
		destroy();

		if(selectedResult != null && nextResult != null) {
			minPoint = new Point(selectedResult.x, selectedResult.y);
			maxPoint = new Point(nextResult.x, nextResult.y);
			adjust = null;
			float touchSize = GuideLines.TOUCH_SIZE;
			float zoom = Camera.getGlobalZoom();

			// Handles can only be hit once a curve has been computed. The nearest candidate within
			// touchSize/zoom wins, and because the comparison is strict, a tie keeps the one
			// listed earlier.
			if(control1 != null && control2 != null) {
				List<Point> points = new ArrayList<Point>();
				points.add(control1);
				points.add(control2);
				points.add(minPoint);
				points.add(maxPoint);

				float dist = touchSize/zoom;
				for(Point nextPoint : points) {
					float d = UsefulMethods.dist(nextPoint.x, nextPoint.y, xc, yc);
					if(d < dist) {
						dist = d;
						adjust = nextPoint;
					}
				}
			}

			// A grab keeps the current curve. A press anywhere else falls through and starts a new
			// selection.
			if(adjust != null) return;
		}


		// A new selection resets both ratios to .5 and clears the end. The old controls are
		// recomputed because adjust is now null.
		selectedResult = PathSnap.findSnapPath(xc, yc, paths);
		minFillet = .5f;
		maxFillet = .5f;
		nextResult =null;
	}

	@Override
	public void draw(Canvas canvas) {
		Matrix globalMatrix = Camera.globalMatrix;
		if(selectedResult != null && nextResult != null) {
			// Rebuilt on every frame so the preview follows the latest snaps and ratios.
			updateSmoothSegment();

			APath ghost = new APath();
			ghost.set(smoothSegment);
			ghost.transform(globalMatrix);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Colors.HOLO_ORANGE);
			SafePathRenderer.drawPath(canvas, ghost, paint);

			Point point1 = new Point(selectedResult.x, selectedResult.y);
			Point point2 = new Point(nextResult.x, nextResult.y);
			Point m = min.copy();
			Point ma = max.copy();
			Point c1 = control1.copy();
			Point c2 = control2.copy();

			point1.transform(globalMatrix);
			point2.transform(globalMatrix);
			m.transform(globalMatrix);
			ma.transform(globalMatrix);
			c1.transform(globalMatrix);
			c2.transform(globalMatrix);

			RenderManager.drawLine(canvas, m.x, m.y, c1.x, c1.y, Color.GRAY, 1f/Camera.getGlobalZoom());
			RenderManager.drawLine(canvas, ma.x, ma.y, c2.x, c2.y, Color.GRAY, 1f/Camera.getGlobalZoom());
			RenderManager.drawPoint(canvas, point1.x, point1.y, ThemeManager.getHighlightColor(), 1f);
			RenderManager.drawPoint(canvas, point2.x, point2.y, ThemeManager.getHighlightColor(), 1f);
			RenderManager.drawPoint(canvas, c1.x, c1.y, Color.GRAY, 1f);
			RenderManager.drawPoint(canvas, c2.x, c2.y, Color.GRAY, 1f);
		}
	}

	@Override
	public void transform(Matrix matrix) {
		
	}

	@Override
	public APath getPath(boolean apply) {
		// When apply is false, the unmodified source is returned.
		if(!apply) return path;
		APath result = new APath();

		for(APath set: paths) {
			if(selectedResult != null && set == selectedResult.path) {
				APath reshapedSet = new APath();
				reshapedSet.set(set);
				if(selectedResult != null && nextResult != null) {
					updateSmoothSegment();

					// The segment runs from selectedResult to nextResult, which matches the
					// argument order given to replace.
					reshapedSet.replace(selectedResult.t, nextResult.t, smoothSegment);
				}
				result.addPath(reshapedSet);
			}
			else {
				result.addPath(set);
			}
		}
		return result;
	}

	@Override
	public SmoothEdit copy() {
		SmoothEdit copy = new SmoothEdit();
		copy.set(path);
		return copy;
	}

	private void updateSmoothSegment() {
		// The snaps are ordered by t so that min is always the lower-t end. Positions and tangents
		// come from PathMeasure at t times the length; for example, t .25 on a length of 200 gives
		// 50.
		boolean reverse = selectedResult.t > nextResult.t;
		PathSnap.SnapResult r1 = selectedResult;
		PathSnap.SnapResult r2 = nextResult;
		if(reverse) {
			r1 = nextResult;
			r2 = selectedResult;
		}

		float[] pos = new float[2];
		float[] tan = new float[2];
		PathMeasure pm = new PathMeasure(r1.path, false);

		float length = pm.getLength();
		float dist = r1.t * length;
		pm.getPosTan(dist, pos, tan);
		min = new Point(pos[0],pos[1]);
		minAngle = (float) Math.atan2(tan[1], tan[0]);

		pm.getPosTan(r2.t * length, pos, tan);
		max = new Point(pos[0],pos[1]);
		// Adding π turns the tangent around, so the max handle points back along the path toward
		// min.
		maxAngle = (float) (Math.atan2(tan[1], tan[0]) + Math.PI);

		distance = Line.dist(min.x, min.y, max.x, max.y);

		// A handle that is being dragged keeps the position onMove gave it, while the other handle
		// is projected again from its ratio.
		if(adjust == null || adjust != control1) control1 = Line.project(min, distance * minFillet * .5f, minAngle);
		if(adjust == null || adjust != control2) control2 = Line.project(max, distance * maxFillet * .5f, maxAngle);

		smoothSegment = new APath();
		smoothSegment.moveTo(min.x, min.y);
		smoothSegment.cubicTo(control1.x, control1.y, control2.x, control2.y, max.x, max.y);

		if(reverse) {
			// Reversing restores the direction from selectedResult to nextResult that getPath's
			// replace call expects.
			smoothSegment.reverse();
		}
	}
}
