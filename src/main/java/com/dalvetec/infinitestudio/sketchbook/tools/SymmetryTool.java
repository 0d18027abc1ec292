/*
 * Previews rotational symmetry by copying the wedge of the base bitmap that faces angle into each
 * of planes wedges around the center (px, py). It then overlays a translucent mask, wedge guide
 * lines and handle shapes. All state is static, and init must run first because it sets bounds and
 * the two matrices that draw reads. A touch on the center drags it (MOVE), and a touch on the axis
 * line rotates it (ROTATE); onUp does nothing.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class SymmetryTool {

    static Paint
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG),
            fill = new Paint(Paint.ANTI_ALIAS_FLAG),
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            normal = new Paint(Paint.ANTI_ALIAS_FLAG),
            srcIn = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Symmetry center in screen coordinates, set by init to the middle of the screen.
     */
    private static float px, py;

    /**
     * Number of wedges; it is a float but is used as a loop bound.
     */
    private static float planes;
    private static float angle;

    private static Matrix matrix, reverseMatrix;
    private static RectF bounds;

    //Modes
    public static final int NONE = 0, MOVE = 1, ROTATE = 2, MASK = 3;
    /**
     * The highlighted wedge has a half-angle of π*mask, so mask 1/planes puts its edges at
     * ±π/planes.
     */
    private static float mask;

    private static int editCase;
    private static float downX, downY, downAngle, downPx, downPy;

    private static boolean reflect;

    /**
     * Resets to 6 planes, an axis of 0.2 rad and a centered point, and keeps the matrix
     * references.
     */
    public static void init(RectF maxBounds, Matrix current, Matrix reverse) {
        px = Camera.w / 2;
        py = Camera.h / 2;
        planes = 6;
        angle = .2f;
        mask = 1f / planes;
        reflect = true;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(2);
        stroke.setAlpha(200);
        normal.setStyle(Paint.Style.STROKE);
        normal.setColor(Color.GRAY);
        normal.setStrokeWidth(2);
        normal.setAlpha(200);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.WHITE);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAlpha(100);
        srcIn.setStyle(Paint.Style.FILL);
        srcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        bounds = maxBounds;
        matrix = current;
        reverseMatrix = reverse;
    }

    public static void draw(Canvas canvas, Bitmap base) {
        // One scratch bitmap of the bounds size is reused for every wedge and recycled afterwards.
        Bitmap temp = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas t = new Canvas(temp);
        Path p = new Path();
        // Wedge width, e.g. 6 planes give π/3.
        float a = (float) (Math.PI * 2 / planes);
        for(int i = 0; i < planes; i++) {

            Point center = new Point(px, py);
            // The center is mapped into bitmap coordinates so that clipping happens in the base
            // bitmap's space.
            center.transform(reverseMatrix);
            float sx = center.x;
            float sy = center.y;
            // Twice the larger side lets each wedge triangle reach past every bitmap corner.
            float radius = Math.max(bounds.width(), bounds.height()) * 2;
            // Wedge i is centered on angle + i*a; with 6 planes, wedge 0 spans angle-30° to
            // angle+30°.
            float start = i * a + (angle - a / 2);
            float sweep = a;

            p.rewind();
            p.moveTo(sx, sy);
            p.lineTo(sx + (float) (radius * Math.cos(start)), sy + (float) (radius * Math.sin(start)));
            p.lineTo(sx + (float) (radius * Math.cos(sweep + start)), sy + (float) (radius * Math.sin(sweep + start)));
            p.close();

            // Cleared on each pass so the previous wedge does not show through.
            temp.eraseColor(Color.TRANSPARENT);
            Matrix m = new Matrix();
            // Rotating the base by i*a carries wedge 0's content into wedge i, so every wedge
            // repeats wedge 0.
            m.postRotate((float) Math.toDegrees(i * a), sx, sy);
            t.save();
                t.clipPath(p);
                t.drawBitmap(base, m, null);
            t.restore();

            // matrix maps the bitmap-space result back onto the screen.
            canvas.drawBitmap(temp, matrix, null);

        }

        temp.recycle();

        // These lines are built in a frame that the canvas later rotates by angle, so the axis
        // lies at 0 and the edges at ±π*mask.
        Line tent = new Line(px, py, px + Camera.w * 2 * (float) Math.cos(0), py + Camera.w * 2 * (float) Math.sin(0));
        Line tent1 = new Line(px, py, px + Camera.w * 4 * (float) Math.cos(Math.PI * mask),
                py + Camera.w * 4 * (float) Math.sin(Math.PI * mask));
        Line tent2 = new Line(px, py, px + Camera.w * 4 * (float) Math.cos(-Math.PI * mask),
                py + Camera.w * 4 * (float) Math.sin(-Math.PI * mask));

        canvas.save();
            canvas.rotate((float) Math.toDegrees(angle), px, py);
            p.rewind();
            p.addRect(new RectF(-Camera.w, -Camera.h, Camera.w * 2, Camera.h * 2), Path.Direction.CW);
            p.moveTo(px, py);
            // The outline runs from the center along one edge, around far corners and back along
            // the other edge; once mask exceeds .5 the half-angle passes 90°, so it rounds all
            // four corners instead of the two on the right.
            if(mask <= .5f) {
                p.lineTo(tent1.x2, tent1.y2);
                p.lineTo(Camera.w * 2, Camera.h * 2);
                p.lineTo(Camera.w * 2, -Camera.h);
                p.lineTo(tent2.x2, tent2.y2);
            } else {
                p.lineTo(tent1.x2, tent1.y2);
                p.lineTo(-Camera.w, Camera.h * 2);
                p.lineTo(Camera.w * 2, Camera.h * 2);
                p.lineTo(Camera.w * 2, -Camera.h);
                p.lineTo(-Camera.w, -Camera.h);
                p.lineTo(tent2.x2, tent2.y2);
            }
            p.lineTo(px, py);

            canvas.drawPath(p, maskPaint);

            canvas.drawLine(tent.x1, tent.y1, tent.x2, tent.y2, stroke);
            float a1 = (float) (Math.PI * 2 / planes);
            for(int i = 0; i < planes; i++) {
                // Guide lines at i*a1 - a1/2 mark the wedge boundaries.
                canvas.drawLine(px, py, px + Camera.w * 2 * (float) Math.cos(i * a1 + -a1 / 2), py + Camera.w * 2 * (float) Math.sin(i * a1 + -a1 / 2), stroke);
            }
            canvas.drawCircle(px, py, 100, stroke);
            canvas.drawArc(new RectF(px - 150, py - 150, px + 150, py + 150), 120, 240 / 2, true, stroke);
            canvas.drawArc(new RectF(px - 150, py - 150, px + 150, py + 150), -40, 160 / 2, true, stroke);
        canvas.restore();
    }

    public static void onDown(float x, float y) {
        editCase = NONE;
        // The 20 px center grab is checked first, so it takes priority over rotating.
        if(UsefulMethods.dist(x, y, px, py) < 20) {
            editCase = MOVE;
            downX = x;
            downY = y;
            return;
        }
        // With no canvas rotation here, the lines use absolute angles, unlike the overlay in draw.
        Line tent = new Line(px, py, px + Camera.w * 2 * (float) Math.cos(angle), py + Camera.w * 2 * (float) Math.sin(angle));
        Line tent1 = new Line(px, py, px + Camera.w * 4 * (float) Math.cos(angle + Math.PI * mask),
                py + Camera.w * 4 * (float) Math.sin(angle + Math.PI * mask));
        Line tent2 = new Line(px, py, px + Camera.w * 4 * (float) Math.cos(angle - Math.PI * mask),
                py + Camera.w * 4 * (float) Math.sin(angle - Math.PI * mask));
        Point input = new Point(x, y);
        Point p0 = tent.getClosestPoint(input, 5f);
        Point p1 = tent1.getClosestPoint(input, 5f);
        Point p2 = tent2.getClosestPoint(input, 5f);
        float d0 = UsefulMethods.dist(x, y, p0.x, p0.y);
        float d1 = UsefulMethods.dist(x, y, p1.x, p1.y);
        float d2 = UsefulMethods.dist(x, y, p2.x, p2.y);
        // Rotation starts only if the axis line is the nearest of the three and within 20 px; the
        // edge lines only compete with it.
        if(d0 < d1 && d0 < d2 && d0 < 20) {
            editCase = ROTATE;
        }
    }

    public static void onMove(float x, float y) {

        float a = new Line(px, py, x, y).getAngle();

        switch(editCase) {
            case MOVE:
                // Adds per-event deltas, resetting the down point each step.
                px += x - downX;
                py += y - downY;
                downX = x;
                downY = y;
                break;
            case ROTATE:
                // The axis snaps to the direction from the center to the finger.
                angle = a;
                break;
        }

    }

    public static void onUp() {

    }

}
