/*
 * Paints a rounded foreground panel whose shadow direction follows where the given view sits on
 * screen. draw and getPadding read the view's current screen position and the display size on
 * every call, so the result changes as the view moves. Edges flush with the screen get no shadow
 * padding, and some flush placements get no shadow layers at all.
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
import android.view.View;

import com.dalvetec.infinitestudio.Main;

public class BarDrawable extends Drawable {

    private Paint shadow;
    private Paint paint;
    private float shadowSize;
    /**
     * Used only to find the owner's position on screen; the drawing size still comes from
     * getBounds.
     */
    private View view;
    private float corner;

    public BarDrawable(View view) {
        shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Main.res.getDisplayMetrics());
        corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
        this.view = view;

        paint.setColor(ThemeManager.getForegroundColor());
        shadow.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if(bounds == null) return;

        float l, t, r, b;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        l = loc[0];
        t = loc[1];
        r = l + view.getWidth();
        b = t + view.getHeight();

        int w = view.getContext().getResources().getDisplayMetrics().widthPixels;
        int h = view.getContext().getResources().getDisplayMetrics().heightPixels;

        // Inset and offset directions depend on which screen edges the view touches
        float left = 1, right = 0, top = 1, bottom = 0;
        // Flush with the right edge only: no horizontal shrink, and the layers drift right. Flush
        // with the left edge only: they drift left. Full width: each layer grows one pixel per
        // side instead.
        if(l != 0 && r == w){
            right = 1;
            left = 0;
        }
        else if(l == 0 && r != w) {
            right = -1;
            left = 0;
        }
        else if(l == 0 && r == w){
            right = 0;
            left = -1;
        }
        // The vertical axis makes the same choice, so a view touching only the bottom edge gets
        // layers drifting down.
        if(t != 0 && b == h){
            bottom = 1;
            top = 0;
        }
        else if(t == 0 && b != h) {
            bottom = -1;
            top = 0;
        }
        else if(t == 0 && b == h){
            bottom = 0;
            top = -1;
        }

        RectF canvasRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        RectF inner = new RectF(canvasRect);

        // Using 140 here keeps this shadow lighter than the 255 of the fixed-direction bars; with
        // 8 px the strongest layer alpha is 17.
        float d = 140 / (shadowSize * shadowSize);
        // Layers are drawn only if some factor is positive; a full-width view at the top of the
        // screen has left -1, top 0, right 0 and bottom -1, so it gets no shadow.
        if(left > 0 || top > 0 || right > 0 || bottom > 0){
            for (int i = 0; i < shadowSize; i++) {
                shadow.setAlpha((int) (i * d + d));
                inner.inset(left, top);
                inner.offset(right, bottom);
                canvas.drawRoundRect(inner, corner + shadowSize * (1.0f - i / (shadowSize - 1)), corner + shadowSize * (1.0f - i / (shadowSize - 1)), shadow);
            }
        }

        // Negative factors grow the body instead, so a full-width view's body spills shadowSize
        // past each side of its bounds.
        canvasRect.inset(shadowSize * left, shadowSize * top);
        canvasRect.offset(shadowSize * right, shadowSize * bottom);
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
        // This repeats draw's position test but only asks whether each edge touches the screen; a
        // view flush left with an 8 px shadow gets padding 0, 8, 8, 8.
        int w = view.getContext().getResources().getDisplayMetrics().widthPixels;
        int h = view.getContext().getResources().getDisplayMetrics().heightPixels;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int l = loc[0];
        int t = loc[1];
        int r = l + view.getWidth();
        int b = t + view.getHeight();

        int left = l == 0 ? 0 : 1;
        int right = r == w ? 0 : 1;
        int top = t == 0 ? 0 : 1;
        int bottom = b == h ? 0 : 1;

        int s = (int)shadowSize;
        padding.set(left * s, top * s, right * s, bottom * s);
        return false;
    }
}
