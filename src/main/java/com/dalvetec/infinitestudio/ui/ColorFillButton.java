package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Round color button that is also a RadialSeek (dragging changes the lightness). The face is
 * filled with the color given to setBackgroundColor. While setPreviousColor(true) is on, the
 * lower half keeps the color the button had at that moment, so the old and the new color show
 * side by side. A drawable set with setDrawable (such as the eraser icon) is shown on the face
 * instead of the color.
 */
public class ColorFillButton extends RadialSeek {

	private static final float SCALE = 0.8f;

	private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint previous = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.BLACK;
	private boolean showPrevious;
	private Drawable drawable;
	private RectF face = new RectF();

	public ColorFillButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ColorFillButton(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		setDrawText(false);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(getResources().getDisplayMetrics().density);
		ring.setColor(Color.argb(80, 0, 0, 0));
	}

	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		invalidate();
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		invalidate();
	}

	public void setPreviousColor(boolean show) {
		if (show && !showPrevious) {
			previous.setColor(color);
		}
		showPrevious = show;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		int size = Math.min(getWidth(), getHeight());
		float radius = ((size / 2) - (getPaddingLeft() / 2)) * SCALE;
		float cx = size / 2f;
		float cy = size / 2f;
		face.set(cx - radius, cy - radius, cx + radius, cy + radius);

		if (drawable != null) {
			drawable.setBounds((int) face.left, (int) face.top, (int) face.right, (int) face.bottom);
			drawable.draw(canvas);
		} else {
			fill.setColor(color);
			canvas.drawOval(face, fill);
			if (showPrevious) {
				canvas.drawArc(face, 0, 180, false, previous);
			}
			canvas.drawOval(face, ring);
		}
		super.draw(canvas);
	}

}
