/*
 * Paints a square-cornered bar in the top-bar theme colour, with a black shadow band below it. The
 * 4 dp depth is converted to pixels once. draw stacks full-size translucent copies, each raised
 * one pixel, and then paints the body raised by the whole depth, which leaves the band showing at
 * the bottom. getPadding reserves that depth at the bottom only.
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

public class BarFullTopDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;

    public BarFullTopDrawable() {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());

        // Unlike the other bars, this one uses getTopBarColor rather than the foreground colour.
        paint.setColor(ThemeManager.getTopBarColor());
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;

        RectF canvasRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF inner = new RectF(canvasRect);

        // With an 8 px depth the copy alphas climb from 3 to 31, so the band darkens toward the
        // body.
        float d = 255 / (shadowSize * shadowSize);
        for(int i = 0; i < shadowSize; i ++){
            shadow.setAlpha((int)(i * d + d));
            inner.offset(0, -1);
            canvas.drawRect(inner, shadow);
        }

        canvasRect.offset(0, -shadowSize);
        // A translucent top-bar colour would otherwise show the shadow copies through it.
        if(paint.getAlpha() < 255) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(canvasRect, paint);
            paint.setXfermode(null);
        }
        canvas.drawRect(canvasRect, paint);
    }

    /**
     * Alpha and colour-filter requests are ignored; the colour stays as read at construction.
     */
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

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, 0, 0, (int)shadowSize);
        return false;
    }
}
