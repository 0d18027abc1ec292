/*
 * Provides a ruler guide defined by two endpoints that the user drags, and snaps strokes to run
 * parallel to it. onDown either grabs an endpoint within the touch radius or, elsewhere, starts
 * snapping and records through setStartDistance the touch's offset from the ruler's line; snap
 * then moves each point onto the line and adds that offset back. draw shows two long parallel
 * lines either side of the ruler with circles at the endpoints, and draws nothing while snapping.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class RulerGuide extends Guide{

    /**
     * Endpoints in world coordinates; they are static, so every RulerGuide shares them, and each
     * new instance resets them to the middle row of the screen, a quarter and three quarters
     * across.
     */
    static Point a, b;
    static Point move, rotate;

    /**
     * Offset of the stroke's first touch from its foot on the ruler line, added back by snap; the
     * vertical case sets only X and the horizontal case only Y.
     */
    private float startDistanceX;
    private float startDistanceY;

    public RulerGuide(){
        a = new Point(Camera.screen_w/4, Camera.screen_h/2);
        b = new Point(3*Camera.screen_w/4, Camera.screen_h/2);
        move = new Point();
        rotate = new Point();
    }

    @Override
    public boolean onDown(float x, float y) {

        // A touch on neither endpoint returns false and turns on snapping, so the drawn stroke
        // follows the ruler.
        adjust = null;
        if(UsefulMethods.dist(x, y, a.x, a.y) < GuideLines.TOUCH_SIZE/ Camera.getZoom()){
            adjust = a;
        }else if(UsefulMethods.dist(x, y, b.x, b.y) < GuideLines.TOUCH_SIZE/Camera.getZoom()){
            adjust = b;
        }

        if(adjust == null){
            snapping = true;
        }

        setStartDistance(new Point(x, y));
        downX = x; downY = y;
        return adjust != null;
    }

    @Override
    public boolean onMove(float x, float y) {
        if(adjust != null){
            // downX and downY are advanced on each move, so dx and dy are per-event deltas.
            float dx = x - downX;
            float dy = y - downY;

            if (adjust == a) {
                a.x += dx;
                a.y += dy;
            } else if (adjust == b) {
                b.x += dx;
                b.y += dy;
            }

            downX = x;
            downY = y;

            return true;
        }
        return false;
    }

    @Override
    public boolean onUp() {
        snapping = false;
        if(adjust != null){
            adjust = null;
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas c){

        if(snapping) return;

        // Copies are transformed to screen space so the shared endpoints stay in world
        // coordinates.
        Point a = getA();
        Point b = getB();

        a.transform(Camera.getMatrix());
        b.transform(Camera.getMatrix());

        Line line = new Line(a, b);

        float angle = line.getAngle();

        float pangle = (float) (Math.PI/2 + angle);
        Point mid = line.getCenter();
        // 200·zoom screen pixels keeps the lines at a fixed world distance from the ruler; each
        // runs 10000 pixels both ways from its foot so it crosses the screen, with the shadow
        // drawn first and the line on top.
        float dist = 200* Camera.getZoom();
        Point one = Line.project(mid, dist, pangle);
        Point one1 = Line.project(one, 10000, angle);
        Point one2 = Line.project(one, 10000, (float) (angle+Math.PI));

        Point two = Line.project(mid, dist, (float) (pangle+Math.PI));
        Point two1 = Line.project(two, 10000, angle);
        Point two2 = Line.project(two, 10000, (float) (angle+Math.PI));

        c.drawLine(one1.x, one1.y, one2.x, one2.y, GuideLines.shadowPaint);
        c.drawLine(one1.x, one1.y, one2.x, one2.y, GuideLines.paint);
        c.drawLine(two1.x, two1.y, two2.x, two2.y, GuideLines.shadowPaint);
        c.drawLine(two1.x, two1.y, two2.x, two2.y, GuideLines.paint);

        // Endpoint circles have radius 100·zoom, half the line offset.
        c.drawCircle(a.x, a.y, dist/2, GuideLines.shadowPaint);
        c.drawCircle(a.x, a.y, dist/2, GuideLines.paint);
        c.drawCircle(b.x, b.y, dist/2, GuideLines.shadowPaint);
        c.drawCircle(b.x, b.y, dist/2, GuideLines.paint);
    }

    @Override
    public void drawHint(Canvas c, float x, float y) {
        Point a = new Point(-10000, 0);
        Point b = new Point(10000, 0);
        Point a1 = getA();
        Point b1 = getB();
        Line line = new Line(a1, b1);
        float angle = line.getAngle();
        a.transform(Camera.getMatrix());
        b.transform(Camera.getMatrix());
        // Adds the screen angle of the world x-axis, which is the camera rotation, to the ruler's
        // world angle to get its on-screen angle; the hint is a 2000-pixel line through the
        // cursor.
        angle += (new Line(a, b).getAngle());
        Point a2 = new Point((float) (x-1000*Math.cos(angle)), (float) (y-1000*Math.sin(angle)));
        Point b2 = new Point((float) (x+1000*Math.cos(angle)), (float) (y+1000*Math.sin(angle)));
        c.drawLine(a2.x, a2.y, b2.x, b2.y, cursorStroke);
    }

    @Override
    public boolean snap(Point point) {
        if(snapping){

            // Example for a vertical ruler at a.x = 100 with the stroke started at x = 130:
            // startDistanceX is 30, and a later point at x = 142 gets x = 100 + 30 = 130, so the
            // stroke keeps its starting x.
            if(a.x == b.x){
                // vertical ruler: lock x
                float dx = a.x - point.x;
                point.x = point.x+dx;

                point.x += startDistanceX;
            }else if(a.y == b.y){
                // horizontal ruler: lock y
                float dy = a.y - point.y;
                point.y = point.y+dy;

                point.y += startDistanceY;
            }else {
                // slanted ruler: move onto the line, keeping the start offset
                Line line = new Line(a, b);
                closestPoint(line, point);
                // A long perpendicular through the point meets the ruler line at p, the point's
                // foot on it; the point is moved to p and then shifted by the start offset, which
                // keeps the stroke at its first distance from the ruler.
                float angle = (float) (line.getAngle() + Math.PI / 2);
                float lx = (float) (point.x + Math.cos(angle) * 1000000);
                float ly = (float) (point.y + Math.sin(angle) * 1000000);
                Line l2 = new Line(point.x, point.y, lx, ly);
                Point p = line.intersectsAt(l2);

                float dx = p.x-point.x;
                dx += startDistanceX;
                float dy = p.y-point.y;
                dy += startDistanceY;
                if(p != null) {
                    point.x += dx;
                    point.y += dy;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns the perpendicular distance from p to the infinite line through l's ends, computed as
     * sqrt(|AP|² − (AP·AB)²/|AB|²); for l from (0,0) to (10,0) and p = (3,4), that is sqrt(25 −
     * 900/100) = 4. A zero-length l would divide by zero, but the calls here reach it only for
     * slanted rulers, whose ends differ.
     */
    public static float closestPoint(Line l, Point p) {
        float ax = l.x1;
        float ay = l.y1;
        float bx = l.x2;
        float by = l.y2;
        float px = p.x;
        float py = p.y;

        float atob_x = bx - ax;
        float atob_y = by - ay;
        float atop_x = px - ax;
        float atop_y = py - ay;

        float atob2 = (float) (Math.pow(atob_x,2) + Math.pow(atob_y,2));
        float atop2 = (float) (Math.pow(atop_x,2) + Math.pow(atop_y,2));
        float atopDotAtob = atob_x * atop_x + atob_y * atop_y;

        float distSegment = (float) Math.sqrt(atop2 - Math.pow(atopDotAtob,2) / atob2);

        return distSegment;
    }

    /**
     * Records where the touch lies relative to the ruler: the vertical case stores touch x minus
     * a.x, the horizontal case touch y minus a.y, and the slanted case the vector from the touch's
     * foot on the line to the touch.
     */
    public void setStartDistance(Point point){
        if(a.x == b.x){
            // vertical ruler
            float dx = a.x - point.x;
            startDistanceX = -dx;
        }else if(a.y == b.y){
            // horizontal ruler
            startDistanceY = -(a.y - point.y);
        }else {
            Line line = new Line(a, b);
            closestPoint(line, point);
            float angle = (float) (line.getAngle() + Math.PI / 2);
            float lx = (float) (point.x + Math.cos(angle) * 10);
            float ly = (float) (point.y + Math.sin(angle) * 10);
            Line l2 = new Line(point.x, point.y, lx, ly);
            Point p = line.intersectsAt(l2);

            startDistanceX = -(p.x-point.x);
            startDistanceY = -(p.y-point.y);
        }
    }

    /**
     * Returns a copy, so callers can transform it without moving the ruler.
     */
    private Point getA(){
        return new Point(a.x, a.y);
    }

    private Point getB(){
        return new Point(b.x, b.y);
    }

    @Override
    public void transform(Matrix matrix) {
        a.transform(matrix);
        b.transform(matrix);
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        // Saves the two endpoints under the keys that load reads.
        JSONObject json = new JSONObject();
        json.put("x1", a.x);
        json.put("y1", a.y);
        json.put("x2", b.x);
        json.put("y2", b.y);
        return json;
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        a.x = (float) json.getDouble("x1");
        a.y = (float) json.getDouble("y1");
        b.x = (float) json.getDouble("x2");
        b.y = (float) json.getDouble("y2");
    }

}
