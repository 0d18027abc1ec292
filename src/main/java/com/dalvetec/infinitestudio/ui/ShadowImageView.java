/*
 * Draws an ImageView with a soft dark gray shadow behind the image. On the first draw after the
 * image changes, onDraw renders the image many times into a downscaled bitmap, with each copy
 * tinted translucent dark gray and offset around small circles. That bitmap is cached and
 * stretched back under the normal image on every later draw. View alpha is emulated with an
 * offscreen layer. invalidate is suppressed while onDraw swaps color filters, so the shadow pass
 * does not schedule another draw.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class ShadowImageView extends ImageView {

	private boolean skipInvalidate;
	private int prevResId;
	private boolean useShadow = true;
	/**
	 * One density-independent pixel expressed in screen pixels; it sets the number of shadow rings
	 * and how far they spread.
	 */
	private float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
	private Bitmap shadow;
	private float globalAlpha = 1;
	private Matrix shadowMatrix;
	private Paint shadowPaint;
	private float shadowScale;

	public ShadowImageView(Context context) {
		super(context);

		// Shadow bitmap scale: at 3 pixels per dp this is max(1/3, 0.5) = 0.5, and at 1 pixel per
		// dp it is 1, so the bitmap is never smaller than half size.
		shadowScale = (float)Math.max(1.f/radius, 0.5f);
		shadowMatrix = new Matrix();
		shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		shadowScale = (float)Math.max(1.f/radius, 0.5f);
		shadowMatrix = new Matrix();
		shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		shadowScale = (float)Math.max(1.f/radius, 0.5f);
		shadowMatrix = new Matrix();
		shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	public void onDraw(Canvas canvas) {
		boolean useLayer = globalAlpha < 1.f;
		//Support alpha
		if(useLayer)
			canvas.saveLayerAlpha(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), (int)(globalAlpha * 255), Canvas.ALL_SAVE_FLAG);

		if (!useShadow){
			super.onDraw(canvas);
			if(useLayer)
				canvas.restore();
			return;
		}

		skipInvalidate = true;

		if(shadow == null) {
			shadowPaint.setAlpha(255);
			shadow = Bitmap.createBitmap((int)(getWidth() * shadowScale), (int)(getHeight() * shadowScale), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(shadow);
			shadowMatrix.setScale(1/shadowScale, 1/shadowScale);
			mCanvas.save();
			mCanvas.scale(shadowScale, shadowScale);
			ColorFilter tempColorFilter;
			// With radius 3 this runs i = 0, 1, 2 with offsets r = 1, 2, 4, each copy at alpha
			// (30/3)/(int)(3/4+1) = 10. The inner loop takes 10 * (int)(2.5) = 20 steps of a tenth
			// of a turn, so it goes round twice.
			for(int i = 0; i < radius; i++){
				int alpha = (int)((30f / radius) / (int)(radius / 4f + 1));
				tempColorFilter = new PorterDuffColorFilter(Color.argb(alpha, Color.red(Color.DKGRAY), Color.green(Color.DKGRAY), Color.blue(Color.DKGRAY)), PorterDuff.Mode.SRC_IN);

				shadowColorFilter = tempColorFilter;
				super.setColorFilter(shadowColorFilter);
				for(int j = 0; j < 10 * (int)(radius / 2 + 1); j++){
					float angle = (float)(((float)j / 10f) * Math.PI * 2);
					float r = i * 2;
					if (r < 1)
						r = 1;

					float x = (float)(r * Math.cos(angle));
					float y = (float)(r * Math.sin(angle));
					mCanvas.save();
					mCanvas.translate(x, y);
					super.onDraw(mCanvas);
					mCanvas.restore();
				}
			}
			mCanvas.restore();
			// Puts back the filter last set through setColorFilter, so the caller's tint still
			// applies to the main image.
			super.setColorFilter(colorFilter);
		}

		canvas.drawBitmap(shadow,
				new Rect(0, 0, shadow.getWidth(), shadow.getHeight()),
				new Rect(0, 0, getWidth(), getHeight()),
				shadowPaint);
		super.onDraw(canvas);
		if(useLayer)
			canvas.restore();
		skipInvalidate = false;
	}

	@Override
	public void setAlpha(float alpha) {
		this.globalAlpha = alpha;
		invalidate();
	}

	@Override
	public float getAlpha() {
		return globalAlpha;
	}

	public void setShadow(boolean shadow) {
		this.useShadow = shadow;
		invalidate();
	}

	private ColorFilter shadowColorFilter;
	private ColorFilter colorFilter;

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		super.setColorFilter(colorFilter);
		this.colorFilter = colorFilter;
	}

	@Override
	public void invalidate() {
		if(!skipInvalidate)
			super.invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		shadow = null;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId){
		// Repeated calls with the same id keep the cached shadow and skip reloading.
		if(resId == prevResId)
			return;
		prevResId = resId;
		shadow = null;
		super.setImageResource(resId);
	}
}
