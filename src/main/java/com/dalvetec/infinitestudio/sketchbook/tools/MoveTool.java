/*
 * Lets the user drag the whole current layer and previews the shift before committing it. Drags
 * add up into an offset, tx and ty, kept in layer coordinates. draw shows the layer shifted by
 * that offset inside an outline of the layer's original bounds. apply bakes the offset into a new
 * layer bitmap, and init resets it to zero.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;

/**Moves the whole current layer around.
 *
 */
public class MoveTool {
	
	/**
	 * matrix maps layer to screen; reverseMatrix maps screen to layer and is used for drag deltas.
	 */
	private static Matrix matrix, reverseMatrix;
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Drag offset in layer pixels, cleared by init.
	 */
	static boolean set = true;
	private static float tx = 0;
	private static float ty = 0;
	private static float downX;
	private static float downY;
	
	//init
	public static void init(Matrix matrix, Matrix reverseMatrix){
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		stroke.setAlpha(200);
		
		set = true;
		
		MoveTool.matrix = matrix;
		MoveTool.reverseMatrix = reverseMatrix;
		
		tx = 0;
		ty = 0;
	}
	
	//draw the translated layer and its outline
	public static void draw(Canvas c){
		// Builds a shifted copy each frame, so the layer itself is untouched until apply.
		Bitmap strokes = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		Canvas s = new Canvas(strokes);
		s.drawBitmap(BitmapManager.getCurrentLayerBitmap(), tx, ty, null);
		
		c.drawBitmap(strokes, matrix, null);
		
		
		// Outline of the unshifted layer bounds, mapped to the screen by the view matrix.
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), 0);
		p.lineTo(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight());
		p.lineTo(0, BitmapManager.getCurrentLayerBitmap().getHeight());
		p.close();
		p.transform(matrix);
		c.drawPath(p, stroke);
	}
	
	//remember the touch position
	public static void onDown(float x, float y){
		downX = x;
		downY = y;
	}
	
	//update translates
	public static void onMove(float x, float y){
		// The offset builds up from screen-space deltas mapped into layer space. At zoom 1, down
		// at x 100, then moves to 130 and 125, gives tx = 25.
		float[] d = {x - downX, y - downY};
		// mapVectors skips the translation part, so panning the view does not add to the offset;
		// only scale and rotation apply.
		reverseMatrix.mapVectors(d);
		tx += d[0];
		ty += d[1];
		downX = x;
		downY = y;
	}
	
	//apply
	public static void apply(Matrix m){
		Point p = new Point(tx, ty);
		
		Bitmap strokes = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		Canvas s = new Canvas(strokes);
		// Pixels shifted past the bitmap edges are cut off in the new layer.
		s.drawBitmap(BitmapManager.getCurrentLayerBitmap(), p.x, p.y, null);
		
		BitmapManager.setCurrentLayerBitmap(strokes);
	}
	
	public static void onUp(){
		
	}

}
