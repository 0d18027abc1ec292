/*
 * Fills the padded content area with a bitmap repeated in both directions, using a BitmapShader on
 * its own paint instead of ImageView's normal image drawing.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Draws a bitmap as a tile */
public class TiledImageView extends ImageView {
	
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public TiledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// With no shader the rect is filled with the paint's plain colour.
		if(bm == null) {
			paint.setShader(null);
		} else {
			paint.setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		postInvalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The shader tiles from the canvas origin, the view's top-left corner, so padding shifts
		// which part of a tile appears first.
		canvas.drawRect(new Rect(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom()), paint);
	}
	
}
