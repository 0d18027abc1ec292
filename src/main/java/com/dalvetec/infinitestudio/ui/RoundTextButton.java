/*
 * Draws a toggle as a circle set against the right edge of the view, with the on or off text
 * centred inside and a ring around it. It replaces ToggleButton's normal drawing. The checked
 * state swaps the text and fill between ThemeManager's foreground and icon colours. An optional
 * bitmap for each state takes the place of the filled circle. Theme colours are read on every
 * draw, so a theme change shows at the next redraw.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ToggleButton;

import com.dalvetec.infinitestudio.Main;

public class RoundTextButton extends ToggleButton {

    /**
     * text is rebuilt on every draw because its size depends on the current height.
     */
    private Paint stroke, fill, text;
    private int highlight = ThemeManager.getFABIconColor();
    private Drawable onDrawable, offDrawable;

    public RoundTextButton(Context context) {
        super(context);
        init();
    }

    public RoundTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics()));
        // Returning false leaves the long press unconsumed.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    /**
     * draw sets the text colour from the checked state, so this override drops the caller's
     * colour.
     */
    @Override
    public void setTextColor(int color) {

    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        // The text is 30% of the height, and raising the baseline by a third of the text size
        // roughly centres the glyphs. Example: height 60 gives size 18 and a baseline at 30 + 6 =
        // 36.
        text.setTextSize(height * .3f);

        // The circle's centre sits one radius in from the right edge. Example with a 200x60 view:
        // radius is 30, the centre x is 170, and the bounds span 140..200 across and 0..60 down.
        float radius = (Math.min(width, height) / 2f);
        float size = width - radius;
        RectF bounds = new RectF(size - radius, height / 2 - radius, size + radius, height / 2 + radius);
        Rect offsetDrawableSize = new Rect();
        bounds.round(offsetDrawableSize);

        if(isChecked()){
            text.setColor(ThemeManager.getForegroundColor());
            fill.setColor(ThemeManager.getIconColor());
            if(onDrawable != null){
                onDrawable.setBounds(offsetDrawableSize);
                onDrawable.draw(canvas);
            }else{
                // radius - 5 leaves a 5 px gap between the disc and the ring.
                canvas.drawCircle(size, height / 2, radius - 5, fill);
            }
            canvas.drawText(getTextOn().toString(), size, height / 2 + text.getTextSize() / 3, text);
        }else{
            text.setColor(ThemeManager.getIconColor());
            fill.setColor(ThemeManager.getForegroundColor());
            if(offDrawable != null){
                offDrawable.setBounds(offsetDrawableSize);
                offDrawable.draw(canvas);
            }else{
                canvas.drawCircle(size, height / 2, radius - 5, fill);
            }
            canvas.drawText(getTextOff().toString(), size, height / 2 + text.getTextSize() / 3, text);
        }

        // Insetting by half the stroke width keeps the ring inside the circle's bounds.
        float w2 = stroke.getStrokeWidth() / 2f;
        bounds.inset(w2, w2);
        canvas.drawOval(bounds, stroke);
    }

    @Override
    public void setBackgroundColor(int color) {
        // draw replaces the fill colour with a theme colour, so the lasting effect is on the ring,
        // whose alpha also becomes the colour's own. No redraw is requested.
        fill.setColor(color);
        stroke.setColor(color);
    }

    public void setOffDrawable(Bitmap bitmap){
        if(bitmap == null){
            offDrawable = null;
            postInvalidate();
            return;
        }
        int width = getWidth();
        int height = getHeight();
        offDrawable = new BitmapDrawable(Main.res, bitmap);
        // These 4 px inset bounds are replaced by the circle's bounds in draw before the drawable
        // is ever drawn.
        Rect offsetDrawableSize = new Rect(4, 4, width - 4, height - 4);
        offDrawable.setBounds(offsetDrawableSize);
        postInvalidate();
    }

    public void setOnDrawable(Bitmap bitmap){
        if(bitmap == null){
            onDrawable = null;
            postInvalidate();
            return;
        }
        int width = getWidth();
        int height = getHeight();
        onDrawable = new BitmapDrawable(Main.res, bitmap);
        // As in setOffDrawable, draw replaces these bounds with the circle's before drawing.
        Rect offsetDrawableSize = new Rect(4, 4, width - 4, height - 4);
        onDrawable.setBounds(offsetDrawableSize);
        postInvalidate();
    }

}
