/*
 * Edits a rectangular crop frame held as left/top/right/bottom in canvas coordinates, then writes
 * it into CanvasView's static crop fields. Touches are mapped back through the reverse camera and
 * global matrices. onDown snapshots the edges and picks which corner, edge or interior was
 * grabbed, onMove reshapes the frame from that snapshot, and onUp normalises the frame and records
 * a step in the tool's own undo history. rotate and setRatio animate the frame around its centre
 * and record a step when the animation ends. apply pushes a separate crop action onto
 * CorrectionManager, and reset() reloads the frame from CanvasView and clears the local history.
 */
package com.dalvetec.design.tools;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.design.CanvasView;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class CropTool extends Tool {
	
	/**
	 * setRatio's switch chooses a preset from these codes; any other value, RATIO_CUSTOM included,
	 * falls to the default branch and keeps the current size.
	 */
	public static final int RATIO_CUSTOM = -1;
	public static final int RATIO_1_1 = 0;
	public static final int RATIO_4_3 = 1;
	public static final int RATIO_3_2 = 2;
	public static final int RATIO_16_9 = 3;
	public static final int RATIO_5_7 = 4;
	
	/**
	 * Codes for the part of the frame a gesture grabbed; onDown chooses one and onMove reshapes
	 * the frame by it.
	 */
	public static final int NOTHING = 0;
	public static final int MOVE = 1;
	public static final int LEFT = 2;
	public static final int TOP = 3;
	public static final int RIGHT = 4;
	public static final int BOTTOM = 5;
	public static final int TOP_LEFT = 6;
	public static final int TOP_RIGHT = 7;
	public static final int BOTTOM_RIGHT = 8;
	public static final int BOTTOM_LEFT = 9;
	
	private int touchCase = NOTHING;
	
	/**
	 * Edges in canvas space, before the camera transform; during a drag right can fall below left
	 * or bottom above top until onUp swaps them back.
	 */
	public float left;
	public float top;
	public float right;
	public float bottom;
	
	/**
	 * Touch-down point in canvas space; onMove measures its dx and dy from here.
	 */
	private float downX;
	private float downY;
	
	/**
	 * Frame snapshot taken by onDown, rotate, setRatio and setDimensions; onMove adds offsets to
	 * these, not to the live edges, so repeated move events don't accumulate, and
	 * addCorrectionIfNeeded uses them as the undo state.
	 */
	private float startLeft;
	private float startTop;
	private float startRight;
	private float startBottom;
	
	/**
	 * Cached absolute size returned by getWidth and getHeight; restrict and onMove recompute it
	 * and setDimensions sets it directly.
	 */
	private float newWidth;
	private float newHeight;
	
	/**
	 * onMove and isLocked only test this against zero: zero resizes freely, any other value keeps
	 * the frame's proportions while dragging.
	 */
	public float ratio = 0;
	
	public Paint strokePaint;
	public Paint framePaint;
	public Paint guidePaint;
	public Paint cornerPaint;
	
	/**
	 * True while an animation from rotate or setRatio runs; both return early while it is set, so
	 * two animations never write the edges at once.
	 */
	private boolean animating = false;

	/**
	 * When true, draw and the touch handlers do nothing; the no-argument createFrame sets it when
	 * CanvasView.bounds is null and setRatio clears it.
	 */
	public boolean infinite = false;
	
	/**
	 * Undo history for frame edits only, separate from CorrectionManager, which apply uses.
	 */
	private ActionManager corrections = new ActionManager();
	
	public CropTool() {
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	public void init() {
		corrections.destroy();
	}
	
	/**
	 * Only p1 and p3 are read, as the top-left and bottom-right corners.
	 */
	public void createFrame(Point p1, Point p2, Point p3, Point p4) {
		left = p1.x;
		top = p1.y;
		right = p3.x;
		bottom = p3.y;
		restrict(false);
	}
	
	/**
	 * A zero span falls back to the screen span, e.g. cropLeft equal to cropRight gives left 0 and
	 * right Camera.screen_w; the start snapshot is then reset so the next undo step measures from
	 * this frame.
	 */
	private void createFrame() {
		infinite = (CanvasView.bounds == null);
		left = CanvasView.cropLeft;
		top = CanvasView.cropTop;
		right = CanvasView.cropRight;
		bottom = CanvasView.cropBottom;
		
		if(right - left == 0) {
			left = 0;
			right = Camera.screen_w;
		}
		if(bottom - top == 0) {
			top = 0;
			bottom = Camera.screen_h;
		}
		
		startLeft = left;
		startRight = right;
		startTop = top;
		startBottom = bottom;
		
		restrict(false);
	}
	
	@Override
	public void draw(Canvas c) {
		if(infinite) return;
		
		// Sorted local copies let a frame whose edges crossed mid-drag still draw properly,
		// without touching the fields.
		float left = this.left;
		float right = this.right;
		float top = this.top;
		float bottom = this.bottom;
		
		if(right < left) {
			float temp = right;
			right = left;
			left = temp;
		}
		if(bottom < top) {
			float temp = bottom;
			bottom = top;
			top = temp;
		}
		
		Point tl = new Point(left,top);
		Point tr = new Point(right,top);
		Point br = new Point(right,bottom);
		Point bl = new Point(left,bottom);
		
		// Corners of the screen-sized area in canvas space, drawn as an outer border with
		// strokePaint.
		Point ctl = new Point(0,0);
		Point ctr = new Point(Camera.screen_w,0);
		Point cbr = new Point(Camera.screen_w,Camera.screen_h);
		Point cbl = new Point(0,Camera.screen_h);
		
		// Global matrix first, then the camera matrix; onDown and onMove invert them in the
		// reverse order.
		Matrix matrix = new Matrix();
		matrix.postConcat(Camera.globalMatrix);
		matrix.postConcat(Camera.getMatrix());
		
		tl.transform(matrix);
		tr.transform(matrix);
		br.transform(matrix);
		bl.transform(matrix);
		ctl.transform(matrix);
		ctr.transform(matrix);
		cbr.transform(matrix);
		cbl.transform(matrix);
		
		c.drawLine(ctl.x, ctl.y, ctr.x, ctr.y, strokePaint);
		c.drawLine(ctr.x, ctr.y, cbr.x, cbr.y, strokePaint);
		c.drawLine(cbl.x, cbl.y, cbr.x, cbr.y, strokePaint);
		c.drawLine(ctl.x, ctl.y, cbl.x, cbl.y, strokePaint);
		
		c.drawLine(tl.x, tl.y, tr.x, tr.y, framePaint);
		c.drawLine(tr.x, tr.y, br.x, br.y, framePaint);
		c.drawLine(bl.x, bl.y, br.x, br.y, framePaint);
		c.drawLine(tl.x, tl.y, bl.x, bl.y, framePaint);
		
		// Points at 0.33 and 0.67 along each edge are joined to the matching points on the
		// opposite edge, giving a rule-of-thirds grid that follows the transformed frame.
		Line l1 = new Line(tl,tr);
		Line l2 = new Line(bl,br);
		Line l3 = new Line(tl,bl);
		Line l4 = new Line(tr,br);
		
		Point t1 = l1.getPointAtT(0.33f);
		Point bb1 = l1.getPointAtT(0.67f);
		Point t2 = l2.getPointAtT(0.33f);
		Point bb2 = l2.getPointAtT(0.67f);
		Point t3 = l3.getPointAtT(0.33f);
		Point bb3 = l3.getPointAtT(0.67f);
		Point t4 = l4.getPointAtT(0.33f);
		Point bb4 = l4.getPointAtT(0.67f);
		
		c.drawLine(t1.x, t1.y, t2.x, t2.y, guidePaint);
		c.drawLine(bb1.x, bb1.y, bb2.x, bb2.y, guidePaint);
		c.drawLine(t3.x, t3.y, t4.x, t4.y, guidePaint);
		c.drawLine(bb3.x, bb3.y, bb4.x, bb4.y, guidePaint);
		
		float a1 = l1.getAngle();
		float a2 = l2.getAngle();
		float a3 = l4.getAngle();
		float a4 = l3.getAngle();
		
		// Each corner mark is two 10-pixel ticks along its two edges: an edge's angle is added at
		// the corner where that edge starts and subtracted at the corner where it ends, so every
		// tick points into the frame.
		Path tl_corner = new Path();
		tl_corner.moveTo((float) (tl.x + 10 * Math.cos(a4)), (float) (tl.y + 10 * Math.sin(a4)));
		tl_corner.lineTo(tl.x, tl.y);
		tl_corner.lineTo((float) (tl.x + 10 * Math.cos(a1)), (float) (tl.y + 10 * Math.sin(a1)));
		c.drawPath(tl_corner, cornerPaint);
		
		Path tr_corner = new Path();
		tr_corner.moveTo((float) (tr.x + 10 * Math.cos(a3)), (float) (tr.y + 10 * Math.sin(a3)));
		tr_corner.lineTo(tr.x, tr.y);
		tr_corner.lineTo((float) (tr.x - 10 * Math.cos(a1)), (float) (tr.y - 10 * Math.sin(a1)));
		c.drawPath(tr_corner, cornerPaint);
		
		Path br_corner = new Path();
		br_corner.moveTo((float) (br.x - 10 * Math.cos(a3)), (float) (br.y - 10 * Math.sin(a3)));
		br_corner.lineTo(br.x, br.y);
		br_corner.lineTo((float) (br.x - 10 * Math.cos(a2)), (float) (br.y - 10 * Math.sin(a2)));
		c.drawPath(br_corner, cornerPaint);
		
		Path bl_corner = new Path();
		bl_corner.moveTo((float) (bl.x - 10 * Math.cos(a4)), (float) (bl.y - 10 * Math.sin(a4)));
		bl_corner.lineTo(bl.x, bl.y);
		bl_corner.lineTo((float) (bl.x + 10 * Math.cos(a2)), (float) (bl.y + 10 * Math.sin(a2)));
		c.drawPath(bl_corner, cornerPaint);
	}
	
	/**
	 * Hit tests run corners first, then top, right, bottom and left edges, then the interior, and
	 * the first match wins, so a touch within TOUCH_SIZE of a corner never counts as an edge; an
	 * edge whose getClosestPoint returns null is skipped.
	 */
	public void onDown(final float x, final float y) {
		if(infinite) return;
		startLeft = left;
		startTop = top;
		startRight = right;
		startBottom = bottom;
		
		Point touch = new Point(x,y);
		touch.transform(Camera.getReverseMatrix());
		touch.transform(Camera.getReverseGlobalMatrix());
		
		float adjX = touch.x;
		float adjY = touch.y;
		
		downX = adjX;
		downY = adjY;
		
		Point tl = new Point(left,top);
		Point tr = new Point(right,top);
		Point br = new Point(right,bottom);
		Point bl = new Point(left,bottom);
		
		if(UsefulMethods.dist(adjX, adjY, tl.x, tl.y) < GuideLines.TOUCH_SIZE) {
			touchCase = TOP_LEFT;
			return;
		}
		
		if(UsefulMethods.dist(adjX, adjY, tr.x, tr.y) < GuideLines.TOUCH_SIZE) {
			touchCase = TOP_RIGHT;
			return;
		}
		
		if(UsefulMethods.dist(adjX, adjY, br.x, br.y) < GuideLines.TOUCH_SIZE) {
			touchCase = BOTTOM_RIGHT;
			return;
		}
		
		if(UsefulMethods.dist(adjX, adjY, bl.x, bl.y) < GuideLines.TOUCH_SIZE) {
			touchCase = BOTTOM_LEFT;
			return;
		}
		
		Point closest = new Line(tl,tr).getClosestPoint(new Point(adjX,adjY), 5);
		if(closest != null) {
			if(UsefulMethods.dist(adjX, adjY, closest.x, closest.y) < GuideLines.TOUCH_SIZE) {
				touchCase = TOP;
				return;
			}
		}
		closest = new Line(tr,br).getClosestPoint(new Point(adjX,adjY), 5);
		if(closest != null) {
			if(UsefulMethods.dist(adjX, adjY, closest.x, closest.y) < GuideLines.TOUCH_SIZE) {
				touchCase = RIGHT;
				return;
			}
		}
		closest = new Line(bl,br).getClosestPoint(new Point(adjX,adjY), 5);
		if(closest != null) {
			if(UsefulMethods.dist(adjX, adjY, closest.x, closest.y) < GuideLines.TOUCH_SIZE) {
				touchCase = BOTTOM;
				return;
			}
		}
		closest = new Line(tl,bl).getClosestPoint(new Point(adjX,adjY), 5);
		if(closest != null) {
			if(UsefulMethods.dist(adjX, adjY, closest.x, closest.y) < GuideLines.TOUCH_SIZE) {
				touchCase = LEFT;
				return;
			}
		}
		// Touches outside the frame leave NOTHING, so the following onMove leaves the frame
		// unchanged.
		if(contains(adjX,adjY)) {
			touchCase = MOVE;
			downX = adjX;
			downY = adjY;
			return;
		}
		touchCase = NOTHING;
	}
	
	public void onMove(final float x, final float y) {
		if(infinite) return;
		Point touch = new Point(x,y);
		touch.transform(Camera.getReverseMatrix());
		touch.transform(Camera.getReverseGlobalMatrix());
		
		float adjX = touch.x;
		float adjY = touch.y;
		
		float previousLeft = left;
		float previousRight = right;
		float previousTop = top;
		float previousBottom = bottom;
		
		// Offsets from the down point are added to the start edges, so every event places the
		// frame absolutely.
		float dx = adjX - downX;
		float dy = adjY - downY;
		
		if(touchCase == TOP_LEFT) {
			if(ratio == 0) {
				left = startLeft + dx;
				top = startTop + dy;
			} else {
				// The corner opposite the dragged one stays fixed and the dragged corner is put on
				// the original diagonal at the finger's distance, keeping the shape; e.g. frame
				// 0,0 to 400,300 with finger at (200,150): dist 250 along atan2(-300,-400) gives
				// left 200, top 150, still 4:3.
				float angle = (float) Math.atan2(startTop - startBottom, startLeft - startRight);
				float dist = Line.dist(startRight, startBottom, adjX, adjY);
				left = (float) (startRight + Math.cos(angle) * dist);
				top = (float) (startBottom + Math.sin(angle) * dist);
			}
		} else if(touchCase == TOP_RIGHT) {
			if(ratio == 0) {
				right = startRight + dx;
				top = startTop + dy;
			} else {
				float angle = (float) Math.atan2(startTop - startBottom, startRight - startLeft);
				float dist = Line.dist(startLeft, startBottom, adjX, adjY);
				right = (float) (startLeft + Math.cos(angle) * dist);
				top = (float) (startBottom + Math.sin(angle) * dist);
			}
		} else if(touchCase == BOTTOM_RIGHT) {
			if(ratio == 0) {
				right = startRight + dx;
				bottom = startBottom + dy;
			} else {
				float angle = (float) Math.atan2(startBottom - startTop, startRight - startLeft);
				float dist = Line.dist(startLeft, startTop, adjX, adjY);
				right = (float) (startLeft + Math.cos(angle) * dist);
				bottom = (float) (startTop + Math.sin(angle) * dist);
			}
		} else if(touchCase == BOTTOM_LEFT) {
			if(ratio == 0) {
				left = startLeft + dx;
				bottom = startBottom + dy;
			} else {
				float angle = (float) Math.atan2(startBottom - startTop, startLeft - startRight);
				float dist = Line.dist(startRight, startTop, adjX, adjY);
				left = (float) (startRight + Math.cos(angle) * dist);
				bottom = (float) (startTop + Math.sin(angle) * dist);
			}
		} else if(touchCase == TOP) {
			if(ratio == 0) {
				top = startTop + dy;
			} else {
				// Proportions come from the live edges, then the width changes equally on both
				// sides; e.g. 400x300 with top moved until height is 150: newWidth 200, dw -100,
				// so left grows and right shrinks by 100.
				float oldHeight = bottom - top;
				float oldWidth = right - left;
				top = startTop + dy;
				float newWidth = (bottom - top) * oldWidth / oldHeight;
				float dw = (newWidth - oldWidth) / 2;
				left -= dw;
				right += dw;
			}
		} else if(touchCase == LEFT) {
			if(ratio == 0) {
				left = startLeft + dx;
			} else {
				// Same as the top case with axes swapped: the height is rescaled to match the new
				// width, split evenly above and below.
				float oldHeight = bottom - top;
				float oldWidth = right - left;
				left = startLeft + dx;
				float newHeight = (right - left) * oldHeight / oldWidth;
				float dh = (newHeight - oldHeight) / 2;
				top -= dh;
				bottom += dh;
			}
		} else if(touchCase == BOTTOM) {
			if(ratio == 0) {
				bottom = startBottom + dy;
			} else {
				float oldHeight = bottom - top;
				float oldWidth = right - left;
				bottom = startBottom + dy;
				float newWidth = (bottom - top) * oldWidth / oldHeight;
				float dw = (newWidth - oldWidth) / 2;
				left -= dw;
				right += dw;
			}
		} else if(touchCase == RIGHT) {
			if(ratio == 0) {
				right = startRight + dx;
			} else {
				float oldHeight = bottom - top;
				float oldWidth = right - left;
				right = startRight + dx;
				float newHeight = (right - left) * oldHeight / oldWidth;
				float dh = (newHeight - oldHeight) / 2;
				top -= dh;
				bottom += dh;
			}
		} else if(touchCase == MOVE) {
			// Moving shifts all four start edges by the same offset, so size is unchanged.
			left = startLeft + dx;
			top = startTop + dy;
			right = startRight + dx;
			bottom = startBottom + dy;
			restrict(true);
		}
		
		// The frame is normalised in onUp, not during the drag, so an edge dragged past its
		// opposite edge keeps that edge fixed; only the cached size is updated here.
		newWidth = Math.abs(right - left);
		newHeight = Math.abs(bottom - top);
	}
	
	/**
	 * Ends a drag: clears the touch case, swaps crossed edges, records an undo step if the frame
	 * changed, and posts message 10 to Main.handler.
	 */
	public void onUp(final float x, final float y) {
		if(infinite) return;
		touchCase = NOTHING;
		adjust();
		restrict(false);
		addCorrectionIfNeeded();
		
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Exact float comparison against the start snapshot, so a tap that changed nothing adds no
	 * step; both states are captured in finals so later edits don't change what undo and redo
	 * restore.
	 */
	private void addCorrectionIfNeeded() {
		if(left != startLeft || top != startTop || right != startRight || bottom != startBottom) {
			final float left_from = startLeft;
			final float top_from = startTop;
			final float right_from = startRight;
			final float bottom_from = startBottom;
			final float left_to = left;
			final float top_to = top;
			final float right_to = right;
			final float bottom_to = bottom;
			corrections.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					left = left_to;
					top = top_to;
					right = right_to;
					bottom = bottom_to;
					restrict(false);
					
					// Each restore posts messages 2 and 10 to Main.handler, the same ones the
					// animations and onUp post.
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
				@Override
				public void undo() {
					left = left_from;
					top = top_from;
					right = right_from;
					bottom = bottom_from;
					restrict(false);

					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
			});
		}
	}
	
	/**
	 * Puts left at most right and top at most bottom, e.g. left 300, right 100 becomes 100 and
	 * 300, then recomputes the cached size (200).
	 */
	private void restrict(boolean move) {
		if(left > right) {
			float temp = left;
			left = right;
			right = temp;
		}
		if(top > bottom) {
			float temp = top;
			top = bottom;
			bottom = temp;
		}
		
		newWidth = Math.abs(right - left);
		newHeight = Math.abs(bottom - top);
	}
	
	/**
	 * Like restrict, but the value passed through temp is truncated, e.g. left 300.7 and right 100
	 * become left 100, right 300.
	 */
	private void adjust() {
		if(right < left) {
			int temp = (int) left;
			left = right;
			right = temp;
		}
		if(bottom < top) {
			int temp = (int) bottom;
			bottom = top;
			top = temp;
		}
	}
	
	@Override
	public void apply() {
		final float fromLeft = CanvasView.cropLeft;
		final float fromTop = CanvasView.cropTop;
		final float fromRight = CanvasView.cropRight;
		final float fromBottom = CanvasView.cropBottom;
		final float toLeft = left;
		final float toTop = top;
		final float toRight = right;
		final float toBottom = bottom;
		
		final boolean fromInfinite = (CanvasView.bounds == null);
		final boolean toInfinite = infinite;
		
		final ActionManager.Action crop = new ActionManager.Action(0) {

			@Override
			public void redo() {
				CanvasView.cropLeft = (int) toLeft;
				CanvasView.cropTop = (int) toTop;
				CanvasView.cropRight = (int) toRight;
				CanvasView.cropBottom = (int) toBottom;
				if(toInfinite) CanvasView.bounds = null;
				else CanvasView.bounds = new Rect((int) toLeft, (int) toTop, (int) toRight, (int) toBottom);
			}

			@Override
			public void undo() {
				CanvasView.cropLeft = (int) fromLeft;
				CanvasView.cropTop = (int) fromTop;
				CanvasView.cropRight = (int) fromRight;
				CanvasView.cropBottom = (int) fromBottom;
				if(fromInfinite) CanvasView.bounds = null;
				else CanvasView.bounds = new Rect((int) fromLeft, (int) fromTop, (int) fromRight, (int) fromBottom);
			}
			
		};
		
		// Registered first, then redo applies it once right away.
		CorrectionManager.add(crop);
		crop.redo();
	}
	
	/**
	 * Reloads the frame from CanvasView, styles the four paints and clears the local history so
	 * undo can't reach frames from before this reset.
	 */
	public void reset() {
		if(newWidth == 0 || newHeight == 0) {
			newWidth =  CanvasView.getCropWidth();
			newHeight = CanvasView.getCropHeight();
		}
		if(newWidth == 0 || newHeight == 0) {
			newWidth = Camera.screen_w;
			newHeight = Camera.screen_h;
		}
		
		createFrame();
		
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		framePaint.setColor(Color.LTGRAY);
		
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeWidth(1);
		guidePaint.setColor(Color.LTGRAY);
		
		cornerPaint.setStyle(Paint.Style.STROKE);
		cornerPaint.setStrokeWidth(5);
		cornerPaint.setColor(Color.DKGRAY);
		
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAlpha(200);
		
		corrections.destroy();
	}
	
	/**
	 * Unlike reset(), this keeps the history and the infinite flag and only replaces the frame.
	 */
	public void reset(RectF bounds) {
		createFrame(bounds);
		Main.handler.sendEmptyMessage(10);
	}
	
	private void createFrame(RectF bounds) {
		createFrame(new Point(bounds.left,bounds.top),new Point(bounds.right,bounds.top),new Point(bounds.right,bounds.bottom),new Point(bounds.left,bounds.bottom));
	}
	
	/**
	 * RectF.contains counts left and top as inside, right and bottom as outside, and is false for
	 * an empty frame.
	 */
	private boolean contains(float x, float y) {
		RectF frame = new RectF(left,top,right,bottom);
		return frame.contains(x, y);
	}
	
	/**
	 * Swaps width and height around a fixed centre over 500 ms; e.g. 400x300 at centre (200,150)
	 * passes 350x350 halfway and ends at left 50, top -50, right 350, bottom 350, with edges
	 * truncated each frame.
	 */
	public void rotate() {
		if(animating) return;
		
		startLeft = left;
		startTop = top;
		startRight = right;
		startBottom = bottom;
		
		final float cx = (left + right) / 2f;
		final float cy = (top + bottom) / 2f;
	
		final float w = Math.abs(right - left);
		final float h = Math.abs(bottom - top);
		
		newWidth = w;
		newHeight = h;
	
		// Animates a fraction from 0 to 1; the decelerating interpolator makes most of the change
		// happen early.
		ValueAnimator value = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
		value.setDuration(500);
		value.setInterpolator(new DecelerateInterpolator(2.0f));
		value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				float value = (Float) arg0.getAnimatedValue();
				
				float w2 = w + (h - w) * value;
				float h2 = h + (w - h) * value;
				
				left = (int) (cx - w2 / 2);
				right = (int) (cx + w2 / 2);
				top = (int) (cy - h2 / 2);
				bottom = (int) (cy + h2 / 2);
				
				restrict(false);
				
				Main.handler.sendEmptyMessage(2);
			}
		});
		value.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				animating = true;
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {
				animating = false;
				// Only a finished animation records an undo step; a cancelled one leaves the
				// partly changed frame with no step.
				addCorrectionIfNeeded();
				Main.handler.sendEmptyMessage(10);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
				animating = false;
				Main.handler.sendEmptyMessage(10);
			}
		});
		value.start();
	}
	
	/**
	 * infinite is cleared even when an animation is running and the call returns early.
	 */
	public void setRatio(int ratio_type) {
		infinite = false;
		if(animating) return;
		
		startLeft = left;
		startTop = top;
		startRight = right;
		startBottom = bottom;
		
		final float cx = (left + right) / 2f;
		final float cy = (top + bottom) / 2f;
		
		final float l = Math.abs(right - left);
		final float w = Math.abs(bottom - top);
		
		newWidth = l;
		newHeight = w;
		
		// Twice the geometric mean of width (l) and height (w); each preset pair sums to 1, so the
		// new sides keep that sum; e.g. 400x300 gives about 692.8, and RATIO_4_3 about 395.9 wide
		// and 296.9 tall.
		float area = (float) (2 * Math.sqrt(l * w));
		
		final float nl;
		final float nw;
		
		switch (ratio_type) {
			case RATIO_1_1:
				nw = 0.5f * area;
				nl = 0.5f * area;
				break;
			case RATIO_4_3:
				nw = 0.42857143f * area;
				nl = 0.5714286f * area;
				break;
			case RATIO_3_2:
				nw = 0.4f * area;
				nl = 0.6f * area;
				break;
			case RATIO_16_9:
				nw = 0.36f * area;
				nl = 0.64f * area;
				break;
			case RATIO_5_7:
				nw = 0.5833333f * area;
				nl = 0.41666666f * area;
				break;
			default:
				nw = w;
				nl = l;
				break;	
		}
	
		final float w3;
		final float l3;
		// For a frame taller than wide the preset is turned upright; RATIO_5_7 is left as it is,
		// since its factors already give a taller than wide frame.
		if(w > l && ratio_type != RATIO_5_7) {
			w3 = nl;
			l3 = nw;
		} else {
			w3 = nw;
			l3 = nl;
		}
		
		ValueAnimator value = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
		value.setDuration(500);
		value.setInterpolator(new DecelerateInterpolator(2.0f));
		value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				float value = (Float) arg0.getAnimatedValue();
				
				float l2 = l + (l3 - l) * value;
				float w2 = w + (w3 - w) * value;
				
				left = (int) (cx - l2 / 2);
				right = (int) (cx + l2 / 2);
				top = (int) (cy - w2 / 2);
				bottom = (int) (cy + w2 / 2);
				
				restrict(false);
				
				Main.handler.sendEmptyMessage(2);
			}
		});
		value.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				animating = true;
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {
				animating = false;
				addCorrectionIfNeeded();
				Main.handler.sendEmptyMessage(10);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
				animating = false;
				Main.handler.sendEmptyMessage(10);
			}
		});
		value.start();
		// Set from the size before the animation, at once, not when it ends; since only zero
		// versus nonzero is tested, any non-degenerate frame becomes locked.
		ratio = l / w;
	}
	
	public float getWidth() {
		return newWidth;
	}
	
	public float getHeight() {
		return newHeight;
	}
	
	/**
	 * Recentres the frame at the given size and truncates edges, so restrict's cache can differ
	 * from the arguments by a fraction; e.g. 0..400 wide with width 201 gives left 99, right 300.
	 */
	public void setDimensions(float width, float height) {
		startLeft = left;
		startTop = top;
		startRight = right;
		startBottom = bottom;
		
		newWidth = width;
		newHeight = height;
		
		float w = Math.abs(right - left);
		float h = Math.abs(bottom - top);
		
		float cx = left + w / 2f;
		float cy = top + h / 2f;
		
		left = (int) (cx - width / 2f);
		top = (int) (cy - height / 2f);
		right = (int) (cx + width / 2f);
		bottom = (int) (cy + height / 2f);
		
		restrict(false);
		
		addCorrectionIfNeeded();
		
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Chooses a label by the infinite flag only, not by the ratio.
	 */
	public String getRatioString() {
		if(infinite) {
			return Strings.get(R.string.infinite);
		}
		return Strings.get(R.string.crop);
	}
	
	public boolean isLocked() {
		return ratio != 0;
	}
	
	/**
	 * Locking stores the current height over width; unlocking sets zero, which onMove treats as
	 * free resizing.
	 */
	public void setLock(boolean lock) {
		if(lock) {
			float l = right - left;
			float w = bottom - top;
			ratio = w / l;
		} else {
			ratio = 0;
		}
	}
	
	@Override
	public int numberOfUndos() {
		return corrections.undos.size();
	}
	
	@Override
	public int numberOfRedos() {
		return corrections.redos.size();
	}
	
	@Override
	public boolean hasUndos() {
		return !corrections.undosIsEmpty();
	}
	
	@Override
	public boolean hasRedos() {
		return !corrections.redosIsEmpty();
	}
	
	@Override
	public void undo() {
		corrections.undo();
	}
	
	@Override
	public void redo() {
		corrections.redo();
	}
	
	@Override
	public boolean snapsToGrid() {
		return true;
	}

}
