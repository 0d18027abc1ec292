/*
 * Lets the user drag each corner of a quad on its own or move the whole quad, previews the current
 * layer warped into it, and writes that warp back as the layer bitmap. init sets the corners to
 * maxRect and stores the two matrices. onDown picks the point to drag, and onMove updates the
 * corners from the touch. draw and apply map the layer's full rectangle onto the quad with
 * setPolyToPoly: draw goes through reverseMatrix for display and apply through the caller's
 * matrix. State is static, and onDown must come before onMove.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class DistortTool {

	static boolean set = true;

	static RectF maxRect = new RectF();

	static Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * These values equal the indices in getClosestCase's list: the centroid first, then the
	 * corners clockwise from topLeft.
	 */
	private static final int CENTER = 0;
	private static final int TOP_LEFT = 1;
	private static final int TOP_RIGHT = 2;
	private static final int BOTTOM_RIGHT = 3;
	private static final int BOTTOM_LEFT = 4;

	static Point topLeft = new Point(0, 0);
	static Point bottomRight = new Point(0, 0);
	static Point topRight = new Point(0, 0);
	static Point bottomLeft = new Point(0, 0);

	/**
	 * Last touch position. CENTER drags move the quad by the delta from it.
	 */
	private static float downX;
	private static float downY;

	private static int editCase;

	private static Paint filter = new Paint();

	private static Matrix matrix, reverseMatrix;

	/**
	 * Resets the corners to maxRect and sets up the paints and matrices. Call it before draw.
	 */
	public static void init(RectF pMaxRect, Matrix pMatrix, Matrix pReverse) {
		filter.setFilterBitmap(true);
		maxRect.set(pMaxRect);
		
		topLeft = new Point(maxRect.left, maxRect.top);
		bottomRight = new Point(maxRect.right, maxRect.bottom);
		topRight = new Point(maxRect.right, maxRect.top);
		bottomLeft = new Point(maxRect.left, maxRect.bottom);

		cropPaint.setStyle(Style.FILL);
		cropPaint.setColor(Color.BLACK);
		cropPaint.setAlpha(100);

		cursor.setColor(Color.LTGRAY);
		cursor.setStyle(Style.STROKE);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(2, 1, 1, Color.DKGRAY);

		stroke.setStyle(Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		stroke.setAlpha(200);
		
		set = true;
		
		matrix = pMatrix;
		reverseMatrix = pReverse;
	}

	public static void draw(Canvas canvas) {

		Point tl = new Point(topLeft.x, topLeft.y);
		Point tr = new Point(topRight.x, topRight.y);
		Point br = new Point(bottomRight.x, bottomRight.y);
		Point bl = new Point(bottomLeft.x, bottomLeft.y);
		tl.transform(reverseMatrix);
		tr.transform(reverseMatrix);
		br.transform(reverseMatrix);
		bl.transform(reverseMatrix);

		int w = BitmapManager.getCurrentLayerBitmap().getWidth();
		int h = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix m = new Matrix();
		// The layer corners (0,0), (w,0), (w,h), (0,h) go to tl, tr, br, bl. With four point
		// pairs, setPolyToPoly builds a perspective mapping, so a non-rectangular quad distorts
		// the whole layer.
		m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, 
				new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0, 4);
		
		// Starts transparent, so the area outside the quad stays clear.
		Bitmap crop = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		new Canvas(crop).drawBitmap(BitmapManager.getCurrentLayerBitmap(), m, filter);
		
		canvas.drawBitmap(crop, matrix, filter);

		Path selection = new Path();
		selection.moveTo(topLeft.x, topLeft.y);
		selection.lineTo(topRight.x, topRight.y);
		selection.lineTo(bottomRight.x, bottomRight.y);
		selection.lineTo(bottomLeft.x, bottomLeft.y);
		selection.close();
		canvas.drawPath(selection, cursor);

		canvas.drawRect(maxRect, stroke);
		
	}

	public static void onDown(float x, float y) {

		orderPoints();
		editCase = getClosestCase(x, y);

		downX = x;
		downY = y;

	}

	public static void onMove(float x, float y) {
		float diffX = x - downX;
		float diffY = y - downY;

		switch (editCase) {
		// Translates all four corners by the delta since the last move, keeping their shape.
		case CENTER:
			topLeft.x += diffX;
			topLeft.y += diffY;
			topRight.x += diffX;
			topRight.y += diffY;
			bottomRight.x += diffX;
			bottomRight.y += diffY;
			bottomLeft.x += diffX;
			bottomLeft.y += diffY;
			break;
		// Corners jump straight to the touch point instead of moving by the delta. A corner
		// grabbed from a distance snaps under the finger on the first move; for example, a touch
		// 30 left of topLeft moves it those 30 at once.
		case TOP_LEFT:
			topLeft.x = x;
			topLeft.y = y;
			break;
		case TOP_RIGHT:
			topRight.x = x;
			topRight.y = y;
			break;
		case BOTTOM_RIGHT:
			bottomRight.x = x;
			bottomRight.y = y;
			break;
		case BOTTOM_LEFT:
			bottomLeft.x = x;
			bottomLeft.y = y;
			break;
		}
		downX = x;
		downY = y;
		orderPoints();
	}

	private static int getClosestCase(float x, float y) {
		int minCase = -1;
		float minRadius = 0;

		//test relative to corners
		List<Point> points = new ArrayList<Point>();
		// Entry 0 at the centre of the quad stands for CENTER: the quad moves only when the touch is
		// nearer that point than any corner. There is no distance limit, so any other touch grabs the
		// nearest corner.
		points.add(new Point((topLeft.x + topRight.x + bottomRight.x + bottomLeft.x) / 4,
				(topLeft.y + topRight.y + bottomRight.y + bottomLeft.y) / 4));
		points.add(topLeft);
		points.add(topRight);
		points.add(bottomRight);
		points.add(bottomLeft);
		// The -1 sentinel admits the first point, and strict < gives ties to the earlier entry. A
		// touch equally far from the centroid and a corner therefore moves the whole quad.
		for(int a = 0; a < points.size(); a++){
			Point p1 = points.get(a);
			float radius = (float) Math.sqrt(Math.pow(x - p1.x, 2) + Math.pow(y - p1.y, 2));
			if(minCase == -1 || radius < minRadius){
				minRadius = radius;
				minCase = a;
			}
		}
		return minCase;
	}

	public static void onUp() {
		
	}

	/**
	 * Same warp as draw, but through the caller's matrix. The result replaces the current layer
	 * bitmap, and the corners are kept.
	 */
	public static void apply(Matrix matrix) {
		
		Point tl = new Point(topLeft.x, topLeft.y);
		Point tr = new Point(topRight.x, topRight.y);
		Point br = new Point(bottomRight.x, bottomRight.y);
		Point bl = new Point(bottomLeft.x, bottomLeft.y);
		tl.transform(matrix);
		tr.transform(matrix);
		br.transform(matrix);
		bl.transform(matrix);

		int w = BitmapManager.getCurrentLayerBitmap().getWidth();
		int h = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix m = new Matrix();
		m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, 
				new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0, 4);
		
		Bitmap crop = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		new Canvas(crop).drawBitmap(BitmapManager.getCurrentLayerBitmap(), m, filter);
		
		BitmapManager.setCurrentLayerBitmap(crop);
		
	}

	private static void orderPoints() {
	}
}
