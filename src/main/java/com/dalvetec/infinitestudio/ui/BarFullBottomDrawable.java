/*
 * Paints a square-cornered bar in the foreground colour, with a black shadow band along its top
 * edge. The 4 dp depth is converted to pixels once. draw stacks full-size translucent copies, each
 * moved down one pixel, and then paints the body moved down by the whole depth. getPadding
 * reserves that depth at the top only.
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

public class BarFullBottomDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;

    public BarFullBottomDrawable() {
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
        // The loop runs ceil(shadowSize) times, for example 11 layers for 10.5 px, and each layer
        // is more opaque than the one before.
        for(int i = 0; i < shadowSize; i ++){
            shadow.setAlpha((int)(i * d + d));
            inner.offset(0, 1);
            canvas.drawRect(inner, shadow);
        }

        canvasRect.offset(0, shadowSize);
        // Clearing first stops the shadow layers showing through a translucent body colour.
        if(paint.getAlpha() < 255) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(canvasRect, paint);
            paint.setXfermode(null);
        }
        canvas.drawRect(canvasRect, paint);
    }

    /**
     * Alpha and colour-filter requests are ignored; the paint keeps the theme colour it read when
     * it was built.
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
        padding.set(0, (int)shadowSize, 0, 0);
        return false;
    }
}
