/*
 * Interactive editor for a vector path on a canvas. set turns an APath into a list of Knot
 * anchors, each an anchor with optional left and right handles. The touch callbacks onDown, onMove
 * and onUp hit-test and drag those points, and getPath rebuilds a path from the knots only when
 * something has changed. A press grabs, in order of priority, a floating option button, a point, a
 * handle line, or a spot on the curve to split. A tap without a drag opens the option buttons for
 * that point instead of moving it. Paths with several subpaths get one child PathEdit each:
 * onMove, onUp, destroy, draw and getPath forward to the children, while onDown hit-tests across
 * all of them.
 */
package com.dalvetec.design.editors;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathIterator;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.geom.PathSnap.SnapResult;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.CubicBezier;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class PathEdit extends PathEditor {
	
	/**
	 * Child editors, one per subpath, when set received a compound path; null otherwise, and then
	 * this instance edits its own objects.
	 */
	private List<PathEdit> editors;
	
	public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE;
	/**
	 * Size factor for handle dots relative to anchors; it is divided by the zoom when drawn, so
	 * dots keep a fixed on-screen size.
	 */
	private static final float CONTROL_POINT_SIZE = 0.8F;
	
	/**
	 * Press position; onMove measures the whole drag from here, not from the previous move event.
	 */
	private float downX, downY, prevX, prevY;
	/**
	 * After set this holds only Knot instances in path order; PathObject neighbour lookups index
	 * into this list.
	 */
	private List<PathObject> objects = new ArrayList<PathEdit.PathObject>();
	/**
	 * Copy of the grabbed object taken at press, or right after a deferred split. onMove resets
	 * the object to it before applying the total drag, so snapping and rounding never pile up
	 * across events.
	 */
	private PathObject startObject;
	/**
	 * rebuild marks the cached path stale; closed makes neighbour lookups wrap around and getPath
	 * close the path; move becomes true once the press turns into a drag.
	 */
	private boolean rebuild = true, closed, move = false;

	/**
	 * Cached result of getPath, returned as the same instance between rebuilds.
	 */
	private APath path = new APath();
	
	/**
	 * Buttons that are fully shown and can be pressed; buttons still fading in or out live in
	 * animatingOptions and are drawn but never hit-tested.
	 */
	private List<PointOption> options = new ArrayList<PathEdit.PointOption>();
	private List<PointOption> animatingOptions = new ArrayList<PathEdit.PointOption>();
	/**
	 * Shared by all editors and loaded by the first constructor call only.
	 */
	private static Drawable deleteDrawable, leftDrawable, rightDrawable, lockDrawable, unlockDrawable;
	
	public PathEdit() {
		// Each icon is tinted white and given bounds centred on the origin, reaching half a touch
		// size each way.
		if(deleteDrawable == null) {
			int size = (int)(GuideLines.TOUCH_SIZE / 2.0F);
			deleteDrawable = Main.res.getDrawable(R.drawable.cancel);
			deleteDrawable.setBounds(-size, -size, size, size);
			deleteDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(lockDrawable == null) {
			int size = (int)(GuideLines.TOUCH_SIZE / 2.0F);
			lockDrawable = Main.res.getDrawable(R.drawable.lock);
			lockDrawable.setBounds(-size, -size, size, size);
			lockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(unlockDrawable == null) {
			int size = (int)(GuideLines.TOUCH_SIZE / 2.0F);
			unlockDrawable = Main.res.getDrawable(R.drawable.lock_outline);
			unlockDrawable.setBounds(-size, -size, size, size);
			unlockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(leftDrawable == null) {
			int size = (int)(GuideLines.TOUCH_SIZE / 2.0F);
			leftDrawable = Main.res.getDrawable(R.drawable.left_control);
			leftDrawable.setBounds(-size, -size, size, size);
			leftDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(rightDrawable == null) {
			int size = (int)(GuideLines.TOUCH_SIZE / 2.0F);
			rightDrawable = Main.res.getDrawable(R.drawable.right_control);
			rightDrawable.setBounds(-size, -size, size, size);
			rightDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
	}
	
	/**
	 * Rebuilds the editable model from a path in two passes. First every segment becomes a MoveTo
	 * or a CubicTo, with lines, quads and the closing segment converted to equivalent cubics. Then
	 * each adjacent pair merges into a Knot whose anchor is their shared end point. Example:
	 * moveTo P, cubicTo A B C gives Knot(P,P,A) with no left handle, then Knot(B,C,C) with no
	 * right handle.
	 */
	@Override
	public void set(APath path) {
	
		// check for compound
		List<APath> paths = path.getPaths();
		// A compound path is handed to child editors, and this instance then keeps no objects of
		// its own.
		if(paths.size() > 1) {
			editors = new ArrayList<PathEdit>();
			for(APath p : paths) {
				PathEdit edit = new PathEdit();
				edit.set(p);
				editors.add(edit);
			}
			return;
		}
		else {
			editors = null;
		}
	
		super.set(path);
		objects.clear();
		
		// The switch cases are the iterator's segment types; prev tracks the pen position, because
		// line and quad segments need their start point to become a cubic.
		PathIterator it = path.getPath2D().getPathIterator(null);
		PathObject object = null;
		Point prev = new Point();
		MoveTo start = null;
		while(!it.isDone()) {
			float[] coords = new float[6];
			switch (it.currentSegment(coords)) {
			case 0: // move to
				start = new MoveTo(coords[0], coords[1]);
				object = start;
				prev.set(coords[0], coords[1]);
				break;
			case 1: { // line to
				Line line = new Line(prev.x, prev.y, coords[0], coords[1]);
				CubicBezier bezier = new CubicBezier(line);
				object = new CubicTo(bezier.x2, bezier.y2, bezier.x3, bezier.y3, bezier.x4, bezier.y4);
				prev.set(coords[0], coords[1]);
				break;
			}
			case 2: { // quad to
				QuadraticBezier quad = new QuadraticBezier(prev.x, prev.y, coords[0], coords[1], coords[2], coords[3]);
				CubicBezier bezier = new CubicBezier(quad);
				object = new CubicTo(bezier.x2, bezier.y2, bezier.x3, bezier.y3, bezier.x4, bezier.y4);
				prev.set(coords[2], coords[3]);
				break;
			}
			case 3: { // cubic to
				object = new CubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				prev.set(coords[4], coords[5]);
				break;
			}
			case 4: { // close
				// The closing segment becomes a straight cubic back to the last move-to point and
				// marks the whole editor closed.
				Line line = new Line(prev.x, prev.y, start.p.x, start.p.y);
				CubicBezier bezier = new CubicBezier(line);
				object = new CubicTo(bezier.x2, bezier.y2, bezier.x3, bezier.y3, bezier.x4, bezier.y4);
				prev.set(start.p);
				closed = true;
				break;
			}
			default:
				object = null;
				break;
			}
			
			if(object != null) {
				objects.add(object);
			}
			
			it.next();
		}
		
		// Each knot takes its left handle and anchor from the last two points of one object and
		// its right handle from the first point of the next; the final object gets a knot with no
		// right handle.
		PathObject previous = null;
		List<PathObject> copy = new ArrayList<PathEdit.PathObject>();
		for(PathObject o : objects) {
			if(previous != null) {
				Knot knot = createKnot(previous, o);
				copy.add(knot);
			}
			previous = o;
		}
		if(previous != null) {
			Knot knot = createKnot(previous, null);
			copy.add(knot);
		}
		objects = copy;
	}
	
	/**
	 * When before has one point only (a MoveTo), the left handle equals the anchor, which the Knot
	 * constructor reads as no left handle; with after null, the right handle likewise equals the
	 * anchor.
	 */
	private Knot createKnot(PathObject before, PathObject after) {
		Point[] previous = before.getPoints();
		if(after == null) {
			Point end = previous[previous.length-1];
			Point control = end;
			if(previous.length > 1) {
				control = previous[previous.length-2];
			}
			return new Knot(control.x, control.y, end.x, end.y, end.x, end.y);
		}
		Point[] next = after.getPoints();
		Point end = previous[previous.length-1];
		Point left = end;
		if(previous.length > 1) {
			left = previous[previous.length-2];
		}
		Point right = next[0];
		return new Knot(left.x, left.y, end.x, end.y, right.x, right.y);
	}
	
	/**
	 * What the current press grabbed: a PathObject or a PointOption; null between gestures.
	 */
	private Object adjust;
	/**
	 * The grabbed point itself, compared by identity with an object's fields to tell which handle
	 * or anchor moves.
	 */
	private Point adjustPoint;
	/**
	 * Press position on a curve, held until the press becomes a drag or a tap, when the curve is
	 * split there.
	 */
	private Point addPoint;
	
	/**
	 * Hit-tests a press in four phases and stops at the first that grabs something within a
	 * zoom-scaled touch size: option buttons, then points, then handle lines, then the curve
	 * itself. The single-slot arrays are out-parameters shared by every child editor, so the
	 * winner may belong to any subpath, and its grab is written into that child's fields.
	 */
	@Override
	public void onDown(float x, float y) {
		
		// Touch size is in screen pixels; dividing by zoom converts it to path units, so at zoom 2
		// the reach in path units halves.
		float touchSize = TOUCH_SIZE / Camera.getGlobalZoom();
		
		PathEditor[] editors = new PathEditor[1];
		Object[] objects = new Object[1];
		Point[] points = new Point[1];
		float[] distance = new float[1];
		
		PathEdit closest = null;
		
		// First test if touched an options control point
		List<PathEdit> editorList = this.editors != null ? this.editors : new ArrayList<PathEdit>();
		if(this.editors == null) {
			editorList.add(this);
		}
		
		// Clearing every editor first means only the winner ends up holding a grab.
		for (PathEdit edit : editorList) { // Reset any adjustment in all
			edit.destroy();
			edit.move = false;
		}
		// The out-arrays are never reset between phases, so a later phase only replaces the result
		// when it finds something nearer than the best candidate so far.
		for (PathEdit edit : editorList) { // Testing any options
			edit.getClosestOption(x, y, editors, objects, points, distance);
		}
		closest = (PathEdit)editors[0];
		if(objects[0] != null && distance[0] < touchSize) {
			// The option's onDown may replace adjust and adjustPoint itself; the handle-restore
			// buttons do so to grab the handle they create.
			closest.adjust = objects[0];
			closest.adjustPoint = points[0];
			((PointOption)closest.adjust).onDown(x, y);
		}
		
		// Next look at points
		if(closest == null || closest.adjust == null) {
			// A press anywhere other than an option button hides the open buttons.
			for (PathEdit edit : editorList) { // Dismiss options in all
				edit.dismissPointOptions();
			}
			for (PathEdit edit : editorList) { // Testing any points
				edit.getClosestPoint(x, y, editors, objects, points, distance);
			}
			closest = (PathEdit)editors[0];
			if(objects[0] != null && distance[0] < touchSize) {
				closest.adjust = objects[0];
				closest.adjustPoint = points[0];
			}
		}
		
		// Next look at lines
		if(closest == null || closest.adjust == null) {
			for (PathEdit edit : editorList) { // Testing any lines
				edit.getClosestLine(x, y, editors, objects, points, distance);
			}
			closest = (PathEdit)editors[0];
			if(objects[0] != null && distance[0] < touchSize) {
				closest.adjust = objects[0];
				closest.adjustPoint = points[0];
			}
		}
		
		// An object offering no options for the touched point starts dragging at once, without the
		// hold threshold.
		if(closest != null && closest.adjust != null && closest.adjust instanceof PathObject) {
			if(((PathObject)closest.adjust).getOptions(closest.adjustPoint) == null){
				closest.move = true;
			}
		}
		
		// Next test for closest distance to curve; could be new point
		if(closest == null || closest.adjust == null) {
			// Only objects reporting a non-negative distance count; the split itself waits for the
			// drag to start or for the release.
			for (PathEdit edit : editorList) { 
				edit.getClosestSplit(x, y, editors, objects, distance);
			}
			closest = (PathEdit)editors[0];
			if(objects[0] != null && distance[0] < touchSize) {
				closest.adjust = objects[0];
				closest.addPoint = new Point(x, y);
			}
		}
		if(closest != null && closest.adjust != null && closest.adjust instanceof PathObject) {
			// Snapshot taken after any option handler ran, so it already holds a handle the
			// handler just created.
			closest.startObject = ((PathObject)closest.adjust).copy();
		}
		if(closest != null) {
			closest.prevX = x;
			closest.prevY = y;
			closest.downX = x;
			closest.downY = y;
		}
	}
	
	/**
	 * A PointOption is itself a Point, so it is stored both as the grabbed object and as the
	 * grabbed point.
	 */
	private void getClosestOption(float x, float y, PathEditor[] editor, Object[] object, Point[] point, float[] distance) {
		for(PointOption option : options) {
			Point p = option.getPoint();
			float dist = UsefulMethods.dist(x, y, p.x, p.y);
			if(point[0] == null || dist < distance[0]) {
				editor[0] = this;
				object[0] = option;
				point[0] = option;
				distance[0] = dist;
			}
		}
	}
	
	/**
	 * Strict less-than keeps the first point found on a tie, so with getPoints order a Knot's
	 * handles win over its anchor at equal distance.
	 */
	private void getClosestPoint(float x, float y, PathEditor[] editor, Object[] object, Point[] point, float[] distance) {
		for(PathObject o : objects) {
			Point[] points = o.getPoints();
			if(points == null) continue;
			for(Point p : points) {
				float dist = UsefulMethods.dist(x, y, p.x, p.y);
				if(point[0] == null || dist < distance[0]) {
					editor[0] = this;
					object[0] = o;
					point[0] = p;
					distance[0] = dist;
				}
			}
		}
	}
	
	/**
	 * Measures the distance to each active handle segment of a knot and on a hit grabs the handle
	 * end, so a handle can be caught by its line as well as by its dot.
	 */
	private void getClosestLine(float x, float y, PathEditor[] editor, Object[] object, Point[] point, float[] distance) {
		Point p = new Point(x, y);
		for(PathObject o : objects) {
			if(o instanceof Knot) {
				Knot knot = (Knot)o;
				if(knot.considerLeft) {
					APath line = new APath();
					line.moveTo(knot.pa.x, knot.pa.y);
					line.lineTo(knot.pb.x, knot.pb.y);
					SnapResult snap = PathSnap.findSnapResult(p.x, p.y, line);
					if(snap != null) {
						float dist = snap.distance;
						if(point[0] == null || dist < distance[0]) {
							editor[0] = this;
							object[0] = o;
							point[0] = knot.pa;
							distance[0] = dist;
						}
					}
				}
				if(knot.considerRight) {
					APath line = new APath();
					line.moveTo(knot.pb.x, knot.pb.y);
					line.lineTo(knot.pc.x, knot.pc.y);
					SnapResult snap = PathSnap.findSnapResult(p.x, p.y, line);
					if(snap != null) {
						float dist = snap.distance;
						if(point[0] == null || dist < distance[0]) {
							editor[0] = this;
							object[0] = o;
							point[0] = knot.pc;
							distance[0] = dist;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Elements returning -1, such as a first knot with no left neighbour, are skipped by the dist
	 * >= 0 test.
	 */
	private void getClosestSplit(float x, float y, PathEditor[] editor, Object[] object, float[] distance) {
		for(PathObject object2 : objects) {
			float dist = object2.getClosestDistance(x, y);
			if(dist >= 0 && (object[0] == null || dist < distance[0])) {
				editor[0] = this;
				distance[0] = dist;
				object[0] = object2;
			}
		}
	}
	
	/**
	 * Drags the grabbed point. Movement is accepted only once the finger leaves a hold radius of
	 * half a touch size around the press, so a tap is not taken as a drag. Each event resets the
	 * object from startObject and applies the full offset from the press: a press at (10,10)
	 * followed by moves to (14,10) and (18,10) applies dx 4, then dx 8, to the same snapshot.
	 */
	@Override
	public void onMove(float x, float y) {
		if(editors != null) {
			for(PathEdit edit : editors) {
				edit.onMove(x, y);
			}
			rebuild = true;
			return;
		}
		if(adjust == null) return;
		
		float holdWidth = TOUCH_SIZE * 0.5F / Camera.getGlobalZoom();
		
		if(!move) {
			move = UsefulMethods.dist(downX, downY, x, y) > holdWidth;
			// The press was on a curve. It is split at the press point now; Knot.split also
			// re-points adjust to the new knot, so the snapshot is taken again from the new grab.
			if(move && addPoint != null) {
				((PathObject)adjust).split(addPoint);
				addPoint = null;
				startObject = ((PathObject)adjust).copy();
			}
		}
		if(move && adjust != null && adjust instanceof PathObject) {
			float dx = x - downX, dy = y - downY;
			PathObject object = (PathObject)adjust;
			object.set(startObject);
			object.move(adjustPoint, dx, dy);
			rebuild = true;
		}
		
		this.prevX = x;
		this.prevY = y;
	}

	/**
	 * Ends a gesture. A release without a drag is a tap: on a curve it inserts a knot, on a point
	 * it opens that point's option buttons, and on a button it runs the button's action. After a
	 * drag nothing more happens, so sliding off a button before release cancels it.
	 */
	@Override
	public void onUp() {
		if(editors != null) {
			for(PathEdit edit : editors) {
				edit.onUp();
			}
			return;
		}
		
		if(adjust != null && !move) {
			if(adjust instanceof PathObject) {
				if(addPoint != null) {
					((PathObject)adjust).split(addPoint);
					addPoint = null;
				}
				else {
					List<PointOption> opts = ((PathObject)adjust).getOptions(adjustPoint);
					if(opts != null) {
						// Buttons grow from 20% to full size and fade in over 360 ms; they join
						// options, and so become pressable, only when the animation ends.
						for(final PointOption opt : opts) {
							animatingOptions.add(opt);
							
							ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
							animator.setDuration(360);
							animator.setInterpolator(new DecelerateInterpolator(4F));
							animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									// Halfway through, v 0.5 gives scale 0.6 and alpha 0.5; a
									// message is posted through Main.handler on every frame.
									float v = (Float)animation.getAnimatedValue();
									opt.scale = 0.2F + (0.8F * v);
									opt.alpha = v;
									Main.handler.sendEmptyMessage(2);
								}
							});
							animator.addListener(new Animator.AnimatorListener() {
								@Override public void onAnimationStart(Animator arg0) {}
								@Override public void onAnimationRepeat(Animator arg0) {}
								@Override public void onAnimationCancel(Animator arg0) {}
								@Override
								public void onAnimationEnd(Animator arg0) {
									animatingOptions.remove(opt);
									options.add(opt);
								}
							});
							animator.start();
						}
					}
				}
			}
			else {
				((PointOption)adjust).onUp();
			}
		}
		
		// The grab always ends with the gesture, while the object stays where the drag left it.
		adjust = null;
		adjustPoint = null;
		addPoint = null;
	}

	/**
	 * Clears any grab here and in every child without changing the shapes.
	 */
	@Override
	public void destroy() {
		adjust = null;
		adjustPoint = null;
		addPoint = null;
		if(editors != null) {
			for(PathEdit edit : editors) {edit.destroy();}
		}
	}

	/**
	 * Empties options at once, so the buttons stop responding immediately, while a 200 ms fade
	 * keeps drawing them from animatingOptions until it finishes.
	 */
	private void dismissPointOptions() {
		for(final PointOption opt : options) {
			animatingOptions.add(opt);
			
			ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator(2F));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float v = (Float)animation.getAnimatedValue();
					opt.alpha = 1F - v;
					Main.handler.sendEmptyMessage(2);
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator arg0) {}
				@Override public void onAnimationRepeat(Animator arg0) {}
				@Override public void onAnimationCancel(Animator arg0) {}
				@Override
				public void onAnimationEnd(Animator arg0) {
					animatingOptions.remove(opt);
				}
			});
			animator.start();
		}
		options.clear();
	}
	
	/**
	 * Handle lines are drawn before points so the points sit on top. Geometry is drawn with the
	 * camera matrix applied; option buttons are drawn after restore at their transformed screen
	 * positions, so icons keep a fixed pixel size at any zoom.
	 */
	@Override
	public void draw(Canvas canvas) {
		if(editors != null) {
			for(PathEditor editor : editors) {
				editor.draw(canvas);
			}
			return;
		}
		
		Matrix matrix = Camera.globalMatrix;
		canvas.save();
		canvas.concat(matrix);
		
		for(PathObject object : objects) {
			object.drawLines(canvas);
		}
		for(PathObject object : objects) {
			object.drawPoints(canvas);
		}
		
		canvas.restore();
		
		Point p;
		// Buttons still animating are drawn with their animated alpha; settled buttons use
		// drawControl's default look.
		for(PointOption option : animatingOptions) {
			p = option.getPoint();
			p.transform(matrix);
			RenderManager.drawControl(canvas, p.x, p.y, adjust == option && adjustPoint == option, option.drawable, 0, option.alpha);
		}
		for(PointOption option : options) {
			p = option.getPoint();
			p.transform(matrix);
			RenderManager.drawControl(canvas, p.x, p.y, adjust == option && adjustPoint == option, option.drawable);
		}
	}
	
	/**
	 * Rebuilds only when force is set or an edit has marked the path stale. For a compound path
	 * each child's path is appended; otherwise every knot appends the segment that arrives at it.
	 */
	@Override
	public APath getPath(boolean force) {
		if(force || rebuild) {
			APath path = new APath();
			if(editors != null) {
				for(PathEditor e : editors) {
					path.addPath(e.getPath(force));
				}
			}
			else {
				for(PathObject object : objects) {
					object.addToPath(path);
				}
			}
			if(closed) path.close();

			this.path.set(path);
			rebuild = false;
		}
		return this.path;
	}
	
	/**
	 * Base of the editable elements. It is an inner class, so each element reaches the editor's
	 * objects list, closed flag and current grab. Neighbours are found by position in objects, so
	 * an element that is not in the list has none.
	 */
	private abstract class PathObject {

		/**
		 * When closed is set, the first element's left neighbour is the last one.
		 */
		public PathObject getLeftObject() {
			int index = objects.indexOf(this);
			if(index == -1) return null;
			else if(index > 0) return objects.get(index-1);
			else if(closed && index == 0) return objects.get(objects.size()-1);
			else return null;
		}
		
		/**
		 * When closed is set, the last element's right neighbour is the first one.
		 */
		public PathObject getRightObject() {
			int index = objects.indexOf(this);
			if(index == -1) return null;
			else if(index < objects.size()-1) return objects.get(index+1);
			else if(closed && index == objects.size()-1) return objects.get(0);
			else return null;
		}
		
		/**
		 * Rotates knotPoint about point by angleChange degrees while keeping its distance;
		 * CubicTo.move uses it to turn a neighbour's control along with a dragged one.
		 */
		public void knot(Point knotPoint, Point point, float angleChange) {
			Line line = new Line(point, knotPoint);
			float angle = (float)Math.toDegrees(line.getAngle());
			angle += angleChange;
			Point rotated = Line.project(point, line.getLength(), (float)Math.toRadians(angle));
			knotPoint.x = rotated.x;
			knotPoint.y = rotated.y;
		}
		
		public void transform(Matrix matrix) {
			Point[] points = getPoints();
			if(points != null) {
				for(Point p : points) {
					p.transform(matrix);
				}
			}
		}
		
		public void drawLines(Canvas canvas) {}
		public abstract void drawPoints(Canvas canvas);
		public abstract Point[] getPoints();
		public abstract void move(Point point, float dx, float dy);
		public abstract void addToPath(APath path);
		public abstract PathObject copy();
		public abstract void set(PathObject object);
		public float getClosestDistance(float x, float y) { return -1; }
		public void split(Point point) {}
		
		/**
		 * Highlight colour only for the exact point of this object that is currently grabbed.
		 */
		protected int getControlColor(Point point) {
			return adjust == this && adjustPoint == point ? ThemeManager.getHighlightColor() : Color.GRAY;
		}
		
		/**
		 * Default buttons: one delete button that, on release, removes this element from objects,
		 * hides the buttons and marks the path stale.
		 */
		public List<PointOption> getOptions(final Point point) {
			final PathObject thisObject = this;
			List<PointOption> options = new ArrayList<PathEdit.PointOption>();
			PointOption deleteControl = new PointOption() {
				@Override public Point getPoint() {return Line.project(this, getRadius(), (float)Math.PI/2);}
				@Override public void onUp() {objects.remove(thisObject);dismissPointOptions();rebuild = true;}
				@Override public void onDown(float x, float y) {}
			};
			options.add(deleteControl);
			return options;
		}
	}
	
	/**
	 * A floating button. Its scale and alpha are driven by the show and hide animations, and
	 * getPoint gives the spot where it is drawn and hit-tested.
	 */
	private abstract class PointOption extends Point {
		@SuppressWarnings("unused")
		public PathObject object;
		public Drawable drawable;
		public float scale, alpha;
		public abstract void onDown(float x, float y);
		public abstract void onUp();
		public abstract Point getPoint();
		/**
		 * Distance from the owning point in path units: twice a touch size on screen, times scale,
		 * so at full scale a button sits 2 * TOUCH_SIZE pixels away at any zoom.
		 */
		public float getRadius() {return (TOUCH_SIZE * 2.0F) / Camera.getGlobalZoom() * scale;}
	}
	
	/**
	 * Start of a subpath with a single point; parsing in set builds one for each move-to segment.
	 */
	private class MoveTo extends PathObject {
		Point p = new Point();
		public MoveTo(float x, float y) {
			p.x = x;
			p.y = y;
		}
		public void addToPath(APath path) {
			path.moveTo(p.x, p.y);
		}
		public Point[] getPoints() {
			return new Point[] {p};
		}
		public void drawPoints(Canvas canvas) {
			RenderManager.drawPoint(canvas, p.x, p.y, getControlColor(p), 1F / Camera.getGlobalZoom());
		}
		public void move(Point point, float dx, float dy) {
			if(point == p) {
				p.x += dx;
				p.y += dy;
			}
		}
		@Override
		public PathObject copy() {
			return new MoveTo(p.x, p.y);
		}
		@Override
		public void set(PathObject object) {
			if(object instanceof MoveTo) {
				MoveTo to = (MoveTo)object;
				p.set(to.p);
			}
		}
	}
	
	/**
	 * Closing segment that keeps the subpath's start point as its end, so it can be drawn and
	 * moved like a line end, while adding a plain close to the path.
	 */
	private class Close extends LineTo {
		public Close(MoveTo start) {
			super(start.p.x, start.p.y);
		}
		
		public void addToPath(APath path) {
			path.close();
		}
		
		public PathObject copy() {
			return new Close(new MoveTo(p.x, p.y));
		}

		@Override
		public void set(PathObject object) {
			if(object instanceof Close) {
				Close to = (Close)object;
				p.set(to.p);
			}
		}
	}
	
	/**
	 * Straight segment ending at p; its start is the last point of the left neighbour.
	 */
	private class LineTo extends PathObject {
		Point p = new Point();
		public LineTo(float x, float y) {
			p.x = x;
			p.y = y;
		}
		public void addToPath(APath path) {
			path.lineTo(p.x, p.y);
		}
		public Point[] getPoints() {
			return new Point[] {p};
		}
		public void drawPoints(Canvas canvas) {
			RenderManager.drawSquare(canvas, p.x, p.y, getControlColor(p), 1F / Camera.getGlobalZoom());
		}
		public void move(Point point, float dx, float dy) {
			if(point == p) {
				p.x += dx;
				p.y += dy;
			}
		}
		
		@Override
		public PathObject copy() {
			return new LineTo(p.x, p.y);
		}

		@Override
		public void set(PathObject object) {
			if(object instanceof LineTo) {
				LineTo to = (LineTo)object;
				p.set(to.p);
			}
		}
		
		/**
		 * Distance from the touch to the line between the left neighbour's end and p; -1 without a
		 * left neighbour.
		 */
		public float getClosestDistance(float x, float y) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point end = points[points.length-1];
				Line line = new Line(end.x, end.y, p.x, p.y);
				return Line.distanceFromLine(line, new Point(x, y));
			}
			return -1;
		}
		
		public void split(Point point) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point end = points[points.length-1];
				Line line = new Line(end.x, end.y, p.x, p.y);
				List<?> result = line.cut(new Point(point.x, point.y));
				Line first = (Line)result.get(0);
				new LineTo(first.x2, first.y2);
			}
		}
	}
	
	/**
	 * Quadratic segment with control pa and end pb, starting at the left neighbour's last point.
	 */
	private class QuadTo extends PathObject {
		Point pa = new Point();
		Point pb = new Point();
		public QuadTo(float ax, float ay, float bx, float by) {
			pa.x = ax;
			pa.y = ay;
			pb.x = bx;
			pb.y = by;
		}
		public void addToPath(APath path) {
			path.quadTo(pa.x, pa.y, pb.x, pb.y);
		}
		public Point[] getPoints() {
			return new Point[] {pa, pb};
		}
		public void drawPoints(Canvas canvas) {
			RenderManager.drawPoint(canvas, pa.x, pa.y, getControlColor(pa), 0.8F / Camera.getGlobalZoom());
			RenderManager.drawSquare(canvas, pb.x, pb.y, getControlColor(pa), 1F / Camera.getGlobalZoom());
		}
		public void move(Point point, float dx, float dy) {
			if(pa == point) {
				pa.x += dx;
				pa.y += dy;
			}
			if(pb == point) {
				pb.x += dx;
				pb.y += dy;
			}
		}
		@Override
		public PathObject copy() {
			return new QuadTo(pa.x, pa.y, pb.x, pb.y);
		}
		@Override
		public void set(PathObject object) {
			if(object instanceof QuadTo) {
				QuadTo to = (QuadTo)object;
				pa.set(to.pa);
				pb.set(to.pb);
			}
		}
		/**
		 * Draws control lines to pa from the left neighbour's end and from pb, each blended
		 * between red and gray by how sharply the joint bends, with the ratio raised to the 8th
		 * power.
		 */
		public void drawLines(Canvas canvas) {
			float paint = 1F / Camera.getGlobalZoom();
			
			PathObject left = getLeftObject();
			PathObject right = getRightObject();
			if(left != null) {
				Point[] points = left.getPoints();
				if(points != null && points.length >= 1) {
					Point p1 = points[points.length-1];
					int color = Color.GRAY;
					if(points.length >= 2) {
						Point p2 = points[points.length-2];
						float angle1 = (float)Math.toDegrees(new Line(p1, p2).getAngle());
						float angle2 = (float)Math.toDegrees(new Line(p2, pa).getAngle());
						color = ColorUtils.interpolate(Colors.HOLO_RED, Color.GRAY, (float)Math.pow(Math.abs(Line.getDifferenceAngle(angle1, angle2)) / 180F, 8));
					}
					RenderManager.drawLine(canvas, p1.x, p1.y, pa.x, pa.y, color, paint);
				}
			}
			if(right != null) {
				Point[] points = right.getPoints();
				if(points != null && points.length >= 1) {
					Point p1 = pb;
					int color = Color.GRAY;
					if(points.length >= 2) {
						Point p2 = points[0];
						float angle1 = (float)Math.toDegrees(new Line(p1, p2).getAngle());
						float angle2 = (float)Math.toDegrees(new Line(p2, pa).getAngle());
						color = ColorUtils.interpolate(Colors.HOLO_RED, Color.GRAY, (float)Math.pow(Math.abs(Line.getDifferenceAngle(angle1, angle2)) / 180F, 8));
					}
					RenderManager.drawLine(canvas, p1.x, p1.y, pa.x, pa.y, color, paint);
				}
			}
		}
		/**
		 * Closest point on the quadratic from the left neighbour's end; -1 without a left
		 * neighbour.
		 */
		public float getClosestDistance(float x, float y) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point start = points[points.length-1];
				QuadraticBezier bezier = new QuadraticBezier(start.x, start.y, pa.x, pa.y, pb.x, pb.y);
				Point closest = bezier.getClosestPoint(new Point(x, y), bezier.getLength() * 0.1F);
				return Line.dist(closest.x, closest.y, x, y);
			}
			return -1;
		}
		public void split(Point point) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point start = points[points.length-1];
				QuadraticBezier bezier = new QuadraticBezier(start.x, start.y, pa.x, pa.y, pb.x, pb.y);
				List<?> result = bezier.cut(new Point(point.x, point.y));
				QuadraticBezier first = (QuadraticBezier)result.get(0);
				new QuadTo(first.x2, first.y2, first.x3, first.y3);
			}
		}
	}
	
	/**
	 * Anchor pb with left handle pa and right handle pc; after set, objects holds only these. A
	 * handle equal to the anchor at construction is switched off through considerLeft or
	 * considerRight. The segment between two knots runs from one knot's pc to the next knot's pa.
	 * lockTangency makes a handle drag rotate the opposite handle too.
	 */
	private class Knot extends PathObject {
		Point pa = new Point(), pb = new Point(), pc = new Point();
		boolean considerLeft = true, considerRight = true;
		boolean lockTangency = true;
		public Knot(float ax, float ay, float bx, float by, float cx, float cy) {
			pa.x = ax;
			pa.y = ay;
			pb.x = bx;
			pb.y = by;
			pc.x = cx;
			pc.y = cy;
			if(pa.x == pb.x && pa.y == pb.y) {
				considerLeft = false;
			}
			if(pc.x == pb.x && pc.y == pb.y) {
				considerRight = false;
			}

			// Neighbour lookups find nothing while the knot is not yet in objects, so at
			// construction these are its own handles.
			Point left = getLeftPoint();
			Point right = getRightPoint();
			
			float angle1 = (float)Math.toDegrees(Line.angle(left.x, left.y, pb.x, pb.y));
			float angle2 = (float)Math.toDegrees(Line.angle(right.x, right.y, pb.x, pb.y));
			// diff is how far the two handles are from pointing in opposite directions. alpha^8
			// makes tangency fall fast: 5° gives about 0.80 and is smoothed to exact alignment,
			// while 15° gives about 0.50 and stays a corner.
			float diff = Line.getDifferenceAngle(angle1, angle2 + 180F);
			float alpha = 1.0F - (Math.abs(diff) / 180.0F);
			float tangency = (float)Math.pow(alpha, 8);

			// With a handle missing there is nothing to align, so the knot counts as tangent.
			if(!considerLeft || !considerRight) {
				tangency = 1.0F;
			}

			if(tangency > 0.5F && tangency < 1.0F) {
				smoothControlPoints();
				tangency = 1.0F;
			}
			
			lockTangency = tangency == 1.0F;
		}
		
		/**
		 * Lines both handles up with the direction from the left point to the right point, keeping
		 * each handle's length.
		 */
		private void smoothControlPoints() {
			Point left = getLeftPoint();
			Point right = getRightPoint();
			float angle = Line.angle(left.x, left.y, right.x, right.y);
			float dist = Line.dist(pb.x, pb.y, left.x, left.y);
			Point adjPa = Line.project(pb, dist, (float)(angle + Math.PI));
			pa.set(adjPa);
			dist = Line.dist(pb.x, pb.y, right.x, right.y);
			Point adjPc = Line.project(pb, dist, (float)angle);
			pc.set(adjPc);
		}
		
		/**
		 * Moves a handle or the anchor by the total drag from the snapshot. For a pc drag the
		 * sides are swapped, so below, left always names the dragged handle and right the opposite
		 * one.
		 */
		public void move(Point point, float dx, float dy) {
			Point left = getLeftPoint();
			Point right = getRightPoint();
			if(pc == point) {
				Point temp = right;
				right = left;
				left = temp;
			}
			
			if(pa == point || pc == point) {
				float startAngle = (float)Math.toDegrees(Line.angle(left.x, left.y, pb.x, pb.y));
				
				left.x += dx;
				left.y += dy;
				
				// When the dragged handle's length comes within half a touch size of the opposite
				// handle's length, it is set to exactly that length, keeping its direction.
				if(considerLeft && considerRight) {
					//Snap to the length of the opposite control point
					//
					float dist = Line.dist(pb.x, pb.y, right.x, right.y);
					float angle = Line.angle(pb.x, pb.y, left.x, left.y);
					Point rotated = Line.project(pb, dist, angle);
					float d = Line.dist(left.x, left.y, rotated.x, rotated.y);
					
					if(d < (TOUCH_SIZE * 0.5F) / Camera.getGlobalZoom()) {
						left.set(rotated);
					}
				}
				
				// Locked: the opposite handle turns by the same angle as the dragged one and keeps
				// its length, so dragging pa 10° in one sense turns pc 10° the same way.
				if(considerLeft && considerRight && lockTangency) {
					//Rotate the opposite control point by the same angle
					//
					float angleLeft = (float)Math.toDegrees(Line.angle(left.x, left.y, pb.x, pb.y));
					float changedAngle = Line.getDifferenceAngle(startAngle, angleLeft);
					float angleRight = ((float)Math.toDegrees(Line.angle(right.x, right.y, pb.x, pb.y))) + 180F + changedAngle;

					Line controlLine = new Line(pb, right);
					float d = controlLine.getLength();
					
					Point rotated = Line.project(pb, d, (float)Math.toRadians(angleRight));
					right.x = rotated.x;
					right.y = rotated.y;
					
				}
				else {
					//Snap the control point in line with the opposite one
					//
					float angleLeft = ((float)Math.toDegrees(Line.angle(left.x, left.y, pb.x, pb.y))) + 180F;
					
					float angleRight = (float)Math.toDegrees(Line.angle(right.x, right.y, pb.x, pb.y));
					float diff = Line.getDifferenceAngle(angleLeft, angleRight);
					
					float angle = angleLeft + diff;
					// Within 4° of a straight line, the dragged handle snaps into line with the
					// opposite point (the neighbour's point when a handle is off) and keeps its
					// length.
					if(Math.abs(diff) < 4) {
						Line controlLine = new Line(pb, left);
						float d = controlLine.getLength();
						
						Point rotated = Line.project(pb, d, (float)Math.toRadians(angle));
						left.set(rotated);
					}
				}
			}
			
			else {
				pb.x += dx;
				pb.y += dy;
				// With only one active handle, the anchor snaps onto the line between its left and
				// right points when within 10 screen pixels, i.e. 10 divided by zoom in path
				// units.
				if(considerLeft && considerRight) {}
				else {
					APath line = new APath();
					line.moveTo(left.x, left.y);
					line.lineTo(right.x, right.y);
					SnapResult snap = PathSnap.findSnapResult(pb.x, pb.y, line);
					if(snap != null) {
						if(snap.distance < 10 / Camera.getGlobalZoom()) {
							// The snap offset is added to dx and dy, so the handles below move
							// with the snapped anchor.
							dx += snap.x - pb.x;
							dy += snap.y - pb.y;
							pb.x = snap.x;
							pb.y = snap.y;
						}
					}
				}
				
				// Handles travel with the anchor, so a switched-off handle stays on top of it.
				pa.x += dx;
				pa.y += dy;
				pc.x += dx;
				pc.y += dy;
			}
			
		}
		/**
		 * Flags are copied after construction, replacing the ones the constructor derives from
		 * point positions.
		 */
		public PathObject copy() {
			Knot k = new Knot(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
			k.considerRight = considerRight;
			k.considerLeft = considerLeft;
			k.lockTangency = lockTangency;
			return k;
		}
		@Override
		public void set(PathObject object) {
			if(object instanceof Knot) {
				Knot knot = (Knot)object;
				pa.set(knot.pa);
				pb.set(knot.pb);
				pc.set(knot.pc);
				considerLeft = knot.considerLeft;
				considerRight = knot.considerRight;
				lockTangency = knot.lockTangency;
			}
		}
		/**
		 * Handle lines are blended between red and gray by the same tangency measure the
		 * constructor uses. While one handle is dragged, a circle around the anchor with the
		 * opposite handle's length shows the length the drag snaps to.
		 */
		@Override
		public void drawLines(Canvas canvas) {
			float lineSize = 1F / Camera.getGlobalZoom();
			
			Point left = getLeftPoint();
			Point right = getRightPoint();
			
			float angle1 = (float)Math.toDegrees(Line.angle(left.x, left.y, pb.x, pb.y));
			float angle2 = (float)Math.toDegrees(Line.angle(right.x, right.y, pb.x, pb.y));
			float diff = Line.getDifferenceAngle(angle1, angle2 + 180F);
			float alpha = 1.0F - (Math.abs(diff) / 180.0F);
			float tangency = (float)Math.pow(alpha, 8);
			int color = ColorUtils.interpolate(Colors.HOLO_RED, Color.GRAY, tangency);
			
			if(considerLeft) RenderManager.drawLine(canvas, pa.x, pa.y, pb.x, pb.y, color, lineSize);
			if(considerRight) RenderManager.drawLine(canvas, pc.x, pc.y, pb.x, pb.y, color, lineSize);
			
			if((adjustPoint == pa || adjustPoint == pc) && considerLeft && considerRight) {
				// circle through the control point opposite to the adjusted one
				Point control = adjustPoint == pc ? pa : pc;

				float d1 = Line.dist(pb.x, pb.y, pa.x, pa.y);
				float d2 = Line.dist(pb.x, pb.y, pc.x, pc.y);
				// More opaque as the two lengths near each other: lengths 30 and 40 give 0.75^8,
				// about 0.10, or alpha 25 of 255.
				alpha = (float)Math.pow(Math.min(d1, d2) / Math.max(d1, d2), 8);
				int transparent = ColorUtils.getTransparentColor(Color.GRAY, (int)(alpha * 255));
				
				float r = Line.dist(control.x, control.y, pb.x, pb.y);
				RenderManager.drawCircle(canvas, pb.x, pb.y, r, transparent, lineSize);
			}
		}
		
		/**
		 * The point the left side leans on: its own pa or, with no left handle, the left knot's
		 * right handle, or that knot's anchor if it too lacks a right handle.
		 */
		private Point getLeftPoint() {
			PathObject object = getLeftObject();
			if(!considerLeft && object != null && object instanceof Knot) {
				Knot left = (Knot)object;
				Point prev = left.pc;
				if(!left.considerRight) prev = left.pb;
				return prev;
			}
			else {
				return pa;
			}
		}
		
		/**
		 * Mirror of getLeftPoint: own pc or, with no right handle, the right knot's left handle,
		 * or that knot's anchor.
		 */
		private Point getRightPoint() {
			PathObject object = getRightObject();
			if(!considerRight && object != null && object instanceof Knot) {
				Knot right = (Knot)object;
				Point next = right.pa;
				if(!right.considerLeft) next = right.pb;
				return next;
			}
			else {
				return pc;
			}
		}
		
		/**
		 * The grabbed point is drawn 1.5 times larger; the anchor is round when locked with both
		 * handles, otherwise square.
		 */
		public void drawPoints(Canvas canvas) {
			float scaleA = adjust == this && adjustPoint == pa ? 1.5F : 1F;
			float scaleB = adjust == this && adjustPoint == pb ? 1.5F : 1F;
			float scaleC = adjust == this && adjustPoint == pc ? 1.5F : 1F;
			
			if(considerLeft) RenderManager.drawPoint(canvas, pa.x, pa.y, getControlColor(pa), (CONTROL_POINT_SIZE * scaleA) / Camera.getGlobalZoom());
			if(lockTangency && considerLeft && considerRight) RenderManager.drawPoint(canvas, pb.x, pb.y, getControlColor(pb), (1F * scaleB) / Camera.getGlobalZoom());
			else RenderManager.drawSquare(canvas, pb.x, pb.y, getControlColor(pb), (1F * scaleB) / Camera.getGlobalZoom());
			if(considerRight) RenderManager.drawPoint(canvas, pc.x, pc.y, getControlColor(pc), (CONTROL_POINT_SIZE * scaleC) / Camera.getGlobalZoom());
		}
		/**
		 * Appends the segment that arrives at this knot from its left neighbour: a cubic through
		 * the neighbour's right handle and this knot's left handle, with a missing handle replaced
		 * by its anchor, or a straight line when both are missing. On an empty path it first moves
		 * to its start, so the first knot of an open path adds only that move.
		 */
		public void addToPath(APath path) {
			if(path.isEmpty()) {
				if(considerLeft) path.moveTo(pa.x, pa.y);
				else path.moveTo(pb.x, pb.y);
			}

			PathObject object = getLeftObject();
			if(object != null) {
				if(object instanceof Knot) {
					Knot from = (Knot)object;
					if(from.considerRight) {
						if(considerLeft) path.cubicTo(from.pc.x, from.pc.y, pa.x, pa.y, pb.x, pb.y);
						else path.cubicTo(from.pc.x, from.pc.y, pb.x, pb.y, pb.x, pb.y);
					}
					else {
						if(considerLeft) path.cubicTo(from.pb.x, from.pb.y, pa.x, pa.y, pb.x, pb.y);
						else path.lineTo(pb.x, pb.y);
					}
				}
				else {
					Point[] points = object.getPoints();
					Point p = points[points.length-1];
					if(considerLeft) path.cubicTo(p.x, p.y, pa.x, pa.y, pb.x, pb.y);
					else path.lineTo(pb.x, pb.y);
				}
			}
		}
		/**
		 * Switched-off handles are left out, so they can't be grabbed. The anchor comes last, as
		 * the end point that other elements read as points[length-1].
		 */
		public Point[] getPoints() {
			if(considerLeft && considerRight) return new Point[] {pa, pc, pb};
			else if(considerLeft) return new Point[] {pa, pb};
			else if(considerRight) return new Point[] {pc, pb};
			else return new Point[] {pb};
		}
		
		/**
		 * Buttons for a tapped point, placed at getRadius around it relative to the left-to-right
		 * direction: delete at a right angle on one side and the tangency lock on the other. On
		 * the anchor only, restore buttons for missing handles point back or forward along that
		 * line.
		 */
		public List<PointOption> getOptions(final Point point) {
			final Knot thisObject = this;
			List<PointOption> options = new ArrayList<PathEdit.PointOption>();
			PointOption deleteControl = new PointOption() {
				@Override public Point getPoint() {
					Point left = getLeftPoint();
					Point right = getRightPoint();
					float rotation = Line.angle(left.x, left.y, right.x, right.y);
					return Line.project(point, getRadius(), (float)Math.PI/2 + rotation);
				}
				@Override public void onUp() {
					// On a handle, delete only switches that handle off; on the anchor it removes
					// the whole knot.
					if(point == pa) {
						considerLeft = false;
					}
					else if(point == pc) {
						considerRight = false;
					}
					else {
						objects.remove(thisObject);
					}
					dismissPointOptions();
					rebuild = true;
				}
				@Override public void onDown(float x, float y) {}
			};
			deleteControl.set(point);
			deleteControl.drawable = deleteDrawable;
			deleteControl.object = this;
			options.add(deleteControl);
			
			if(point == pb) {
				if(!considerLeft) {
					PointOption leftControl = new PointOption() {
						@Override public Point getPoint() {
							Point left = getLeftPoint();
							Point right = getRightPoint();
							float rotation = Line.angle(left.x, left.y, right.x, right.y);
							return Line.project(point, getRadius(), (float)(Math.PI + rotation));
						}
						@Override public void onUp() {}
						@Override
						public void onDown(float x, float y) {
							adjust = thisObject;
							adjustPoint = pa;
							float rotation = Line.angle(pc.x, pc.y, pb.x, pb.y);
							float length = Line.dist(pb.x, pb.y, x, y);
							Point rotated = Line.project(pb, length, rotation);
							pa.set(rotated);
							move = true;
							considerLeft = true;
							rebuild = true;
							// Taken out before dismissPointOptions, so this button vanishes at
							// once instead of fading with the rest.
							PathEdit.this.options.remove(this);
							dismissPointOptions();
						}
					};
					leftControl.set(point);
					leftControl.drawable = leftDrawable;
					leftControl.object = this;
					options.add(leftControl);
				}
				
				if(!considerRight) {
					PointOption rightControl = new PointOption() {
						@Override public Point getPoint() {
							Point left = getLeftPoint();
							Point right = getRightPoint();
							float rotation = Line.angle(left.x, left.y, right.x, right.y);
							return Line.project(point, getRadius(), (float)rotation);
						}
						@Override public void onUp() {}
						@Override
						public void onDown(float x, float y) {
							// Mirror of the left button: creates pc pointing away from pa and
							// grabs it for dragging.
							adjust = thisObject;
							adjustPoint = pc;
							float rotation = Line.angle(pa.x, pa.y, pb.x, pb.y);
							float length = Line.dist(pb.x, pb.y, x, y);
							Point rotated = Line.project(pb, length, rotation);
							pc.set(rotated);
							move = true;
							considerRight = true;
							rebuild = true;
							PathEdit.this.options.remove(this);
							dismissPointOptions();
						}
					};
					rightControl.set(point);
					rightControl.drawable = rightDrawable;
					rightControl.object = this;
					options.add(rightControl);
				}
				
				PointOption tangentControl = new PointOption() {
					@Override public Point getPoint() {
						Point left = getLeftPoint();
						Point right = getRightPoint();
						float rotation = Line.angle(left.x, left.y, right.x, right.y);
						return Line.project(point, getRadius(), (float)(rotation - Math.PI / 2));
					}
					@Override public void onUp() {}
					@Override
					public void onDown(float x, float y) {
						// Only the flag changes; handle positions stay until the next handle drag.
						lockTangency = !lockTangency;
						dismissPointOptions();
					}
				};
				tangentControl.set(point);
				// The icon shows the action a press performs: unlock while locked, lock while
				// unlocked.
				tangentControl.drawable = lockTangency ? unlockDrawable : lockDrawable;
				tangentControl.object = this;
				options.add(tangentControl);
			}
			
			return options;
		}
		
		/**
		 * Rebuilds the cubic arriving from the left knot, matching the curve addToPath emits, and
		 * measures to it; -1 when the left neighbour is missing or is not a Knot.
		 */
		public float getClosestDistance(float x, float y) {
			PathObject left = getLeftObject();
			if(left != null && left instanceof Knot) {
				Knot leftKnot = (Knot)left;
				Point lp = leftKnot.considerRight ? leftKnot.pc : leftKnot.pb;
				Point rp = considerLeft ? pa : pb;
				float startx = leftKnot.pb.x, starty = leftKnot.pb.y, endx = pb.x, endy = pb.y;
				CubicBezier bezier = new CubicBezier(startx, starty, lp.x, lp.y, rp.x, rp.y, endx, endy);
				APath path = new APath();
				path.moveTo(bezier.x1, bezier.y1);
				path.cubicTo(bezier.x2, bezier.y2, bezier.x3, bezier.y3, bezier.x4, bezier.y4);
				SnapResult snap = PathSnap.findSnapResult(x, y, path);
				if(snap != null) {
					return snap.distance;
				}
			}
			return -1;
		}
		
		/**
		 * Cuts the incoming cubic at the parameter nearest the point. A new knot goes at the cut,
		 * with the two inner control points of the halves as its handles, and the outer handles
		 * take the halves' outer controls. The new knot's point nearest the press becomes the
		 * grab, so a drag carries on with it.
		 */
		public void split(Point point) {
			PathObject left = getLeftObject();
			if(left != null && left instanceof Knot) {
				Knot leftKnot = (Knot)left;
				Point lp = leftKnot.considerRight ? leftKnot.pc : leftKnot.pb;
				Point rp = considerLeft ? pa : pb;
				float startx = leftKnot.pb.x, starty = leftKnot.pb.y, endx = pb.x, endy = pb.y;
				CubicBezier bezier = new CubicBezier(startx, starty, lp.x, lp.y, rp.x, rp.y, endx, endy);
				APath path = new APath();
				path.moveTo(bezier.x1, bezier.y1);
				path.cubicTo(bezier.x2, bezier.y2, bezier.x3, bezier.y3, bezier.x4, bezier.y4);
				SnapResult snap = PathSnap.findSnapResult(point.x, point.y, path);
				if(snap != null) {
					float[] ts = new float[1];
					ts[0] = snap.t;
					List<CubicBezier> cuts = bezier.cut(ts);
					CubicBezier first = cuts.get(0);
					CubicBezier second = cuts.get(1);
					Knot knot = new Knot(first.x3, first.y3, first.x4, first.y4, second.x2, second.y2);
					leftKnot.pc.set(first.x2, first.y2);
					pa.set(second.x3, second.y3);
					
					// Inserting at this knot's index places the new knot just before it, between
					// the two knots the curve joined.
					int index = objects.indexOf(this);
					objects.add(index, knot);
					
					float min = 0;
					Point choice = null;
					Knot newFocus = null;
					Point[] points = knot.getPoints();
					for(Point p : points) {
						float d = UsefulMethods.dist(p.x, p.y, point.x, point.y);
						if(choice == null || d < min) {
							choice = p;
							min = d;
							newFocus = knot;
						}
					}
					
					adjust = newFocus;
					adjustPoint = choice;
					
					rebuild = true;
				}
			}
		}
	}
	
	/**
	 * Cubic segment with controls pa and pb and end pc; set builds these while parsing, before
	 * turning them into knots.
	 */
	private class CubicTo extends PathObject {
		Point pa = new Point(), pb = new Point(), pc = new Point();
		public CubicTo(float ax, float ay, float bx, float by, float cx, float cy) {
			pa.x = ax;
			pa.y = ay;
			pb.x = bx;
			pb.y = by;
			pc.x = cx;
			pc.y = cy;
		}
		/**
		 * Dragging a control also turns the neighbour's adjoining control about the shared end,
		 * keeping the joint's angle. Dragging the end point carries the object's own second
		 * control and the right neighbour's first control with it. Locals named pc and pa inside
		 * the branches shadow the fields, hence the explicit this.
		 */
		public void move(Point point, float dx, float dy) {

			if(pa == point) {
				PathObject left = getLeftObject();
				Point[] a = left != null ? left.getPoints() : null;
				if(a != null && a.length >= 2) {
					Point p = a[a.length-1];
					Point pc = a[a.length-2];
					float angle = (float)Math.toDegrees(new Line(this.pa, p).getAngle());
					this.pa.x += dx;
					this.pa.y += dy;
					left.knot(pc, p, Line.getDifferenceAngle(angle, (float)Math.toDegrees(new Line(this.pa, p).getAngle())));
				}
				else {
					this.pa.x += dx;
					this.pa.y += dy;
				}
			}
			if(pb == point) {
				PathObject right = getRightObject();
				Point[] a = right != null ? right.getPoints() : null;
				if(a != null && a.length >= 1) {
					// Here p is the end point field pc, and the local pc is the right neighbour's
					// first control.
					Point p = pc;
					Point pc = a[0];
					float angle = (float)Math.toDegrees(new Line(p, this.pb).getAngle());
					this.pb.x += dx;
					this.pb.y += dy;
					right.knot(pc, p, Line.getDifferenceAngle(angle, (float)Math.toDegrees(new Line(p, this.pb).getAngle())));
				}
				else {
					this.pb.x += dx;
					this.pb.y += dy;
				}
			}

			if(this.pc == point) {
				this.pb.x += dx;
				this.pb.y += dy;
				
				this.pc.x += dx;
				this.pc.y += dy;
				
				PathObject right = getRightObject();
				Point[] a = right != null ? right.getPoints() : null;
				if(a != null && a.length >= 1) {
					Point pa = a[0];
					pa.x += dx;
					pa.y += dy;
				}
			}
		}
		public PathObject copy() {
			return new CubicTo(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
		}
		@Override
		public void set(PathObject object) {
			if(object instanceof CubicTo) {
				CubicTo to = (CubicTo)object;
				pa.set(to.pa);
				pb.set(to.pb);
				pc.set(to.pc);
			}
		}
		@Override
		public void drawLines(Canvas canvas) {
			// Lines run from the left neighbour's end to pa and from pb to pc, coloured by the
			// bend at each joint.
			float lineSize = 1F / Camera.getGlobalZoom();
			PathObject left = getLeftObject();
			PathObject right = getRightObject();
			if(left != null) {
				Point[] from = left.getPoints();
				if(from != null && from.length >= 1) {
					Point p1 = from[from.length-1];
					int color = Color.GRAY;
					if(from.length >= 2) {
						Point p2 = from[from.length-2];
						float angle1 = (float)Math.toDegrees(new Line(p1, p2).getAngle());
						float angle2 = (float)Math.toDegrees(new Line(p2, pa).getAngle());
						color = ColorUtils.interpolate(Colors.HOLO_RED, Color.GRAY, (float)Math.pow(Math.abs(Line.getDifferenceAngle(angle1, angle2)) / 180F, 8));
					}
					RenderManager.drawLine(canvas, p1.x, p1.y, pa.x, pa.y, color, lineSize);
				}
			}
			if(right != null) {
				Point[] to = right.getPoints();
				if(to != null && to.length >= 1) {
					Point p1 = pc;
					int color = Color.GRAY;
					if(to.length >= 2) {
						Point p2 = to[0];
						float angle1 = (float)Math.toDegrees(new Line(p1, p2).getAngle());
						float angle2 = (float)Math.toDegrees(new Line(p2, pb).getAngle());
						color = ColorUtils.interpolate(Colors.HOLO_RED, Color.GRAY, (float)Math.pow(Math.abs(Line.getDifferenceAngle(angle1, angle2)) / 180F, 8));
					}
					RenderManager.drawLine(canvas, pb.x, pb.y, p1.x, p1.y, color, lineSize);
				}
			}
			
		}
		/**
		 * The end point pc is drawn at full size, the two controls at CONTROL_POINT_SIZE.
		 */
		public void drawPoints(Canvas canvas) {
			RenderManager.drawPoint(canvas, pa.x, pa.y, getControlColor(pa), CONTROL_POINT_SIZE / Camera.getGlobalZoom());
			RenderManager.drawPoint(canvas, pb.x, pb.y, getControlColor(pb), CONTROL_POINT_SIZE / Camera.getGlobalZoom());
			RenderManager.drawPoint(canvas, pc.x, pc.y, getControlColor(pc), 1F / Camera.getGlobalZoom());
		}
		public void addToPath(APath path) {
			path.cubicTo(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
		}
		public Point[] getPoints() {
			return new Point[] {pa, pb, pc};
		}
		/**
		 * Closest point on the cubic from the left neighbour's end through pa and pb to pc; -1
		 * without a left neighbour.
		 */
		public float getClosestDistance(float x, float y) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point start = points[points.length-1];
				CubicBezier bezier = new CubicBezier(start.x, start.y, pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
				Point closest = bezier.getClosestPoint(new Point(x, y), bezier.getLength() * 0.1F);
				return  Line.dist(closest.x, closest.y, x, y);
			}
			return -1;
		}
		public void split(Point point) {
			PathObject left = getLeftObject();
			if(left != null) {
				Point[] points = left.getPoints();
				Point start = points[points.length-1];
				CubicBezier bezier = new CubicBezier(start.x, start.y, pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
				List<?> result = bezier.cut(point);
				CubicBezier first = (CubicBezier)result.get(0);
				new CubicTo(first.x2, first.y2, first.x3, first.y3, first.x4, first.y4);
			}
		}
	}
}
