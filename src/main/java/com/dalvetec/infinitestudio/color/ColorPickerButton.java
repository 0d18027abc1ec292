/*
 * Draws a button as a split swatch: the left half shows the previous color and the right half the
 * current color, each rounded only on its outer corners. Each setter stores its color and
 * invalidates the view so it redraws.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class ColorPickerButton extends Button {

    public int color = Color.RED;
    public int prevColor = Color.BLUE;
    public int toneLockColor = Color.RED;

    /**
     * Corner radius: 4 dp converted to pixels for the current display.
     */
    private float r;
    private Paint paint;

    public ColorPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4f,
                getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * super.draw is not called, so only the two halves are painted, recomputed from the current
     * size on each draw.
     */
    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        Path p1 = new Path();
        // Radii are given as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // this half rounds only its left corners.
        p1.addRoundRect(
                new RectF(0f, 0f, w * 0.5f, h),
                new float[]{r, r, 0f, 0f, 0f, 0f, r, r},
                Path.Direction.CW);

        Path p2 = new Path();
        p2.addRoundRect(
                new RectF(w * 0.5f, 0f, w, h),
                new float[]{0f, 0f, r, r, r, r, 0f, 0f},
                Path.Direction.CW);

        paint.setColor(color);
        canvas.drawPath(p2, paint);

        paint.setColor(prevColor);
        canvas.drawPath(p1, paint);
    }

    public void setColor(int color){
        this.color = color;
        invalidate();
    }

    public void setPreviousColor(int prevColor){
        this.prevColor = prevColor;
        invalidate();
    }

    public void setToneLockColor(int toneLockColor){
        this.toneLockColor = toneLockColor;
        invalidate();
    }

}
