/*
 * Draws a filled rounded rectangle in the theme's foreground color and outlines it with a 1dp
 * stroke in the highlight color. The corner, padding and stroke sizes are converted from dp once,
 * in the constructor, through Main.res, so Main.res must be set before a tile is made. The colors
 * are read from ThemeManager at that moment too, so a tile built before a theme change keeps the
 * old colors.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;

/**
 * Rounded tile in the theme's foreground color with a thin border in the highlight color. It
 * backs small labels (zoom, tool tips) and marks the active button of a bar. The padding keeps
 * text off the rounded corners.
 */
public class TileDrawable extends Drawable {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float corner;
	private int padding;
	private RectF rect = new RectF();

	public TileDrawable() {
		corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, Main.res.getDisplayMetrics());
		paint.setColor(ThemeManager.getForegroundColor());
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Main.res.getDisplayMetrics()));
		border.setColor(ThemeManager.getHighlightColor());
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// A stroke is centred on its path, so insetting by half its width keeps the whole border
		// inside the bounds; a 1dp stroke at density 2 gives an inset of 1px.
		float inset = border.getStrokeWidth() / 2f;
		rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
		// The fill goes first so the border is drawn over its edge.
		canvas.drawRoundRect(rect, corner, corner, paint);
		canvas.drawRoundRect(rect, corner, corner, border);
	}

	@Override
	public boolean getPadding(Rect rect) {
		// Horizontal padding is the full 6dp and vertical padding half of it, by integer division:
		// at density 2.5, 15px left and right and 7px top and bottom.
		rect.set(padding, padding / 2, padding, padding / 2);
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		// Both paints get the alpha and the color filter, so the fill and the border fade and tint
		// together.
		paint.setAlpha(alpha);
		border.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		border.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
