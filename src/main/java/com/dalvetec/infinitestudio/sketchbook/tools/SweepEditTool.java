/*
 * Edits a sweep gradient around a center point. startPoint is the center, and the line to endPoint
 * sets the ring radius and the base angle. Each ColorPoint sits at the base angle plus spread
 * times its fraction f. A gesture runs onDown, then onMove, then onUp: onDown picks a stop handle
 * or a zone, onMove drags the center, the radius, the spread or one stop, and onUp either deletes
 * a stop dropped on a neighbour or inserts an interpolated stop where the ring was tapped. The
 * points and list passed in are edited in place, and draw renders the ring and handles through the
 * camera matrices.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SweepEditTool {

    /**
     * Both points are held by reference, so drags change the caller's objects as well.
     */
    private Point startPoint, endPoint;

    /**
     * Angle in radians that fractions 0 to 1 span; the END drag in onMove keeps it in [0, 2π).
     */
    private float spread = (float) (Math.PI * 2);

    private List<ColorPoint> colors = new ArrayList<>();

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hit radius in screen pixels; comparisons divide it by Camera.getZoom() to get world units,
     * e.g. 40 at zoom 2 becomes 20.
     */
    public final int TOUCH_SIZE = 40;

    //Editing
    private ColorPoint adjust;
    public float downX, downY;
    /**
     * move turns true once the finger passes the hit radius from the down point; removing marks
     * the selected stop for deletion in onUp and hides it in draw.
     */
    public boolean move = false, removing = false;

    /**
     * START, MID and END mean a handle was hit (first, inner or last in list order); INSIDE and
     * OUTSIDE mean every handle was missed and the touch fell within or beyond the ring radius.
     */
    private int adjustCase = 0;
    public static final int START = 0, MID = 1, END = 2;
    private static final int INSIDE = 4, OUTSIDE = 5;

    public SweepEditTool(Point s, Point e, List<ColorPoint> c, float f) {
        startPoint = s;
        endPoint = e;
        colors = c;
        spread = f;
    }

    /**
     * Clears the previous selection, then finds the nearest handle and classifies the touch.
     */
    public void onDown(float x, float y) {
        adjust = null;
        adjustCase = 0;
        Point start = startPoint.copy();
        Point end = endPoint.copy();
        Line axis = new Line(start, end);
        float length = axis.getLength();
        float a = axis.getAngle();
        float min = 0;
        // This local shadows the field; the field is set only if the nearest handle lies within
        // the hit radius.
        ColorPoint adjust = null;
        for(int i = 0; i < colors.size(); i++) {
            ColorPoint point = colors.get(i);
            float angle = a + spread * point.f;
            Point p = Line.project(start, length, angle);
            float d = UsefulMethods.dist(p.x, p.y, x, y);
            // The first stop is always taken, so min holds a real distance before any comparison.
            if(adjust == null || d < min) {
                min = d;
                adjust = point;
            }
        }
        if(min < TOUCH_SIZE / Camera.getZoom()) {
            this.adjust = adjust;
            int index = colors.indexOf(adjust);
            if(index == 0)
                adjustCase = START;
            else if(index == colors.size() - 1)
                adjustCase = END;
            else
                adjustCase = MID;
        } else if(UsefulMethods.dist(start.x, start.y, x, y) < length) {
           // Every handle was missed, so the distance from the center compared with the radius
           // picks dragging the whole gradient or only the end point.
           adjustCase = INSIDE;
        } else
            adjustCase = OUTSIDE;
        removing = false;
        move = false;
        // The down position is the reference for the move threshold and for incremental drags.
        downX = x;
        downY = y;
    }

    public void onMove(float x, float y) {

        Point start = startPoint.copy();
        Point end = endPoint.copy();

        Line axis = new Line(start, end);
        float length = axis.getLength();
        float a = axis.getAngle();

        // Jitter below the hit radius leaves move false, so onUp still treats the gesture as a
        // tap.
        if(move == false && UsefulMethods.dist(downX, downY, x, y) > TOUCH_SIZE / Camera.getZoom())
            move = true;

        if(move) {
            float dx = x - downX;
            float dy = y - downY;
            switch(adjustCase) {
                // Moves only endPoint, which changes radius and base angle; resetting downX/downY
                // each step makes dx, dy per-event deltas.
                case START:
                case OUTSIDE:
                    endPoint.x += dx;
                    endPoint.y += dy;
                    downX = x;
                    downY = y;
                    break;
                case END:
                    //Change the spread
                    float angle1 = (float) Math.toDegrees(a);
                    float angle2 = (float) Math.toDegrees(new Line(start, new Point(x, y)).getAngle());

                    // The double modulo maps any difference into [0, 360): base 350° and finger
                    // 10° give (-340 % 360 + 360) % 360 = 20°, stored as radians.
                    spread = (float) Math.toRadians(((angle2 - angle1) % 360 + 360) % 360);
                    break;
                case MID:
                    if(adjust != null) {
                        // The finger's direction from the center, measured from the base angle,
                        // gives the stop's new fraction.
                        float n = new Line(start.x, start.y, x, y).getAngle();
                        float diff = n - a;
                        // A negative offset is wrapped by a full turn. Dividing by
                        // spread then turns it into a fraction of the sweep.
                        if(diff < 0)
                            diff += (float) (Math.PI * 2);
                        // For example spread π and diff π/2 give f = 0.5.
                        adjust.f = diff / spread;
                        // Re-sorting after f changes lets the neighbours be read by index.
                        Collections.sort(colors);

                        int index = colors.indexOf(adjust);
                        // Neighbours wrap: the first stop's previous is the last stop, and the
                        // last stop's next is the first.
                        ColorPoint prev, next;
                        if(index == 0) {
                            prev = colors.get(colors.size() - 1);
                        } else
                            prev = colors.get(index - 1);
                        if(index == colors.size() - 1) {
                            next = colors.get(0);
                        } else
                            next = colors.get(index + 1);

                        Point ph = Line.project(start, length, a + spread * prev.f);
                        float d = UsefulMethods.dist(ph.x, ph.y, x, y);

                        Point nh = Line.project(start, length, a + spread * next.f);
                        float n2 = UsefulMethods.dist(nh.x, nh.y, x, y);

                        // Recomputed on every move, so dragging onto a neighbour's handle marks
                        // the stop for removal and dragging away clears the mark.
                        removing = d < TOUCH_SIZE / Camera.getZoom() || n2 < TOUCH_SIZE / Camera.getZoom();
                    }
                    break;
                case INSIDE:
                    startPoint.x += dx;
                    startPoint.y += dy;
                    endPoint.x += dx;
                    endPoint.y += dy;
                    downX = x;
                    downY = y;
                    break;
            }
        }

    }

    public void onUp() {
        // Deletes the dragged stop if it ended over a neighbour's handle.
        if(removing)
            colors.remove(adjust);

        if(!move) {
            if(adjust == null) {

                //Get colors
                Point start = startPoint.copy();
                Point end = endPoint.copy();

                Line axis = new Line(start, end);
                float a = axis.getAngle();
                float length = axis.getLength();

                Line axis2 = new Line(start, new Point(downX, downY));
                float l2 = axis2.getLength();

                // Only taps within the hit radius of the ring itself add a stop.
                if (Math.abs(l2 - length) < TOUCH_SIZE / Camera.getZoom()) {

                    float angle = axis2.getAngle();
                    angle -= a;
                    if(angle < 0)
                        angle += (float) (Math.PI * 2);

                    float weight = angle / spread;

                    // Finds the first stop with a larger f, or size() if none; the scan reads the
                    // list as ascending in f.
                    int index = colors.size();
                    for (int c = 0; c < colors.size(); c++) {
                        ColorPoint colorPoint = colors.get(c);
                        if(colorPoint.f > weight) {
                            index = c;
                            break;
                        }
                    }

                    ColorPoint c1, c2;
                    // A tap before the first or after the last stop interpolates across the seam
                    // between the last and first stops.
                    if(index == 0 || index == colors.size()) {
                        c1 = colors.get(colors.size() - 1);
                        c2 = colors.get(0);
                    } else {
                        c1 = colors.get(index - 1);
                        c2 = colors.get(index);
                    }
                    float offset = weight - c1.f;
                    float span = c2.f - c1.f;
                    if(index == 0 || index == colors.size()) {
                        // One full turn in fraction units: spread 2π gives period 1. With stops
                        // 0.2 and 0.8 and weight 0.9, c1 is 0.8 and c2 is 0.2, offset 0.1, span
                        // -0.6 + 1 = 0.4, so the result is 0.25.
                        float period = (float) (Math.PI * 2) / spread;
                        if(offset < 0)
                            offset += period;
                        span += period;
                    }
                    offset /= span;

                    // Each channel is interpolated linearly in the r, g, b, alpha order that
                    // setColor writes.
                    float r = c1.color[0] + offset * (c2.color[0] - c1.color[0]);
                    float g = c1.color[1] + offset * (c2.color[1] - c1.color[1]);
                    float b = c1.color[2] + offset * (c2.color[2] - c1.color[2]);
                    float alpha = c1.color[3] + offset * (c2.color[3] - c1.color[3]);

                    // The new stop sits at the tap's fraction and becomes the selection.
                    adjust = new ColorPoint(weight, new float[]{r, g, b, alpha});
                    colors.add(adjust);
                    Collections.sort(colors);
                    //Select it for the user
                }
            }
        }
    }

    public List<ColorPoint> getColorPoints() {
        // Returns the list itself, so callers see later edits.
        return colors;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public float getSpread() {
        return spread;
    }

    public ColorPoint getAdjustPoint() {
        return adjust;
    }

    public void setColor(int c) {
        if(adjust != null) {
            // Unpacks the ARGB int into 0..1 floats, e.g. alpha 128 becomes about 0.502.
            adjust.color[0] = Color.red(c) / 255f;
            adjust.color[1] = Color.green(c) / 255f;
            adjust.color[2] = Color.blue(c) / 255f;
            adjust.color[3] = Color.alpha(c) / 255f;
        }
    }

    public void draw(Canvas canvas) {

        Point start = startPoint.copy();
        Point end = endPoint.copy();

        Matrix m = new Matrix();
        // The global matrix, then the camera matrix, map world points to screen points.
        m.postConcat(Camera.globalMatrix);
        m.postConcat(Camera.getMatrix());

        Line axis = new Line(start, end);
        float length = axis.getLength();
        float a = axis.getAngle();
        Point startS = new Point(start.x, start.y);
        startS.transform(m);
        Point endS = new Point(end.x, end.y);
        endS.transform(m);

        // Radius is the world length scaled by zoom to match the screen-space center.
        canvas.drawCircle(startS.x, startS.y, length * Camera.getZoom(), GuideLines.paint);

        for(ColorPoint colorPoint : colors) {
            // Hides the stop that is pending removal.
            if(colorPoint == adjust && removing)
                continue;

            float angle = a + spread * colorPoint.f;
            Point p = Line.project(start, length, angle);
            p.transform(m);
            // The 0..1 floats are scaled back to 0..255 for Color.argb.
            fillPaint.setColor(Color.argb((int)(colorPoint.color[3] * 255),
                    (int)(colorPoint.color[0] * 255),
                    (int)(colorPoint.color[1] * 255),
                    (int)(colorPoint.color[2] * 255)));
            // Handles are drawn after the transform, so their 20 px radius does not change with
            // zoom.
            canvas.drawCircle(p.x, p.y, 20, GuideLines.shadowPaint);
            canvas.drawCircle(p.x, p.y, 20, fillPaint);
        }

    }

}
