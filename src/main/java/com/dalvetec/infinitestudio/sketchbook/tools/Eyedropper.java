/*
 * Draws a two-ring marker at the touch point, the outer ring in the picked colour and the inner
 * ring in a previous colour. On release it hands the picked colour to a one-shot listener, or
 * otherwise makes it the PaintManager paint colour. init sizes the rings from the screen and must
 * run before draw.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class Eyedropper {
	
	public static int color;
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint previousPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static float x;
	public static float y;
	private static int size;
	private static int previousSize;
	public static ColorPickerView.OnColorChangeListener listener;
	public static View.OnClickListener clickListener;
	
	public static void init(){
		// Takes a sixteenth of the longer screen side. For example, 1920 gives 120, an outer
		// stroke 60 wide, and an inner ring of radius 120 - 15 = 105, drawn on top.
		size = (int) (Math.max(Camera.screen_w, Camera.screen_h)/16.0F);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(size/2.0F);
		paint.setShadowLayer(5, 0, 0, Color.BLACK);
		previousPaint.setStyle(Style.STROKE);
		previousPaint.setStrokeWidth(size / 8.0F);
		previousSize = (int) (size - previousPaint.getStrokeWidth());
	}

	public static void update(float x, float y) {
		Eyedropper.x = x;
		Eyedropper.y = y;
	}
	
	public static void updateColor(int color){
		Eyedropper.color = color;
		// The ring is always opaque, while color keeps the picked alpha for onUp.
		paint.setColor(Eyedropper.color);
		paint.setAlpha(255);
	}

	public static void updatePreviousColor(int color) {
		color = PaintManager.getOpaqueColor(color);
		previousPaint.setColor(color);
	}
	
	public static void draw(Canvas canvas){
		canvas.drawCircle(x, y, size, paint);
		canvas.drawCircle(x, y, previousSize, previousPaint);
	}
	
	public static void onUp(){

		// Both listeners are cleared after one delivery, so later picks go to PaintManager.
		// clickListener receives a null view.
		if(listener != null){
			listener.colorChanged(color);
			if(clickListener != null)
				clickListener.onClick(null);
			listener = null;
			clickListener = null;
		} else {
			
			PaintManager.color = PaintManager.getOpaqueColor(color);
			PaintManager.create();
			
		}
		
	}
	
}
