/*
 * Builds a freehand pen path from a list of SmartPoints that the user places, drags, retypes and
 * deletes by touch, then turns them into an APath through the spline chosen in SplineManager. A
 * gesture runs onShowPressed, onDown, onMove, then onUp. onShowPressed snapshots the points and
 * picks what the touch hits: the accept button, the close toggle or the nearest point. onDown adds
 * the first points or prepares an inserted or appended point. onMove drags it, and onUp commits
 * the change and records an undo action when anything differs from the snapshot. getPath rebuilds
 * only when the points, their types, the spline type or exactness change, keeping copies in
 * handledPoints as the cache key.
 */
package com.dalvetec.design.shapes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.MainView;
import com.dalvetec.design.RenderCurvature;
import com.dalvetec.design.RenderManager;
import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.splines.Spline;
import com.dalvetec.design.splines.SplineManager;
import com.dalvetec.idfree.BetaTesting;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenConstructor extends Constructor {

	/**
	 * Control points in drawing order. A point of type 0 ends one spline segment and starts the
	 * next; type 1 continues the current segment.
	 */
	public List<SmartPoint> points = new ArrayList<>();
	/**
	 * Copies of the points used for the last rebuild in getPath; clearing this list forces the
	 * next getPath call to rebuild.
	 */
	private List<SmartPoint> handledPoints = new ArrayList<>();
	/**
	 * Set once the finger has travelled more than half the touch size since the last down; it
	 * tells a drag from a tap.
	 */
	private boolean move = false;
	private boolean finish = false;
	/**
	 * When true in edit mode, hit radii are divided by the global zoom so they stay the same size
	 * on screen.
	 */
	private boolean transformTouchSize = true;

	/**
	 * Type given to the two points created by the very first touch.
	 */
	protected int getStartType() {
		return 1;
	}
	
	/**
	 * Snapshot taken in onShowPressed; onUp compares against it to detect a change, and destroy
	 * restores it.
	 */
	private List<SmartPoint> prevPoints = new ArrayList<>();
	private boolean prevForceClosed;
	private boolean forceClosed = false;
	/**
	 * Spline type and exactness of the last rebuild, compared in getPath along with handledPoints.
	 */
	private int prevHandledSplineType;
	private boolean prevHandledExact;
	
	/**
	 * Values for editCase, chosen in onShowPressed or onDown and read by onMove and onUp.
	 */
	public final int NONE = 0;
	public final int MOVE = 1;
	public final int ACCEPT = 2;
	public final int CLOSE = 3;
	
	private static Drawable acceptDrawable;
	private static Drawable closeDrawable;
	private static Drawable openDrawable;
	
	private static boolean drawCurvature = false;
	
	private int editCase;
	
	/**
	 * Point prepared in onDown but inserted into points only by onMove (as a drag) or onUp (as a
	 * tap), so a touch that does neither leaves the list untouched.
	 */
	private SmartPoint addPoint;
	private int addPointIndex;

	public PenConstructor() {
		super();
		if(acceptDrawable == null) {
			// Bounds are centred on the origin, half a touch size each way, so the icon can be
			// drawn centred on a control position.
			int size = (int) (GuideLines.TOUCH_SIZE / 2);
			acceptDrawable = Main.res.getDrawable(R.drawable.pen_accept);
			acceptDrawable.setBounds(-size, -size, size, size);
			acceptDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(openDrawable == null) {
			int size = (int) (GuideLines.TOUCH_SIZE / 2);
			openDrawable = Main.res.getDrawable(R.drawable.pen_open);
			openDrawable.setBounds(-size, -size, size, size);
			openDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
		if(closeDrawable == null) {
			int size = (int) (GuideLines.TOUCH_SIZE / 2);
			closeDrawable = Main.res.getDrawable(R.drawable.pen_closed);
			closeDrawable.setBounds(-size, -size, size, size);
			closeDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		}
	}
	
	public PenConstructor(Constructor last) {
		this();
		// Starts from the exact path of the previous constructor.
		convertFromPath(last.getPath(true));
	}
	
	public PenConstructor(APath path) {
		this();
		convertFromPath(path);
	}
	
	/**
	 * Takes the path's SmartPoints into this list and rebuilds the cached path from them.
	 */
	private void convertFromPath(APath path) {
		List<SmartPoint> points = path.getSmartPoints();
		this.points.clear();
		for(SmartPoint sp : points) {
			this.points.add(sp);
		}
		this.path.set(getPath());
	}

	@Override
	public void onShowPressed(float x, float y) {
		adjust = null;
		removing = false;
		downX = x;
		downY = y;
		float touchSize = GuideLines.TOUCH_SIZE;
		// Snapshot is taken before any change in this gesture, so onUp and destroy see the state
		// as it was when the touch began.
		prevPoints.clear();
		for(SmartPoint point : points) {
			prevPoints.add(point.copy());
		}
		prevForceClosed = forceClosed;
		if(edit && transformTouchSize) {
			touchSize /= Camera.getGlobalZoom();
		}
		move = false;
		editCase = NONE;
		if(points.isEmpty()) {
			return;
		}
		Point acceptPoint = getAcceptPoint();
		if(acceptPoint != null) {
			float dist = UsefulMethods.dist(x, y, acceptPoint.x, acceptPoint.y);
			if(dist < touchSize) {
				editCase = ACCEPT;
				return;
			}
		}
		Point closePoint = getClosePoint();
		if(closePoint != null) {
			float dist = UsefulMethods.dist(x, y, closePoint.x, closePoint.y);
			if(dist < touchSize) {
				editCase = CLOSE;
				return;
			}
		}
		// Nearest point wins; on equal distances the earlier point in the list is kept.
		float minDist = -1;
		SmartPoint minPoint = null;
		for(SmartPoint point : points) {
			float dist = UsefulMethods.dist(x, y, point.x, point.y);
			if(minPoint == null || dist < minDist) {
				minPoint = point;
				minDist = dist;
			}
		}
		if(minPoint != null && minDist < touchSize) {
			adjust = minPoint;
			editCase = MOVE;
		}
	}

	@Override
	public void onDown(float x, float y) {
		float touchSize = GuideLines.TOUCH_SIZE;
		if(edit && transformTouchSize) {
			touchSize /= Camera.getGlobalZoom();
		}
		// The first touch adds two coincident points and drags the second, so the first drag draws
		// the first segment.
		if(points.isEmpty()) {
			points.add(new SmartPoint(x, y, getStartType()));
			SmartPoint newPoint = new SmartPoint(x, y, getStartType());
			points.add(newPoint);
			adjust = newPoint;
			downX = x;
			downY = y;
			editCase = MOVE;
		}
		else if(adjust == null && editCase == NONE) {
			float minDist = -1;
			SmartPoint minPoint = null;
			if(points.size() > 1) {
				// tmp mirrors points; when forceClosed, the first point is appended so the closing
				// segment gets its own range.
				List<Point> tmp = new ArrayList<>();
				for(Point p : points) {
					tmp.add(p);
				}
				if(forceClosed) {
					tmp.add(points.get(0));
				}
				float[] ranges = new float[tmp.size()];

				int start = 0;
				// A closed path is built starting at its first type-0 point, so tmp is rotated the
				// same way to line up with the path's t parameter.
				if(isClosed()) {
					start = getFirstLineIndex();
					if(start != -1) {
						Collections.rotate(tmp, -start);
					}
					else {
						start = 0;
					}
				}

				APath path = getPath(false);
				// ranges holds each control point's t on the path, found by snapping it onto the
				// path; the ends are pinned to 0 and 1.
				ranges[0] = 0f;
				ranges[ranges.length - 1] = 1f;
				for(int i = 1 ; i < ranges.length - 1 ; i++) {
					Point lastPoint = tmp.get(i);
					PathSnap.SnapResult result = PathSnap.findSnapResult(lastPoint.x, lastPoint.y, path);
					if(result != null) {
						ranges[i] = result.t;
					}
					else {
						ranges[i] = 0f;
					}
				}

				// index becomes the first control point whose t exceeds the touch's t. For
				// example, with ranges [0, 0.4, 1], a touch at t 0.6 gives index 2, inserting
				// between points 1 and 2. index is then shifted back by the rotation and wrapped.
				PathSnap.SnapResult result = PathSnap.findSnapResult(x, y, path);
				if(result != null && result.distance < touchSize) {
					int index = 0;
					while(index < ranges.length) {
						float range = ranges[index];
						if(range > result.t) {
							break;
						}
						index++;
					}
					index += start;
					if(index >= points.size()) {
						index -= points.size();
					}
					int type = points.get(index).type;
					minPoint = new SmartPoint(result.x, result.y, type);
					addPointIndex = index;
					addPoint = minPoint;
				}
				// minDist keeps its initial -1 in this branch, so any snap hit within touchSize
				// makes the prepared point the one dragged.
				if(minPoint != null && minDist < touchSize) {
					adjust = minPoint;
					editCase = MOVE;
				}
				else if(!edit) {
					int type = 1;
					if(!points.isEmpty()) {
						type = points.get(points.size() - 1).type;
					}
					SmartPoint newPoint = new SmartPoint(x, y, type);
					adjust = newPoint;
					editCase = MOVE;
					addPointIndex = points.size();
					addPoint = newPoint;
				}
			}
		}
	}

	@Override
	public void onMove(float x, float y) {
		// Drag threshold and removal radius are half the touch size.
		float touchSize = GuideLines.TOUCH_SIZE * 0.5f;
		if(edit && transformTouchSize) {
			touchSize /= Camera.getGlobalZoom();
		}

		if(!move) {
			move = UsefulMethods.dist(downX, downY, x, y) > touchSize;
		}
		
		if(move) {
			// The pending point is inserted only now that a drag is certain. Past index 0 it
			// becomes type 1, so it joins its segment smoothly.
			if(addPoint != null) {
				points.add(addPointIndex, addPoint);
				addPoint = null;
				if(addPointIndex > 0) points.get(addPointIndex).type = 1;
			}

			float dx = x - downX;
			float dy = y - downY;
			// downX and downY advance on every move, so dx and dy are per-event deltas.
			downX = x;
			downY = y;
			if(adjust != null && editCase == MOVE) {
				adjust.x += dx;
				adjust.y += dy;
				// With more than two points, dragging a point within touchSize of a neighbour
				// flags it for removal. The previous neighbour counts only at an index above 0,
				// and the next only if it exists. constructPathFromSmartPoints already leaves the
				// flagged point out of the preview.
				if(points.size() > 2) {
					int index = points.indexOf(adjust);
					int start = index - 1;
					int end = index + 1;
					removing = false;
					if(start > 0) {
						Point prevPoint = points.get(start);
						removing = UsefulMethods.dist(prevPoint.x, prevPoint.y, adjust.x, adjust.y) < touchSize;
					}
					if(!removing && end != points.size()) {
						Point nextPoint = points.get(end);
						removing = UsefulMethods.dist(nextPoint.x, nextPoint.y, adjust.x, adjust.y) < touchSize;
					}
				}
			}
		}
	}

	@Override
	public void onUp() {
		if(editCase == MOVE) {
			// A drag that ends while flagged deletes the dragged point.
			if(move && removing) {
				removing = false;
				points.remove(adjust);
			}
			else if(!move) {
				// A tap on the path inserts the prepared point as type 0, a segment break, and
				// clears adjust so the toggle below does not flip it back.
				if(addPoint != null) {
					points.add(addPointIndex, addPoint);
					addPoint = null;
					adjust = null;
					if(addPointIndex > 0) points.get(addPointIndex).type = 0;
				}
				// A tap on an existing point toggles its type between 0 and 1.
				if(adjust != null) {
					SmartPoint adjustPoint = (SmartPoint) adjust;
					if(adjustPoint.type == 0) {
						adjustPoint.type = 1;
					}
					else {
						adjustPoint.type = 0;
					}
				}
			}
		}
		else if(editCase == ACCEPT && !move) {
			finish = true;
		}
		else if(editCase == CLOSE && !move) {
			// The cache key does not include forceClosed, so handledPoints is cleared to force a
			// rebuild.
			forceClosed = !forceClosed;
			handledPoints.clear();
		}
		adjust = null;
		editCase = NONE;

		// Any difference in closure, point count, coordinates or types from the snapshot counts as
		// a change.
		boolean issue = forceClosed != prevForceClosed;
		if(!issue) {
			issue = prevPoints.size() != points.size();
		}
		if(!issue) {
			for(int i = 0 ; i < points.size() ; i++) {
				SmartPoint point = points.get(i);
				SmartPoint prevPoint = prevPoints.get(i);
				if(point.x != prevPoint.x || point.y != prevPoint.y || point.type != prevPoint.type) {
					issue = true;
					break;
				}
			}
		}

		if(issue) {
			// Both states are stored as copies, so later edits to points cannot alter them. Undo
			// and redo swap the list contents, clear the cache and post message 2 to Main.handler.
			final List<SmartPoint> fromPoints = new ArrayList<>();
			final List<SmartPoint> toPoints = new ArrayList<>();

			for(SmartPoint point : prevPoints) {
				fromPoints.add(point.copy());
			}
			for(SmartPoint point : points) {
				toPoints.add(point.copy());
			}

			final boolean fromForceClosed = prevForceClosed;
			final boolean toForceClosed = forceClosed;

			corrections.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					points.clear();
					points.addAll(toPoints);
					forceClosed = toForceClosed;
					handledPoints.clear();
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void undo() {
					points.clear();
					points.addAll(fromPoints);
					forceClosed = fromForceClosed;
					handledPoints.clear();
					Main.handler.sendEmptyMessage(2);
				}
			});
		}
	}
	
	@Override
	public void destroy() {
		adjust = null;
		removing = false;
		points.clear();
		for(SmartPoint point : prevPoints) {
			points.add(point);
		}
		addPoint = null;
	}

	@Override
	public void drawControls(Canvas canvas, boolean in) {
		super.drawControls(canvas, in);
		// Curvature combs are drawn from the non-exact path while drawCurvature is on.
		if(drawCurvature) {
			RenderCurvature.drawCombLines(canvas, getPath(false));
		}

		Matrix matrix = Camera.globalMatrix;

		Point closePoint = getClosePoint();
		// Fewer than two points means no buttons. In edit mode the accept point is null, so only
		// the close toggle is drawn.
		if(closePoint == null) return;
		if(edit && in) {
			// In edit mode with in set, the button position is mapped through the global camera
			// matrix.
			closePoint.transform(matrix);
		}
		RenderManager.drawControl(canvas, closePoint.x, closePoint.y, editCase == CLOSE && !move, forceClosed ? openDrawable : closeDrawable);

		Point acceptPoint = getAcceptPoint();
		if(acceptPoint == null) return;
		if(edit && in) {
			acceptPoint.transform(matrix);
		}
		RenderManager.drawControl(canvas, acceptPoint.x, acceptPoint.y, editCase == ACCEPT && !move, acceptDrawable);
	}

	/**
	 * Places the accept button three touch sizes (divided by zoom) from the first point, 45
	 * degrees off the base angle. When open, the base is the direction from the second point to
	 * the first. When closed, it is the chord from the last point to the second point, turned by
	 * -90 degrees. getClosePoint uses -45 degrees, so the two buttons sit on either side.
	 */
	private Point getAcceptPoint() {
		if(edit) return null;
		if(points.size() < 2) return null;
		Point p1 = points.get(0);
		Point p2 = points.get(1);
		float angle;
		if(isClosed()) {
			Point p0 = points.get(points.size() - 1);
			Line line = new Line(p0, p2);
			angle = (float) (line.getAngle() - Math.PI / 2);
		}
		else {
			angle = new Line(p2, p1).getAngle();
		}
		return Line.project(p1, GuideLines.TOUCH_SIZE * 3 / Camera.getZoom(), (float) (angle + Math.PI / 4));
	}
	
	private Point getClosePoint() {
		if(points.size() < 2) return null;
		Point p1 = points.get(0);
		Point p2 = points.get(1);
		float angle;
		if(isClosed()) {
			Point p0 = points.get(points.size() - 1);
			Line line = new Line(p0, p2);
			angle = (float) (line.getAngle() - Math.PI / 2);
		}
		else {
			angle = new Line(p2, p1).getAngle();
		}
		return Line.project(p1, GuideLines.TOUCH_SIZE * 3 / Camera.getZoom(), (float) (angle - Math.PI / 4));
	}
	
	@Override
	public APath getPath(boolean exact) {
		if(!points.isEmpty()) {
			// The cache key is each point's x, y and type plus the spline type, and a non-exact
			// cached path is not reused for an exact request. Anything else that
			// changes the shape, such as forceClosed, must clear handledPoints to force a rebuild.
			boolean equal = points.size() == handledPoints.size() && prevHandledSplineType == SplineManager.type && (prevHandledExact || !exact);
			if(equal) {
				for(int i = 0 ; i < points.size() ; i++) {
					SmartPoint point1 = points.get(i);
					SmartPoint point2 = handledPoints.get(i);
					if(point1.x != point2.x || point1.y != point2.y || point1.type != point2.type) {
						equal = false;
						break;
					}
				}
			}
			if(!equal) {
				APath path = new APath();

				// The key is captured from points before the build, so the next call compares
				// against exactly what was built.
				handledPoints.clear();
				for(SmartPoint point : points) {
					handledPoints.add(point.copy());
				}
				prevHandledSplineType = SplineManager.type;
				prevHandledExact = exact;

				constructPathFromSmartPoints(path, points, exact);

				this.path.set(path);

				return path;
			}
			return this.path;
		}
		else {
			return this.path;
		}
	}

	/**
	 * A closed path with a type-0 point is rotated to start there and built as an open spline
	 * whose last segment returns to the start. Without forceClosed, its last point, which lies
	 * near the start, is dropped first. A closed path with no type-0 point uses the spline's
	 * closed mode and skips the end point unless forceClosed.
	 */
	private void constructPathFromSmartPoints(APath path, List<SmartPoint> inputPoints, boolean exact) {
		List<SmartPoint> points = inputPoints;
		boolean closed = isClosed();

		if(isClosed()) {
			int startRotation = getFirstLineIndex();
			if(startRotation > -1) {
				List<SmartPoint> rotatedPoints = new ArrayList<>(inputPoints.size());
				for(SmartPoint point : inputPoints){
					rotatedPoints.add(point);
				}
				if(!forceClosed) {
					rotatedPoints.remove(rotatedPoints.size() - 1);
				}
				Collections.rotate(rotatedPoints, -startRotation);
				points = rotatedPoints;
				closed = false;
			}
		}

		Spline spline = SplineManager.getSpline(closed);

		boolean firstPoint = true;
		SmartPoint startPoint = points.get(0);
		SmartPoint endPoint = points.get(points.size() - 1);

		List<List<SmartPoint>> lineSegments = new ArrayList<>();
		List<SmartPoint> lastPoints = new ArrayList<>();
		// Each type-0 point ends the current segment and begins the next. Types [1,1,0,1,1] give
		// segments [p0,p1,p2] and [p2,p3,p4]. The first point's type is ignored.
		for(SmartPoint point : points) {
			if((move && removing && point == adjust) || (closed && point == endPoint && !forceClosed)) {
				// skipped: the point being removed, or the duplicate end of a closed path
			}
			else if(firstPoint) {
				path.moveTo(point.x, point.y);
				lastPoints.add(point);
				firstPoint = false;
			}
			else {
				lastPoints.add(point);
				if(point.type == 0) {
					lineSegments.add(lastPoints);
					lastPoints = new ArrayList<>();
					lastPoints.add(point);
				}
			}
		}
		if(!lastPoints.isEmpty()) {
			// Only the rotated case lands here. The closing point takes the end point's type, or
			// the start point's type when forceClosed.
			if(isClosed() && !closed) {
				int type = endPoint.type;
				if(forceClosed) {
					type = startPoint.type;
				}
				lastPoints.add(new SmartPoint(startPoint.x, startPoint.y, type));
			}
			lineSegments.add(lastPoints);
		}
		for(List<SmartPoint> segment : lineSegments) {
			path.concat(spline.getPath(segment, closed, exact));
		}
		if(isClosed()) {
			path.close();
		}
	}
	
	/**
	 * Index of the first type-0 point, or -1 if there is none.
	 */
	private int getFirstLineIndex() {
		int result = -1;
		for(int i = 0; i < points.size() ; i++) {
			if(points.get(i).type == 0) {
				result = i;
				break;
			}
		}
		return result;
	}

	@Override
	public List<Point> getControlPoints() {
		List<Point> result = new ArrayList<>();
		for(Point point : points) {
			result.add(point);
		}
		return result;
	}

	@Override
	public boolean isClosed() {
		if(points.size() < 3) return false;
		if(forceClosed) return true;
		Point startPoint = points.get(0);
		Point endPoint = points.get(points.size() - 1);
		float touchSize = GuideLines.TOUCH_SIZE;
		if(edit) {
			touchSize /= Camera.getGlobalZoom();
		}
		return UsefulMethods.dist(startPoint.x, startPoint.y, endPoint.x, endPoint.y) < touchSize;
	}

	@Override
	public Constructor copy() {
		PenConstructor copy = new PenConstructor();
		copy.anchor = anchor;
		for(SmartPoint point : points) {
			copy.points.add(point.copy());
		}
		copy.path.set(path);
		copy.finish = finish;
		copy.transformTouchSize = transformTouchSize;
		copy.edit = edit;
		copy.forceClosed = forceClosed;
		for(SmartPoint point : handledPoints) {
			copy.handledPoints.add(point.copy());
		}
		return copy;
	}
	
	@Override
	public boolean isRigid() {
		return false;
	}

	@Override
	public boolean isStrict() {
		return !finish;
	}

	@Override
	public void transform(Matrix transform) {
		for(SmartPoint point : points) {
			point.transform(transform);
		}
		path.transform(transform);
		for(SmartPoint point : handledPoints) {
			point.transform(transform);
		}
	}

	@Override
	public void finish() {
		finish = true;
	}

	@Override
	public int getType() {
		return 5;
	}

	public static final String JSON_CLOSE = "close";

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		JSONArray array = new JSONArray();
		for(SmartPoint point : points) {
			array.put(point.x);
			array.put(point.y);
			array.put(point.type);
		}
		json.put("data", array);
		json.put(JSON_CLOSE, forceClosed);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("data");
		List<SmartPoint> loadedPoints = new ArrayList<>();
		// Reads the triples back, three values per point; loaded shapes are marked finished.
		for(int i = 0 ; i < array.length() ; i += 3){
			float x = (float) array.getDouble(i);
			float y = (float) array.getDouble(i + 1);
			int type = array.getInt(i + 2);
			SmartPoint point = new SmartPoint(x, y, type);
			loadedPoints.add(point);
		}
		points.clear();
		for(SmartPoint point : loadedPoints) {
			points.add(point);
		}

		if(json.has(JSON_CLOSE)) {
			forceClosed = json.getBoolean(JSON_CLOSE);
		}
		else {
			forceClosed = false;
		}
		finish = true;
	}
	
	@Override
	public List<Point> getPoints() {
		List<Point> result = new ArrayList<Point>();
		List<Point> contourPoints = getPath(true).getContourPoints();
		Point prevPoint = null;
		for(Point p0 : contourPoints) {
			if(prevPoint != null) {
				Line line = new Line(prevPoint, p0);
				result.add(line.getPointAtT(0.15f));
				result.add(line.getPointAtT(0.50f));
				result.add(line.getPointAtT(0.85f));
			}
			result.add(p0);
			prevPoint = p0;
		}
		return result;
	}

	public void setPoints(List<SmartPoint> points) {
		this.points.clear();
		for(SmartPoint p : points) {
			this.points.add(p);
		}
		path.set(getPath());
	}
	
	public void close() {
		forceClosed = true;
	}

	public void setTransformTouchSize(boolean transformTouchSize) {
		this.transformTouchSize = transformTouchSize;
	}

	@Override
	public void populateSettings(final Activity activity, ViewGroup seekbars) {
		// Settings are shown only in beta testing.
		if(!BetaTesting.isBetaTesting()) return;
		final ViewGroup hoverContainer = (ViewGroup) activity.findViewById(R.id.hover_container);

		View layout = activity.getLayoutInflater().inflate(R.layout.settings_constructor_pen, null);
		seekbars.addView(layout);

		Spinner type_spinner = (Spinner) layout.findViewById(R.id.type_spinner);
		type_spinner.setAdapter(new SpinnerIconAdapter(activity, activity.getResources().getStringArray(R.array.spline_types)));
		type_spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Before the spinner opens, it removes the layout listener stored under tag -2 on
				// the hover container's last child. Returning false lets the spinner still handle
				// the touch.
				int index = hoverContainer.getChildCount() - 1;
				View view = hoverContainer.getChildAt(index);
				Object removeListener = view.getTag(-2);
				if(removeListener != null) {
					ViewTreeObserver observer = view.getViewTreeObserver();
					ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) removeListener;
					observer.removeOnGlobalLayoutListener(listener);
				}
				return false;
			}
		});
		type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position becomes SplineManager.type, which getPath compares, so the
				// next getPath call rebuilds.
				SplineManager.type = position;
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		type_spinner.setSelection(SplineManager.type);

		RoundToggleButton showCurvatureToggle = (RoundToggleButton) layout.findViewById(R.id.show_curvature_toggle);
		showCurvatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				drawCurvature = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		showCurvatureToggle.setChecked(drawCurvature);

		RoundToggleButton snapPaths = (RoundToggleButton) layout.findViewById(R.id.snap_paths_toggle);
		snapPaths.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainView.snapToPaths = isChecked;
				Main.handler.sendEmptyMessage(2);
			}
		});
		snapPaths.setChecked(MainView.snapToPaths);
	}

	@Override
	public Point getAnchor(float cx, float cy) {
		RectF d = new RectF();
		path.computeBounds(d, false);
		return new Point(d.centerX(), d.centerY());
	}

	@Override
	public int numberOfUndos() {
		if(points.isEmpty() && !super.hasRedos()) {
			return CorrectionManager.numberOfUndos();
		}
		else {
			return super.numberOfUndos();
		}
	}

	@Override
	public int numberOfRedos() {
		if(points.isEmpty() && !super.hasRedos()) {
			return CorrectionManager.numberOfRedos();
		}
		else {
			return super.numberOfRedos();
		}
	}

	@Override
	public boolean hasUndos() {
		if(points.isEmpty() && !super.hasRedos()) {
			return CorrectionManager.numberOfUndos() != 0;
		}
		else {
			return super.hasUndos();
		}
	}

	@Override
	public boolean hasRedos() {
		if(points.isEmpty() && !super.hasRedos()) {
			return CorrectionManager.numberOfRedos() != 0;
		}
		else {
			return super.hasRedos();
		}
	}

	@Override
	public void undo() {
		if(points.isEmpty() && !super.hasRedos()) {
			CorrectionManager.undo();
		}
		else {
			super.undo();
		}
	}

	@Override
	public void redo() {
		if(points.isEmpty() && !super.hasRedos()) {
			CorrectionManager.redo();
		}
		else {
			super.redo();
		}
	}

}
