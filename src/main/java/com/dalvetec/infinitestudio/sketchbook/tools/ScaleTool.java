/*
 * Previews and commits a uniform scale of the current layer about a draggable pivot that lives in
 * screen coordinates and starts at the center of the camera view. A touch near the pivot moves it;
 * any other touch changes the scale according to how far the finger moves away from or toward the
 * pivot. draw shows the scaled copy through the camera matrix each frame, and apply writes the
 * same scaling into a new layer bitmap and resets the factor to 1. init must run before draw so
 * the matrices are set.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class ScaleTool {

	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint filter = new Paint();
	static boolean set = true;

	private static float px, py;

	public static final int PIVOT = 0, SCALE = 1;

	/**
	 * scale is the pending factor, where 1 means unchanged; downDist is the finger's last distance
	 * from the pivot and turns each move into a relative step.
	 */
	private static float scale = 1f, downDist, downX, downY;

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

		Canvas scaleCanvas = new Canvas(dst);
		Point p = new Point(px, py);
		// The pivot is mapped to layer pixels so scaling is centered on the dot shown on screen;
		// the output keeps the layer's size, so enlarged content past the edges is clipped and
		// shrunk content leaves transparent margins.
		p.transform(reverseMatrix);
		scaleCanvas.save();
		scaleCanvas.scale(scale, scale, p.x, p.y);
		scaleCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
		scaleCanvas.restore();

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
		// A touch within 20 units of the pivot drags it; otherwise the current distance becomes
		// the reference, so the first move starts from no change.
		if(d < 20) {
			mode = PIVOT;
			downX = x;
			downY = y;
		} else {
			mode = SCALE;
			downDist = d;
		}
	}

	public static void onMove(float x, float y) {
		if(mode == PIVOT) {
			px += (x - downX);
			py += (y - downY);
			downX = x;
			downY = y;
		} else {
			float d = UsefulMethods.dist(x, y, px, py);
			// scale is multiplied by exp((d - downDist) / 100), so the step grows with the current
			// scale. At scale 1, moving 10 units away adds about 0.1; at scale 2 about 0.2. Moving
			// closer shrinks scale toward 0, but it stays positive.
			float f = (d - downDist) / 100f;
			scale *= (float) Math.exp(f);
			downDist = d;
		}
	}

	public static void onUp() {

	}

	public static void apply(Matrix reverseCamera) {

		Bitmap dst = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);

		Canvas scaleCanvas = new Canvas(dst);
		Point p = new Point(px, py);
		// Uses the reverse camera passed in; the pivot stays in place for further edits.
		p.transform(reverseCamera);
		scaleCanvas.save();
		scaleCanvas.scale(scale, scale, p.x, p.y);
		scaleCanvas.drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, filter);
		scaleCanvas.restore();

		BitmapManager.setCurrentLayerBitmap(dst);
		// Reset because the new bitmap already holds the scaling; a leftover factor would be
		// applied again on top of it.
		scale = 1f;
	}
}
