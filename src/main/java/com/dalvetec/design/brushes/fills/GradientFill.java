package com.dalvetec.design.brushes.fills;

import android.graphics.RectF;
import android.graphics.Shader;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.paintstyles.GradientPaintStyle;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.infinitestudio.color.PaintManager;

/**
 * A lasso fill with a gradient: across the filled area from left to right, the current colour
 * fades out to transparent.
 */
public class GradientFill extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new FillPathStyle();
	}

	@Override
	public PaintStyle getFillStyle() {
		return new GradientPaintStyle(GradientPaintStyle.LINEAR);
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	/**
	 * The gradient is laid over the finished outline's bounds, at their vertical centre.
	 */
	@Override
	public void onUp() {
		super.onUp();
		if(paintStyle instanceof GradientPaintStyle) {
			RectF bounds = getPath().isEmpty() ? new RectF() : getBounds();
			int color = PaintManager.color | 0xFF000000;
			((GradientPaintStyle) paintStyle).setData(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(),
					new int[] { color, color & 0x00FFFFFF }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		}
	}

	@Override
	public int getBrushId() {
		return BrushTypes.GRADIENT_FILL;
	}

	@Override
	public String getName() {
		return "gradient_fill";
	}
}
