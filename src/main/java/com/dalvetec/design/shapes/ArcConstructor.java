/*
 * Builds a circular arc from a freehand stroke and lets its three anchors be dragged afterwards.
 * While drawing (edit false), onDown puts all anchors on the touch, and onMove records samples,
 * tracks the finger as the end anchor and picks the sample farthest from both ends as the middle
 * anchor. getPath then finds the circle through the anchors and samples it as straight segments.
 * In edit mode, onShowPressed grabs the nearest anchor, onMove drags it by finger deltas, and onUp
 * records one undoable step holding the before and after positions.
 */
package com.dalvetec.design.shapes;

import android.graphics.Matrix;
import android.graphics.Path;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defined by 3 points. Uses the perpendicular bisectors of the chords to derive the center of the arc.
 * Two points contain the start and finish of the arc, while the middle point can be anywhere within the arc
 */
public class ArcConstructor extends Constructor {

    /** Touch samples collected while the arc is being drawn */
    public List<Point> points = new ArrayList<>();
    /** Start point of the arc */
    Point pointA = new Point(0, 0);
    /** Midpoint of the arc. Can be anywhere within the arc */
    Point pointB = new Point(0, 0);
    /** Endpoint of the arc */
    Point pointC = new Point(0, 0);
    
    /** The before state of each anchor point */
    Point startPointA = new Point(0, 0);
    /**
     * Copied from the live anchors in onShowPressed so that onUp can tell whether a drag changed
     * anything and what undo must restore.
     */
    Point startPointB = new Point(0, 0);
    Point startPointC = new Point(0, 0);

    public ArcConstructor() {
    }

    /**
     * Numeric tag that getJSON writes under JSON_TYPE and fromJSON hands to
     * ShapeManager.getConstructor to choose the class when loading.
     */
    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void onShowPressed(float x, float y) {
        // Clears the grabbed anchor and the stroke samples before each gesture; outside edit mode
        // it also empties the cached path.
        destroy();

        if (edit) {
            float a = UsefulMethods.dist(x, y, pointA.x, pointA.y);
            float b = UsefulMethods.dist(x, y, pointB.x, pointB.y);
            float c = UsefulMethods.dist(x, y, pointC.x, pointC.y);

            // Each anchor's pressure field is reused as scratch storage for its distance to the
            // touch, so the comparison below can carry the Point itself; whatever pressure the
            // anchor held is overwritten.
            pointA.pressure = a;
            pointB.pressure = b;
            pointC.pressure = c;

            Point closest = pointA;
            if (pointB.pressure < closest.pressure) {
                closest = pointB;
            }
            if (pointC.pressure < closest.pressure) {
                closest = pointC;
            }

            // An anchor is grabbed only within TOUCH_SIZE divided by the zoom, so at zoom 2 the
            // reach in canvas units halves. If none is close enough, adjust stays null and onMove
            // moves nothing.
            if (closest.pressure < TOUCH_SIZE / Camera.getGlobalZoom()) {
                this.adjust = closest;
            }

            // Starts the drag and snapshots the anchors; onMove advances downX/downY on every
            // event, so the deltas are incremental.
            this.downX = x;
            this.downY = y;
            startPointA.set(pointA);
            startPointB.set(pointB);
            startPointC.set(pointC);
        }
    }

    @Override
    public void onDown(float x, float y) {
        // The first sample is stored here, and the searches in onMove and getPath start at index 1
        // so that they skip it.
        if (!edit) {
            pointA.x = x; pointA.y = y;
            pointB.x = x; pointB.y = y;
            pointC.x = x; pointC.y = y;

            points.add(new Point(x, y));
        }
    }

    @Override
    public void onMove(float x, float y) {
        if (edit) {
            // Delta since the previous event, so the grabbed anchor follows the finger exactly
            // even if the zoom changes mid-drag.
            float dx = x - this.downX;
            float dy = y - this.downY;
            this.downX = x;
            this.downY = y;
            if (this.adjust != null) {
                this.adjust.x += dx;
                this.adjust.y += dy;
            }
        } else {
            points.add(new Point(x, y));
            float mdist = -1;
            // Loop closing: if the finger comes back within a fifth of the touch reach of the
            // start, and some interior sample earlier strayed more than a full reach away, the end
            // is snapped onto the start and getPath draws a full circle. Example: with reach T,
            // ending 0.1T from the start after straying 3T away snaps, while a jitter that never
            // left T does not.
            if (Line.dist(pointA.x, pointA.y, x, y) < TOUCH_SIZE / Camera.getGlobalZoom() * 0.2f) {
                // Only interior samples are scanned: the first is the start itself and the last is
                // the sample just added.
                for (int i = 1; i < points.size() - 1; i++) {
                    Point p = points.get(i);
                    float dist = Line.dist(pointA.x, pointA.y, p.x, p.y);
                    if (mdist == -1 || dist > mdist) {
                        mdist = dist;
                    }
                }

                if (mdist > TOUCH_SIZE / Camera.getGlobalZoom()) {
                    x = pointA.x;
                    y = pointA.y;
                }
            }

            pointC.set(x, y);

            // The middle anchor becomes the interior sample whose nearer distance to either end is
            // largest. pointB then refers to that sample object itself, not a copy.
            if (points.size() >= 3) {
                // Starting at 0 means pointB changes only for a sample with a positive distance to
                // both ends; otherwise it keeps its earlier value.
                mdist = 0;
                for (int idx = 1; idx < points.size() - 1; idx++) {
                    Point p = points.get(idx);
                    float dist = Line.dist(pointA.x, pointA.y, p.x, p.y);
                    float dist2 = Line.dist(pointC.x, pointC.y, p.x, p.y);

                    dist = Math.min(dist, dist2);

                    if (pointB == null || dist > mdist) {
                        pointB = p;
                        mdist = dist;
                    }
                }
            }
        }

        // The cached path is rebuilt on every move in both modes so the preview matches the
        // anchors.
        path.set(getPath());
    }
    
    @Override
    public void onUp() {
        if (edit) {
            // An undo step is recorded only if some coordinate moved, so a tap without a drag adds
            // nothing.
            if (
                    startPointA.x != pointA.x || startPointA.y != pointA.y ||
                    startPointB.x != pointB.x || startPointB.y != pointB.y ||
                    startPointC.x != pointC.x || startPointC.y != pointC.y
                ) {
                // The coordinates are copied into locals so that the action holds values rather
                // than the anchor objects, which later drags keep changing.
                float fromX0 = startPointA.x;
                float fromY0 = startPointA.y;
                float fromX1 = startPointB.x;
                float fromY1 = startPointB.y;
                float fromX2 = startPointC.x;
                float fromY2 = startPointC.y;
                float xs0 = pointA.x;
                float ys0 = pointA.y;
                float xs1 = pointB.x;
                float ys1 = pointB.y;
                float xs2 = pointC.x;
                float ys2 = pointC.y;

                // redo and undo each reset all three anchors, rebuild the path and send
                // Main.handler an empty message.
                ActionManager.Action change = new ActionManager.Action(0) {
                    @Override
                    public void redo() {
                        pointA.set(xs0, ys0);
                        pointB.set(xs1, ys1);
                        pointC.set(xs2, ys2);
                        path.set(getPath());
                        Main.handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void undo() {
                        pointA.set(fromX0, fromY0);
                        pointB.set(fromX1, fromY1);
                        pointC.set(fromX2, fromY2);
                        path.set(getPath());
                        Main.handler.sendEmptyMessage(2);
                    }
                };

                // Kept in this shape's own ActionManager, which Constructor.undo and redo drive.
                corrections.add(change);
            }
        }
        // A strict constructor switches to edit mode after its first stroke, so later gestures
        // drag anchors instead of redrawing.
        if (strict) {
            edit = true;
        }
        // Runs after the edit flag is set, so a shape that has just entered edit mode keeps its
        // path instead of having it rewound.
        destroy();
    }

    @Override
    public void destroy() {
        super.destroy();
        points.clear();
    }

    /**
     * Turns the anchors into a polyline: a full circle when start and end coincide, otherwise an
     * arc from the start through the middle to the end, in steps of at most 6 degrees.
     */
    @Override
    public APath getPath(boolean transform) {
        APath path = new APath();

        float x1 = pointA.x;
        float y1 = pointA.y;
        float x2 = pointB.x;
        float y2 = pointB.y;
        float x3 = pointC.x;
        float y3 = pointC.y;

        if (edit) {
            // In edit mode, ends within a fifth of the touch reach count as joined, so dragging
            // one end near the other closes the circle.
            if (Line.dist(pointA.x, pointA.y, pointC.x, pointC.y) < TOUCH_SIZE / Camera.getGlobalZoom() * 0.2f) {
                x3 = x1;
                y3 = y1;
            }
        }

        // Closed case: the diameter runs from the start to the interior sample farthest from it.
        // Example: start (0,0) and farthest sample (10,0) give center (5,0) and radius 5. With
        // fewer than three samples, as after loading, the loop does nothing and the middle anchor
        // is used.
        if (x1 == x3 && y1 == y3) {
            float mdist = -1;
            for (int i = 1; i < points.size() - 1; i++) {
                Point point = points.get(i);
                float dist = Line.dist(x1, y1, point.x, point.y);
                if (mdist == -1 || dist > mdist) {
                    mdist = dist;
                    x2 = point.x;
                    y2 = point.y;
                }
            }
            Line line = new Line(x1, y1, x2, y2);
            Point center = line.getCenter();
            float length = line.getLength() * 0.5f;
            path.addCircle(center.x, center.y, length, Path.Direction.CW);
        } else {
            // Open case: the circle through the three anchors. When they are collinear no center
            // exists and the returned path stays empty.
            Point centerOfCircle = getCenterOfCircle(pointA, pointB, pointC);
            if (centerOfCircle != null) {
                path.moveTo(x1, y1);

                // The radius is measured from the end anchor.
                float radius = Line.dist(x3, y3, centerOfCircle.x, centerOfCircle.y);

                // The angles of the anchors about the center, in degrees in the range -180 to 180
                // from atan2.
                float a1 = (float) Math.toDegrees(Math.atan2(y1 - centerOfCircle.y, x1 - centerOfCircle.x));
                float a2 = (float) Math.toDegrees(Math.atan2(y2 - centerOfCircle.y, x2 - centerOfCircle.x));
                float a3 = (float) Math.toDegrees(Math.atan2(y3 - centerOfCircle.y, x3 - centerOfCircle.x));
                // sweep holds the signed turn from the start to the middle anchor, and sweepMid
                // the turn from the start to the end anchor.
                float sweep = Line.getDifferenceAngle(a1, a2);
                float sweepMid = Line.getDifferenceAngle(a1, a3);
                // If the end is not beyond the middle in the same turning direction, the end's
                // turn is wrapped by 360 so that the arc reaches the end through the middle.
                // Example: with sweep 60 and sweepMid 30, sweepMid becomes -330 and the next check
                // makes sweep -300, giving a first run of -300 degrees to the middle and a second
                // of -30 to the end.
                if ((sweep > 0 && (sweepMid < 0 || sweepMid < sweep)) || (sweep < 0 && (sweepMid > 0 || sweepMid > sweep))) {
                    if (sweepMid > 0)
                        sweepMid -= 360;
                    else
                        sweepMid += 360;
                }
                if (sweepMid > 180 && sweep < 0)
                    sweep += 360;
                else if (sweepMid < -180 && sweep > 0)
                    sweep -= 360;

                float rotateSweep = (float) Math.toRadians(sweep);
                float startAngle = (float) Math.toRadians(a1);
                // One segment for each started 6 degrees: a 100 degree run gives ceil(16.67) = 17,
                // and adding 4 makes 21. The samples still span exactly the run.
                int steps = (int) Math.ceil(Math.abs(Math.toDegrees(rotateSweep)) / 6);

                if (steps > 0) {
                    steps += 4;//Close off the line a little more
                    for (int i = 0; i <= steps; i++) {
                        float angle = startAngle + i / (float) steps * rotateSweep;
                        float px = (float) (centerOfCircle.x + radius * Math.cos(angle));
                        float py = (float) (centerOfCircle.y + radius * Math.sin(angle));
                        // The sample at i = 0 is skipped because it equals the current pen
                        // position: the start after moveTo, or the end of the first run.
                        if (i > 0)
                            path.lineTo(px, py);
                    }
                }

                // Second run: from the middle anchor's angle through the remaining turn, sweepMid
                // minus sweep, to the end.
                rotateSweep = (float) Math.toRadians(sweepMid);
                rotateSweep -= (float) Math.toRadians(sweep);
                startAngle = (float) Math.toRadians(a2);
                steps = (int) Math.ceil(Math.abs(Math.toDegrees(rotateSweep)) / 6);
                if (steps > 0) {
                    steps += 4;
                    for (int i = 0; i <= steps; i++) {
                        float angle = startAngle + i / (float) steps * rotateSweep;
                        float px = (float) (centerOfCircle.x + radius * Math.cos(angle));
                        float py = (float) (centerOfCircle.y + radius * Math.sin(angle));
                        if (i > 0)
                            path.lineTo(px, py);
                    }
                }
            }
        }

        return path;
    }

    /**
     * Returns the live anchors, so moving them moves the arc; drawControls highlights whichever
     * one is adjust.
     */
    @Override
    public List<Point> getControlPoints() {
        List<Point> controls = new ArrayList<>(2);
        controls.add(pointA);
        controls.add(pointB);
        controls.add(pointC);
        return controls;
    }

    /**
     * The anchors are new Points so the copy can be edited on its own, but the sample list shares
     * the same Point objects with the original.
     */
    @Override
    public Constructor copy() {
        ArcConstructor copy = new ArcConstructor();
        copy.pointA = new Point(pointA.x, pointA.y);
        copy.pointB = new Point(pointB.x, pointB.y);
        copy.pointC = new Point(pointC.x, pointC.y);
        copy.points.addAll(points);
        copy.path.set(getPath());
        copy.edit = edit;
        return copy;
    }

    /**
     * Moves the anchors and the recorded samples with the same matrix.
     */
    @Override
    public void transform(Matrix matrix) {
        pointA.transform(matrix);
        pointB.transform(matrix);
        pointC.transform(matrix);
        path.set(getPath());
        for (Point point : points) {
            point.transform(matrix);
        }
    }

    @Override
    public boolean isRigid() {
        return false;
    }

    /**
     * Adds points along the contour: between each pair of consecutive contour points it inserts
     * points at 15%, 50% and 85% of the segment, so n points yield 4n - 3. Example: 3 contour
     * points give 9.
     */
    @Override
    public List<Point> getPoints() {
        List<Point> temp = getPath(true).getContourPoints();
        List<Point> points = new ArrayList<>();
        Point previous = null;
        for (Point p : temp) {
            if (previous != null) {
                Line l = new Line(previous, p);
                points.add(l.getPointAtT(0.15f));
                points.add(l.getPointAtT(0.5f));
                points.add(l.getPointAtT(0.85f));
            }
            points.add(p);
            previous = p;
        }
        return points;
    }

    /**
     * Saves six numbers in the order Ax, Ay, Bx, By, Cx, Cy; the stroke samples are not saved.
     */
    @Override
    protected void populateJSON(JSONObject holder) throws JSONException {
        JSONArray data = new JSONArray();
        data.put(pointA.x);
        data.put(pointA.y);
        data.put(pointB.x);
        data.put(pointB.y);
        data.put(pointC.x);
        data.put(pointC.y);
        holder.put(Constructor.JSON_DATA, data);
    }

    /**
     * Reads the same six indices back; fromJSON then calls refreshPath to rebuild the outline.
     */
    @Override
    protected void loadJSON(JSONObject holder) throws JSONException {
        JSONArray data = holder.getJSONArray(Constructor.JSON_DATA);
        pointA.x = (float) data.getDouble(0);
        pointA.y = (float) data.getDouble(1);
        pointB.x = (float) data.getDouble(2);
        pointB.y = (float) data.getDouble(3);
        pointC.x = (float) data.getDouble(4);
        pointC.y = (float) data.getDouble(5);
    }

    /**
     * Finds the circumcenter by intersecting the perpendicular bisectors of chords AB and BC. Each
     * chord midpoint is pushed 1,000,000 units at its chord angle plus 90 degrees to form a line.
     * Example: a (0,0), b (2,0), c (2,2) give bisectors x = 1 and y = 1, so the center is (1,1).
     */
    Point getCenterOfCircle(Point a, Point b, Point c) {
        float x1 = a.x + (b.x - a.x) * 0.5f;
        float y1 = a.y + (b.y - a.y) * 0.5f;
        float a1 = (float) Math.atan2(b.y - a.y, b.x - a.x);
        float x2 = b.x + (c.x - b.x) * 0.5f;
        float y2 = b.y + (c.y - b.y) * 0.5f;
        float a2 = (float) Math.atan2(c.y - b.y, c.x - b.x);
        
        double len = 1000000f;
        float x3 = (float) (x1 + Math.cos(a1 + Math.PI / 2) * len);
        float y3 = (float) (y1 + Math.sin(a1 + Math.PI / 2) * len);
        float x4 = (float) (x2 + Math.cos(a2 + Math.PI / 2) * len);
        float y4 = (float) (y2 + Math.sin(a2 + Math.PI / 2) * len);
        
        return intersectsAt(x1, y1, x3, y3, x2, y2, x4, y4);
    }

    /** Intersection of the line through (x1, y1)-(x2, y2) with the line through (x3, y3)-(x4, y4), or null if parallel */
    Point intersectsAt(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // Direction vectors of the two lines; their cross product below is zero when the lines are
        // parallel.
        float bx = x1 - x2;
        float dx = x3 - x4;
        float by = y1 - y2;
        float dy = y3 - y4;

        float b_dot_d_perp = bx * dy - by * dx;

        // The threshold is absolute, so it scales with the coordinates: with the million-unit
        // segments from getCenterOfCircle, it rejects only nearly exact parallels.
        if (Math.abs(b_dot_d_perp) < 0.00001f)
            return null;

        Point p = new Point();

        float cross1 = x1 * y2 - y1 * x2;
        float cross2 = x3 * y4 - y3 * x4;
        // Determinant form of the intersection of two lines, each given by two points.
        p.x = (dx * cross1 - bx * cross2) / b_dot_d_perp;
        p.y = (cross1 * dy - cross2 * by) / b_dot_d_perp;

        return p;
    }
}
