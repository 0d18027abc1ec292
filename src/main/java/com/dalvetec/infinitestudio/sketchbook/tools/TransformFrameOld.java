/*
 * Keeps a four-corner frame in canvas coordinates and turns touch gestures into edits of it:
 * onDown picks a handle (corner, edge, body or nothing), onMove reshapes the corners for that
 * handle, and onUp clears it. After each change, matrix is rebuilt as the perspective mapping from
 * the rectangle saved by createFrame to the current quadrilateral. Touch points arrive in screen
 * space and are mapped back through Camera's inverse matrix, while draw maps the corners forward
 * through Camera's matrix. The locked flag switches between uniform scaling and free distortion,
 * two-finger gestures either reshape the frame or go to Hand, and the rotate, flip and nudge
 * operations animate a matrix onto the corners. All state is static, so createFrame or reset must
 * run before any method other than draw touches the corners.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class TransformFrameOld{

	/**
	 * Non-null while an animated transform is running; transform refuses new work until the end
	 * listener clears it.
	 */
	private static ValueAnimator animator;
	
	private static Point[] points;
	
	/**
	 * Finger spacing at the previous two-finger event, used as the base for the next zoom step.
	 */
	private static float pZoom = 1;
	/**
	 * Handle chosen by onDown, one of the constants below; onMove may switch an edge to its slide
	 * variant, and onUp sets it back to NOTHING.
	 */
	private static int touchCase;
	
	/**
	 * Hit radius in screen pixels; createFrame sets it to twice GuideLines.TOUCH_SIZE, and onDown
	 * divides it by the camera zoom.
	 */
	public static float TOUCH_SIZE = 80;
	/**
	 * When true, corner and edge drags scale the frame uniformly, drags start at once and
	 * two-finger gestures go to Hand; when false the corners can be moved independently.
	 */
	public static boolean locked = true;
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
	
	/**
	 * onDown never picks the slide cases; onMove switches an edge case to one of these when the
	 * first drag runs along that edge.
	 */
	public static final int TOP_SLIDE = 11;
	public static final int RIGHT_SLIDE = 12;
	public static final int BOTTOM_SLIDE = 13;
	public static final int LEFT_SLIDE = 14;
	
	/**
	 * Current corners in canvas coordinates, edited by every gesture and animation.
	 */
	private static Point topLeft,topRight,bottomLeft,bottomRight;
	/**
	 * Corners as given to the last createFrame; the source quad for every matrix rebuild and the
	 * basis of getBounds.
	 */
	private static Point origTopLeft,origTopRight,origBottomRight,origBottomLeft;
	/**
	 * Set once a drag is under way; onMove changes nothing until it is true.
	 */
	private static boolean move;
	private static boolean longpress;
	/**
	 * Angle and distance from the frame center to the previous touch, so onMove can work out the
	 * change since the last event.
	 */
	private static float downAngle;
	private static float downRadius;
	/**
	 * Previous touch point in canvas coordinates; onMove measures its deltas from it.
	 */
	private static float downX,downY;
	
	/**
	 * Mapping from the original rectangle to the current corners, rebuilt by updateMatrix and
	 * onMultiMove.
	 */
	public static Matrix matrix = new Matrix();
	
	/**
	 * Fresh copies are kept so later edits never change the caller's points, and the original set
	 * stays fixed while the current set moves; resetting matrix to identity matches the two
	 * identical sets.
	 */
	public static void createFrame(Point topLeft,Point topRight,Point bottomRight,Point bottomLeft) {
		TOUCH_SIZE = GuideLines.TOUCH_SIZE * 2;
		TransformFrameOld.topLeft = new Point(topLeft.x,topLeft.y);
		TransformFrameOld.topRight = new Point(topRight.x,topRight.y);
		TransformFrameOld.bottomRight = new Point(bottomRight.x,bottomRight.y);
		TransformFrameOld.bottomLeft = new Point(bottomLeft.x,bottomLeft.y);
		TransformFrameOld.origTopLeft = new Point(topLeft.x,topLeft.y);
		TransformFrameOld.origTopRight = new Point(topRight.x,topRight.y);
		TransformFrameOld.origBottomRight = new Point(bottomRight.x,bottomRight.y);
		TransformFrameOld.origBottomLeft = new Point(bottomLeft.x,bottomLeft.y);
		matrix.reset();
	}
	
	/**
	 * Lays out the corners of an axis-aligned rectangle in the order top-left, top-right,
	 * bottom-right, bottom-left, which every src and dst array in this class relies on.
	 */
	private static void createFrame(RectF bounds) {
		float left = bounds.left;
		float right = bounds.right;
		float top = bounds.top;
		float bottom = bounds.bottom;
		Point topLeft = new Point(left,top);
		Point topRight = new Point(right,top);
		Point bottomRight = new Point(right,bottom);
		Point bottomLeft = new Point(left,bottom);
		createFrame(topLeft, topRight, bottomRight, bottomLeft);
	}
	
	/**
	 * Corners are copied before camera mapping so the stored canvas-space values stay unchanged;
	 * nothing is drawn until a frame exists.
	 */
	public static void draw(Canvas canvas) {
		if(TransformFrameOld.topLeft == null || TransformFrameOld.topRight == null|| TransformFrameOld.bottomRight == null|| TransformFrameOld.bottomLeft == null) {
			return;
		}
		Matrix matrix = Camera.getMatrix();
		Point topLeft = new Point(TransformFrameOld.topLeft.x,TransformFrameOld.topLeft.y);
		Point topRight = new Point(TransformFrameOld.topRight.x,TransformFrameOld.topRight.y);
		Point bottomRight = new Point(TransformFrameOld.bottomRight.x,TransformFrameOld.bottomRight.y);
		Point bottomLeft = new Point(TransformFrameOld.bottomLeft.x,TransformFrameOld.bottomLeft.y);
		topLeft.transform(matrix);
		topRight.transform(matrix);
		bottomRight.transform(matrix);
		bottomLeft.transform(matrix);
		// When locked, the shadow paint goes down first so the main lines lie on top of it.
		if(locked) {
			canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, GuideLines.shadowPaint);
			canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, GuideLines.shadowPaint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, GuideLines.shadowPaint);
			canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, GuideLines.shadowPaint);
		}
		canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, GuideLines.paint);
		canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, GuideLines.paint);
		canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, GuideLines.paint);
		canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, GuideLines.paint);
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the frame state.
	 */
	public static Matrix getMatrix() {
		Matrix temp = new Matrix();
		temp.set(matrix);
		return temp;
	}
	
	/**
	 * If matrix cannot be inverted, Android's invert returns false and leaves temp as the identity
	 * it was created as.
	 */
	public static Matrix getReverseMatrix() {
		Matrix temp = new Matrix();
		matrix.invert(temp);
		return temp;
	}

	/**
	 * Touch zones are tested in a fixed order (small-frame body, then corners, then top, right,
	 * bottom and left edges, then body), so the first match wins where zones overlap.
	 */
	public static void onDown(float touchX,float touchY) {
		// Both flags start fresh for each gesture; a long press must come again for this drag.
		longpress = false;
		move = false;
		// The screen point is mapped back into canvas space so it can be compared with the stored
		// corners.
		Matrix inverted = Camera.getReverseMatrix();
		Point transformed = new Point(touchX,touchY);
		transformed.transform(inverted);
		touchX = transformed.x;
		touchY = transformed.y;
		downX = transformed.x;
		downY = transformed.y;
		Point center = getCenter();
		Line line = new Line(center.x,center.y,touchX,touchY);
		downRadius = line.getLength();
		downAngle = line.getAngle();
		// Dividing by zoom keeps the hit zone the same size on screen; for example TOUCH_SIZE 80
		// at zoom 2 gives 40 canvas units.
		float touchSize = TOUCH_SIZE / Camera.getZoom();
		// Half the frame's larger axis-aligned extent, measured from the center to the top-left
		// corner.
		float width = Math.abs(center.x - topLeft.x);
		float height = Math.abs(center.y - topLeft.y);
		width = Math.max(height, width);
		Main.handler.obtainMessage(8);
		// When the half-extent is under twice the hit size, the handle zones would cover most of
		// the frame, so a touch inside goes to MOVE first; with touchSize 40, a frame of
		// half-width 70 is handled this way.
		if(width < touchSize * 2 && contains(touchX,touchY)) {
			touchCase = MOVE;
			downX = touchX;
			downY = touchY;
		}else if(UsefulMethods.dist(touchX, touchY, topLeft.x, topLeft.y) < touchSize) {
			touchCase = TOP_LEFT;
		}else if(UsefulMethods.dist(touchX, touchY, topRight.x, topRight.y) < touchSize) {
			touchCase = TOP_RIGHT;
		}else if(UsefulMethods.dist(touchX, touchY, bottomRight.x, bottomRight.y) < touchSize) {
			touchCase = BOTTOM_RIGHT;
		}else if(UsefulMethods.dist(touchX, touchY, bottomLeft.x, bottomLeft.y) < touchSize) {
			touchCase = BOTTOM_LEFT;
		}else {
			// Each edge is tested by the distance from the touch to the closest point Line reports
			// on it; a null result means that edge does not match.
			Line toCheck = new Line(topLeft,topRight);
			Point closest = toCheck.getClosestPoint(new Point(touchX,touchY), 5);
			if(closest != null && UsefulMethods.dist(touchX,touchY, closest.x, closest.y) < touchSize) {
				touchCase = TOP;
				if(locked) {
				}
			}else {//right side
				toCheck = new Line(topRight,bottomRight);
				closest = toCheck.getClosestPoint(new Point(touchX,touchY), 5);
				if(closest != null && UsefulMethods.dist(touchX,touchY, closest.x, closest.y) < touchSize) {
						touchCase = RIGHT;
					if(locked) {
					}
				}else {//bottom
					toCheck = new Line(bottomLeft,bottomRight);
					closest = toCheck.getClosestPoint(new Point(touchX,touchY), 5);
					if(closest != null && UsefulMethods.dist(touchX,touchY, closest.x, closest.y) < touchSize) {
						touchCase = BOTTOM;
						if(locked) {
						}
					}else {//left
						toCheck = new Line(topLeft,bottomLeft);
						closest = toCheck.getClosestPoint(new Point(touchX,touchY), 5);
						if(closest != null && UsefulMethods.dist(touchX,touchY, closest.x, closest.y) < touchSize) {
							touchCase = LEFT;
							if(locked) {
							}
						}else {
							// When unlocked, a touch outside every zone and outside contains
							// leaves touchCase as it was, which after onUp is NOTHING and makes
							// onMove rotate the frame.
							if(locked || contains(touchX,touchY)) {
								touchCase = MOVE;
								downX = touchX;
								downY = touchY;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mean of the four corners, not the crossing of the diagonals; for a parallelogram the two
	 * agree.
	 */
	public static Point getCenter() {
		return new Point(
				(topLeft.x+topRight.x+bottomLeft.x+bottomRight.x) / 4,
				(topLeft.y+topRight.y+bottomLeft.y+bottomRight.y) / 4);
	}
	
	/**
	 * Maps the touch into canvas space, applies the change since the previous event according to
	 * touchCase, rebuilds matrix, then stores this event's point, angle and radius as the next
	 * baseline.
	 */
	public static void onMove(float touchX,float touchY) {
		Matrix inverted = Camera.getReverseMatrix();
		Point transformed = new Point(touchX,touchY);
		transformed.transform(inverted);
		touchX = transformed.x;
		touchY = transformed.y;
		// Saved unchanged because downX and downY may be overwritten below, and the new baseline
		// must be this event's point.
		float newX = touchX;
		float newY = touchY;
		if(locked) {
			move = true;
		}else if(!move) {
			// Unlocked drags must first travel more than TOUCH_SIZE canvas units from the down
			// point, so taps and small jitters do not reshape the frame.
			if(UsefulMethods.dist(downX,downY,touchX,touchY) > TOUCH_SIZE) {
				move = true;
				Line line = new Line(downX, downY, touchX, touchY);
				float a = line.getAngle();
				
				// an edge dragged roughly along its own direction becomes a slide
				if(touchCase == TOP) {
					Line temp = new Line(topLeft,topRight);
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = line.getAngle();
					// Absolute angle difference in whole degrees; directions within 20 degrees of
					// the edge, or within 20 degrees of its reverse (160 to 200), count as along
					// it. For a top edge at 0 degrees, a drag at 10 gives 10 and becomes
					// TOP_SLIDE, while a drag at 90 stays TOP.
					int diff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(!((diff > 20 && diff < 160) || (diff > 200 && diff < 340))) {
						touchCase = TOP_SLIDE;
					}
				}else if(touchCase == BOTTOM) {
					Line temp = new Line(bottomLeft,bottomRight);
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = line.getAngle();
					int diff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(!((diff > 20 && diff < 160) || (diff > 200 && diff < 340))) {
						touchCase = BOTTOM_SLIDE;
					}
				}else if(touchCase == LEFT) {
					Line temp = new Line(topLeft,bottomLeft);
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = line.getAngle();
					int diff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(!((diff > 20 && diff < 160) || (diff > 200 && diff < 340))) {
						touchCase = LEFT_SLIDE;
					}
				}else if(touchCase == RIGHT) {
					Line temp = new Line(topRight,bottomRight);
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = line.getAngle();
					int diff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(!((diff > 20 && diff < 160) || (diff > 200 && diff < 340))) {
						touchCase = RIGHT_SLIDE;
					}
				}
				// Restarting from the current point keeps the distance used to pass the threshold
				// from being applied as a jump.
				downX = touchX;
				downY = touchY;
			}
		}
		if(!move) {
			return;
		}
		
		Point center = getCenter();
		Line line = new Line(center.x,center.y,touchX,touchY);
		// Change in finger distance and angle around the current center since the previous event,
		// in canvas units and radians.
		float radius = line.getLength() - downRadius;
		float angle = line.getAngle() - downAngle;
		
		float deltaX = touchX - downX;
		float deltaY = touchY - downY;
		Line diff = new Line(downX,downY,touchX,touchY);
		// distance holds the drag's direction in radians and z its length; the slide cases use
		// both.
		float distance = diff.getAngle();
		float z = diff.getLength();
		
		// Mapping (-1,-1) and (1,1) through the frame matrix shows whether it reverses an axis;
		// for edge handles a reversed y order negates deltaX and a reversed x order negates
		// deltaY.
		Point tl = new Point(-1,-1);
		Point br = new Point(1,1);
		
		tl.transform(matrix);
		br.transform(matrix);
		
		if(touchCase == LEFT || touchCase == RIGHT || touchCase == TOP || touchCase == BOTTOM) {
			if(tl.y > br.y) {
				deltaX *= -1;
			}
			if(tl.x > br.x) {
				deltaY *= -1;
			}
		}
		
		Main.handler.obtainMessage(8);
			if(!locked) {
				// An unlocked corner follows the finger exactly while the other three stay put, so
				// the frame can become any quadrilateral.
				if(touchCase == TOP_LEFT) {
					topLeft.x = touchX;
					topLeft.y = touchY;
				}else if(touchCase == TOP_RIGHT) {
					topRight.x = touchX;
					topRight.y = touchY;
				}else if(touchCase == BOTTOM_RIGHT) {
					bottomRight.x = touchX;
					bottomRight.y = touchY;
				}else if(touchCase == BOTTOM_LEFT) {
					bottomLeft.x = touchX;
					bottomLeft.y = touchY;
				}else if(touchCase == TOP_SLIDE) {
					Line temp = new Line(topLeft,topRight);
					float angle2 = (float) temp.getAngle();
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = distance;
					// z is negated when the drag points more than 90 degrees away from the edge;
					// for a top edge at 0 degrees, a 12-unit drag at 180 gives angleDiff 180, so
					// both top corners shift 12 units against the edge direction.
					int angleDiff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(angleDiff > 90 && angleDiff < 270) {
						z *= -1;
					}
					topLeft.x += z * Math.cos(angle2);
					topLeft.y += z * Math.sin(angle2);
					topRight.x += z * Math.cos(angle2);
					topRight.y += z * Math.sin(angle2);
				}else if(touchCase == BOTTOM_SLIDE) {
					Line temp = new Line(bottomLeft,bottomRight);
					float angle2 = (float) temp.getAngle();
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = distance;
					int angleDiff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(angleDiff > 90 && angleDiff < 270) {
						z *= -1;
					}
					bottomLeft.x += z * Math.cos(angle2);
					bottomLeft.y += z * Math.sin(angle2);
					bottomRight.x += z * Math.cos(angle2);
					bottomRight.y += z * Math.sin(angle2);
				}else if(touchCase == LEFT_SLIDE) {
					Line temp = new Line(bottomLeft,topLeft);
					float angle2 = (float) temp.getAngle();
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = distance;
					int angleDiff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(angleDiff > 90 && angleDiff < 270) {
						z *= -1;
					}
					topLeft.x += z * Math.cos(angle2);
					topLeft.y += z * Math.sin(angle2);
					bottomLeft.x += z * Math.cos(angle2);
					bottomLeft.y += z * Math.sin(angle2);
				}else if(touchCase == RIGHT_SLIDE) {
					Line temp = new Line(bottomRight,topRight);
					float angle2 = (float) temp.getAngle();
					double mod = 360.0;
					double compare = temp.getAngle();
					double compare2 = distance;
					int angleDiff = (int)(Math.abs(Math.toDegrees(compare) - Math.toDegrees(compare2)) % mod);
					if(angleDiff > 90 && angleDiff < 270) {
						z *= -1;
					}
					topRight.x += z * Math.cos(angle2);
					topRight.y += z * Math.sin(angle2);
					bottomRight.x += z * Math.cos(angle2);
					bottomRight.y += z * Math.sin(angle2);
				}else if(touchCase == TOP) {
					// The top and bottom edge angles are averaged, a quarter turn gives the
					// perpendicular, and the dragged edge's corners move along it by deltaY, so
					// the opposite edge stays fixed.
					Line leftLine = new Line(topLeft,topRight);
					Line rightLine = new Line(bottomLeft,bottomRight);
					double perpPrevAngle1 = Line.getAverageAngle(leftLine, rightLine);
					double perpPrevAngle2 = (float) (perpPrevAngle1 + (Math.PI / 2));
					
					topLeft.x += deltaY * Math.cos(perpPrevAngle2);
					topLeft.y += deltaY * Math.sin(perpPrevAngle2);
					topRight.x += deltaY * Math.cos(perpPrevAngle2);
					topRight.y += deltaY * Math.sin(perpPrevAngle2);

				}else if(touchCase == BOTTOM) {
					Line leftLine = new Line(topLeft,topRight);
					Line rightLine = new Line(bottomLeft,bottomRight);
					double perpPrevAngle1 = Line.getAverageAngle(leftLine, rightLine);
					double perpPrevAngle2 = (float) (perpPrevAngle1 + (Math.PI / 2));
	
					// Subtracting the negated delta is the same as adding deltaY, so the bottom
					// edge moves the same way as the top one for the same drag.
					bottomLeft.x -= (-1 * deltaY) * Math.cos(perpPrevAngle2);
					bottomLeft.y -= (-1 * deltaY) * Math.sin(perpPrevAngle2);
					bottomRight.x -= (-1 * deltaY) * Math.cos(perpPrevAngle2);
					bottomRight.y -= (-1 * deltaY) * Math.sin(perpPrevAngle2);
					
				}else if(touchCase == LEFT) {
					// Left and right use bottom-to-top lines, so their perpendicular runs across
					// the frame and the horizontal component deltaX drives it.
					Line leftLine = new Line(bottomLeft,topLeft);
					Line rightLine = new Line(bottomRight,topRight);
					double perpPrevAngle1 = Line.getAverageAngle(leftLine, rightLine);
					double perpPrevAngle2 = (float) (perpPrevAngle1 + (Math.PI / 2));

					topLeft.x += deltaX * Math.cos(perpPrevAngle2);
					topLeft.y += deltaX * Math.sin(perpPrevAngle2);
					bottomLeft.x += deltaX * Math.cos(perpPrevAngle2);
					bottomLeft.y += deltaX * Math.sin(perpPrevAngle2);
					
				}else if(touchCase == RIGHT) {
					Line leftLine = new Line(bottomLeft,topLeft);
					Line rightLine = new Line(bottomRight,topRight);
					double perpPrevAngle1 = Line.getAverageAngle(leftLine, rightLine);
					double perpPrevAngle2 = (float) (perpPrevAngle1 + (Math.PI / 2));
					
					topRight.x -= (-1 * deltaX) * Math.cos(perpPrevAngle2);
					topRight.y -= (-1 * deltaX) * Math.sin(perpPrevAngle2);
					bottomRight.x -= (-1 * deltaX) * Math.cos(perpPrevAngle2);
					bottomRight.y -= (-1 * deltaX) * Math.sin(perpPrevAngle2);
					
				}else if(touchCase == MOVE) {
					// After a long press, a body drag scales about the center: each corner moves
					// along its line from the center by the change in finger radius. If the finger
					// goes from 50 to 60 units out, topLeft moves 10 units along the
					// center-to-topLeft line and bottomRight 10 units the opposite way.
					if(longpress) {
						float sqrt2 = radius;
						
						Line tempL = new Line(center, topLeft);
						float savd = (float) tempL.getAngle();
						
						topLeft.x += sqrt2 * Math.cos(savd);
						topLeft.y += sqrt2 * Math.sin(savd);
						
						bottomRight.x -= sqrt2 * Math.cos(savd);
						bottomRight.y -= sqrt2 * Math.sin(savd);
	
						Line tempR = new Line(center, topRight);
						float savd2 = (float) tempR.getAngle();
	
						topRight.x += sqrt2 * Math.cos(savd2);
						topRight.y += sqrt2 * Math.sin(savd2);
						
						bottomLeft.x -= sqrt2 * Math.cos(savd2);
						bottomLeft.y -= sqrt2 * Math.sin(savd2);
					}else {
						// A plain body drag shifts all four corners by the same delta.
						topLeft.x += deltaX;
						topLeft.y += deltaY;
						topRight.x += deltaX;
						topRight.y += deltaY;
						bottomRight.x += deltaX;
						bottomRight.y += deltaY;
						bottomLeft.x += deltaX;
						bottomLeft.y += deltaY;
					}
				}else {
					// NOTHING, ROTATE and any other case turn the frame about its center by the
					// finger's angle change, converted from radians to the degrees Matrix expects.
					Line left = new Line(center,topLeft);
					float x1 = (float) left.getLength();
					float y1 = (float) left.getLength();
					Matrix matrix = new Matrix();
					matrix.setRotate((float)Math.toDegrees(angle), center.x, center.y);
					topLeft.transform(matrix);
					topRight.transform(matrix);
					bottomRight.transform(matrix);
					bottomLeft.transform(matrix);
				}
			}else {
				// A locked corner scales the frame uniformly about the opposite corner by the
				// ratio of finger distance to diagonal length; a diagonal of 100 with the finger
				// 120 from bottomRight gives 1.2. The pivot corner maps to itself, so it is left
				// out.
				if(touchCase == TOP_LEFT) {
					Line temp = new Line(bottomRight,topLeft);
					float scale = new Line(bottomRight,new Point(touchX,touchY)).getLength() / temp.getLength();
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale, bottomRight.x, bottomRight.y);
					topLeft.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
				}else if(touchCase == TOP_RIGHT) {
					Line temp = new Line(bottomLeft,topRight);
					float scale = new Line(bottomLeft,new Point(touchX,touchY)).getLength() / temp.getLength();
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale, bottomLeft.x, bottomLeft.y);
					topLeft.transform(matrix);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
				}else if(touchCase == BOTTOM_RIGHT) {
					Line temp = new Line(topLeft,bottomRight);
					float scale = new Line(topLeft,new Point(touchX,touchY)).getLength() / temp.getLength();
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale, topLeft.x, topLeft.y);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
				}else if(touchCase == BOTTOM_LEFT) {
					Line temp = new Line(topRight,bottomLeft);
					float scale = new Line(topRight,new Point(touchX,touchY)).getLength() / temp.getLength();
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale, topRight.x, topRight.y);
					topLeft.transform(matrix);
					bottomLeft.transform(matrix);
					bottomRight.transform(matrix);
				}else if(touchCase == TOP) {
					// A locked edge scales uniformly about the frame center by the finger's
					// distance from the center over the edge midpoint's distance; a midpoint 50
					// away and a finger 60 away give 1.2.
					Line leftLine = new Line(topLeft,topRight);
					Point topCenter = leftLine.getCenter();
					//---center of image---
					Point imageCenter = getCenter();
					Line dummy = new Line(imageCenter,topCenter);
					float savd = (float) dummy.getLength();
					Line temp2 = new Line(imageCenter,new Point(touchX,touchY));
					float savd2 = (float) temp2.getLength();
					float zoom = savd2 / savd;
					Matrix matrix = new Matrix();
					matrix.setScale(zoom, zoom, imageCenter.x, imageCenter.y);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
					topLeft.transform(matrix);
				}else if(touchCase == BOTTOM) {
					Line leftLine = new Line(bottomLeft,bottomRight);
					Point topCenter = leftLine.getCenter();
					//---center of image---
					Point imageCenter = getCenter();
					Line dummy = new Line(imageCenter,topCenter);
					float savd = (float) dummy.getLength();
					Line temp2 = new Line(imageCenter,new Point(touchX,touchY));
					float savd2 = (float) temp2.getLength();
					float zoom = savd2 / savd;
					Matrix matrix = new Matrix();
					matrix.setScale(zoom, zoom, imageCenter.x, imageCenter.y);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
					topLeft.transform(matrix);
				}else if(touchCase == LEFT) {
					Line leftLine = new Line(topLeft,bottomLeft);
					Point topCenter = leftLine.getCenter();
					//---center of image---
					Point imageCenter = getCenter();
					Line dummy = new Line(imageCenter,topCenter);
					float savd = (float) dummy.getLength();
					Line temp2 = new Line(imageCenter,new Point(touchX,touchY));
					float savd2 = (float) temp2.getLength();
					float zoom = savd2 / savd;
					Matrix matrix = new Matrix();
					matrix.setScale(zoom, zoom, imageCenter.x, imageCenter.y);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
					topLeft.transform(matrix);
				}
				else if(touchCase == RIGHT) {
					Line leftLine = new Line(topRight,bottomRight);
					Point topCenter = leftLine.getCenter();
					//---center of image---
					Point imageCenter = getCenter();
					Line dummy = new Line(imageCenter,topCenter);
					float savd = (float) dummy.getLength();
					Line temp2 = new Line(imageCenter,new Point(touchX,touchY));
					float savd2 = (float) temp2.getLength();
					float zoom = savd2 / savd;
					Matrix matrix = new Matrix();
					matrix.setScale(zoom, zoom, imageCenter.x, imageCenter.y);
					bottomRight.transform(matrix);
					topRight.transform(matrix);
					bottomLeft.transform(matrix);
					topLeft.transform(matrix);
				}else if(touchCase == MOVE) {
					// A locked body drag shifts all four corners by the same delta.
					topLeft.x += deltaX;
					topLeft.y += deltaY;
					topRight.x += deltaX;
					topRight.y += deltaY;
					bottomRight.x += deltaX;
					bottomRight.y += deltaY;
					bottomLeft.x += deltaX;
					bottomLeft.y += deltaY;
				}else {
					Matrix matrix = new Matrix();
					matrix.setRotate((float)Math.toDegrees(angle), center.x, center.y);
					topLeft.transform(matrix);
					topRight.transform(matrix);
					bottomRight.transform(matrix);
					bottomLeft.transform(matrix);
				}
			}
		// The matrix is rebuilt after the corner edits so that users of matrix see the same shape
		// as draw.
		updateMatrix();
		
		downX = newX;
		downY = newY;
		
		// Angle and radius come from the center before this event's change and become the next
		// event's baseline.
		downRadius = line.getLength();
		downAngle = line.getAngle();
	}
	
	/**
	 * Four point pairs give setPolyToPoly a full perspective mapping from the original rectangle
	 * to the current corners; both arrays must list corners in the same order.
	 */
	private static void updateMatrix() {
		float[] src = new float[8];
		src[0] = origTopLeft.x;
		src[1] = origTopLeft.y;
		src[2] = origTopRight.x;
		src[3] = origTopRight.y;
		src[4] = origBottomRight.x;
		src[5] = origBottomRight.y;
		src[6] = origBottomLeft.x;
		src[7] = origBottomLeft.y;
		float[] dst = new float[8];
		dst[0] = topLeft.x;
		dst[1] = topLeft.y;
		dst[2] = topRight.x;
		dst[3] = topRight.y;
		dst[4] = bottomRight.x;
		dst[5] = bottomRight.y;
		dst[6] = bottomLeft.x;
		dst[7] = bottomLeft.y;
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
	}

	/**
	 * Sends message 9 to the main handler and clears touchCase and longpress, so the next onDown
	 * starts with no handle or long press in effect.
	 */
	public static void onUp() {
		Main.handler.sendEmptyMessage(9);
		touchCase = NOTHING;
		longpress = false;
	}
	
	/**
	 * Two-finger state: previous midpoint, step zoom, step translation, the current finger line,
	 * previous angle and step rotation.
	 */
	private static float prevCenterX,prevCenterY;
	private static float zoom = 1;
	private static float translateX,translateY;
	private static Line transform = new Line(0,0,0,0);
	private static float prevAngle,angleDelta;
	/**
	 * Chosen in onMultiDown and kept for the whole gesture, so move and up events go to the same
	 * handler as the down.
	 */
	private static boolean useHand;
	
	/**
	 * The gesture goes to Hand, with the raw screen points, when locked or when neither finger is
	 * inside the frame's circle; otherwise finger spacing, midpoint and angle in canvas space
	 * become baselines.
	 */
	public static void onMultiDown(float x1,float y1,float x2,float y2) {
		useHand = false;
		Point r1Point = new Point(x1,y1);
		Point r2Point = new Point(x2,y2);
		Matrix inv = Camera.getReverseMatrix();
		r1Point.transform(inv);
		r2Point.transform(inv);
		if(!contains(r1Point.x, r1Point.y) && !contains(r2Point.x, r2Point.y)) {
			useHand = true;
		}
		if(locked) {
			useHand = true;
		}
		if(useHand) {
			Hand.onMultiDown(x1, y1, x2, y2);
			return;
		}
		x1 = r1Point.x;
		y1 = r1Point.y;
		x2 = r2Point.x;
		y2 = r2Point.y;
		touchCase = NOTHING;
		transform.init(x1, y1, x2, y2);
		pZoom = transform.getLength();
		
		Point center = transform.getCenter();
		prevCenterX = center.x;
		prevCenterY = center.y;

		prevAngle = transform.getAngle();
	}

	/**
	 * Each event applies only the step since the previous one: rotation by the angle change, then
	 * scale, then a shift by the midpoint's movement. Zoom divides by the new spacing, so going
	 * from 100 to 110 units gives 1 + 10/110, about 1.091, not 1.1.
	 */
	public static void onMultiMove(float x1,float y1,float x2,float y2) {
		if(useHand) {
			Hand.onMultiMove(x1, y1, x2, y2);
			return;
		}
		Matrix inv = Camera.getReverseMatrix();
		Point r1Point = new Point(x1,y1);
		Point r2Point = new Point(x2,y2);
		r1Point.transform(inv);
		r2Point.transform(inv);
		x1 = r1Point.x;
		y1 = r1Point.y;
		x2 = r2Point.x;
		y2 = r2Point.y;
		transform.init(x1,y1, x2, y2);

		Point center = transform.getCenter();
		translateX = center.x - prevCenterX;
		translateY = center.y - prevCenterY;
		prevCenterX = center.x;
		prevCenterY = center.y;
			float dist = transform.getLength();
			zoom = 1 + ((dist - pZoom) / dist);
			pZoom = dist;
			
		float angle = transform.getAngle();
		angleDelta = angle - prevAngle;
		prevAngle = angle;
			
		// Rotation and scale pivot on the new midpoint, since prevCenterX and prevCenterY were
		// already updated above.
		Matrix temp = new Matrix();
		temp.reset();
		temp.setRotate((float)Math.toDegrees(angleDelta), prevCenterX,prevCenterY);
		topLeft.transform(temp);
		topRight.transform(temp);
		bottomRight.transform(temp);
		bottomLeft.transform(temp);
		
		temp.setScale(zoom, zoom, prevCenterX, prevCenterY);
		topLeft.transform(temp);
		topRight.transform(temp);
		bottomRight.transform(temp);
		bottomLeft.transform(temp);
		
		temp.setTranslate(translateX, translateY);
		topLeft.transform(temp);
		topRight.transform(temp);
		bottomRight.transform(temp);
		bottomLeft.transform(temp);
		
		// Rebuilds matrix the same way updateMatrix does, from original corners to current ones.
		float[] src = new float[8];
		src[0] = origTopLeft.x;
		src[1] = origTopLeft.y;
		src[2] = origTopRight.x;
		src[3] = origTopRight.y;
		src[4] = origBottomRight.x;
		src[5] = origBottomRight.y;
		src[6] = origBottomLeft.x;
		src[7] = origBottomLeft.y;
		float[] dst = new float[8];
		dst[0] = topLeft.x;
		dst[1] = topLeft.y;
		dst[2] = topRight.x;
		dst[3] = topRight.y;
		dst[4] = bottomRight.x;
		dst[5] = bottomRight.y;
		dst[6] = bottomLeft.x;
		dst[7] = bottomLeft.y;
		
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		
		// Stores this event's spacing, midpoint and angle as the baseline for the next move.
		pZoom = transform.getLength();
		prevCenterX = center.x;
		prevCenterY = center.y;
		prevAngle = transform.getAngle();
	}

	/**
	 * Only the Hand route needs an end event; a frame gesture has already written its result on
	 * each move.
	 */
	public static void onMultiUp() {
		if(useHand) {
			Hand.onMultiUp(null);
			return;
		}
	}
	
	/**
	 * Builds the mapping from the original corners to the current ones and the reverse mapping
	 * back, then calls createFrame with a new RectF, which replaces both corner sets and resets
	 * matrix to identity.
	 */
	public static void applyMatrix() {
		Matrix cTransform = new Matrix();
		topLeft.transform(cTransform);
		topRight.transform(cTransform);
		bottomRight.transform(cTransform);
		bottomLeft.transform(cTransform);
		
		Matrix temp = new Matrix();
		float[] src = new float[8];
		src[0] = origTopLeft.x;
		src[1] = origTopLeft.y;
		src[2] = origTopRight.x;
		src[3] = origTopRight.y;
		src[4] = origBottomRight.x;
		src[5] = origBottomRight.y;
		src[6] = origBottomLeft.x;
		src[7] = origBottomLeft.y;
		float[] dst = new float[8];
		dst[0] = topLeft.x;
		dst[1] = topLeft.y;
		dst[2] = topRight.x;
		dst[3] = topRight.y;
		dst[4] = bottomRight.x;
		dst[5] = bottomRight.y;
		dst[6] = bottomLeft.x;
		dst[7] = bottomLeft.y;
		temp.setPolyToPoly(src, 0, dst, 0, 4);
		
		Matrix total = new Matrix();
		total.set(temp);
		
		Matrix rev = new Matrix();
		
		src = new float[8];
		src[0] = topLeft.x;
		src[1] = topLeft.y;
		src[2] = topRight.x;
		src[3] = topRight.y;
		src[4] = bottomRight.x;
		src[5] = bottomRight.y;
		src[6] = bottomLeft.x;
		src[7] = bottomLeft.y;
		dst = new float[8];
		dst[0] = origTopLeft.x;
		dst[1] = origTopLeft.y;
		dst[2] = origTopRight.x;
		dst[3] = origTopRight.y;
		dst[4] = origBottomRight.x;
		dst[5] = origBottomRight.y;
		dst[6] = origBottomLeft.x;
		dst[7] = origBottomLeft.y;
		rev.setPolyToPoly(src, 0, dst, 0, 4);
		Matrix undo = new Matrix();
		undo.set(rev);
		createFrame(new RectF());
	}
	
	/**
	 * Starts a new frame on the given rectangle; both corner sets match it and matrix becomes
	 * identity.
	 */
	public static void reset(RectF bounds) {
		createFrame(bounds);
	}

	public static void singleTap(MotionEvent event) {
	}
	
	/**
	 * Turns the frame 15 degrees about its center over 200 ms; positive angles turn clockwise in
	 * Android's y-down coordinates.
	 */
	public static void rotate90CW() {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setRotate(15, center.x, center.y);
		transform(matrix, 200);
	}
	
	/**
	 * Turns the frame 15 degrees the other way about its center over 200 ms.
	 */
	public static void rotate90CCW() {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setRotate(-15, center.x, center.y);
		transform(matrix, 200);
	}
	
	/**
	 * A half turn about the center, animated over 400 ms.
	 */
	public static void rotate180() {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setRotate(180, center.x, center.y);
		transform(matrix, 400);
	}
	
	public static void rotateArbitrary(float angle) {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, center.x, center.y);
		transform(matrix, 200);
	}
	
	/**
	 * A y scale of -1 about the center mirrors top and bottom; the corners keep their names, so
	 * topLeft ends up at the bottom.
	 */
	public static void flipVertical() {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setScale(1, -1, center.x, center.y);
		transform(matrix, 400);
	}
	
	/**
	 * An x scale of -1 about the center mirrors left and right; topLeft ends up on the right side.
	 */
	public static void flipHorizontal() {
		Point center = getCenter();
		Matrix matrix = new Matrix();
		matrix.setScale(-1, 1, center.x, center.y);
		transform(matrix, 400);
	}
	
	/**
	 * A duration of 0 lets the animator jump to its end value, so the shift appears at once, but
	 * it still goes through transform and is dropped while another animation runs.
	 */
	public static void nudge(float x, float y) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(x, y);
		transform(matrix, 0);
	}
	
	/**
	 * Computes each corner's target under the matrix, then animates a fraction from 0 to 1 and
	 * places each corner that far between start and target; a corner going from x 0 to 100 sits at
	 * 50 when the fraction is 0.5. Each step rebuilds matrix and sends message 2 to the main
	 * handler.
	 */
	public static void transform(Matrix transform, int duration) {
		if(animator != null) return;
		// Start and target corners are copied so every step interpolates between fixed endpoints
		// rather than from values already moved.
		final Point otl = topLeft.copy(),otr = topRight.copy(),obr = bottomRight.copy(),obl = bottomLeft.copy();
		final Point ntl = topLeft.copy(),ntr = topRight.copy(),nbr = bottomRight.copy(),nbl = bottomLeft.copy();
		ntl.transform(transform);
		ntr.transform(transform);
		nbr.transform(transform);
		nbl.transform(transform);

		animator = ValueAnimator.ofObject(new FloatEvaluator(),0,1);
		animator.setDuration(duration);
		animator.setInterpolator(new DecelerateInterpolator(1f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				Point atl = new Point(otl.x + (ntl.x - otl.x) * fraction, otl.y + (ntl.y - otl.y) * fraction);
				Point atr = new Point(otr.x + (ntr.x - otr.x) * fraction, otr.y + (ntr.y - otr.y) * fraction);
				Point abr = new Point(obr.x + (nbr.x - obr.x) * fraction, obr.y + (nbr.y - obr.y) * fraction);
				Point abl = new Point(obl.x + (nbl.x - obl.x) * fraction, obl.y + (nbl.y - obl.y) * fraction);
				topLeft.x = atl.x;
				topLeft.y = atl.y;
				topRight.x = atr.x;
				topRight.y = atr.y;
				bottomRight.x = abr.x;
				bottomRight.y = abr.y;
				bottomLeft.x = abl.x;
				bottomLeft.y = abl.y;
				updateMatrix();
				Main.handler.sendEmptyMessage(2);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {}
			public void onAnimationRepeat(Animator animation) {}
			// Clearing animator on end lets the next transform start.
			public void onAnimationEnd(Animator animation) {animator = null;}
			public void onAnimationCancel(Animator animation) {}
		});
		animator.start();
	}

	/**
	 * Makes the next body drag in unlocked mode scale the frame about its center instead of moving
	 * it; onDown and onUp clear the flag.
	 */
	public static void longpress() {
		longpress = true;
	}
	
	/**
	 * Flips locked between its two modes.
	 */
	private static void tap(float x, float y) {
		locked ^= true;
	}
	
	/**
	 * Half the average diagonal length; for a 100 by 100 square each diagonal is about 141.4,
	 * giving about 70.7.
	 */
	private static float getRadius() {
		Line diagonal1 = new Line(topLeft,bottomRight);
		Line diagonal2 = new Line(topRight,bottomLeft);
		float radius = ((diagonal1.getLength() + diagonal2.getLength()) / 4);
		return radius;
	}
	
	/**
	 * A circle test around getCenter, not an exact polygon test; for that square, a point 60 units
	 * right of the center lies outside the square but still counts as inside.
	 */
	public static boolean contains(float x,float y) {
		Point topLeft = getCenter();
		Line line = new Line(topLeft,new Point(x,y));
		if(line.getLength() <= getRadius())
			return true;
		else
			return false;
	}

	/**
	 * Replaces matrix with temp and, when a frame exists, also applies temp to the current
	 * corners; the original corners are left unchanged.
	 */
	public static void setMatrix(Matrix temp) {
		matrix.set(temp);
		if(topLeft != null) {
			topLeft.transform(temp);
			topRight.transform(temp);
			bottomRight.transform(temp);
			bottomLeft.transform(temp);
		}
	}
	
	/**
	 * Built from the original corners only, so it gives the rectangle from the last createFrame,
	 * not the current shape.
	 */
	public static RectF getBounds() {
		return new RectF(origTopLeft.x, origTopLeft.y, origBottomRight.x, origBottomRight.y);
	}
}
