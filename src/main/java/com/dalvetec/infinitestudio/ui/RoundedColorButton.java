/*
 * Draws a button as a rounded rectangle filled with the public color field, and outlines it with a
 * translucent stroke. While pressed, the stroke paint fills the whole shape instead. One dp of
 * padding sets both the gap from the view edge and, doubled, the corner radius.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.dalvetec.infinitestudio.Main;

public class RoundedColorButton extends Button {

    /**
     * The default is opaque red. Writing this field directly requests no redraw, unlike
     * setBackgroundColor.
     */
    public int color = 0xFFFF0000;
    private float padding;
    private Paint paint, stroke;
    private int direction;

    public RoundedColorButton(Context context) {
        super(context);
        // padding uses Main.res display metrics, while the stroke width uses the view's own
        // resources.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, Main.res.getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics()));
    }

    public RoundedColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, Main.res.getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        RectF bounds = new RectF(padding, padding, width - padding, height - padding);
        paint.setColor(color);
        canvas.drawRoundRect(bounds, padding * 2, padding * 2, paint);
        // When pressed, the stroke paint fills the shape. Its default black at alpha 100 darkens
        // the button, and the next unpressed draw restores the outline style.
        if (isPressed()) {
            stroke.setStyle(Paint.Style.FILL);
        } else {
            stroke.setStyle(Paint.Style.STROKE);
            float w2 = stroke.getStrokeWidth();
            // The half-stroke inset keeps the outline inside the shape; it is skipped when padding
            // is not positive. Example: 1 dp at density 2 gives padding 2 px, a stroke of 2 px and
            // an inset of 1 px.
            if (padding > 0) {
                bounds.inset(w2 / 2f, w2 / 2f);
            }
        }
        canvas.drawRoundRect(bounds, padding * 2, padding * 2, stroke);
    }

    /**
     * super is not called, so the view background is left alone and the colour only fills the
     * shape.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        this.invalidate();
    }
}
