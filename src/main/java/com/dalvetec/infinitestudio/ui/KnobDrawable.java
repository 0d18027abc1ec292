package com.dalvetec.infinitestudio.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Round slider knob with a soft shadow. The bounds are twice the knob's size: at rest the knob's
 * radius is a quarter of the smaller side, and while pressed it grows to a third.
 */
public class KnobDrawable extends Drawable {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pressed;
	/** 28dp, the size a SeekBar gives its thumb. */
	private int intrinsicSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
			Resources.getSystem().getDisplayMetrics());

	public KnobDrawable() {
		paint.setColor(Color.WHITE);
		shadow.setColor(Color.argb(60, 0, 0, 0));
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float size = Math.min(bounds.width(), bounds.height());
		float radius = pressed ? size / 3f : size / 4f;
		float offset = size / 40f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY() + offset, radius + offset, shadow);
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicSize;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean isPressed = false;
		for (int state : stateSet) {
			if (state == android.R.attr.state_pressed) isPressed = true;
		}
		if (isPressed == pressed) return false;
		pressed = isPressed;
		invalidateSelf();
		return true;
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
		return PixelFormat.TRANSLUCENT;
	}

}
