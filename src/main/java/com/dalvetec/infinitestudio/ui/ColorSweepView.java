/*
 * Draws a quarter-circle shade picker pivoting near the bottom-left corner: a pie wedge whose
 * sweep gradient runs from white through a half-lightness shade to black, a line marking the
 * previous value, and a knob line ending in a circle filled with the current color.
 * setPreviousValue snapshots the current color into prevColor before passing the value to the
 * parent. Each draw rebuilds the wedge gradient from that snapshot, so the wedge stays put while
 * the knob fill follows PaintManager.color. All geometry is recomputed from the view size on every
 * draw.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import com.dalvetec.infinitestudio.color.HSLColor;
import com.dalvetec.infinitestudio.color.PaintManager;

public class ColorSweepView extends SweepView {

    Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            paint = new Paint(Paint.ANTI_ALIAS_FLAG),
            pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            newPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG), opacityWheel = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSweepView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public void init()
    {
        super.init();
        whitePaint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);

        pressPaint.setStyle(Paint.Style.FILL);
        pressPaint.setAlpha(100);

        newPaint.setStyle(Paint.Style.FILL);

        stroke.setColor(0xFFCCCCCC);
        stroke.setDither(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setStrokeWidth(3);
        stroke.setShadowLayer(2.0f, 1, 1, 0xFF444444);

        shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);

        opacityWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
        opacityWheel.setStyle(Paint.Style.FILL);
    }

    private int prevColor;

    public void draw(Canvas canvas)
    {
        w = getWidth();
        h = getHeight();

        // The pivot sits w/10 in from the left and bottom edges; for w=500 it is at (50, h-50).
        center = w / 10;

        int buffer = w / 5;
        int thickness = 5;

        // A square centred on the pivot with half-side w - w/5 - 5 (395 for w=500), so only the
        // quarter above and right of the pivot lands on screen.
        oval.set(
                center - (w - buffer - thickness),
                h - center - (w - buffer - thickness),
                center + (w - buffer - thickness),
                h - center + (w - buffer - thickness));

        updateShadeWheel(prevColor);

        newPaint.setColor(PaintManager.color);

        float radius = oval.width() / 2 - shadeWheel.getStrokeWidth() / 2;
        RectF clip = new RectF();
        clip.set(oval);

        // Rotating 270 degrees about the pivot turns arc angles 0–90 into the quadrant from
        // straight up to straight right. The shader rotates with the canvas, so its 0–0.25 span
        // fills exactly this wedge, with white at the top edge and black at the right edge.
        canvas.save();
        canvas.rotate(270, w/10, h - w/10);
        canvas.drawArc(clip, 0, 90, true, shadeWheel);
        canvas.drawArc(clip, 0, 90, true, stroke);
        canvas.restore();

        // A value maps to angle -value*π/2: 0 points right toward the black end and 1 points
        // straight up toward white. The previous value gets a line but no knob.
        float angle = (float)(-prevValue * Math.PI/2);
        canvas.drawLine(
                center,
                h - center,
                (int)(center + radius * Math.cos(angle)),
                (int)(h - center + radius * Math.sin(angle)),
                stroke);

        angle = (float)(-value * Math.PI/2);
           // Values from -1 to 0 give angles between 0 and π/2, below the horizontal edge, and are
           // pinned to the horizontal; for example, value -0.5 gives π/4, which becomes 0. Values
           // from -3 to -2 are pinned straight up.
           if(angle >= 0 && angle <= Math.PI/2)
                   angle = 0;
           else if(angle >= Math.PI && angle <= 3 * Math.PI/2)
                   angle = (float)(3 * Math.PI/2);

        int x = (int)(center + radius * Math.cos(angle));
        int y = (int)(h - center + radius * Math.sin(angle));
        canvas.drawLine(center, h - center, x, y, stroke);
        // The knob is drawn twice, first filled with the current color and then outlined by the
        // shadowed stroke.
        canvas.drawCircle(x, y, buttonSize/2f, newPaint);
        canvas.drawCircle(x, y, buttonSize/2f, stroke);

    }

    private int[] colors = new int[3];
    private int[] opacityColors = new int[2];

    /**
     * Keeps the hue and saturation of color but forces lightness to 0.5, so the middle stop is the
     * plain shade between the white and black ends. It also builds an opacity gradient that runs
     * from the color fully opaque to fully transparent across the first quarter turn.
     */
    private void updateShadeWheel(int color)
    {
        float[] hsl = new float[3];
        HSLColor.fromRGB(color, hsl);
        hsl[2] = .5f;
        int shadeColor = HSLColor.toRGB(hsl);

        int r = Color.red(shadeColor);
        int g = Color.green(shadeColor);
        int b = Color.blue(shadeColor);

        colors[0] = Color.argb(255, 255,255,255);
        colors[1] = Color.argb(255, r,g,b);
        colors[2] = Color.argb(255, 0,0,0);

        // Stops at 0, 0.125 and 0.25 of a full turn squeeze the whole gradient into 90 degrees,
        // which matches the wedge drawn in draw.
        SweepGradient sweep = new SweepGradient(center, h - center, colors, periods);
        shadeWheel.setShader(sweep);

        opacityColors[0] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        opacityColors[1] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));

        sweep = new SweepGradient(center, h - center, opacityColors, new float[]{0,.25f});
        opacityWheel.setShader(sweep);
    }

    private float[] periods = new float[]{ 0, .125f, .25f };

    @Override
    public void setPreviousValue(float value) {
        // Freezes the color in effect when the previous value is set, so the wedge keeps that
        // shade while later color changes show only on the knob.
        prevColor = PaintManager.getOpaqueColor(PaintManager.color);
        super.setPreviousValue(value);
    }
}
