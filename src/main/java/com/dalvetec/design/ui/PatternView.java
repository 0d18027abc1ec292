/*
 * Each draw reads the pattern tool's selected bitmap again and tiles it over the whole view from
 * the top-left corner, so a new selection shows on the next redraw.
 */
package com.dalvetec.design.ui;

import android.app.Activity;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.ui.ThemeManager;

/** The pattern tool's bar: the selected pattern, tiled across the bar. */
public class PatternView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PatternView(Activity activity) {
		super(activity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(ToolManager.patternTool.selectedPattern != null) {
			paint.setShader(new BitmapShader(ToolManager.patternTool.selectedPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		} else {
			// The old shader has to be dropped, or the last pattern would still paint over the
			// inactive colour.
			paint.setShader(null);
			paint.setColor(ThemeManager.getInactiveColor());
		}
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
