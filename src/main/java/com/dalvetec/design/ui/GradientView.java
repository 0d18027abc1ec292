/*
 * setPalette copies the palette's colours into an int array and posts a redraw. onDraw then fills
 * the whole view with them, from the left edge to the right, using the view's current width.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.infinitestudio.color.ColourLovers;

/** A swatch of a palette drawn as a horizontal gradient through its colours. */
public class GradientView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] colors;

	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPalette(ColourLovers.Palette palette) {
		colors = new int[palette.colors.size()];
		for(int i = 0; i < colors.length; i++) colors[i] = palette.colors.get(i).getColor();
		// postInvalidate is used so that the palette can be set from any thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(colors == null || colors.length == 0) return;
		// LinearGradient needs at least two colours, so one colour is drawn as a plain fill.
		// Clearing the shader lets setColor take effect.
		if(colors.length == 1) {
			paint.setShader(null);
			paint.setColor(colors[0]);
		} else {
			// Null positions spread the colours evenly; three colours sit at 0, width/2 and width.
			paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
		}
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
