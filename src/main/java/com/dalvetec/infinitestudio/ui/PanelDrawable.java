/*
 * Paints a panel background: a soft black shadow of concentric rounded rectangles, each 1 px
 * further in and more opaque, under a rounded fill in the theme foreground color inset by the
 * shadow width. setAlpha reaches only the fill.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;

public class PanelDrawable extends Drawable {

	private Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float shadowSize;
	private float corner;

	public PanelDrawable() {
		// A 4 dp shadow width and a 2 dp corner radius, converted to pixels: for example 8 and 4
		// at density 2.
		shadowSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) 4, Main.res.getDisplayMetrics());
		corner = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) 2, Main.res.getDisplayMetrics());
		
		paint.setColor(ThemeManager.getForegroundColor());
		// Forces the fill opaque, whatever alpha the theme color carries; setAlpha can lower it
		// later.
		paint.setAlpha(255);

		shadow.setColor(0xFF000000);
	}

	@Override
	public void draw(Canvas canvas) {
		
		Rect bounds = getBounds();
		if (bounds == null) {
			return;
		}

		RectF rect1 = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
		RectF rect2 = new RectF(rect1);

        // Per-layer alpha step: layer i gets (i+1)*f, so with an 8 px shadow f = 140/64 ≈ 2.19 and
        // alphas run from 2 to 17, darkest innermost.
        float f = 140f / (shadowSize * shadowSize);

		for (int i = 0; i < shadowSize; i++) {
			float value = i;
			float result = value * f + f;

			shadow.setAlpha((int)result);
			rect2.inset(1, 1);

			float size = shadowSize;

			canvas.drawRoundRect(
					rect2,
					(size) * (1 - value / (shadowSize - 1)) + corner * 1,
					(size) * (1 - value / (shadowSize - 1)) + corner * 1,
					shadow);
		}

		rect1.inset(shadowSize, shadowSize);

		// A translucent fill first clears the shadow layers drawn under it, so they do not darken
		// it.
		if (paint.getAlpha() < 255) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRoundRect(rect1, corner, corner, paint);
			paint.setXfermode(null);
		}

		canvas.drawRoundRect(rect1, corner, corner, paint);
	}

	@Override
	public void setAlpha(int i) {
		paint.setAlpha(i);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public boolean getPadding(Rect padding) {
		int a = (int)(shadowSize + corner/2);
		padding.set(a, a, a, a);
		return false;
	}
}
