/*
 * Draws a button as a filled circle centred in the view and replaces the platform's normal button
 * drawing. On top of the circle it can layer, in order, a tiled bitmap paint, a drawable and a
 * translucent ring. setBackgroundColor sets the circle's colour. setImageBitmap and
 * setBitmapDrawable share one bitmap field: the first builds the shader paint and the second
 * builds the drawable. setColorFilter stores a filter and applies it to whatever paint or drawable
 * exists; the bitmap setters apply the stored filter to what they create later. Every setter
 * requests its own redraw.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class RoundButton extends Button {
	boolean needsMeasurement = true;

    private boolean overlay = false;

    private boolean border = false;
    private boolean down;
    /**
     * fill paints the disc; stroke paints the optional ring drawn when border is true.
     */
    private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;
    private Bitmap bitmap;

    private Paint paint;

    private ColorFilter colorFilter;

    public RoundButton(Context context) {
        super(context);
        // Alpha 100 of 255 makes the ring translucent. setBorderColor later replaces this alpha
        // with the alpha of the colour passed in, because Paint.setColor sets alpha too.
        stroke.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        // 2 dp is converted to pixels, so the ring's thickness scales with screen density.
        stroke.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics()));
        needsMeasurement = true;
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics()));
        needsMeasurement = true;
    }

    int prevW = 0, prevH = 0;

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // A view that has not been laid out yet has zero size, so draw skips this frame and asks
        // again 50 ms later.
        if (width == 0 || height == 0) {
            postInvalidateDelayed(50);
            return;
        }

        down = isPressed();

        prevW = width;
        prevH = height;

        fill.setColor(color);

        // getPaddingLeft() / 2 is integer division, so a padding of 9 removes 4. Example with a
        // 100x80 view and padding 8: radius is 40 - 4 = 36 and size is 27. The oval then spans
        // 23..77 across and 13..67 down.
        float radius = (Math.min(width, height) / 2f) - (getPaddingLeft() / 2);
        float size = radius - (radius / 4f) + 0;
		RectF bounds = new RectF(width / 2 - size, height / 2 - size, width / 2 + size, height / 2 + size);
		canvas.drawOval(bounds, fill);

        // The shader repeats the bitmap from the canvas origin, and drawOval clips it to the disc.
        if(paint != null){
            canvas.drawOval(bounds, paint);
        }

        // The drawable is given the oval's bounds on every frame. This overrides the full-view
        // bounds set in setBitmapDrawable.
        if(drawable != null){
            Rect rect = new Rect();
            bounds.round(rect);
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

		if (border) {
			// Strokes straddle their path, so insetting by half the stroke width keeps the whole
			// ring inside the oval.
			float w2 = stroke.getStrokeWidth() / 2f;
			bounds.inset(w2, w2);
			canvas.drawOval(bounds, stroke);
		}
    }

    /**
     * The default is fully transparent, so the disc stays invisible until setBackgroundColor is
     * called.
     */
    private int color = 0x00000000;

    /**
     * super is not called, so the view's own background is left alone and the colour is used only
     * for the disc.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        this.invalidate();
    }

    public void setImageBitmap(Bitmap bitmap){

        // This shares the bitmap field with setBitmapDrawable, so passing the non-null bitmap
        // already held by either method does nothing.
        if(bitmap != null && bitmap == this.bitmap) return;

        this.bitmap = bitmap;

        if(this.bitmap == null){
            if(paint != null){
                paint.setShader(null);
                paint = null;
                postInvalidate();
            }
            return;
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Each call makes a new Paint; the colorFilter field carries any filter set earlier onto
        // it.
        paint = new Paint();
        paint.setShader(shader);
        paint.setColorFilter(colorFilter);
        postInvalidate();
    }

    /**
     * This does not clear a shader paint left by setImageBitmap, so both can still draw together.
     */
    public void setBitmapDrawable(Bitmap bitmap){

        if(bitmap != null && this.bitmap == bitmap) return;

        this.bitmap = bitmap;

        if(this.bitmap == null){
            drawable = null;
            postInvalidate();
            return;
        }

        int width = getWidth();
        int height = getHeight();

        drawable = new BitmapDrawable(getResources(), bitmap);
        Rect rect = new Rect(0, 0, width, height);
        drawable.setBounds(rect);
        drawable.setColorFilter(colorFilter);
        postInvalidate();
    }

    /**
     * The bitmap field is not touched here. A null d is accepted only while no filter is set,
     * because a filter triggers d.setColorFilter.
     */
    public void setDrawable(Drawable d){
        if(colorFilter != null){
            d.setColorFilter(colorFilter);
        }
        this.drawable = d;
        postInvalidate();
    }

    /**
     * SRC_IN keeps the image's alpha and replaces its colour, so every visible pixel takes the
     * given colour.
     */
    public void setColorFilter(int color){
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setColorFilter(ColorFilter filter){
        this.colorFilter = filter;
        if(drawable != null){
            drawable.setColorFilter(colorFilter);
        }
        if(paint != null){
            paint.setColorFilter(colorFilter);
        }
        postInvalidate();
    }

    public void setBorder(boolean border){
        this.border = border;
        postInvalidate();
    }

    public void setBorderColor(int color){
        stroke.setColor(color);
        postInvalidate();
    }

}
