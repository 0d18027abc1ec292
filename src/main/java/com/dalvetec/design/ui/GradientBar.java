/*
 * Reads the stops straight from the gradient tool's list on every draw and every touch, so the bar
 * holds no copy of them. Each touch turns the finger's x into a stop fraction, changes that list
 * or the tool's state, and then redraws. After a change, the tool's setColor is called again with
 * its own current colour.
 */
package com.dalvetec.design.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.ColorUtils;

import java.util.List;

/**
 * The gradient tool's stop bar: the gradient across the width with a knob for each stop. A tap on
 * a knob picks its colour, a drag moves it, a drag off the bar removes it, and a tap between the
 * knobs adds a stop there.
 */
public class GradientBar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The stop grabbed at the last down, outlined in blue while drawn; null when the down hit no
	 * knob.
	 */
	private ColorPoint adjust;
	private float downX, downY;
	private boolean moved;

	public GradientBar(Activity activity) {
		super(activity);
	}

	private List<ColorPoint> getColors() {
		return ToolManager.gradientTool.getColors();
	}

	/**
	 * The knob radius. The bar is inset by this on both sides, so a knob at 0 or 1 stays fully in
	 * the view.
	 */
	private float radius() {
		return getHeight() / 4f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		List<ColorPoint> colors = getColors();
		if(colors.isEmpty()) return;
		float r = radius();
		float left = r, right = getWidth() - r;
		int[] c = new int[colors.size()];
		float[] f = new float[colors.size()];
		for(int i = 0; i < c.length; i++) {
			c[i] = ColorUtils.getARGBInt(colors.get(i).color);
			f[i] = colors.get(i).f;
		}
		// A single stop is drawn as a solid colour, since LinearGradient needs at least two
		// colours.
		if(c.length == 1) {
			paint.setShader(null);
			paint.setColor(c[0]);
		} else {
			paint.setShader(new LinearGradient(left, 0, right, 0, c, f, Shader.TileMode.CLAMP));
		}
		canvas.drawRect(left, getHeight() / 2f - r / 2f, right, getHeight() / 2f + r / 2f, paint);
		paint.setShader(null);
		for(int i = 0; i < c.length; i++) {
			// A stop's fraction maps linearly between the inset ends, the same mapping that the
			// touch code inverts.
			float x = left + f[i] * (right - left);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(c[i]);
			canvas.drawCircle(x, getHeight() / 2f, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colors.get(i) == adjust ? 0xff33b5e5 : 0xffffffff);
			canvas.drawCircle(x, getHeight() / 2f, r, paint);
		}
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = radius();
		// Example: width 200 and height 40 give r = 10; x = 105 gives (105 - 10) / 180 ≈ 0.53. A
		// finger past either end clamps to 0 or 1.
		float f = Math.max(0, Math.min(1, (event.getX() - r) / (getWidth() - 2 * r)));
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				moved = false;
				adjust = null;
				for(ColorPoint point : getColors()) {
					// Every stop within 1.5 radii is checked, and a later one overwrites an
					// earlier one, so the last in list order wins.
					if(Math.abs(r + point.f * (getWidth() - 2 * r) - downX) <= r * 1.5f) adjust = point;
				}
				if(adjust != null) ToolManager.gradientTool.setAdjust(adjust);
				break;
			case MotionEvent.ACTION_MOVE:
				// Counts as a drag once the finger strays more than half a radius on either axis.
				if(Math.abs(event.getX() - downX) > r / 2 || Math.abs(event.getY() - downY) > r / 2) moved = true;
				if(adjust != null && moved) {
					adjust.f = f;
					// The stop is flagged as being removed while the finger is more than one bar
					// height above or below the bar.
					ToolManager.gradientTool.setRemoving(event.getY() < -getHeight() || event.getY() > 2 * getHeight());
					ToolManager.gradientTool.setColor(ToolManager.gradientTool.getColor());
				}
				break;
			case MotionEvent.ACTION_UP:
				if(adjust == null) {
					if(!moved) ToolManager.gradientTool.addPoint(f);
				} else if(!moved) {
					final ColorPoint point = adjust;
					new DesignColorPickerDialog((Activity) getContext(), new ColorPickerView.OnColorChangeListener() {
						public void colorChanged(int color) {
							ToolManager.gradientTool.setAdjust(point);
							ToolManager.gradientTool.setColor(color);
						}
						public void colorChanging(int color) {
							colorChanged(color);
						}
					}, null, ColorUtils.getARGBInt(point.color)).show();
				} else if(event.getY() < -getHeight() || event.getY() > 2 * getHeight()) {
					// At least two stops are always kept; the dropped knob stays where it was
					// dragged.
					if(getColors().size() > 2) getColors().remove(adjust);
					ToolManager.gradientTool.setRemoving(false);
					ToolManager.gradientTool.setColor(ToolManager.gradientTool.getColor());
				} else {
					// Re-sorts the stops by fraction after a drag, so the positions passed to
					// LinearGradient in onDraw stay in increasing order.
					java.util.Collections.sort(getColors(), new java.util.Comparator<ColorPoint>() {
						public int compare(ColorPoint a, ColorPoint b) {
							return Float.compare(a.f, b.f);
						}
					});
					ToolManager.gradientTool.setColor(ToolManager.gradientTool.getColor());
				}
				break;
		}
		postInvalidate();
		return true;
	}
}
