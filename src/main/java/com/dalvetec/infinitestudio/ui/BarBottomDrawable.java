/*
 * Paints a rounded panel in the theme's foreground colour, with a black shadow fading in above it
 * and along both sides. The constructor turns the 4 dp shadow depth and 3 dp radius into pixels
 * once. draw stacks translucent layers, each one pixel narrower per side and one pixel lower, and
 * then paints the body shifted down by the full depth.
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

public class BarBottomDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;
    private float corner;

    public BarBottomDrawable() {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());
        corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Main.res.getDisplayMetrics());

        paint.setColor(ThemeManager.getForegroundColor());
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;

        RectF canvasRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF inner = new RectF(canvasRect);

        // With shadowSize 8 px, d is about 3.98, so layer alphas run from 3 to 31; the overlaps
        // add up darkest next to the body.
        float d = 255 / (shadowSize * shadowSize);
        for(int i = 0; i < shadowSize; i ++){
            shadow.setAlpha((int)((i) * d + d));
            inner.inset(1, 0);
            inner.offset(0, 1);
            // The radius falls from corner + shadowSize on the first layer to corner on the last:
            // 14 px down to 6 px for an 8 px shadow and a 6 px corner.
            canvas.drawRoundRect(inner, corner + shadowSize * (1.0f - i / (shadowSize - 1)), corner + shadowSize * (1.0f - i / (shadowSize - 1)), shadow);
        }

        canvasRect.inset(shadowSize, 0);
        canvasRect.offset(0, shadowSize);
        // A translucent fill would let the shadow show through, so the body area is cleared first;
        // the xfermode is reset before the real fill.
        if(paint.getAlpha() < 255) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRoundRect(canvasRect, corner, corner, paint);
            paint.setXfermode(null);
        }
        canvas.drawRoundRect(canvasRect, corner, corner, paint);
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
        // An 8 px shadow with a 6 px corner gives 11 px on every side.
        int p = (int)(shadowSize + corner / 2.0f);
        padding.set(p, p, p, p);
        return false;
    }
}
