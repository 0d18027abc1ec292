/*
 * A Drawable that fills its bounds with an oval ringed by a soft black shadow. Both constructors
 * convert a 4dp shadow width and a 3dp corner size to pixels through Main.res, so Main.res must be
 * available before construction. The fill color comes from the caller or from ThemeManager's
 * foreground color. draw lays down the shadow rings first and then the oval, inset by the shadow
 * width, and getPadding reports that same width.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;

public class CornerCircleDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;
    private float corner;

    public CornerCircleDrawable()
    {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, Main.res.getDisplayMetrics());
        corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, Main.res.getDisplayMetrics());
        init(ThemeManager.getForegroundColor());
    }

    public CornerCircleDrawable(int color)
    {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, Main.res.getDisplayMetrics());
        corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, Main.res.getDisplayMetrics());
        init(color);
    }

    /**
     * The shadow stays black, and draw changes only its alpha.
     */
    public void init(int color)
    {
        paint.setColor(color);
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;
        RectF rect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF shadowRect = new RectF(rect);

        // Soft shadow: concentric ovals that grow more opaque toward the center
        float alpha = 255f / (shadowSize * shadowSize);
        // Ring i gets alpha (i+1)*255/shadowSize² and is inset 1px more than the last. For
        // example, at 8px the step is about 3.98, so eight rings run from alpha 3 to 31; a
        // fractional width such as 10.5 runs 11 rings. The filled ovals overlap, so the shade
        // builds up toward the middle.
        for(int i = 0; i < shadowSize; i++)
        {
            shadow.setAlpha((int)(i * alpha + alpha));
            shadowRect.inset(1, 1);
            canvas.drawOval(shadowRect, shadow);
        }
        // The body is inset by the full shadow width, so it starts about where the innermost ring
        // ends.
        rect.inset(shadowSize, shadowSize);

        // For a translucent color, a CLEAR pass first erases the stacked shadow under the oval, so
        // black does not show through the body. An opaque body covers the shadow anyway.
        if(paint.getAlpha() < 255)
        {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawOval(rect, paint);
            // The xfermode is reset before the normal pass, so the second draw blends over the
            // cleared area and does not erase it too.
            paint.setXfermode(null);
        }
        canvas.drawOval(rect, paint);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public boolean getPadding(Rect rect)
    {
        // At density 2 this is 8 + 3 = 11px of padding on the top, right and bottom, and none on
        // the left.
        int padding = (int)(shadowSize + corner / 2);
        rect.set(0, padding, padding, padding);
        return false;
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }
}
