/*
 * Lets the user place handles over the current layer and previews it straightened. In LINE mode,
 * two handles define a segment that is turned to horizontal about its center. In PLANE mode, four
 * handles define a quadrilateral whose corners are remapped by a perspective matrix. Handles are
 * kept in screen coordinates, and init must run first so the camera matrix (used to draw the
 * layer) and its reverse (used to carry handles into layer pixels) are set. onDown places handles
 * in order and later picks the nearest one, onMove drags it by the finger's change, and draw
 * renders the warped or plain layer, the handles and the layer outline.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class PlaneCorrectionTool {

	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint filter = new Paint();
	static boolean set = true;
	private static boolean show;

	private static float downX, downY;
	/**
	 * Handle positions in screen coordinates, filled in order by onDown; activePoint refers to one
	 * of them, so onMove edits that handle in place.
	 */
	private static Point firstPoint, secondPoint, thirdPoint, fourthPoint, activePoint;

	private static Matrix matrix, reverseMatrix;

	/**
	 * LINE (0) or PLANE (1); decides how many handles onDown places and which warp draw builds.
	 */
	private static int mode;
	public static final int LINE = 0, PLANE = 1;

	public static void init(RectF layerBounds, Matrix camera, Matrix reverseCamera) {
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2f);
		stroke.setAlpha(200);
		set = true;
		filter.setFilterBitmap(true);

		matrix = camera;
		reverseMatrix = reverseCamera;
	}

	public static void draw(Canvas canvas) {
		if(mode == LINE) {
			if(firstPoint != null && secondPoint != null && show) {
				// The handles are copied before being mapped to layer pixels so the stored screen
				// positions stay untouched; with two point pairs setPolyToPoly gives rotation,
				// uniform scale and translation onto getAdjustedLine's horizontal segment.
				Point p1 = new Point(firstPoint.x, firstPoint.y);
				Point p2 = new Point(secondPoint.x, secondPoint.y);
				p1.transform(reverseMatrix);
				p2.transform(reverseMatrix);

				Matrix m = new Matrix();
				m.setPolyToPoly(new float[] {p1.x, p1.y, p2.x, p2.y},
						0, getAdjustedLine(), 0, 2);
				// The warp is rendered into a fresh bitmap of the layer's size, so content pushed
				// past the edges is clipped, and that bitmap is then drawn through the camera
				// matrix like the plain layer.
				Bitmap dst = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888)	;
				Canvas planeCanvas = new Canvas(dst);
				planeCanvas.save();
				planeCanvas.setMatrix(m);
				planeCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
				planeCanvas.restore();

				canvas.drawBitmap(dst, matrix, filter);
			} else {
				canvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), matrix, filter);
			}

			// Without the preview, the segment between the handles is drawn as a guide instead.
			if (firstPoint != null && secondPoint != null && show == false) {
				canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, stroke);
			}

			if(firstPoint != null) {
				canvas.drawCircle(firstPoint.x, firstPoint.y, 10, stroke);
			}

			if(secondPoint != null) {
				canvas.drawCircle(secondPoint.x, secondPoint.y, 10, stroke);
			}
		} else {
			if(firstPoint != null && secondPoint != null && thirdPoint != null && fourthPoint != null && show) {
				Matrix m = new Matrix();
				float[] srcPts = new float[] {
								firstPoint.x, firstPoint.y,
								secondPoint.x, secondPoint.y,
								thirdPoint.x, thirdPoint.y,
								fourthPoint.x, fourthPoint.y};
				float[] dstPts = getAdjustedPlane();
				// Both corner sets go from screen to layer pixels so the four-pair perspective
				// matrix works on the bitmap itself.
				reverseMatrix.mapPoints(srcPts);
				reverseMatrix.mapPoints(dstPts);
				m.setPolyToPoly(srcPts, 0, dstPts, 0, 4);
				Bitmap dst = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);
				Canvas planeCanvas = new Canvas(dst);
				planeCanvas.save();
				planeCanvas.setMatrix(m);
				planeCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
				planeCanvas.restore();

				canvas.drawBitmap(dst, matrix, filter);
			} else {
				canvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), matrix, filter);
			}

			if(firstPoint != null) {
				canvas.drawCircle(firstPoint.x, firstPoint.y, 10, stroke);
			}

			if(secondPoint != null) {
				canvas.drawCircle(secondPoint.x, secondPoint.y, 10, stroke);
			}

			if(thirdPoint != null) {
				canvas.drawCircle(thirdPoint.x, thirdPoint.y, 10, stroke);
			}

			if(fourthPoint != null) {
				canvas.drawCircle(fourthPoint.x, fourthPoint.y, 10, stroke);
			}

			// Each side of the quadrilateral 1-2-3-4 is drawn only once both of its ends exist, so
			// a partly placed shape shows only its finished sides.
			if(show == false) {
				if (firstPoint != null && secondPoint != null) {
					canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, stroke);
				}

				if (secondPoint != null && thirdPoint != null) {
					canvas.drawLine(secondPoint.x, secondPoint.y, thirdPoint.x, thirdPoint.y, stroke);
				}

				if (thirdPoint != null && fourthPoint != null) {
					canvas.drawLine(thirdPoint.x, thirdPoint.y, fourthPoint.x, fourthPoint.y, stroke);
				}

				if (fourthPoint != null && firstPoint != null) {
					canvas.drawLine(firstPoint.x, firstPoint.y, fourthPoint.x, fourthPoint.y, stroke);
				}
			}
		}

		// The layer's rectangle is carried into screen space by the camera matrix and stroked,
		// showing where the layer lies under the tool.
		Path bounds = new Path();
		bounds.moveTo(0, 0);
		bounds.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), 0);
		bounds.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight());
		bounds.lineTo(0, BitmapManager.getCurrentLayerBitmap().getHeight());
		bounds.close();
		bounds.transform(matrix);
		canvas.drawPath(bounds, stroke);
	}

	/**
	 * Returns the target corners in screen space, in the same order as the handles so each pair
	 * lines up in setPolyToPoly: the first corner is kept and the others are shifted by small
	 * fixed offsets.
	 */
	private static float[] getAdjustedPlane() {
		return new float[] {
				firstPoint.x, firstPoint.y,
				secondPoint.x, secondPoint.y + 10,
				thirdPoint.x + 10, thirdPoint.y - 5,
				fourthPoint.x, fourthPoint.y - 5
		};
	}

	/**
	 * Builds a horizontal segment (angle 0) with the handle line's center and length, maps it to
	 * layer pixels, and orders its ends so firstPoint goes to the nearer end, which keeps the
	 * layer from flipping. Example: first (100,50) and second (0,150) give center (50,100), half
	 * length about 70.7 and ends (-20.7,100) and (120.7,100). firstPoint is about 131 from the
	 * left end and secondPoint about 54, so the right end comes first.
	 */
	private static float[] getAdjustedLine() {
		Line line = new Line(firstPoint, secondPoint);
		float size = line.getLength() / 2f;
		Point center = line.getCenter();
		float angle = 0;
		float x1 = (float) (center.x - (Math.cos(angle) * size));
		float y1 = (float) (center.y - (Math.sin(angle) * size));
		float x2 = (float) (center.x + (Math.cos(angle) * size));
		float y2 = (float) (center.y + (Math.sin(angle) * size));

		float a1 = UsefulMethods.dist(firstPoint.x, firstPoint.y, x1, y1);
		float a2 = UsefulMethods.dist(secondPoint.x, secondPoint.y, x1, y1);

		Point p1 = new Point(x1, y1);
		Point p2 = new Point(x2, y2);
		p1.transform(reverseMatrix);
		p2.transform(reverseMatrix);

		if(a1 < a2) {
			return new float[] { p1.x, p1.y, p2.x, p2.y};
		} else {
			return new float[] { p2.x, p2.y, p1.x, p1.y};
		}
	}

	/**
	 * Taps fill the missing handles in order; once all exist, the nearest handle is picked. In
	 * PLANE mode that handle also jumps to the touch, while in LINE mode it only moves when
	 * dragged.
	 */
	public static void onDown(float x, float y) {
		if(mode == LINE) {
			if (firstPoint == null) {
				firstPoint = new Point(x, y);
				activePoint = firstPoint;
			} else if(secondPoint == null) {
				secondPoint = new Point(x, y);
				activePoint = secondPoint;
			} else {
				activePoint = getClosestPoint(x, y);
			}
		} else {
			if(firstPoint == null) {
				firstPoint = new Point(x, y);
				activePoint = firstPoint;
			} else if(secondPoint == null) {
				secondPoint = new Point(x, y);
				activePoint = secondPoint;
			} else if(thirdPoint == null) {
				thirdPoint = new Point(x, y);
				activePoint = thirdPoint;
			} else if(fourthPoint == null) {
				fourthPoint = new Point(x, y);
				activePoint = fourthPoint;
			} else {
				activePoint = getClosestPoint(x, y);
				activePoint.x = x;
				activePoint.y = y;
			}
		}
		// Kept so onMove can apply relative deltas.
		downX = x;
		downY = y;
	}

	/**
	 * Scans the placed handles in order; because the test is strict, the earlier handle wins a
	 * tie, and with no handles placed the result is null.
	 */
	private static Point getClosestPoint(float x, float y) {
		List<Point> points = new ArrayList<Point>();
		if(firstPoint != null) points.add(firstPoint);
		if(secondPoint != null) points.add(secondPoint);
		if(thirdPoint != null) points.add(thirdPoint);
		if(fourthPoint != null) points.add(fourthPoint);

		Point active = null;
		float bestDistance = 0;
		for(Point point : points) {
			float distance = UsefulMethods.dist(x, y, point.x, point.y);
			if(active == null || distance < bestDistance) {
				active = point;
				bestDistance = distance;
			}
		}

		return active;
	}

	/**
	 * Moves the active handle by the finger's change since the last event; onDown must have run
	 * first so activePoint and the reference position are set.
	 */
	public static void onMove(float x, float y) {
		activePoint.x += (x - downX);
		activePoint.y += (y - downY);

		downX = x;
		downY = y;
	}

	public static void onUp() {

	}

	public static void apply(Matrix reverseCamera) {

	}
}
