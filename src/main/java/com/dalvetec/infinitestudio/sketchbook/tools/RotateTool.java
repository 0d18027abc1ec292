/*
 * Previews and commits a rotation of the current layer around a draggable pivot that lives in
 * screen coordinates and starts at the center of the camera view. A touch near the pivot drags it;
 * any other touch turns the layer by the change in angle of the line from the pivot to the finger.
 * draw renders a rotated copy each frame through the camera matrix, and apply bakes the same
 * rotation into a new layer bitmap and resets the angle. init must run before draw so the matrices
 * are set.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class RotateTool {

	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint filter = new Paint();
	static boolean set = true;

	private static float px, py;

	public static final int PIVOT = 0, ROTATE = 1;

	/**
	 * rotate is the accumulated angle in degrees; downAngle and downX/downY hold the previous
	 * sample so each move adds only its own change.
	 */
	private static float rotate, downAngle, downX, downY;

	private static int mode;

	private static Matrix matrix, reverseMatrix;

	public static void init(Matrix camera, Matrix reverseCamera) {
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2f);
		stroke.setAlpha(200);
		set = true;
		filter.setFilterBitmap(true);

		matrix = camera;
		reverseMatrix = reverseCamera;

		px = Camera.w / 2;
		py = Camera.h / 2;
	}

	public static void draw(Canvas canvas) {
		Bitmap dst = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);

		Canvas rotateCanvas = new Canvas(dst);
		Point p = new Point(px, py);
		// The pivot is mapped to layer pixels so the rotation center matches the dot on screen;
		// the output keeps the layer's size, so corners turned past its edges are clipped.
		p.transform(reverseMatrix);
		rotateCanvas.save();
		rotateCanvas.rotate(rotate, p.x, p.y);
		rotateCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
		rotateCanvas.restore();

		canvas.drawBitmap(dst, matrix, filter);

		canvas.drawCircle(px, py, 10, stroke);

		Path bounds = new Path();
		bounds.moveTo(0, 0);
		bounds.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), 0);
		bounds.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight());
		bounds.lineTo(0, BitmapManager.getCurrentLayerBitmap().getHeight());
		bounds.close();
		bounds.transform(matrix);
		canvas.drawPath(bounds, stroke);
	}

	public static void onDown(float x, float y) {
		float d = UsefulMethods.dist(x, y, px, py);
		// A touch within 20 units of the pivot grabs it; otherwise a rotation starts and the
		// starting angle is recorded.
		if(d < 20) {
			mode = PIVOT;
			downX = x;
			downY = y;
		} else {
			Line line = new Line(px, py, x, y);
			mode = ROTATE;
			downAngle = (float) Math.toDegrees(line.getAngle());
		}
	}

	public static void onMove(float x, float y) {
		if(mode == PIVOT) {
			px += (x - downX);
			py += (y - downY);
			downX = x;
			downY = y;
		} else {
			Line line = new Line(px, py, x, y);
			float a = (float) Math.toDegrees(line.getAngle());
			// Only the change from the previous sample is added; moving from 30° to 45° adds 15°,
			// so the layer turns with the finger wherever the drag began.
			rotate += a - downAngle;
			downAngle = a;
		}
	}

	public static void onUp() {

	}

	public static void apply(Matrix reverseCamera) {

		Bitmap dst = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);

		Canvas rotateCanvas = new Canvas(dst);
		Point p = new Point(px, py);
		// Uses the reverse camera passed in rather than the stored one; the pivot stays where it
		// is for the next rotation.
		p.transform(reverseCamera);
		rotateCanvas.save();
		rotateCanvas.rotate(rotate, p.x, p.y);
		rotateCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
		rotateCanvas.restore();

		BitmapManager.setCurrentLayerBitmap(dst);
		// Reset because the committed bitmap already holds the rotation; leaving the angle set
		// would rotate the layer again on the next draw.
		rotate = 0;
	}
}
