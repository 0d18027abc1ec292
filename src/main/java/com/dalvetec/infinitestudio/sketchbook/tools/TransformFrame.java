/*
 * Keeps one global editable frame: four corner points in canvas coordinates, a saved copy of the
 * corners from when it was created, and a matrix that maps the saved quad onto the current one.
 * The touch handlers convert screen coordinates through the inverse of Camera's matrix. They
 * hit-test the anchor, corners and edges, move the corners according to the mode, and then rebuild
 * the matrix. Discrete commands such as rotations, flips, nudge and reset go through transform(),
 * which can animate the corners. Each gesture or command leaves at most one pending undo action,
 * which getUndo hands out once. createFrame must run before draw's knob, touch or command methods,
 * because they read the corner fields directly.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

/**
 * All state is static, so there is exactly one frame at a time, and every method works on the same
 * corner objects.
 */
public class TransformFrame {

	/**
	 * createFrame doubles this from the GuideLines value. onDown divides it by camera zoom for hit
	 * tests, but onMove compares canvas-space drag distances against it directly.
	 */
	public static float TOUCH_SIZE = GuideLines.TOUCH_SIZE;
	/**
	 * Maps the original corners to the current ones. updateMatrix, onMultiMove, setMatrix and
	 * createFrame rewrite it, and everything outside this class reads copies.
	 */
	public static Matrix matrix = new Matrix();
	/**
	 * Non-null only while an animated transform runs. transform() returns at once while it is set.
	 */
	private static ValueAnimator animator;

	/**
	 * Pivot for scale and rotate modes. It starts at the corner average and can be dragged on its
	 * own.
	 */
	private static Point anchor;
	private static Point topLeft;
	private static Point topRight;
	private static Point bottomRight;
	private static Point bottomLeft;

	/**
	 * Corners as they were at createFrame. They stay fixed and serve as the source quad for every
	 * matrix rebuild.
	 */
	private static Point origTopLeft;
	private static Point origTopRight;
	private static Point origBottomRight;
	private static Point origBottomLeft;

	/**
	 * The downX/downY, downRadius and downAngle values are overwritten after each applied move, so
	 * each onMove works with the change since the previous event, not since the finger went down.
	 */
	private static Point downAnchor;
	private static float deltaAngle;
	private static float downAngle;
	private static float downRadius;
	private static float downX;
	private static float downY;
	private static boolean move;
	/**
	 * Matrix at the start of a gesture, compared against the final matrix to decide whether an
	 * undo action is worth storing.
	 */
	private static Matrix downMatrix;
	/**
	 * Pending undo for the last change. getUndo returns it and clears it.
	 */
	private static ActionManager.Action undo;

	/**
	 * Selects how drags act: free moves/rotates/scales, scale and rotate use the anchor, and
	 * distort moves corners and edges individually.
	 */
	public static int mode;
	public static final int MODE_FREE = 0;
	public static final int MODE_SCALE = 1;
	public static final int MODE_ROTATE = 2;
	public static final int MODE_DISTORT = 3;

	/**
	 * Reused segment between the two fingers of a multi-touch gesture.
	 */
	private static Line transform = new Line(0, 0, 0, 0);
	/**
	 * Set by onDown, possibly refined to a slide or collapsed to MOVE in onMove, and reset to
	 * NOTHING in onUp.
	 */
	private static int touchCase;
	public static final int NOTHING = 0;
	public static final int MOVE = 1;
	public static final int ROTATE = 2;
	public static final int TOP_LEFT = 3;
	public static final int TOP = 4;
	public static final int TOP_RIGHT = 5;
	public static final int RIGHT = 6;
	public static final int BOTTOM_RIGHT = 7;
	public static final int BOTTOM = 8;
	public static final int BOTTOM_LEFT = 9;
	public static final int LEFT = 10;
	public static final int TOP_SLIDE = 11;
	public static final int RIGHT_SLIDE = 12;
	public static final int BOTTOM_SLIDE = 13;
	public static final int LEFT_SLIDE = 14;
	public static final int ANCHOR = 15;

	private static CornerCircleDrawable control;
	private static CornerCircleDrawable controlPressed;
	/**
	 * Read from resources when the class loads, so Main.res must be ready before first use.
	 */
	private static int knobSize = (int)Main.res.getDimension(R.dimen.knob_size);

	/**
	 * Multi-touch values from the previous event: length (pZoom), midpoint (ptx, pty) and angle
	 * (pA). Each move turns them into incremental scale, translation and rotation.
	 */
	private static float zoom = 1;
	private static float pZoom = 1;
	private static float tX, tY, ptx, pty;
	private static float pA;
	/**
	 * Decided in onMultiDown. When true, the whole multi-touch gesture is forwarded to Hand and
	 * the frame is untouched.
	 */
	private static boolean useHand = false;
	private static Point[] points;

	/**
	 * Copies the given points so later edits never alias the caller's objects. The matrix resets
	 * to identity because the current corners equal the originals. Both knob drawables get a
	 * square bound of side 2*knobSize centred on the origin, so draw only has to translate the
	 * canvas to the anchor.
	 */
	public static void createFrame(Point tl, Point tr, Point br, Point bl) {
		// Recomputed from the GuideLines base each time, so repeated calls do not keep doubling
		// it.
		TOUCH_SIZE = GuideLines.TOUCH_SIZE * 2;
		topLeft = new Point(tl.x, tl.y);
		topRight = new Point(tr.x, tr.y);
		bottomRight = new Point(br.x, br.y);
		bottomLeft = new Point(bl.x, bl.y);
		anchor = getCenter();
		origTopLeft = new Point(tl.x, tl.y);
		origTopRight = new Point(tr.x, tr.y);
		origBottomRight = new Point(br.x, br.y);
		origBottomLeft = new Point(bl.x, bl.y);
		matrix.reset();


		control = new CornerCircleDrawable();
		control.setBounds(-knobSize, -knobSize, knobSize, knobSize);
		control.setColor(Color.WHITE);

		controlPressed = new CornerCircleDrawable();
		controlPressed.setBounds(-knobSize, -knobSize, knobSize, knobSize);
		controlPressed.setColor(Color.LTGRAY);
	}

	/**
	 * Corners are taken clockwise from the top-left of the rectangle, the same order updateMatrix
	 * uses.
	 */
	private static void createFrame(RectF b) {
		createFrame(new Point(b.left, b.top), new Point(b.right, b.top), new Point(b.right, b.bottom), new Point(b.left, b.bottom));
	}

	/**
	 * Works on copies of the corners projected to screen space with the camera matrix, so the
	 * stored canvas-space points are unchanged. The knob is drawn only in rotate and scale mode,
	 * in its pressed colour while the anchor is being dragged.
	 */
	public static void draw(Canvas canvas) {
		if(topLeft == null || topRight == null || bottomRight == null || bottomLeft == null) return;
		Matrix m = Camera.getMatrix();
		Point tl = new Point(topLeft.x, topLeft.y);
		Point tr = new Point(topRight.x, topRight.y);
		Point br = new Point(bottomRight.x, bottomRight.y);
		Point bl = new Point(bottomLeft.x, bottomLeft.y);
		Point centroid = new Point(anchor.x, anchor.y);
		tl.transform(m);
		tr.transform(m);
		br.transform(m);
		bl.transform(m);
		centroid.transform(m);

		canvas.drawLine(tl.x, tl.y, tr.x, tr.y, GuideLines.paint);
		canvas.drawLine(tr.x, tr.y, br.x, br.y, GuideLines.paint);
		canvas.drawLine(bl.x, bl.y, br.x, br.y, GuideLines.paint);
		canvas.drawLine(tl.x, tl.y, bl.x, bl.y, GuideLines.paint);

		if(mode == MODE_ROTATE || mode == MODE_SCALE) {
			canvas.save();
			canvas.translate(centroid.x, centroid.y);
			if(touchCase == ANCHOR)
				controlPressed.draw(canvas);
			else
				control.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Returns a copy, so callers cannot change the frame's matrix by mutating the result.
	 */
	public static Matrix getMatrix() {
		Matrix m = new Matrix();
		m.set(matrix);
		return m;
	}

	/**
	 * If the matrix cannot be inverted (for example, corners collapsed onto a line), Matrix.invert
	 * leaves m untouched and the identity is returned.
	 */
	public static Matrix getReverseMatrix() {
		Matrix m = new Matrix();
		matrix.invert(m);
		return m;
	}

	/**
	 * Hit-tests in a fixed priority order: anchor (scale/rotate modes only), then the four
	 * corners, then the four edges, and otherwise MOVE. For example, with TOUCH_SIZE 40 and camera
	 * zoom 2, a touch within 20 canvas units of a handle selects it.
	 */
	public static void onDown(float x2, float y2) {
		move = false;

		Matrix m = Camera.getReverseMatrix();
		Point p = new Point(x2, y2);
		p.transform(m);

		float x = p.x;
		float y = p.y;
		downX = p.x;
		downY = p.y;

		Point center = getCenter();
		Line line = new Line(center.x, center.y, x, y);
		downRadius = line.getLength();
		downAngle = line.getAngle();

		float touchSize = TOUCH_SIZE / Camera.getZoom();
		float minD = (float) Math.abs(center.x - topLeft.x);
		minD = (float) Math.max(Math.abs(center.y - topLeft.y), minD);

		// An anchor hit returns before downMatrix is captured. onUp's anchor branch compares
		// anchor positions instead.
		if ((mode == MODE_ROTATE || mode == MODE_SCALE) && UsefulMethods.dist(x, y, anchor.x, anchor.y) < touchSize) {
			downAnchor = anchor.copy();
			touchCase = ANCHOR;
			return;
		}
		else
			downMatrix = getMatrix();

		if (UsefulMethods.dist(x, y, topLeft.x, topLeft.y) < (touchSize)) {
			touchCase = TOP_LEFT;
			return;
		}

		if (UsefulMethods.dist(x, y, topRight.x, topRight.y) < (touchSize)) {
			touchCase = TOP_RIGHT;
			return;
		}

		if (UsefulMethods.dist(x, y, bottomRight.x, bottomRight.y) < (touchSize)) {
			touchCase = BOTTOM_RIGHT;
			return;
		}

		if (UsefulMethods.dist(x, y, bottomLeft.x, bottomLeft.y) < (touchSize)) {
			touchCase = BOTTOM_LEFT;
			return;
		}

		Line topLine = new Line(topLeft, topRight);
		// getClosestPoint may return null. In that case the edge is skipped and testing moves on
		// to the next one.
		Point topPoint = topLine.getClosestPoint(new Point(x, y), 5);
		if (topPoint != null) {
			if (UsefulMethods.dist(x, y, topPoint.x, topPoint.y) < touchSize) {
				touchCase = TOP;
				return;
			}
		}

		Line rightLine = new Line(topRight, bottomRight);
		Point rightPoint = rightLine.getClosestPoint(new Point(x, y), 5);
		if (rightPoint != null) {
			if (UsefulMethods.dist(x, y, rightPoint.x, rightPoint.y) < touchSize) {
				touchCase = RIGHT;
				return;
			}
		}

		Line bottomLine = new Line(bottomLeft, bottomRight);
		Point bottomPoint = bottomLine.getClosestPoint(new Point(x, y), 5);
		if (bottomPoint != null) {
			if (UsefulMethods.dist(x, y, bottomPoint.x, bottomPoint.y) < touchSize) {
				touchCase = BOTTOM;
				return;
			}
		}

		Line leftLine = new Line(topLeft, bottomLeft);
		Point leftPoint = leftLine.getClosestPoint(new Point(x, y), 5);
		if (leftPoint != null) {
			if (UsefulMethods.dist(x, y, leftPoint.x, leftPoint.y) < touchSize) {
				touchCase = LEFT;
				return;
			}
		}

		// Any touch not near a handle, even one outside the frame, drags the whole frame.
		touchCase = MOVE;
		downX = x;
		downY = y;
	}

	/**
	 * Plain average of the four corners, not an area centroid. For example, corners (0,0), (10,0),
	 * (10,10) and (0,10) give (5,5).
	 */
	public static Point getCenter() {
		return new Point((topLeft.x + topRight.x + bottomLeft.x + bottomRight.x) / 4, (topLeft.y + topRight.y + bottomLeft.y + bottomRight.y) / 4);
	}

	/**
	 * Converts the touch to canvas space, decides whether the drag has started, then applies one
	 * mode-specific change per event. The current position becomes the new baseline at the end.
	 */
	public static void onMove(float x2, float y2) {
		Matrix reverse = Camera.getReverseMatrix();
		Point p = new Point(x2, y2);
		p.transform(reverse);

		float x = p.x;
		float y = p.y;
		float tx = p.x;
		float ty = p.y;

		// In free mode, only corners and MOVE are kept, so an edge hit drags the whole frame.
		if(mode == MODE_FREE) {
			if (touchCase != MOVE && touchCase != TOP_LEFT && touchCase != TOP_RIGHT && touchCase != BOTTOM_LEFT && touchCase != BOTTOM_RIGHT) {
				touchCase = MOVE;
			}
		}

		// Movement starts immediately except for distort-mode edge touches. Those wait until the
		// finger travels more than TOUCH_SIZE, so the drag direction can choose between sliding
		// and pushing the edge.
		if(!move) move = mode != MODE_DISTORT || touchCase != TOP && touchCase != BOTTOM && touchCase != RIGHT && touchCase != LEFT;

		if (!move && UsefulMethods.dist(downX, downY, x, y) > TOUCH_SIZE) {
			move = true;
			Line down = new Line(downX, downY, x, y);
			float a = down.getAngle();
			// a drag roughly along the edge turns into a slide of that edge
			if(touchCase == TOP) {
				Line top = new Line(topLeft, topRight);
				// The absolute angle difference in whole degrees decides it. If the edge is at 0°
				// and the drag at 175°, aDiff is 175, which passes both tests, so the case becomes
				// a slide. A 90° drag gives aDiff 90, which fails, so the edge is pushed
				// perpendicular instead.
				int aDiff = (int) (Math.abs(Math.toDegrees(top.getAngle()) - Math.toDegrees(a)) % 360);
				if((aDiff <= 20 || aDiff >= 160) && (aDiff <= 200 || aDiff >= 340))
					touchCase = TOP_SLIDE;
			}
			else if(touchCase == BOTTOM) {
				Line bottom = new Line(bottomLeft, bottomRight);
				int aDiff = (int) (Math.abs(Math.toDegrees(bottom.getAngle()) - Math.toDegrees(a)) % 360);
				if((aDiff <= 20 || aDiff >= 160) && (aDiff <= 200 || aDiff >= 340))
					touchCase = BOTTOM_SLIDE;
			}
			else if(touchCase == LEFT) {
				Line left = new Line(topLeft, bottomLeft);
				int aDiff = (int) (Math.abs(Math.toDegrees(left.getAngle()) - Math.toDegrees(a)) % 360);
				if((aDiff <= 20 || aDiff >= 160) && (aDiff <= 200 || aDiff >= 340))
					touchCase = LEFT_SLIDE;
			}
			else if(touchCase == RIGHT) {
				Line right = new Line(topRight, bottomRight);
				int aDiff = (int) (Math.abs(Math.toDegrees(right.getAngle()) - Math.toDegrees(a)) % 360);
				if((aDiff <= 20 || aDiff >= 160) && (aDiff <= 200 || aDiff >= 340))
					touchCase = RIGHT_SLIDE;
			}
			// Re-baselines at the point where the threshold was crossed, so the threshold distance
			// itself is not applied as movement.
			downX = x;
			downY = y;
		}
		if (!move) return;

		// Measured before this event changes any corner. Free mode pivots around this pre-move
		// centre.
		Point center = getCenter();
		Line line = new Line(center.x, center.y, x, y);
		float dRadius = line.getLength() - downRadius;
		float dAngle = line.getAngle() - downAngle;
		float pdx = tx - downX;
		float pdy = ty - downY;
		Line down = new Line(downX, downY, tx, ty);
		float a = down.getAngle();
		float l = down.getLength();
		// Maps (-1,-1) and (1,1) through the frame matrix. If their order reverses on y, pdx
		// changes sign, and if it reverses on x, pdy changes sign. This only applies to the four
		// edge cases.
		Point p1 = new Point(-1,-1);
		Point p2 = new Point(1,1);

		p1.transform(matrix);
		p2.transform(matrix);

		if(touchCase == LEFT || touchCase == RIGHT || touchCase == TOP || touchCase == BOTTOM) {
			if (p1.y > p2.y) pdx *= -1;
			if (p1.x > p2.x) pdy *= -1;
		}

		// Only the pivot moves. The corners and matrix keep their shape, although updateMatrix
		// still runs.
		if(touchCase == ANCHOR) {
			anchor.x += pdx;
			anchor.y += pdy;
		}
		else if (touchCase == MOVE) {
			topLeft.x += pdx;
			topLeft.y += pdy;

			topRight.x += pdx;
			topRight.y += pdy;

			bottomRight.x += pdx;
			bottomRight.y += pdy;

			bottomLeft.x += pdx;
			bottomLeft.y += pdy;

			anchor.x += pdx;
			anchor.y += pdy;
		}
		else {
			if(mode == MODE_DISTORT) {
				if(touchCase == TOP_LEFT) {
					// In distort mode, a dragged corner jumps straight to the finger position
					// instead of moving by a delta.
					topLeft.x = tx;
					topLeft.y = ty;
				}
				else if(touchCase == TOP_RIGHT) {
					topRight.x = tx;
					topRight.y = ty;
				}
				else if(touchCase == BOTTOM_RIGHT) {
					bottomRight.x = tx;
					bottomRight.y = ty;
				}
				else if(touchCase == BOTTOM_LEFT) {
					bottomLeft.x = tx;
					bottomLeft.y = ty;
				}
				else if(touchCase == TOP_SLIDE) {
					// Slides both endpoints of the edge along its own direction by the drag
					// length. The length is negated when the drag points more than 90° away from
					// the edge direction.
					Line top = new Line(topLeft, topRight);
					double angle = top.getAngle();
					int aDiff = (int) (Math.abs(Math.toDegrees(angle) - Math.toDegrees(a)) % 360);
					if(aDiff > 90 && aDiff < 270)
						l = -1 * l;
					topLeft.x += l * Math.cos(angle);
					topLeft.y += l * Math.sin(angle);
					topRight.x += l * Math.cos(angle);
					topRight.y += l * Math.sin(angle);
				}
				else if(touchCase == BOTTOM_SLIDE) {
					Line bottom = new Line(bottomLeft, bottomRight);
					double angle = bottom.getAngle();
					int aDiff = (int) (Math.abs(Math.toDegrees(angle) - Math.toDegrees(a)) % 360);
					if(aDiff > 90 && aDiff < 270)
						l = -1 * l;
					bottomLeft.x += l * Math.cos(angle);
					bottomLeft.y += l * Math.sin(angle);
					bottomRight.x += l * Math.cos(angle);
					bottomRight.y += l * Math.sin(angle);
				}
				else if(touchCase == LEFT_SLIDE) {
					Line bl = new Line(bottomLeft, topLeft);
					double angle = bl.getAngle();
					int aDiff = (int) (Math.abs(Math.toDegrees(angle) - Math.toDegrees(a)) % 360);
					if(aDiff > 90 && aDiff < 270)
						l = -1 * l;
					topLeft.x += l * Math.cos(angle);
					topLeft.y += l * Math.sin(angle);
					bottomLeft.x += l * Math.cos(angle);
					bottomLeft.y += l * Math.sin(angle);
				}
				else if(touchCase == RIGHT_SLIDE) {
					Line tr = new Line(bottomRight, topRight);
					double angle = tr.getAngle();
					int aDiff = (int) (Math.abs(Math.toDegrees(angle) - Math.toDegrees(a)) % 360);
					if(aDiff > 90 && aDiff < 270)
						l = -1 * l;
					topRight.x += l * Math.cos(angle);
					topRight.y += l * Math.sin(angle);
					bottomRight.x += l * Math.cos(angle);
					bottomRight.y += l * Math.sin(angle);
				}
				else if(touchCase == TOP) {
					Line left = new Line(topLeft, topRight);
					Line right = new Line(bottomLeft, bottomRight);
					// Pushes the edge perpendicular to the average direction of the top and bottom
					// edges, moved by the vertical drag component.
					float angle = (float) (Line.getAverageAngle(left, right) + (Math.PI / 2));
					topLeft.x += pdy * Math.cos(angle);
					topLeft.y += pdy * Math.sin(angle);
					topRight.x += pdy * Math.cos(angle);
					topRight.y += pdy * Math.sin(angle);
				}
				else if(touchCase == BOTTOM) {
					Line left = new Line(topLeft, topRight);
					Line right = new Line(bottomLeft, bottomRight);
					float angle = (float) (Line.getAverageAngle(left, right) + (Math.PI / 2));
					// Subtracting -1 * pdy * cos adds pdy * cos, so this moves the same way as the
					// top-edge case.
					bottomLeft.x -= -1 * pdy * Math.cos(angle);
					bottomLeft.y -= -1 * pdy * Math.sin(angle);
					bottomRight.x -= -1 * pdy * Math.cos(angle);
					bottomRight.y -= -1 * pdy * Math.sin(angle);
				}
				else if(touchCase == LEFT) {
					Line left = new Line(bottomLeft, topLeft);
					Line right = new Line(bottomRight, topRight);
					float angle = (float) (Line.getAverageAngle(left, right) + (Math.PI / 2));
					topLeft.x += pdx * Math.cos(angle);
					topLeft.y += pdx * Math.sin(angle);
					bottomLeft.x += pdx * Math.cos(angle);
					bottomLeft.y += pdx * Math.sin(angle);
				}
				else if(touchCase == RIGHT) {
					Line left = new Line(bottomLeft, topLeft);
					Line right = new Line(bottomRight, topRight);
					float angle = (float) (Line.getAverageAngle(left, right) + (Math.PI / 2));
					topRight.x -= -1 * pdx * Math.cos(angle);
					topRight.y -= -1 * pdx * Math.sin(angle);
					bottomRight.x -= -1 * pdx * Math.cos(angle);
					bottomRight.y -= -1 * pdx * Math.sin(angle);
				}
			}
			if(mode == MODE_SCALE) {
				// Scale factor is the ratio of the finger's distance from the anchor now to its
				// distance at the previous event. For example, going from 50 to 60 gives s = 1.2
				// about the anchor.
				Line start = new Line(anchor, new Point(downX, downY));
				Line now = new Line(anchor, new Point(x, y));
				float s = now.getLength() / start.getLength();
				Matrix m = new Matrix();
				m.setScale(s, s, anchor.x, anchor.y);
				bottomRight.transform(m);
				topRight.transform(m);
				bottomLeft.transform(m);
				topLeft.transform(m);
				anchor.transform(m);
			}
			// Rotates the corners about the anchor by the change in angle around the corner
			// centre. The anchor is the pivot, so it needs no update.
			if (mode == MODE_ROTATE) {
				Matrix m = new Matrix();
				m.setRotate((float) Math.toDegrees(dAngle), anchor.x, anchor.y);
				topLeft.transform(m);
				topRight.transform(m);
				bottomRight.transform(m);
				bottomLeft.transform(m);
			}
			if(mode == MODE_FREE) {
				// New radius over old radius around the centre. For example, going from 100 to 110
				// gives 1.1, applied after the rotation and about the same centre.
				float scale = (downRadius + dRadius) / downRadius;
				Matrix m = new Matrix();
				m.setRotate((float) Math.toDegrees(dAngle), center.x, center.y);
				m.postScale(scale, scale, center.x, center.y);
				topLeft.transform(m);
				topRight.transform(m);
				bottomRight.transform(m);
				bottomLeft.transform(m);
				anchor.transform(m);
			}
		}

		// Rebuilds the matrix from the edited corners, so the matrix and corners agree after every
		// applied move.
		updateMatrix();

		downX = tx;
		downY = ty;
		// `line` was measured from the pre-move centre. Those values become the baseline for the
		// next event.
		downRadius = line.getLength();
		downAngle = line.getAngle();
	}

	/**
	 * Maps all four original corners to the current ones with a four-point mapping, so distorted,
	 * non-parallel quads give a perspective matrix. The two arrays must list the corners in the
	 * same order.
	 */
	private static void updateMatrix() {
		matrix.setPolyToPoly(
				new float[]{
							origTopLeft.x, origTopLeft.y,
							origTopRight.x, origTopRight.y,
							origBottomRight.x, origBottomRight.y,
							origBottomLeft.x, origBottomLeft.y
				}, 0,
				new float[]{
							topLeft.x, topLeft.y,
							topRight.x, topRight.y,
							bottomRight.x, bottomRight.y,
							bottomLeft.x, bottomLeft.y
				}, 0, 4);
	}

	/**
	 * Stores an undo for the gesture only if something changed. Anchor drags record old and new
	 * anchor points, and all other drags record the matrix before and after. Message 9 is posted
	 * either way, and touchCase is cleared so draw shows the normal knob.
	 */
	public static void onUp() {
		if(touchCase == ANCHOR) {
			if(anchor.x != downAnchor.x || anchor.y != downAnchor.y) {
				final Point from = downAnchor.copy();
				final Point to = anchor.copy();
				undo = new ActionManager.Action(0) {
					@Override
					public void redo() {
						anchor.set(to);
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void undo() {
						anchor.set(from);
						Main.handler.sendEmptyMessage(2);
					}
				};
			}
		}
		else {
			final Matrix to = getMatrix();
			// downMatrix is null if no non-anchor touch has happened since the class loaded. In
			// that case no undo is made.
			if(downMatrix != null && !downMatrix.equals(to)) {
				final Matrix from = new Matrix(downMatrix);
				undo = new ActionManager.Action(0) {
					@Override
					public void redo() {
						setMatrix( to);
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void undo() {
						setMatrix( from);
						Main.handler.sendEmptyMessage(2);
					}
				};
			}
		}
		Main.handler.sendEmptyMessage(9);
		touchCase = NOTHING;
	}

	/**
	 * Converts both fingers to canvas space. Unless the mode is free and at least one finger is
	 * inside the frame's circle, the raw screen coordinates go to Hand instead.
	 */
	public static void onMultiDown(float x1, float y1, float x2, float y2) {
		Point point1 = new Point(x1, y1);
		Point point2 = new Point(x2, y2);

		Matrix m = Camera.getReverseMatrix();
		point1.transform(m);
		point2.transform(m);

		useHand = !contains(point1.x, point1.y) && !contains(point2.x, point2.y);
		useHand = useHand || mode != MODE_FREE;

		if(useHand) {
			Hand.onMultiDown(x1, y1, x2, y2);
		}
		else {
			downMatrix = getMatrix();

			float x3 = point1.x;
			float y3 = point1.y;
			float x4 = point2.x;
			float y4 = point2.y;

			// Clears the single-touch case so draw does not show the pressed knob during a pinch.
			touchCase = NOTHING;

			//set previous to current values
			transform.init(x3, y3, x4, y4);
			pZoom = transform.getLength();
			Point c = transform.getCenter();
			ptx = c.x;
			pty = c.y;
			pA = transform.getAngle();
		}
	}

	/**
	 * Turns finger motion into incremental changes: midpoint shift, zoom = 1 + (z - pZoom) / z,
	 * and angle change. For example, a length going from 100 to 120 gives about 1.167, not 1.2.
	 */
	public static void onMultiMove(float x1, float y1, float x2, float y2) {
		if(useHand) {
			Hand.onMultiMove(x1, y1, x2, y2);
		}
		else {
			Point point1 = new Point(x1, y1);
			Point point2 = new Point(x2, y2);

			Matrix m = Camera.getReverseMatrix();
			point1.transform(m);
			point2.transform(m);

			x1 = point1.x;
			y1 = point1.y;
			x2 = point2.x;
			y2 = point2.y;


			transform.init(x1, y1, x2, y2);
			Point c = transform.getCenter();
			tX = c.x - ptx;
			tY = c.y - pty;
			ptx = c.x;
			pty = c.y;

			float z = transform.getLength();
			zoom = 1 + (z - pZoom) / z;
			pZoom = z;

			float a = transform.getAngle();
			deltaAngle = a - pA;
			pA = a;

			Matrix m2 = new Matrix();
			m2.reset();
			// Rotation and scale both pivot on the new midpoint, and the translation then moves
			// the frame by the midpoint's shift. The anchor is carried along by all three steps.
			m2.setRotate((float) Math.toDegrees(deltaAngle), ptx, pty);
			topLeft.transform(m2);
			topRight.transform(m2);
			bottomRight.transform(m2);
			bottomLeft.transform(m2);
			anchor.transform(m2);
			m2.setScale(zoom, zoom, ptx, pty);
			topLeft.transform(m2);
			topRight.transform(m2);
			bottomRight.transform(m2);
			bottomLeft.transform(m2);
			anchor.transform(m2);

			m2.setTranslate(tX, tY);
			topLeft.transform(m2);
			topRight.transform(m2);
			bottomRight.transform(m2);
			bottomLeft.transform(m2);
			anchor.transform(m2);

			matrix.setPolyToPoly(
					new float[]{
							origTopLeft.x, origTopLeft.y,
							origTopRight.x, origTopRight.y,
							origBottomRight.x, origBottomRight.y,
							origBottomLeft.x, origBottomLeft.y
					}, 0,
					new float[]{
							topLeft.x, topLeft.y,
							topRight.x, topRight.y,
							bottomRight.x, bottomRight.y,
							bottomLeft.x, bottomLeft.y
					}, 0, 4);

			pZoom = transform.getLength();
			ptx = c.x;
			pty = c.y;
			pA = transform.getAngle();
		}
	}

	/**
	 * Same before/after matrix undo as onUp, but it posts no message and leaves touchCase
	 * unchanged. When Hand handled the gesture, nothing is recorded here.
	 */
	public static void onMultiUp() {
		if(useHand) {
			Hand.onMultiUp(null);
		}
		else {
			final Matrix to = getMatrix();
			if(downMatrix != null && !downMatrix.equals(to)) {
				final Matrix from = new Matrix(downMatrix);
				undo = new ActionManager.Action(0) {
					@Override
					public void redo() {
						setMatrix(to);
						Main.handler.sendEmptyMessage(2);
					}

					@Override
					public void undo() {
						setMatrix(from);
						Main.handler.sendEmptyMessage(2);
					}
				};
			}

		}
	}

	/**
	 * Ends by recreating the frame from an empty RectF. All current and original corners become
	 * (0,0) and the matrix resets to identity.
	 */
	public static void applyMatrix() {
		Matrix frameM = new Matrix();
		topLeft.transform(frameM);
		topRight.transform(frameM);
		bottomRight.transform(frameM);
		bottomLeft.transform(frameM);
		Matrix m = new Matrix();
		m.setPolyToPoly(
				new float[]{
						origTopLeft.x, origTopLeft.y,
						origTopRight.x, origTopRight.y,
						origBottomRight.x, origBottomRight.y,
						origBottomLeft.x, origBottomLeft.y
				}, 0,
				new float[]{
						topLeft.x, topLeft.y,
						topRight.x, topRight.y,
						bottomRight.x, bottomRight.y,
						bottomLeft.x, bottomLeft.y
				}, 0, 4);
		Matrix mInverse = new Matrix();
		mInverse.set(m);
		Matrix m2 = new Matrix();
		m2.setPolyToPoly(
				new float[]{
						topLeft.x, topLeft.y,
						topRight.x, topRight.y,
						bottomRight.x, bottomRight.y,
						bottomLeft.x, bottomLeft.y
				}, 0,
				new float[]{
						origTopLeft.x, origTopLeft.y,
						origTopRight.x, origTopRight.y,
						origBottomRight.x, origBottomRight.y,
						origBottomLeft.x, origBottomLeft.y
				}, 0, 4);
		Matrix mInverse2 = new Matrix();
		mInverse2.set(m2);
		createFrame(new RectF());
	}

	/**
	 * Starts a new frame over the given bounds, discarding the current matrix and anchor.
	 */
	public static void reset(RectF b) {
		createFrame(b);
	}

	/**
	 * Rotates the corners 90° about their average over 200 ms. Undo and redo apply the relative
	 * matrix or its inverse instantly, so they act from whatever state the frame is in at that
	 * time.
	 */
	public static void rotate90CW() {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setRotate(90, center.x, center.y);
		transform(m, 200);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	public static void rotate90CCW() {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setRotate(-90, center.x, center.y);
		// A negative angle rotates the other way about the same centre, over the same 200 ms.
		transform(m, 200);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	public static void rotate180() {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setRotate(180, center.x, center.y);
		// Uses a longer 400 ms animation. During it, the corners travel in straight lines and all
		// meet at the centre at the halfway point, because each corner's midpoint with its
		// 180°-rotated image is the centre.
		transform(m, 400);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Angle is in degrees, as Matrix.setRotate expects.
	 */
	public static void rotateArbitrary(float angle) {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setRotate(angle, center.x, center.y);
		transform(m, 200);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Because the matrix maps original corners to current ones, its inverse maps each current
	 * corner back to its original position. Undo re-applies the inverse of that inverse.
	 */
	public static void reset() {
		final Matrix m = new Matrix();
		matrix.invert(m);
		transform(m, 200);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Mirrors the y coordinates about the corner average. Applying it twice restores the frame.
	 */
	public static void flipVertical() {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setScale(1,-1, center.x, center.y);
		transform(m, 400);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Mirrors the x coordinates about the corner average.
	 */
	public static void flipHorizontal() {
		Point center = getCenter();
		final Matrix m = new Matrix();
		m.setScale(-1,1, center.x, center.y);
		transform(m, 400);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Shifts the frame by (x, y) in canvas units, with no animation.
	 */
	public static void nudge(float x, float y) {
		final Matrix m = new Matrix();
		m.setTranslate(x, y);
		transform(m, 0);
		final Matrix im = new Matrix();
		m.invert(im);

		undo = new ActionManager.Action(0) {
			@Override
			public void redo() {
				transform(m, 0);
			}

			@Override
			public void undo() {
				transform(im, 0);
			}
		};
	}

	/**
	 * Computes the target corners by mapping the current ones through m. It then either sets them
	 * at once or interpolates each corner linearly from start to target. The anchor is not moved.
	 * For example, a 90° rotation passes through a frame shrunk to about 0.71 of its size at the
	 * halfway point.
	 */
	public static void transform(Matrix m, int duration) {
		if(animator != null) return;

		final Point otl = topLeft.copy();
		final Point otr = topRight.copy();
		final Point obr = bottomRight.copy();
		final Point obl = bottomLeft.copy();
		final Point ntl = topLeft.copy();
		final Point ntr = topRight.copy();
		final Point nbr = bottomRight.copy();
		final Point nbl = bottomLeft.copy();
		ntl.transform(m);
		ntr.transform(m);
		nbr.transform(m);
		nbl.transform(m);

		if(duration == 0) {
			topLeft.set(ntl);
			topRight.set(ntr);
			bottomRight.set(nbr);
			bottomLeft.set(nbl);
			updateMatrix();
			Main.handler.sendEmptyMessage(2);
			return;
		}
		// The animated value runs from 0 to 1 and is used as the interpolation fraction. The
		// decelerate interpolator makes the motion slow down toward the end.
		animator = ValueAnimator.ofObject(new FloatEvaluator(), 0 ,1);
		animator.setDuration(duration);
		animator.setInterpolator(new DecelerateInterpolator(1));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float scale = (float) animation.getAnimatedValue();
				float tlx = otl.x + (ntl.x - otl.x) * scale;
				float tly = otl.y + (ntl.y - otl.y) * scale;
				float trx = otr.x + (ntr.x - otr.x) * scale;
				float trY = otr.y + (ntr.y - otr.y) * scale;
				float brx = obr.x + (nbr.x - obr.x) * scale;
				float bry = obr.y + (nbr.y - obr.y) * scale;
				float blx = obl.x + (nbl.x - obl.x) * scale;
				float bly = obl.y + (nbl.y - obl.y) * scale;
				topLeft.x = tlx;
				topLeft.y = tly;
				topRight.x = trx;
				topRight.y = trY;
				bottomRight.x = brx;
				bottomRight.y = bry;
				bottomLeft.x = blx;
				bottomLeft.y = bly;
				updateMatrix();
				Main.handler.sendEmptyMessage(2);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing the field lets the next transform call run.
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * Half the mean diagonal length. For example, a 30 by 40 rectangle has diagonals of 50, giving
	 * a radius of 25.
	 */
	private static float getRadius() {
		Line l1 = new Line(topLeft, bottomRight);
		Line l2 = new Line(topRight, bottomLeft);
		return (l1.getLength() + l2.getLength()) / 4;
	}

	/**
	 * Approximates the frame with a circle around the corner average. A point exactly on the
	 * circle counts as inside.
	 */
	public static boolean contains(float x, float y) {
		Point c = getCenter();
		Line l = new Line(c, new Point(x,y));
		return l.getLength() <= getRadius();
	}

	/**
	 * Resets the corners to the originals and maps them through m, so the corners stay consistent
	 * with the new matrix. The anchor is left where it was.
	 */
	public static void setMatrix(Matrix m) {
		matrix.set(m);
		if(topLeft != null) {
			topLeft.x = origTopLeft.x;
			topLeft.y = origTopLeft.y;
			topRight.x = origTopRight.x;
			topRight.y = origTopRight.y;
			bottomLeft.x = origBottomLeft.x;
			bottomLeft.y = origBottomLeft.y;
			bottomRight.x = origBottomRight.x;
			bottomRight.y = origBottomRight.y;
			topLeft.transform(m);
			topRight.transform(m);
			bottomRight.transform(m);
			bottomLeft.transform(m);
		}
	}

	/**
	 * Built from only two original corners, which matches the original quad when the frame came
	 * from a RectF.
	 */
	public static RectF getBounds() {
		return new RectF(origTopLeft.x, origTopLeft.y, origBottomRight.x, origBottomRight.y);
	}

	public static void resetAnchor() {
		anchor = getCenter();
	}

	/**
	 * Hands the pending action out once. A second call returns null until another change records
	 * one.
	 */
	public static ActionManager.Action getUndo() {
		ActionManager.Action a = undo;
		undo = null;
		return a;
	}
}
