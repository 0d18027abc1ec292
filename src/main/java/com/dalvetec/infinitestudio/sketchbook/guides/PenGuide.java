/*
 * Implements an editable pen guide: the user places points that are either corners (LINE) or
 * smooth knots (CURVE), and the points become a path of straight lines and cubic splines; once
 * locked with the accept button, the path can move given points onto itself through snap. Touch
 * input runs onDown, onMove, onUp, with onShowPressed deciding per gesture whether the accept
 * button, an existing point or empty space was hit. The fields editCase, adjust, move, added and
 * removing carry that decision between those calls. getPath rebuilds the geometry from points,
 * splitting the list at LINE points and smoothing each run through knotSmooth and
 * computeControlSmartPoints. Hit tests use the touch radius divided by the camera zoom, so hit
 * areas keep a constant size on screen.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PenGuide extends Guide {

    /**
     * Stroke widths in screen pixels; draw divides the path width by the zoom, while the controls
     * and the accept button are drawn in screen space.
     */
    protected static final float STROKE_SIZE = 4;
    protected static final float STROKE_SIZE_THIN = 2;

    /**
     * Gesture in progress: NONE, MOVE (dragging adjust) or ACCEPT (pressing the accept button);
     * chosen in onShowPressed or onDown and reset in onUp.
     */
    private int editCase;
    public final int NONE = 0;
    public final int MOVE = 1;
    public final int ACCEPT = 2;

    public List<SmartPoint> points = new ArrayList<>();
    /**
     * True once the gesture counts as a drag: set when the finger travels past the touch radius
     * from downX/downY, and set at once when onDown inserts or appends a point, so that point
     * follows the finger without a threshold.
     */
    private boolean move = false;
    /**
     * Cached path, rebuilt after each edit; draw and snap build their own from getPath.
     */
    private Path path = new Path();
    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True once the guide is locked with the accept button; editing then stops and touches start
     * snapping instead.
     */
    private boolean finish = false;

    /**
     * Point created by the current gesture, removed again if a second finger comes down.
     */
    private Point added = null;
    private float downX, downY;
    private Path snapPath;
    /**
     * Arc length of the last snapped position; -1 means none, so the next snap starts from the
     * nearest position.
     */
    private float snapT = -1;

    /**
     * Set while the dragged point lies within the touch radius of a list neighbor; getPath then
     * leaves it out as a preview and onUp deletes it.
     */
    private boolean removing = false;

    private static Paint fillAccept = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared across instances and loaded once by the first constructor.
     */
    private static Drawable acceptDrawable, lockDrawable;

    public PenGuide(){
        fill.setColor(-1);
        fill.setAlpha(100);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4);
        stroke.setColor(-7829368);
        stroke.setAlpha(100);
        if(acceptDrawable == null){
            // Bounds are centered on the origin with a side of TOUCH_SIZE, so draw only has to
            // translate the canvas to the button's center.
            int size = (int) (GuideLines.TOUCH_SIZE / 2f);
            acceptDrawable = Main.res.getDrawable(R.drawable.pen_accept);
            acceptDrawable.setBounds(-size, -size, size, size);
            lockDrawable = Main.res.getDrawable(R.drawable.pen_lock);
            lockDrawable.setBounds(-size, -size, size, size);
            // SRC_IN keeps each icon's shape (its alpha) but replaces its color with the filter
            // color.
            acceptDrawable.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
            lockDrawable.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Resets per-gesture state and decides what the touch hit: the accept button first, then,
     * unless locked, the nearest point within the touch radius becomes adjust with editCase MOVE.
     * Returns false only for a locked guide touched away from the button.
     */
    public boolean onShowPressed(float x, float y) {
        destroy();
        move = false;
        editCase = NONE;
        if(points.isEmpty()) return true;
        Point accept = getAcceptPoint();
        // The radius is in world units, e.g. a TOUCH_SIZE of 40 at zoom 2 gives 20 units.
        if(accept != null && UsefulMethods.dist(x, y, accept.x, accept.y) < GuideLines.TOUCH_SIZE / Camera.getZoom()){
            editCase = ACCEPT;
            downX = x;
            downY = y;
            return true;
        }
        if(finish) return false;
        float dist = -1;
        SmartPoint selected = null;
        // The first point seeds selected, so dist holds a real distance after the loop.
        for(SmartPoint point : points){
            float newDist = UsefulMethods.dist(x, y, point.x, point.y);
            if(selected == null || newDist < dist){
                selected = point;
                dist = newDist;
            }
        }
        if(dist < GuideLines.TOUCH_SIZE / Camera.getZoom()){
            adjust = selected;
            editCase = MOVE;
            downX = x;
            downY = y;
        }
        return true;
    }

    @Override
    public boolean onDown(float x, float y) {
        // Clearing snapT makes the first snap of this gesture start from the nearest path position
        // rather than the previous gesture's one.
        snapT = -1f;
        snapping = false;
        onShowPressed(x, y);
        // A locked guide takes no edits; the gesture becomes a snapping gesture handled by snap
        // and draw.
        if(finish && editCase != ACCEPT){
            snapping = true;
            return false;
        }
        // The first touch creates two points on the same spot and drags the second, so one drag
        // draws the first segment.
        if(points.isEmpty()){
            points.add(new SmartPoint(x, y, SmartPoint.LINE));
            SmartPoint point = new SmartPoint(x, y, SmartPoint.LINE);
            points.add(point);
            adjust = point;
            added = point;
            downX = x;
            downY = y;
            editCase = MOVE;
        } else if(adjust == null && editCase == NONE) {
            move = true;
            if(points.size() > 1){
                float[] valuesAt = new float[points.size()];
                PathMeasure measure = new PathMeasure(getPath(), false);
                float len = measure.getLength();
                SmartPoint selected = null;
                // A zero-length path skips insertion and falls through to appending.
                if(len > 0) {
                    float t = 0;
                    float location = 0;
                    float prevDist = 0;
                    float dist;
                    float[] pos = new float[2];
                    // Sampling steps are at least a hundredth of the length, so each scan takes at
                    // most 101 samples.
                    float interval = len / 100f;
                    boolean firstDist = true;
                    int index = 1;
                    valuesAt[0] = 0f;
                    valuesAt[points.size() - 1] = 1f;
                    // Find the path position of each inner point, so a new point can be inserted in order
                    while(location <= len && index < points.size() - 1){
                        SmartPoint point = points.get(index);
                        measure.getPosTan(location, pos, null);
                        dist = UsefulMethods.dist(point.x, point.y, pos[0], pos[1]);
                        // The first sample for a new inner point only seeds prevDist; after that,
                        // a rise in distance means the previous sample (whose parameter is in t)
                        // was the closest, so t is stored for that point and the scan moves on
                        // from the same location.
                        if(firstDist){
                            firstDist = false;
                        } else if(prevDist < dist){
                            valuesAt[index] = t;
                            index++;
                            firstDist = true;
                            continue;
                        }
                        t = location / len;
                        location += Math.max(dist / 2f, interval);
                        prevDist = dist;
                    }
                    // Second scan: nearest path position to the touch, kept as parameter t (0 to
                    // 1), position x2, y2 and distance prevDist.
                    t = 0;
                    location = 0;
                    dist = 0;
                    prevDist = 0;
                    float x2 = 0, y2 = 0;
                    while(location <= len){
                        measure.getPosTan(location, pos, null);
                        dist = UsefulMethods.dist(x, y, pos[0], pos[1]);
                        if(location == 0 || dist < prevDist){
                            t = location / len;
                            prevDist = dist;
                            x2 = pos[0];
                            y2 = pos[1];
                        }
                        location += Math.max(dist / 2f, interval);
                    }
                    // Only a touch within the touch radius of the path inserts, and the new point
                    // sits on the path itself, not under the finger.
                    if(prevDist < GuideLines.TOUCH_SIZE / Camera.getZoom()){
                        // The new point copies the type of the point at index, where the first
                        // scan stopped.
                        int type = points.get(index).type;
                        selected = new SmartPoint(x2, y2, type);
                        // Insert before the first point whose parameter exceeds t; e.g. parameters
                        // 0, 0.3, 0.6, 1 and t 0.45 give i = 2, between the second and third
                        // points.
                        int i = 0;
                        for(float value : valuesAt){
                            if(value > t) break;
                            i++;
                        }
                        points.add(i, selected);
                        added = selected;
                    }
                }
                // Too far from the path: append at the finger, continuing the last point's type.
                if(selected == null){
                    int type = points.isEmpty() ? SmartPoint.CURVE : points.get(points.size() - 1).type;
                    selected = new SmartPoint(x, y, type);
                    adjust = selected;
                    added = selected;
                    editCase = MOVE;
                    points.add(selected);
                } else {
                    adjust = selected;
                    editCase = MOVE;
                }
                path.set(getPath());
            }
        }
        return true;
    }

    @Override
    public boolean onMove(float x, float y) {
        if(finish && editCase != ACCEPT) return false;
        if(!move){
            move = UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE / Camera.getZoom();
        }
        if(editCase == MOVE && move){
            adjust.x = x;
            adjust.y = y;
            if(points.size() > 2){
                // Neighbors come from list order; the first and last points each have only one,
                // and the bounds checks skip the missing side.
                int i1 = points.indexOf(adjust);
                int i0 = i1 - 1;
                int i2 = i1 + 1;
                removing = false;
                if(i0 != -1){
                    Point prev = points.get(i0);
                    removing = UsefulMethods.dist(prev.x, prev.y, adjust.x, adjust.y) < GuideLines.TOUCH_SIZE / Camera.getZoom();
                }
                if(!removing && i2 != points.size()){
                    Point next = points.get(i2);
                    removing = UsefulMethods.dist(next.x, next.y, adjust.x, adjust.y) < GuideLines.TOUCH_SIZE / Camera.getZoom();
                }
            }
        }
        path.set(getPath());
        return true;
    }

    @Override
    public boolean onUp() {
        boolean changed = !snapping;
        if(editCase == MOVE){
            if(move && removing){
                removing = false;
                points.remove(adjust);
                path.set(getPath());
            } else if(!move){
                if(adjust != null) {
                    SmartPoint pointI = (SmartPoint) adjust;
                    if(pointI.type == SmartPoint.LINE) pointI.type = SmartPoint.CURVE;
                    else pointI.type = SmartPoint.LINE;
                }
                path.set(getPath());
            }
        } else if(editCase == ACCEPT){
            // A drag that started on the button changes nothing.
            if(!move){
                if(finish) {
                    points.clear();
                    finish = false;
                } else finish = true;
            }
        }
        adjust = null;
        editCase = NONE;
        snapping = false;
        return changed;
    }

    @Override
    public void onMultiDown(float x1, float y1, float x2, float y2) {
        super.onMultiDown(x1, y1, x2, y2);
        if(added != null){
            points.remove(added);
            path.set(getPath());
        }
    }

    /**
     * Clears per-gesture state and empties the cached path; points and finish are kept.
     */
    public void destroy() {
        path.rewind();
        adjust = null;
        added = null;
        snapPath = null;
        snapT = -1;
        removing = false;
    }

    @Override
    public void drawHint(Canvas canvas, float x, float y) {
    }

    /**
     * Draws each point as a ring over a disk in screen space, mapping world coordinates through
     * the camera matrix so markers keep their size at any zoom; the dragged point is 1.5 times
     * larger and red while it is flagged for removal.
     */
    public void drawControls(Canvas canvas){
        float size = GuideLines.TOUCH_SIZE * 1;
        Matrix m = Camera.getMatrix();
        float scale;
        for(Point point : getControlPoints()){
            Point copy = new Point(point.x, point.y);
            copy.transform(m);
            scale = 1;
            if(point == adjust){
                scale = 1.5f;
                stroke.setColor(removing ? Colors.HOLO_RED : Colors.HOLO_BLUE);
            } else {
                stroke.setColor(-12303292);
            }
            stroke.setStrokeWidth(STROKE_SIZE);
            canvas.drawCircle(copy.x, copy.y, (size * .6f)*scale, stroke);
            canvas.drawCircle(copy.x, copy.y, (size * .5f)*scale, fill);
        }
    }

    /**
     * Places the accept button three touch sizes (screen pixels, converted to world units) from
     * the first point, at the first segment's angle turned by pi.
     */
    private Point getAcceptPoint(){
        if(points.size() < 2) return null;
        Point p1, p2;
        p1 = points.get(0);
        p2 = points.get(1);
        Line line = new Line(p1, p2);
        return Line.project(p1, GuideLines.TOUCH_SIZE * 3 / Camera.getZoom(), (float) (line.getAngle() + Math.PI));
    }

    /**
     * Builds the full path: each LINE point ends the current run, drawn by knotSmooth as a
     * straight line for two points or a spline for more, and starts the next run. E.g. types L, C,
     * C, L, L give a spline through the first four points and a straight line to the fifth.
     */
    public Path getPath() {
        Path path = new Path();
        if (points.isEmpty()) return path;
        boolean isClosed = isClosed();
        SmartPoint lastPoint = points.get(points.size()-1);
        List<Point> currentPoints = new ArrayList<>();
        boolean init = true;
        for(SmartPoint point : points){
            // While a drag is flagged as removing, its point is left out to preview the path after
            // deletion.
            if(move && removing && point == adjust) continue;
            // On a closed path the last point coincides with the first, so it is dropped and a
            // closing segment is added below.
            if(isClosed && point == lastPoint) continue;
            if(init){
                path.moveTo(point.x, point.y);
                currentPoints.add(point);
                init = false;
            } else {
                currentPoints.add(point);
                if(point.type == SmartPoint.LINE) {
                    knotSmooth(currentPoints, path);
                    currentPoints.clear();
                    currentPoints.add(point);
                }
            }
        }
        if(!currentPoints.isEmpty()) knotSmooth(currentPoints, path);

        // The closing segment bends only when the second-to-last point is a CURVE: its controls
        // lie half the p1 to p0 distance out along the tangents at the path's end and start, so
        // the closure meets both ends smoothly.
        if(isClosed) {
            Point p0 = points.get(0);
            SmartPoint p1 = points.get(points.size() - 2);
            if(p1.type == SmartPoint.CURVE) {
                float[] p2 = new float[2];
                float[] p3 = new float[2];
                PathMeasure pathMeasure = new PathMeasure(path, false);
                pathMeasure.getPosTan(0, null, p2);
                pathMeasure.getPosTan(pathMeasure.getLength(), null, p3);
                float radius = UsefulMethods.dist(p0.x, p0.y, p1.x, p1.y);
                Point s2 = Line.project(p0, radius / 2f, (float) (Math.atan2(p2[1], p2[0]) + Math.PI));
                Point s3 = Line.project(p1, radius / 2f, (float) Math.atan2(p3[1], p3[0]));
                path.cubicTo(s3.x, s3.y, s2.x, s2.y, p0.x, p0.y);
            } else {
                path.lineTo(p0.x, p0.y);
            }
            path.close();
        }
        return path;
    }

    /**
     * Needs at least three points and the last within the touch radius of the first, so dragging
     * the end onto the start closes the shape.
     */
    public boolean isClosed(){
        if(points.size() < 3) return false;
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        return UsefulMethods.dist(first.x, first.y, last.x, last.y)  < GuideLines.TOUCH_SIZE / Camera.getZoom();
    }

    /**
     * Splits runs like getPath but returns each as its own path starting at the run's first point,
     * without closing or the removal preview. An empty list yields no paths; a single point yields
     * one path holding only its moveTo.
     */
    public List<Path> getPaths() {
        List<Path> paths = new ArrayList<>();
        Path path = new Path();
        List<Point> currentPoints = new ArrayList<>();
        boolean init = true;
        for(SmartPoint point : points){
            if(init){
                path.moveTo(point.x, point.y);
                currentPoints.add(point);
                init = false;
            } else {
                currentPoints.add(point);
                if(point.type == SmartPoint.LINE) {
                    knotSmooth(currentPoints, path);
                    paths.add(path);
                    path = new Path();
                    path.moveTo(point.x, point.y);
                    currentPoints.clear();
                    currentPoints.add(point);
                }
            }
        }
        if(!currentPoints.isEmpty()) {
            knotSmooth(currentPoints, path);
            paths.add(path);
        }
        return paths;
    }

    /**
     * New list holding the same point objects, so identity checks against adjust still work.
     */
    public List<Point> getControlPoints() {
        List<Point> list = new ArrayList<>();
        for(Point point : points){
            list.add(point);
        }
        return list;
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        return null;
    }

    @Override
    public void load(JSONObject json) throws JSONException {

    }

    @Override
    public void transform(Matrix matrix) {
        for(SmartPoint point : points){
            point.transform(matrix);
        }
        path.set(getPath());
    }

    /**
     * Appends segments through pts to p, which must already end at the first point: nothing for
     * fewer than two points, a straight line for two, and for more one cubic per gap with control
     * points solved separately for x and y.
     */
    private void knotSmooth(List<Point> pts, Path p){
        int n = pts.size();
        if (n < 2) {
            return;
        }
        if (n == 2) {
            Point p0 = pts.get(1);
            p.lineTo(p0.x, p0.y);
            return;
        }
        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) {
            Point q = pts.get(i);
            x[i] = q.x;
            y[i] = q.y;
        }
        List<float[]> rx = computeControlSmartPoints(x);
        List<float[]> ry = computeControlSmartPoints(y);
        // Index 0 holds first controls and index 1 second controls; segment i runs from knot i to
        // knot i + 1.
        float[] px1 = rx.get(0), py1 = ry.get(0);
        float[] px2 = rx.get(1), py2 = ry.get(1);
        for (int i = 0; i < n - 1; i++) {
            p.cubicTo(px1[i], py1[i], px2[i], py2[i], x[i + 1], y[i + 1]);
        }

    }

    // Solves the tridiagonal system for the control points of a smooth cubic spline through the knots
    private List<float[]> computeControlSmartPoints(float[] knots){
        // n counts segments; inner rows tie first and second derivatives together at each inner
        // knot, and the first and last rows set zero curvature at the ends.
        int n = knots.length - 1;
        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];
        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = knots[0] + 2 * knots[1];
        for(int i = 1; i < n - 1; i++){
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * knots[i] + 2 * knots[i + 1];
        }
        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * knots[n - 1] + knots[n];
        // Thomas algorithm: forward elimination, then back substitution; every row's diagonal
        // outweighs its neighbors, so no pivoting is needed.
        for(int i = 1; i < n; i++){
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }
        float[] p1 = new float[n];
        p1[n - 1] = r[n - 1] / b[n - 1];
        for(int i = n - 2; i >= 0; --i){
            p1[i] = (r[i] - c[i] * (p1[i + 1])) / b[i];
        }
        // Second controls mirror the next segment's first control about the shared knot, and for
        // the last segment lie halfway to the end knot. E.g. knots 0, 1, 2 give first controls
        // 0.333, 1.333 and second controls 0.667, 1.667, dividing the straight line evenly.
        float[] p2 = new float[n];
        for(int i = 0; i < n - 1; i++){
            p2[i] = 2 * knots[i + 1] - p1[i + 1];
        }
        p2[n - 1] = 0.5f * (knots[n] + p1[n - 1]);

        List<float[]> cp = new ArrayList<>();
        cp.add(p1);
        cp.add(p2);
        return cp;
    }

    /**
     * LINE ends a spline run and forms a corner; CURVE is a smooth knot inside a run. As an inner
     * class, each instance belongs to a PenGuide.
     */
    public class SmartPoint extends Point {

        public static final int LINE = 0;
        public static final int CURVE = 1;

        public int id, type = LINE;

        public SmartPoint(float x, float y, int type){
            super(x, y);
            this.type = type;
        }

        @Override
        public SmartPoint copy() {
            return new SmartPoint(x, y, type);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        Path path = getPath();
        canvas.save();
        canvas.concat(Camera.getMatrix());
        if(finish) stroke.setColor(ThemeManager.getHighlightColor());
        else stroke.setColor(Colors.HOLO_BLUE);
        if(finish) stroke.setStrokeWidth(STROKE_SIZE_THIN);
        else stroke.setStrokeWidth(STROKE_SIZE);
        if(snapping) stroke.setAlpha(60);
        else if(finish) stroke.setAlpha(100);
        else stroke.setAlpha(200);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.set(stroke);
        paint.setStrokeWidth(paint.getStrokeWidth() / Camera.getZoom());
        canvas.drawPath(path, paint);
        canvas.restore();
        // While snapping only the path is shown.
        if(snapping) return;
        if(!finish) drawControls(canvas);
        Point accept = getAcceptPoint();
        if(accept == null) return;
        // The button's center is mapped to screen coordinates; its circles and icon are drawn
        // unscaled.
        accept.transform(Camera.getMatrix());
        float scale = 1;
        // Pressed and not dragged: enlarged and highlighted.
        if(editCase == ACCEPT && !move){
            scale = 1.5f;
            fillAccept.setColor(ThemeManager.getHighlightColor());
        } else {
            fillAccept.setColor(-12303292);
        }
        float size = GuideLines.TOUCH_SIZE * 1;
        stroke.setStrokeWidth(STROKE_SIZE);
        stroke.setColor(-7829368);
        canvas.drawCircle(accept.x, accept.y, (size * .6f)*scale, stroke);
        canvas.drawCircle(accept.x, accept.y, (size * .5f)*scale, fillAccept);
        canvas.save();
        canvas.translate(accept.x, accept.y);
        canvas.scale(1, 1);
        // A locked guide shows the accept icon, an editable one the lock icon.
        if(finish) acceptDrawable.draw(canvas);
        else lockDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean snap(Point p) {
        if(!snapping) return false;
        float px = 0;
        float py = 0;
        float[] pos = new float[2];
        snapPath = getPath();
        PathMeasure measure = new PathMeasure(snapPath, false);
        float len = measure.getLength();
        float interval = 20f / Camera.getZoom();
        float t = 0;
        float t2 = -1;
        float prevDist = -1;
        float dist;
        // Coarse nearest search with steps that grow with distance, never below interval.
        while(t <= len){
            measure.getPosTan(t, pos, null);
            dist = UsefulMethods.dist(p.x, p.y, pos[0], pos[1]);
            if(prevDist == -1 || dist < prevDist){
                px = pos[0];
                py = pos[1];
                t2 = t;
                prevDist = dist;
            }
            t += Math.max(dist / 2f, interval);
        }
        if(snapT == -1f) snapT = t2;
        boolean changed = false;
        // On a closed path a jump of more than half the length goes the short way across the seam:
        // e.g. length 1000, snapT 990 and nearest 15 make t2 1015, so the step goes to 1010 and
        // wraps to 10.
        if(isClosed() && Math.abs(t2 - snapT) > len / 2f) {
            if(snapT > t2) t2 += len;
            else t2 -= len;
        }
        if(t2 < snapT){
            changed = true;
            if(snapT - t2 > interval) t = snapT - interval;
            else t = t2;
        } else {
            changed = true;
            if(t2 - snapT > interval) t = snapT + interval;
            else t = t2;
        }
        // The position is looked up again only when the limited step differs from the nearest
        // sample.
        float t3 = t % len;
        if(t2 % len != t3){
            measure.getPosTan(t3, pos, null);
            dist = UsefulMethods.dist(p.x, p.y, pos[0], pos[1]);
            px = pos[0];
            py = pos[1];
        }
        // A step back past the start wraps to the end: e.g. snapT 5 and a nearest position
        // unwrapped to -10 give t3 -10, stored as 990.
        if(t3 < 0) t3 += len;
        p.x = px;
        p.y = py;
        snapT = t3;
        return changed;
    }

}
