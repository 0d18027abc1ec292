/*
 * Paints a rounded foreground panel with a black shadow below it and along both sides. The
 * constructor converts the 4 dp depth and 2 dp radius to pixels once. draw stacks translucent
 * layers, each one pixel narrower per side and one pixel higher, and then paints the body raised
 * by the full depth. getPadding reserves the same amount on all four sides and reports true.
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

public class BarTopDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;
    private float corner;

    public BarTopDrawable() {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());
        corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());

        paint.setColor(ThemeManager.getForegroundColor());
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;

        RectF canvasRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF inner = new RectF(canvasRect);

        // Alpha rises by d per layer; with 8 px of shadow, d is about 3.98, so the layers run from
        // 3 to 31.
        float d = 255 / (shadowSize * shadowSize);
        for(int i = 0; i < shadowSize; i ++){
            shadow.setAlpha((int)((i) * d + d));
            inner.inset(1, 0);
            inner.offset(0, -1);
            // The radius eases from corner + shadowSize down to corner, so the outer layers are
            // rounder than the body.
            canvas.drawRoundRect(inner, corner + shadowSize * (1.0f - i / (shadowSize - 1)), corner + shadowSize * (1.0f - i / (shadowSize - 1)), shadow);
        }

        // Narrowing by shadowSize per side and raising by shadowSize puts the body over the final
        // layer, leaving the shadow visible below and at the sides.
        canvasRect.inset(shadowSize, 0);
        canvasRect.offset(0, -shadowSize);
        // The body area is erased first so a translucent foreground does not pick up the shadow's
        // darkness.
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
        // Example: shadowSize 8 px and corner 4 px give p = 10 on each side.
        int p = (int)(shadowSize + corner / 2.0f);
        padding.set(p, p, p, p);
        return true;
    }
}
