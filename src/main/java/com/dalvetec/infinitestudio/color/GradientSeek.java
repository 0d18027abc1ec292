package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.dalvetec.infinitestudio.ui.CustomSeekBar;

/**
 * Seek bar whose track shows the colors the slider runs through, for example black to red for
 * the red channel. The gradient follows the bar's direction: left to right when it is wider than
 * tall, bottom to top otherwise.
 */
public class GradientSeek extends CustomSeekBar {

	private int[] colors;
	private int shaderW, shaderH;

	public GradientSeek(Context context) {
		super(context);
	}

	public GradientSeek(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The colors are spread evenly along the track.
	 */
	public void update(int[] colors) {
		this.colors = colors.clone();
		// The shader is rebuilt on the next draw, when the size is known.
		shaderW = shaderH = -1;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (colors != null && colors.length > 1 && (width != shaderW || height != shaderH)) {
			shaderW = width;
			shaderH = height;
			Shader shader;
			if (width > height)
				shader = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);
			else
				shader = new LinearGradient(0, height, 0, 0, colors, null, Shader.TileMode.CLAMP);
			setShader(shader);
		}
		super.draw(canvas);
	}

}
