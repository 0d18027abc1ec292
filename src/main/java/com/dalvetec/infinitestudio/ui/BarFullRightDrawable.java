/*
 * Paints a square-cornered bar in the foreground colour, with a black shadow band showing along
 * its left edge. The 4 dp depth is converted to pixels once. draw stacks full-size translucent
 * copies, each shifted one pixel right, and then paints the body shifted right by the whole depth,
 * which leaves the band uncovered on the left. getPadding reserves the depth on the left only.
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

public class BarFullRightDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;

    public BarFullRightDrawable() {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());

        paint.setColor(ThemeManager.getForegroundColor());
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;

        RectF canvasRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF inner = new RectF(canvasRect);

        float d = 255 / (shadowSize * shadowSize);
        // The loop compares an int with a float, so a depth of 10.5 px draws 11 copies while the
        // body moves 10.5 px.
        for(int i = 0; i < shadowSize; i ++){
            shadow.setAlpha((int)(i * d + d));
            inner.offset(1, 0);
            canvas.drawRect(inner, shadow);
        }

        canvasRect.offset(shadowSize, 0);
        // The body is punched out before the real fill so the shadow cannot tint a translucent
        // colour.
        if(paint.getAlpha() < 255) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(canvasRect, paint);
            paint.setXfermode(null);
        }
        canvas.drawRect(canvasRect, paint);
    }

    /**
     * Alpha and colour-filter requests are ignored; the paint keeps the theme colour read at
     * construction.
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
        padding.set((int)shadowSize, 0, 0, 0);
        return false;
    }
}
