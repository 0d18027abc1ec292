/*
 * Draws an antialiased filled circle of one color centered in the bounds; alpha and color filter
 * changes go to its paint and redraw it.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one color, as large as fits in the middle of the bounds.
 */
public class CircleDrawable extends Drawable {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleDrawable(int color) {
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Half the shorter side: bounds 40 wide and 30 high give radius 15, touching top and
		// bottom only.
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// The bounds outside the circle are left clear.
		return PixelFormat.TRANSLUCENT;
	}

}
