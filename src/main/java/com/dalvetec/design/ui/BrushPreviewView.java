/*
 * Draws the style's preview bitmap as large as fits the view without changing its aspect ratio,
 * centred on both axes. setPathStyle stores the style and posts an invalidate, so the next draw
 * shows it; with no style or no preview bitmap, nothing is drawn.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.pathstyles.PathStyle;

/** Shows a sample stroke of the path style being set up; redrawn as its settings change. */
public class BrushPreviewView extends View {

	private PathStyle pathStyle;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public BrushPreviewView(Context context) {
		super(context);
	}

	public BrushPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPathStyle(PathStyle pathStyle) {
		this.pathStyle = pathStyle;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(pathStyle == null) return;
		Bitmap preview = PathStyle.getPreview(pathStyle);
		if(preview == null) return;
		// The smaller ratio keeps both sides inside the view. Example: a 200x100 preview in a
		// 300x300 view scales by min(1.5, 3) = 1.5 to 300x150, leaving 75 px above and below.
		float scale = Math.min(getWidth() / (float) preview.getWidth(), getHeight() / (float) preview.getHeight());
		float w = preview.getWidth() * scale, h = preview.getHeight() * scale;
		canvas.drawBitmap(preview, null, new RectF((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f), paint);
	}
}
