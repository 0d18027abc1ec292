/*
 * Implements a three-vanishing-point perspective guide: three points stored in canvas coordinates
 * can be dragged by touch, each radiates a fan of rays on screen, and stroke points are pulled
 * onto a line toward one of them. A gesture runs onDown, onMove, onUp in that order. onDown
 * records the touch-down point and the angle from it to each vanishing point. onMove then either
 * drags a grabbed point or picks, once per stroke, which vanishing point the stroke follows, and
 * snap projects each stroke point onto that line. draw, drawHint and drawMarker map the stored
 * points to screen space through the camera matrix on every call, while getJSON and load persist
 * the six coordinates.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreePointPerspectiveGuide extends Guide {

    /**
     * The three vanishing points live in canvas coordinates and are mutated in place by dragging,
     * transform and load, so adjust and snapCase can hold references to them and see those
     * changes.
     */
    private Point leftVanishPoint = new Point(0, 0);
    private Point rightVanishPoint = new Point(0, 0);
    private Point topVanishPoint = new Point(0, 0 );
    /**
     * Angles from the touch-down point to the left, right and top vanishing points, set in onDown
     * and read in onMove to pick the snap line.
     */
    private float angleA;
    private float angleB;
    private float angleC;
    Interpolator interp = new LinearInterpolator();

    /**
     * Places the points in screen space (left a quarter-width off the left edge, right a
     * quarter-width off the right edge, both at mid-height, and the third at mid-width, twice the
     * screen height down), then maps them to canvas space with the camera's reverse matrix.
     */
    public ThreePointPerspectiveGuide() {
        super();
        leftVanishPoint = new Point(-Camera.screen_w * .25f, Camera.screen_h / 2);
        rightVanishPoint = new Point(Camera.screen_w * 1.25f, Camera.screen_h / 2);
        topVanishPoint = new Point(Camera.screen_w * .5f, (Camera.screen_h * 2));
        leftVanishPoint.transform(Camera.getReverseMatrix());
        rightVanishPoint.transform(Camera.getReverseMatrix());
        topVanishPoint.transform(Camera.getReverseMatrix());
    }

    public void setStartDistance(Point p){

    }

    @Override
    public boolean onDown(float x, float y) {
        perspectiveFactor = 0;
        snapCase = null;
        adjust = null;
        move = false;
        if (!lock) {
            // The hit radius is half of TOUCH_SIZE divided by zoom, so it keeps the same on-screen
            // size; at zoom 2 it covers half as many canvas units. Points are tested left, right,
            // then top, and the first hit wins when they overlap.
            if (UsefulMethods.dist(x, y, leftVanishPoint.x, leftVanishPoint.y) < GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
                adjust = leftVanishPoint;
            } else if (UsefulMethods.dist(x, y, rightVanishPoint.x, rightVanishPoint.y) < GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
                adjust = rightVanishPoint;
            } else if (UsefulMethods.dist(x, y, topVanishPoint.x, topVanishPoint.y) < GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
                adjust = topVanishPoint;
            }
        }
        // With no handle grabbed, the touch is treated as a stroke to be snapped.
        if (adjust == null) {
            snapping = true;
        }
        downX = x;
        downY = y;
        snapX = x;
        snapY = y;
        // These angles fix, for the rest of the gesture, the three candidate lines through the
        // down point.
        Line linea = new Line(new Point(x, y), leftVanishPoint);
        angleA = linea.getAngle();
        Line lineb = new Line(new Point(x, y), rightVanishPoint);
        angleB = lineb.getAngle();
        Line linec = new Line(new Point(x, y), topVanishPoint);
        angleC = linec.getAngle();
        setStartDistance(new Point(x,y));
        // Returns true only when a vanishing point was grabbed.
        return adjust != null;
    }

    @Override
    public boolean onMove(float x, float y) {
        // While a handle is held, the grabbed point follows the finger directly in canvas
        // coordinates, and the method returns true.
        if (adjust != null) {
            if (move == false) {
                move = true;
            }
            if (move == true) {
                adjust.x = x;
                adjust.y = y;
            }
            return true;
        } else {
            // The snap target is chosen only once per stroke, after the finger has left the touch
            // radius around the down point. Until then snap pins points to the down point.
            if (snapCase == null) {
                if (UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
                    // Each candidate is a 10000-unit segment from a vanishing point along its
                    // recorded angle, long enough to act as the whole line through the down point.
                    // The current finger position is measured against each segment's closest
                    // point.
                    Line lineA = new Line(leftVanishPoint.x, leftVanishPoint.y, (float) (leftVanishPoint.x - (Math.cos(angleA) * 10000)), (float) (leftVanishPoint.y - (Math.sin(angleA) * 10000)));
                    Point closestA = lineA.getClosestPoint(new Point(x, y));
                    Line lineB = new Line(rightVanishPoint.x, rightVanishPoint.y, (float) (rightVanishPoint.x - (Math.cos(angleB) * 10000)), (float) (rightVanishPoint.y - (Math.sin(angleB) * 10000)));
                    Point closestB = lineB.getClosestPoint(new Point(x, y));
                    Line lineC = new Line(topVanishPoint.x, topVanishPoint.y, (float) (topVanishPoint.x - (Math.cos(angleC) * 10000)), (float) (topVanishPoint.y - (Math.sin(angleC) * 10000)));
                    Point closestC = lineC.getClosestPoint(new Point(x, y));
                    float distA = UsefulMethods.dist(x, y, closestA.x, closestA.y);
                    float distB = UsefulMethods.dist(x, y, closestB.x, closestB.y);
                    float distC = UsefulMethods.dist(x, y, closestC.x, closestC.y);
                    float disty = Math.abs(x - downX);
                    // The top point wins only if it is strictly closer than both others. Otherwise
                    // left wins if strictly closer than right, so an exact left/right tie goes to
                    // the right point.
                    if (distC < distB && distC < distA) {
                        snapCase = topVanishPoint;
                        snapAngle = angleC;
                    } else if (distA < distB) {
                        snapCase = leftVanishPoint;
                        snapAngle = angleA;
                    } else {
                        snapCase = rightVanishPoint;
                        snapAngle = angleB;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public boolean onUp() {
        // Ends snapping for every gesture, and returns true only if a handle was being dragged.
        snapping = false;
        if (adjust != null) {
            adjust = null;
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void draw(Canvas c) {
        // Everything drawn here is in screen space, so the down point and the vanishing points are
        // mapped through the camera matrix first.
        Point down = new Point(downX, downY);
        down.transform(Camera.getMatrix());
        Point left = new Point(leftVanishPoint.x, leftVanishPoint.y);
        left.transform(Camera.getMatrix());
        Point right = new Point(rightVanishPoint.x, rightVanishPoint.y);
        right.transform(Camera.getMatrix());
        Point top = new Point(topVanishPoint.x, topVanishPoint.y);
        top.transform(Camera.getMatrix());
        float angleA = new Line(down, left).getAngle();
        float angleB = new Line(down, right).getAngle();
        float angleC = new Line(down, top).getAngle();
        // Equivalent to showGrid && !(snap && snapping): the grid is hidden only while a snapped
        // stroke is in progress.
        if ((showGrid && snap && !snapping) || (showGrid && !snap)) {

            // The centroid of the three screen-space points is where each fan is aimed.
            Point center = new Point((left.x + right.x + top.x) / 3, (left.y + right.y + top.y) / 3);
            Line lineA = new Line(left, center);
            Line lineB = new Line(right, center);
            Line lineC = new Line(top, center);
            int degrees = 20;

            // Rays are twice the distance to the centroid, so each fan reaches past the middle of
            // the triangle.
            float distA = lineA.getLength() * 2;
            float distB = lineB.getLength() * 2;
            float distC = lineC.getLength() * 2;

            // One angular unit is 90 degrees / 20 = 4.5 degrees. Each ray is offset from the
            // centre direction by j of these units, where j is the interpolator's value for step i
            // of n.
            float radsDegree = (float) (Math.PI / 2) / degrees;
            float lineAngleA = lineA.getAngle();
            float lineAngleB = lineB.getAngle();
            float lineAngleC = lineC.getAngle();

            float n = 20;
            // Each vanishing point gets two loops: one rotating negatively from step 0 and one
            // rotating positively from step 1. This gives 41 rays per point.
            for (int i = 0; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distAL = distA;
                c.drawLine(left.x, left.y, left.x + distAL * (float) Math.cos(lineAngleA + (-j * radsDegree)), left.y + distAL * (float) Math.sin(lineAngleA + (-j * radsDegree)), guideStroke);
            }
            // Starts at 1 so step 0 is drawn only once, by the loop above.
            for (int i = 1; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distAL = distA;
                c.drawLine(left.x, left.y, left.x + distAL * (float) Math.cos(lineAngleA + (j * radsDegree)), left.y + distAL * (float) Math.sin(lineAngleA + (j * radsDegree)), guideStroke);
            }
            for (int i = 0; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distBL = distB;
                c.drawLine(right.x, right.y, right.x + distBL * (float) Math.cos(lineAngleB + (-j * radsDegree)), right.y + distBL * (float) Math.sin(lineAngleB + (-j * radsDegree)), guideStroke);
            }
            for (int i = 1; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distBL = distB;
                c.drawLine(right.x, right.y, right.x + distBL * (float) Math.cos(lineAngleB + (j * radsDegree)), right.y + distBL * (float) Math.sin(lineAngleB + (j * radsDegree)), guideStroke);
            }
            for (int i = 0; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distCL = distC;
                c.drawLine(top.x, top.y, top.x + distCL * (float) Math.cos(lineAngleC + (-j * radsDegree)), top.y + distCL * (float) Math.sin(lineAngleC + (-j * radsDegree)), guideStroke);
            }
            for (int i = 1; i <= degrees; i++) {
                float j = interp.interpolate(n, i, n);
                float distCL = distC;
                c.drawLine(top.x, top.y, top.x + distCL * (float) Math.cos(lineAngleC + (j * radsDegree)), top.y + distCL * (float) Math.sin(lineAngleC + (j * radsDegree)), guideStroke);
            }
        }
        // The hint is drawn at the last snapped position, mapped to screen space.
        if (snap && snapping) {
            Point snapPt = new Point(snapX, snapY);
            snapPt.transform(Camera.getMatrix());
            drawHint(c, snapPt.x, snapPt.y);
        }
        // Handles are hidden while snapping or locked. The one being dragged is drawn with its
        // active flag set.
        if (!snapping && !lock) {
            drawControl(c, null, left.x, left.y, 0, adjust == leftVanishPoint);
            drawControl(c, null, right.x, right.y, 0, adjust == rightVanishPoint);
            drawControl(c, null, top.x, top.y, 0, adjust == topVanishPoint);
        }
    }

    @Override
    public boolean snap(Point p) {
        // Returns false when snapping is off or no stroke is in progress, leaving p untouched.
        if (snap == true && snapping == true) {
            if (snapCase == null) {
                // Before a direction is chosen, the stroke stays pinned to the touch-down point.
                p.x = downX;
                p.y = downY;
                return true;
            } else {
                Point cPoint = snapCase;
                // Builds a 10000-unit segment from the chosen vanishing point at the angle
                // recorded on touch-down. The line it lies on passes through the down point.
                Point fPoint = new Point((float) (cPoint.x + (Math.cos(snapAngle) * 10000)), (float) (cPoint.y + (Math.sin(snapAngle) * 10000)));
                Line line = new Line(cPoint, fPoint);
                closestPoint(line,p);
                // A second segment starts at p, perpendicular to the snap line. Where they meet is
                // p's projection onto the line, and p is moved there. If intersectsAt returns
                // null, p keeps its coordinates.
                float angle = (float) (line.getAngle() + (Math.PI / 2));
                Line line1 = new Line(p.x, p.y, (float) (p.x + (Math.cos(angle) * 10000)), (float) (p.y + (Math.sin(angle) * 10000)));
                Point ip = line.intersectsAt(line1);
                if (ip != null) {
                    float dx = ip.x - p.x;
                    float dy = ip.y - p.y;
                    p.x += dx;
                    p.y += dy;
                }
                updateSnapPoint(p);
                return true;
            }
        }
        return false;
    }

    /**
     * Mean of the three canvas-space points, whereas draw averages the screen-space copies.
     */
    private Point getCentroid() {
        Point centroid = new Point((leftVanishPoint.x + rightVanishPoint.x + topVanishPoint.x) / 3, (leftVanishPoint.y + rightVanishPoint.y + topVanishPoint.y) / 3);
        return centroid;
    }

    /**
     * Returns the perpendicular distance from p to the infinite line through the line's endpoints,
     * as sqrt(|AP|^2 - (AB·AP)^2 / |AB|^2). For example, a line from (0,0) to (10,0) and p = (3,4)
     * give dAB = 25, dCD = 100 and dot = 30, so sqrt(25 - 9) = 4. A zero-length line makes dCD and
     * dot both 0, and 0/0 yields NaN.
     */
    public static float closestPoint(Line line, Point p) {
        float x1 = line.x1;
        float y1 = line.y1;
        float x2 = line.x2;
        float y2 = line.y2;
        float x3 = p.x;
        float y3 = p.y;
        float px = x2 - x1;
        float py = y2 - y1;

        float dAB = (float) (Math.pow(x3 - x1, 2) + Math.pow(y3 - y1, 2));
        float dCD = (float) (Math.pow(px, 2) + Math.pow(py, 2));

        float dot = px * (x3-x1)+py*(y3-y1);

        return (float) Math.sqrt(dAB - Math.pow(dot, 2) / dCD);
    }

    @Override
    public void transform(Matrix matrix) {
        this.leftVanishPoint.transform(matrix);
        this.rightVanishPoint.transform(matrix);
        this.topVanishPoint.transform(matrix);
    }

    /**
     * x and y are screen coordinates, matched against the screen-space vanishing points. Draws
     * three segments centred on (x, y), each reaching length on both sides along the direction to
     * one vanishing point.
     */
    public void drawMarker(Canvas c, float x, float y, float length){
        Point orig = new Point(x,y);
        Point down = new Point(x, y);
        Point left = new Point(leftVanishPoint.x, leftVanishPoint.y);
        Point right = new Point(rightVanishPoint.x, rightVanishPoint.y);
        Point top = new Point(topVanishPoint.x, topVanishPoint.y);
        left.transform(Camera.getMatrix());
        right.transform(Camera.getMatrix());
        top.transform(Camera.getMatrix());
        float angleA = new Line(down, left).getAngle();
        float angleB = new Line(down, right).getAngle();
        float angleC = new Line(down, top).getAngle();

        Line lineA = new Line(x - (float) Math.cos(angleA) * length,
                y - (float) Math.sin(angleA) * length,
                x + (float) Math.cos(angleA) * length,
                y + (float) Math.sin(angleA) * length);
        Line lineB = new Line(x - (float) Math.cos(angleB) * length,
                y - (float) Math.sin(angleB) * length,
                x + (float) Math.cos(angleB) * length,
                y + (float) Math.sin(angleB) * length);
        Line lineC = new Line(x - (float) Math.cos(angleC) * length,
                y - (float) Math.sin(angleC) * length,
                x + (float) Math.cos(angleC) * length,
                y + (float) Math.sin(angleC) * length);

        c.drawLine(lineA.x1, lineA.y1, lineA.x2, lineA.y2, cursorStroke);
        c.drawLine(lineB.x1, lineB.y1, lineB.x2, lineB.y2, cursorStroke);
        c.drawLine(lineC.x1, lineC.y1, lineC.x2, lineC.y2, cursorStroke);
    }

    @Override
    public void drawHint(Canvas c, float x, float y) {
        if (!showCursor)
            return;
        Point down = new Point(x, y);
        Point left = new Point(leftVanishPoint.x, leftVanishPoint.y);
        left.transform(Camera.getMatrix());
        Point right = new Point(rightVanishPoint.x, rightVanishPoint.y);
        right.transform(Camera.getMatrix());
        Point top = new Point(topVanishPoint.x, topVanishPoint.y);
        top.transform(Camera.getMatrix());
        float angleA = new Line(down, left).getAngle();
        float angleB = new Line(down, right).getAngle();
        float angleC = new Line(down, top).getAngle();
        float degree = 1000;
        c.drawLine(down.x + (float) Math.cos(angleA) * -degree, down.y + (float) Math.sin(angleA) * -degree, down.x + (float) Math.cos(angleA) * degree, down.y + (float) Math.sin(angleA) * degree, cursorStroke);
        c.drawLine(down.x + (float) Math.cos(angleB) * -degree, down.y + (float) Math.sin(angleB) * -degree, down.x + (float) Math.cos(angleB) * degree, down.y + (float) Math.sin(angleB) * degree, cursorStroke);
        c.drawLine(down.x + (float) Math.cos(angleC) * -degree, down.y + (float) Math.sin(angleC) * -degree, down.x + (float) Math.cos(angleC) * degree, down.y + (float) Math.sin(angleC) * degree, cursorStroke);
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("x1", leftVanishPoint.x);
        object.put("y1", leftVanishPoint.y);
        object.put("x2", rightVanishPoint.x);
        object.put("y2", rightVanishPoint.y);
        object.put("x3", topVanishPoint.x);
        object.put("y3", topVanishPoint.y);
        return object;
    }

    @Override
    public void load(JSONObject g) throws JSONException {
        leftVanishPoint.x = (float)g.getDouble("x1");
        leftVanishPoint.y = (float)g.getDouble("y1");
        rightVanishPoint.x = (float)g.getDouble("x2");
        rightVanishPoint.y = (float)g.getDouble("y2");
        topVanishPoint.x = (float)g.getDouble("x3");
        topVanishPoint.y = (float)g.getDouble("y3");
    }

}
