/*
 * Lets the user place and edit a quadratic curve guide on the canvas and snap strokes to it.
 * Points a and c are the curve's ends, and b is a handle that getAdjustedB and
 * QuadraticBezier.getControlPointFromMaxPoint turn into the quadTo control point; getPath,
 * getControlPoints, draw and snap all rebuild the curve from these three points. A touch runs
 * onDown, then onMove, then onUp: onDown picks an adjustCase by hit-testing the five knobs from
 * getControlPoints, and onMove applies it. The next knob chains a new segment from the current end
 * and keeps the old one in lastStart/lastMid, and the lock knob toggles whether the new handle
 * stays on the old segment's end tangent.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.geometry.QuadraticBezier;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickCurveGuide extends Guide{

    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * True while a touch on this guide is being handled; onDown sets it when a knob is hit or a
     * new curve starts, and onUp clears it after returning it.
     */
    private boolean active = false;
    /**
     * For CREATE, false until the finger first leaves the touch radius around the down point; only
     * then is the curve reset to start there.
     */
    private boolean out;

    /**
     * Curve start, handle and end in world coordinates; all three begin at the same spot, so the
     * curve is a single point until one is created.
     */
    Point a = new Point(-1000, -1000);
    Point b = new Point(-1000, -1000);
    Point c = new Point(-1000, -1000);

    /**
     * Values of adjustCase, chosen in onDown and applied in onMove; LOCK turns into MID_POINT once
     * the finger moves past the touch radius.
     */
    private static final int NONE = 0;
    private static final int CREATE = 1;
    private static final int START_POINT = 2;
    private static final int MID_POINT = 3;
    private static final int END_POINT = 4;
    private static final int NEXT = 5;
    private static final int LOCK = 6;

    private int adjustCase = NONE;

    /**
     * Last touch position, so the drag cases move points by the per-event delta.
     */
    private float prevX, prevY;
    /**
     * Set by onDown and cleared by onMove, onUp and transform, so a second onDown with nothing
     * between the two is ignored and returns the current active flag.
     */
    private boolean down = false;

    /**
     * Cached measure of getPath for snap, with lastPosition as the arc length of the last snapped
     * spot (-1 when there is none); onDown nulls it, so the next snap rebuilds it and searches the
     * whole curve.
     */
    private PathMeasure pathMeasure;
    private Line nextLine;
    private float lastPosition;

    /**
     * Start and control point of the previous segment once the next knob has chained a new one;
     * both are null for a single curve.
     */
    private Point lastStart, lastMid;

    private Drawable nextDrawable, lockDrawable, unlockedDrawable;

    /**
     * Knob icons are bounded to a square of half-size knobSize centered on the origin, so
     * drawControl can place them around a point, and are tinted white with SRC_IN, which keeps
     * each icon's shape and alpha.
     */
    public QuickCurveGuide(){
        fill.setColor(Color.WHITE);
        nextDrawable = Main.res.getDrawable(R.drawable.scale_in);
        nextDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        lockDrawable = Main.res.getDrawable(R.drawable.lock);
        lockDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        unlockedDrawable = Main.res.getDrawable(R.drawable.lock_outline);
        unlockedDrawable.setBounds(-knobSize, -knobSize, knobSize, knobSize);
        nextDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        lockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        unlockedDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public boolean onDown(float x, float y) {
        if(down) return active;
        down = true;

        out = false;
        active = false;
        snapping = false;
        adjustCase = NONE;
        pathMeasure = null;

        // Order: start, lock/mid, mid, end, next
        Point[] controlPoints = getControlPoints();


        // dist6 is knob index 1 (lock or handle), dist2 index 3 (end), dist3 index 2 (handle),
        // dist4 index 0 (start) and dist5 index 4 (next); the tests below check them in that
        // order, so where knobs overlap the earlier one wins. The touch radius is TOUCH_SIZE/zoom
        // in world units.
        float dist2 = UsefulMethods.dist(x, y, controlPoints[3].x, controlPoints[3].y);
        float dist3 = UsefulMethods.dist(x, y, controlPoints[2].x, controlPoints[2].y);
        float dist4 = UsefulMethods.dist(x, y, controlPoints[0].x, controlPoints[0].y);
        float dist5 = UsefulMethods.dist(x, y, controlPoints[4].x, controlPoints[4].y);
        float dist6 = UsefulMethods.dist(x, y, controlPoints[1].x, controlPoints[1].y);

        // When the curve is chained, this knob starts as LOCK so that a tap toggles the lock in
        // onUp; when unchained it is just a second grip on the handle.
        if(dist6 < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjustCase = lastMid != null ? LOCK : MID_POINT;
            move = false;
            active = true;
        }else if(dist2 < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjustCase = END_POINT;
            active = true;
        }else if(dist3 < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjustCase = MID_POINT;
            active = true;
        }else if(dist4 < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjustCase = END_POINT;
            active = true;
            if(lastMid != null) {
                adjustCase = CREATE;
                lastStart = null;
                lastMid = null;
                Line line = new Line(c.x, c.y, x, y);
                Point p = line.getCenter();
                b.x = p.x;
                b.y = p.y;
            }
            Point p = new Point(a.x, a.y);
            a.x = c.x;
            a.y = c.y;
            c.x = p.x;
            c.y = p.y;
            lock = false;
        }else if(dist5 < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjustCase = NEXT;
            active = true;
            Point p = getAdjustedB();
            Point cp = QuadraticBezier.getControlPointFromMaxPoint(a, p, c);
            lastStart = new Point(a.x, a.y);
            lastMid = new Point(cp.x, cp.y);
            a.x = c.x;
            a.y = c.y;
            c.x = x;
            c.y = y;
            Line line2 = new Line(a.x, a.y, x, y);
            p = line2.getCenter();
            lock = true;
            b.x = p.x;
            b.y = p.y;
        }else {
            boolean snap = snap(new Point(x, y));
            if (snap) {
                snapping = true;
            } else {
                adjustCase = CREATE;
                active = true;
            }
        }
        downX = x; downY = y;
        prevX = x; prevY = y;
        return active;
    }

    @Override
    public boolean onMove(float x, float y) {
        down = false;
        Point point = new Point(x, y);
        // dx and dy are the motion since the last event, used by the drag cases.
        float dx = x - prevX, dy = y - prevY;
        switch(adjustCase){
            // Until the finger leaves the touch radius the old curve stays; after that, a is
            // pinned to the down point, c follows the finger and b stays at the chord midpoint,
            // giving a straight line until the handle is dragged.
            case CREATE:
                if(!out){
                    if(UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE/Camera.getZoom()){
                        lastMid = null;
                        lastStart = null;
                        a.x = downX;
                        a.y = downY;
                        c.x = x;
                        c.y = y;
                        Point p = new Line(a, c).getCenter();
                        b.x = p.x;
                        b.y = p.y;
                        out = true;
                    }
                }else {
                    c.x = x;
                    c.y = y;
                    Point p = new Line(a, c).getCenter();
                    b.x = p.x;
                    b.y = p.y;
                }
                break;
            case START_POINT:
                a.x += dx;
                a.y += dy;
                break;
            case MID_POINT:
                b.x += dx;
                b.y += dy;
                break;
            case NEXT:
                c.x = x;
                c.y = y;
                Point p = new Line(a, c).getCenter();
                b.x = p.x;
                b.y = p.y;
                break;
            case END_POINT:
                c.x += dx;
                c.y += dy;
                break;
            // Moving beyond the touch radius turns a lock tap into a handle drag; onUp then sees
            // MID_POINT and leaves lock unchanged.
            case LOCK:
                float dist = UsefulMethods.dist(x, y, downX, downY);
                if(dist > GuideLines.TOUCH_SIZE/Camera.getZoom()) {
                    move = false;
                    adjustCase = MID_POINT;
                }
                break;
        }
        prevX = x; prevY = y;
        return active;
    }

    @Override
    public boolean onUp() {
        down = false;
        snapping = false;
        if(!active) return false;
        // The handle is read before lock flips and is then stored as b. Unlocking stores where the
        // locked handle was shown, so the curve does not jump; locking stores b unchanged, and
        // getAdjustedB then projects it onto the tangent.
        if(adjustCase == LOCK && !move){
            Point p = getAdjustedB();
            lock = !lock;
            b.x = p.x;
            b.y = p.y;
        }
        adjustCase = NONE;
        boolean active = this.active;
        this.active = false;
        return active;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn while a stroke is snapping to the curve.
        if(snapping) return;
        Point start = new Point(a.x, a.y);
        Point end = new Point(c.x, c.y);


        // Called before anything reads nextLine, which getControlPoints sets and the next knob's
        // rotation uses.
        Point[] controlPoints = getControlPoints();

        Path path = getPath();

        // The path is in world coordinates, so it is drawn under the camera matrix with the stroke
        // width divided by zoom to keep its on-screen width fixed; the knobs are instead mapped to
        // screen points and drawn without the matrix.
        canvas.save();
        canvas.concat(Camera.getMatrix());
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.set(GuideLines.paint);
        stroke.setStrokeWidth(stroke.getStrokeWidth()/Camera.getZoom());
        canvas.drawPath(path, stroke);
        canvas.restore();

        Point point1 = new Point(controlPoints[0].x, controlPoints[0].y);
        Point point2 = new Point(controlPoints[1].x, controlPoints[1].y);
        Point point3 = new Point(controlPoints[2].x, controlPoints[2].y);
        Point point4 = new Point(controlPoints[3].x, controlPoints[3].y);
        Point point5 = new Point(controlPoints[4].x, controlPoints[4].y);

        point1.transform(Camera.getMatrix());
        point2.transform(Camera.getMatrix());
        point3.transform(Camera.getMatrix());
        point4.transform(Camera.getMatrix());
        point5.transform(Camera.getMatrix());

        drawControl(canvas, null, point1.x, point1.y, 0, adjustCase == START_POINT);
        // This knob shows the lock or open-lock icon only for a chained curve.
        drawControl(canvas, lastMid != null ? lock ? lockDrawable : unlockedDrawable : null, point2.x, point2.y, 0, adjustCase == LOCK || adjustCase == MID_POINT);
        drawControl(canvas, null, point3.x, point3.y, 0, adjustCase == MID_POINT);
        drawControl(canvas, null, point4.x, point4.y, 0, adjustCase == END_POINT);
        // The next knob's icon points along nextLine, outward from the curve end, corrected for
        // camera rotation.
        drawControl(canvas, null, point5.x, point5.y, (float) Math.toDegrees(nextLine.getAngle())+ Camera.getRotationInDegrees()+180, adjustCase == NEXT);
    }

    @Override
    public void drawHint(Canvas c, float x, float y) {
    }

    /**
     * For a chained curve the path holds both segments, the previous one ending at a, so
     * PathMeasure-based snapping covers both.
     */
    private Path getPath(){
        Point p = getAdjustedB();
        Point cp = QuadraticBezier.getControlPointFromMaxPoint(a, p, c);

        Path path = new Path();
        if(lastStart != null && lastMid != null) {
            path.moveTo(lastStart.x, lastStart.y);
            path.quadTo(lastMid.x, lastMid.y, a.x, a.y);
            path.quadTo(cp.x, cp.y, c.x, c.y);
        }else {
            path.moveTo(a.x, a.y);
            path.quadTo(cp.x, cp.y, c.x, c.y);
        }
        return path;
    }

    @Override
    public boolean snap(Point point) {
        // No snapping while this guide is itself being edited.
        if(active) return false;
        if(pathMeasure == null) {
            Point p = getAdjustedB();
            Point start = new Point(a.x, a.y);
            Point mid = new Point(p.x, p.y);
            Point end = new Point(c.x, c.y);
            Path path = getPath();
            pathMeasure = new PathMeasure(path, false);
            lastPosition = -1f;
        }

        float length = pathMeasure.getLength();

        // Once a position is known, only search around it
        float snapSize = 10f/Camera.getZoom();
        // Samples are 1/zoom world units apart. After the first hit, only a window of ±10/zoom
        // around lastPosition is scanned, clamped to the path: with zoom 2 and lastPosition 50,
        // arc lengths 45 to 55 are sampled every 0.5.
        float start = 0f, end = length, increment = 1f/Camera.getZoom();
        if(lastPosition != -1f){
            start = lastPosition - snapSize;
            end = lastPosition + snapSize;
            if(start < 0) start = 0f;
            if(end > length) end = length;
        }
        length = end - start;
        end = start + length;

        float dist, x = 0, y = 0, closest = -1;

        while(start < end){
            float[] pos = new float[2];
            pathMeasure.getPosTan(start, pos, null);

            dist = UsefulMethods.dist(pos[0], pos[1], point.x, point.y);
            if(closest == -1 || dist < closest){
                x = pos[0];
                y = pos[1];
                lastPosition = start;
                closest = dist;
            }

            // When the next step would pass end, end itself is sampled and the loop is closed by
            // moving start to end.
            if(start+increment > end){
                float[] pos1 = new float[2];
                pathMeasure.getPosTan(end, pos1, null);

                float dist1 = UsefulMethods.dist(pos1[0], pos1[1], point.x, point.y);
                if(closest == -1 || dist1 < closest){
                    x = pos1[0];
                    y = pos1[1];
                    lastPosition = end;
                    closest = dist1;
                }
                start = end;
            }
            start += increment;
        }

        // closest stays -1 only when the window is empty, as for a zero-length path.
        if(closest == -1) return false;
        // Once snapping has begun, every call moves the point onto the nearest sampled spot
        // whatever its distance; before that, only within the touch radius.
        if(snapping || closest < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            point.x = x;
            point.y = y;
            return true;
        }
        return false;
    }

    private Point getAdjustedB(){
        // When locked, keep the control point on the tangent of the previous segment
        if(lastMid != null && lock){
            // A long perpendicular from b meets the line through lastMid and a at p1. Used as the
            // control point, p1 makes the new segment leave a in the same direction the old one
            // arrived, and getMaxPointFromControlPoint converts it back to the handle form that
            // callers expect.
            Line line = new Line(lastMid, a);
            Point p = Line.project(b, 10000, (float) (line.getAngle() + Math.PI / 2f));
            Point p1 = line.intersectsAt(new Line(b, p));
            return QuadraticBezier.getMaxPointFromControlPoint(a, p1, c);
        }
        return b;
    }

    /**
     * Builds the five knob positions for the current segment only, ignoring lastStart. size is
     * TOUCH_SIZE in dp converted to pixels and divided by zoom, giving a world distance that looks
     * constant on screen. The start knob sits size behind a along the start tangent, the end knob
     * size past c, and the next knob 2·size past c along the end tangent. The two handle knobs sit
     * size either side of the adjusted b, across the direction from start knob to end knob. Also
     * sets nextLine, from c to the next knob.
     */
    private Point[] getControlPoints(){
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GuideLines.TOUCH_SIZE, Main.res.getDisplayMetrics())/Camera.getZoom();

        Point p = getAdjustedB();

        Point start = new Point(a.x, a.y);
        Point mid = new Point(p.x, p.y);
        Point end = new Point(c.x, c.y);
        Point cp = QuadraticBezier.getControlPointFromMaxPoint(start, mid, end);
        QuadraticBezier curve = new QuadraticBezier(start.x, start.y, cp.x, cp.y, end.x, end.y);

        Path path = new Path();
        path.moveTo(start.x, start.y);
        path.quadTo(cp.x, cp.y, end.x, end.y);

        float pos[] = new float[2];
        float tan[] = new float[2];
        PathMeasure measure = new PathMeasure(path, false);
        // PathMeasure tangents are unit vectors, so scaling them by size gives offsets of exactly
        // size.
        measure.getPosTan(0, pos, tan);
        Point point1 = new Point(pos[0]-tan[0]*size, pos[1]-tan[1]*size);
        measure.getPosTan(measure.getLength(), pos, tan);
        Point point2 = new Point(pos[0]+tan[0]*size, pos[1]+tan[1]*size);
        Point point5 = new Point(pos[0]+tan[0]*size*2, pos[1]+tan[1]*size*2);
        Line line = new Line(point1, point2);
        float angle = (float) line.getAngle();

        Point point3 = Line.project(p, size, (float) (angle - Math.PI/2f));
        Point point4 = Line.project(p, size, (float) (angle + Math.PI/2f));

        nextLine = new Line(pos[0], pos[1], point5.x, point5.y);

        return new Point[]{point1, point3, point4, point2, point5};
    }

    @Override
    public void transform(Matrix matrix) {
        // Clears down so a pending onDown does not block the next one; the chained points are
        // moved too, so both segments stay joined.
        down = false;
        a.transform(matrix);
        b.transform(matrix);
        c.transform(matrix);
        if(lastStart != null) lastStart.transform(matrix);
        if(lastMid != null) lastMid.transform(matrix);
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        // Only a, b and c are written, with b unadjusted; load reads the same keys, so lastStart,
        // lastMid and lock are not restored.
        JSONObject json = new JSONObject();
        json.put("x1", a.x);
        json.put("y1", a.y);
        json.put("x2", b.x);
        json.put("y2", b.y);
        json.put("x3", c.x);
        json.put("y3", c.y);
        return json;
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        a.x = (float) json.getDouble("x1");
        a.y = (float) json.getDouble("y1");
        b.x = (float) json.getDouble("x2");
        b.y = (float) json.getDouble("y2");
        c.x = (float) json.getDouble("x3");
        c.y = (float) json.getDouble("y3");
    }
}
