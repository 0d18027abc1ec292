/*
 * Draws paths so that none whose bounds exceed 2048 units on a side is drawn at full size
 * directly. drawPath chooses the route: a software-rendering DesignCanvas or a path within the
 * limit is drawn as is, while an oversized path goes to drawPathSoftware when the paint has no
 * transfer mode and hardware is not forced, and to drawPathHardware otherwise. Both routes share
 * static scratch objects that each call overwrites.
 */
package com.dalvetec.design.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.dalvetec.design.DesignCanvas;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class SafePathRenderer {
	
	// Paths whose bounds exceed this size are not drawn directly.
	private static final float maxSize = 2048;
	
	private static final boolean FORCE_HARDWARE_RENDERING = false;
	
	public static void drawPath(Canvas canvas, Path path, Paint paint){
		drawPath(canvas, path, paint, FORCE_HARDWARE_RENDERING);
	}
	
	public static void drawPath(Canvas canvas, Path path, Paint paint, boolean useHardware){
		if(canvas instanceof DesignCanvas && ((DesignCanvas)canvas).renderWithSoftware()){
			canvas.drawPath(path, paint);
		} else {
			// computeBounds with false measures control points too, so a curved path may count as
			// larger than it is drawn.
			path.computeBounds(bounds, false);
			float size = Math.max(bounds.width(), bounds.height());
			if(size > maxSize){
				if(paint.getXfermode() == null && !useHardware){
					drawPathSoftware(canvas, path, paint);
				} else {
					drawPathHardware(canvas, path, paint, size);
				}
			} else {
				canvas.drawPath(path, paint);
			}
		}
	}
	
	private static Bitmap bitmap;
	private static Canvas bitmapCanvas;
	private static RectF bounds = new RectF();
	private static Paint clearPaint = new Paint();
	
	private static final boolean IGNORE = false;
	
	private static Paint editPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static void drawPathSoftware(Canvas canvas, Path path, Paint paint) {
		// The screen-sized bitmap is recycled and rebuilt only when Camera.screen_w or
		// Camera.screen_h change.
		if (bitmap == null || bitmap.getWidth() != Camera.screen_w || bitmap.getHeight() != Camera.screen_h) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		
		bitmap.eraseColor(0);
		
		if(paint.getStyle() != Paint.Style.FILL){
			editPaint.set(paint);
			float strokeWidth = paint.getStrokeWidth();
			// Divides by the canvas scale so the stroke keeps its screen width: scale 4 and width
			// 8 give 2, which the copied matrix maps back to 8 pixels.
			editPaint.setStrokeWidth(strokeWidth / canvas.getMatrix().mapRadius(1));
			paint = editPaint;
		}
		
		bitmapCanvas.save();
		bitmapCanvas.setMatrix(canvas.getMatrix());
		bitmapCanvas.drawPath(path, paint);
		bitmapCanvas.restore();
		
		canvas.save();
		// The bitmap already holds screen pixels, so it is drawn with an identity matrix.
		canvas.setMatrix(new Matrix());
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
	}
	
	private static Path scaledPath = new Path();
	private static Matrix matrix = new Matrix();
	
	public static void drawPathHardware(Canvas canvas, Path path, Paint paint, float originalSize) {
		// Callers pass a size above maxSize, so ratio is below 1: a size of 8192 gives 0.25.
		float ratio = maxSize / originalSize;
		
		matrix.setScale(ratio, ratio);
		
		scaledPath.set(path);
		scaledPath.transform(matrix);
		
		float strokeWidth = -1f;
		
		// Stroke width and shader matrix are shrunk along with the path so the scaled-up canvas
		// shows them unchanged; -1 marks a width left as is.
		if(paint.getStyle() != Paint.Style.FILL){
			strokeWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(strokeWidth * ratio);
		}
		
		Matrix originalShaderMatrix = null;
		
		if(paint.getShader() != null) {			
			matrix.setScale(ratio, ratio);
			Shader shader = paint.getShader();
			Matrix localMatrix = new Matrix();
			shader.getLocalMatrix(localMatrix);
			originalShaderMatrix = new Matrix();
			originalShaderMatrix.set(localMatrix);
			localMatrix.postConcat(matrix);
			shader.setLocalMatrix(localMatrix);
		}
		
		canvas.save();
		// Scaling the canvas by 1/ratio undoes the path shrink.
		canvas.scale(1f / ratio, 1f / ratio);
		canvas.drawPath(scaledPath, paint);
		canvas.restore();
		
		// The caller's paint was changed in place, so its stroke width and shader matrix are put
		// back.
		if(strokeWidth != -1f){
			paint.setStrokeWidth(strokeWidth);
		}
		
		if(originalShaderMatrix != null) {
			Shader shader = paint.getShader();
			if(shader != null){
				shader.setLocalMatrix(originalShaderMatrix);
			}
		}
	}
}
