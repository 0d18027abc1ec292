/*
 * Constrains strokes to lines that radiate from a movable focal point, which is stored in canvas
 * coordinates. A touch near the point, or any touch while the guide is still being placed, grabs
 * the point, and onMove drags it once the finger leaves a small dead zone. Any other touch turns
 * snapping on and records the angle from the point to the touch; snap then projects each later
 * stroke point onto that ray. onUp ends both modes and clears set, so outside a gesture the knob
 * and cursor hint appear only after the first gesture has finished.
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

public class FocalGuide extends Guide {

    protected final static int NONE = 0;
    protected final static int MOVE = 1;
    int type = MOVE;

    /**
     * Each FocalGuide keeps its own focal point.
     */
    Point close;

    public FocalGuide(){
        // Starts at the screen centre, mapped through the reverse camera matrix so the point is
        // held in canvas space; draw maps it back with Camera.getMatrix.
        close = new Point(Camera.screen_w/2, Camera.screen_h/2); close.transform(Camera.getReverseMatrix());
    }

    @Override
    public boolean onDown(float x, float y) {
        adjust = null;
        move = false;
        type = NONE;

        // The grab radius is divided by zoom so it stays TOUCH_SIZE on screen: at zoom 2 with
        // TOUCH_SIZE 40, a touch within 20 canvas units counts.
        if(set || UsefulMethods.dist(x,y, close.x, close.y) < GuideLines.TOUCH_SIZE / Camera.getZoom()){
            setting = true;
            adjust = close;
            downX = x;
            downY = y;
            type = MOVE;
        }

        if (adjust == null){
            snapping = true;
        }
        // Recorded on every down, grabbed or not, so snap always has the angle from the focal
        // point to where this stroke began.
        setStartDistance(new Point(x, y));

        return adjust != null;
    }

    @Override
    public boolean onMove(float x, float y) {
        if(adjust != null){
            if(adjust == close){
                // Dead zone: the point follows only after the finger has moved the on-screen touch
                // size from the down position, so a tap doesn't nudge it.
                if(!move && UsefulMethods.dist(x, y, downX, downY) > GuideLines.TOUCH_SIZE / Camera.getZoom()){
                    move = true;
                }
                if(move){
                    close.x = x;
                    close.y = y;
                }
            }
            return true;
        }
        return false;

    }

    @Override
    public boolean onUp() {
        snapping = false;
        // Clearing set ends the initial placement phase; after that onDown grabs only by distance,
        // and drawHint starts drawing.
        set = false;
        setting = false;
        if(adjust != null){
            adjust = null;
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas){
        // draw control points
        if (!set || setting){
            // Copied so the stored point is not converted into screen space.
            Point drawPoint = new Point(close.x, close.y);
            drawPoint.transform(Camera.getMatrix());
            drawControl(canvas, moveDrawable, drawPoint.x, drawPoint.y, 0, adjust == close);
        }
    }

    @Override
    public boolean snap(Point point){
        if(snapping){
            Point dup = close;
            // Far end of the ray at startDistance degrees; with the focal point at (0,0) and a
            // stroke begun at (10,10), the angle is 45 and the ray runs along the diagonal.
            Point far = new Point(dup.x + (float) Math.cos(Math.toRadians(this.startDistance)) * 1000000f,
                    dup.y + 1000000f * (float) Math.sin(Math.toRadians(this.startDistance)));
            Line line = new Line(dup, far);
            FocalGuide.closestPoint(line, point);
            float perp = (float)(line.getAngle() + (Math.PI * 0.5f));
            float perpx = (float)(point.x + 1000000*Math.cos(perp));
            float perpy = (float)(point.y + 1000000*Math.sin(perp));

            // Intersecting with the perpendicular through the point gives the point's projection
            // on the ray's line: in the example above, (20,0) lands on (10,10).
            Point snap = line.intersectsAt(new Line(point.x,point.y,perpx,perpy));

            if (snap != null){
                float dx = snap.x - point.x;
                float dy = snap.y - point.y;
                point.x = point.x + dx;
                point.y = point.y + dy;
            }

            // Returns true while snapping, even when the lines don't meet and the point is left
            // unchanged.
            return true;
        }
        return false;
    }

    /**
     * Perpendicular distance from p to the infinite line through the endpoints, by Pythagoras:
     * |AP|² minus (AB·AP)²/|AB|². For A(0,0), B(10,0) and p(3,4): 25 − 900/100 = 16, giving 4. A
     * zero-length line gives 0/0 and so NaN.
     */
    public static float closestPoint(Line line, Point p){
        float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2;
        float px = p.x, py = p.y;

        float xDelta = x2 - x1;
        float yDelta = y2 - y1;
        float pxLength = px - x1;
        float pyLength = py - y1;

        float mag = (float)(Math.pow(pxLength, 2) + Math.pow(pyLength, 2));

        float pointTmp = (float)(Math.pow(xDelta, 2) + Math.pow(yDelta, 2));

        return (float)Math.sqrt(mag - Math.pow((xDelta*pxLength + yDelta*pyLength), 2)/pointTmp);
    }

    /**
     * Stores the direction from the focal point to start, in degrees; the angle from getAngle is
     * treated as radians here, and snap converts it back with toRadians.
     */
    public void setStartDistance(Point start){
        Line line = new Line(close, start);
        float atan = line.getAngle();
        startDistance = (float) Math.toDegrees(atan);
    }

    @Override
    public void transform(Matrix matrix) {
        close.transform(matrix);
    }

    @Override
    public void drawHint(Canvas canvas, float x, float y) {
        if(!set) {
            Point drawPoint = new Point(close.x, close.y);
            drawPoint.transform(Camera.getMatrix());
            // The focal point is mapped to screen space, and the hint line runs 1000 units either
            // side of it along its direction to (x, y).
            Line line = new Line(drawPoint, new Point(x, y));
            float turn = line.getAngle();
            // draw line through the focal point toward the cursor
            Point start = new Point((float)(drawPoint.x - 1000*Math.cos(turn)), (float)(drawPoint.y - 1000*Math.sin(turn)));
            Point end = new Point((float)(drawPoint.x + 1000*Math.cos(turn)), (float)(drawPoint.y + 1000*Math.sin(turn)));
            canvas.drawLine(start.x, start.y, end.x, end.y, this.cursorStroke);
        }
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Saved in canvas coordinates under the shared x1/y1 keys; load writes into the existing
        // point, replacing the constructor's default.
        json.put(JSON_X_1, close.x);
        json.put(JSON_Y_1, close.y);
        return json;
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        close.x = (float) json.getDouble(JSON_X_1);
        close.y = (float) json.getDouble(JSON_Y_1);
    }

}
