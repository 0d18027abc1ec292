/*
 * Models mirror symmetry across the straight line through (x1,y1) and (x2,y2). getMatrices returns
 * the identity plus the reflection, and getClippingPlane tells which side of the line a point lies
 * on. transform maps both endpoints, so the base class's drag and tap handling can move and turn
 * the line. The midpoint and the direction from the first endpoint to the second anchor the move,
 * rotate and lock controls, and close and draw compute them from the same getters.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymLine extends Sym {

    /**
     * Endpoints in the same coordinates as the touches passed to close. draw maps them to screen
     * space through the camera matrices.
     */
    private float x1, y1, x2, y2;

    private float prevX2, prevY2;

    public SymLine(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public List<Matrix> getMatrices() {
        List<Matrix> m = new ArrayList<Matrix>(2);
        Matrix a = new Matrix();
        m.add(a);
        Matrix b = new Matrix();
        // Exact equality picks out axis-aligned lines, which need only a scale about a point on
        // the line.
        if(y1 == y2) {
            b.setScale(1f, -1f, x1, y1);//horizontal mirror
        } else if(x1 == x2) {
            b.setScale(-1f, 1f, x1, y1);//vertical mirror
        } else {
            // map points on one side of the line onto the other side
            float angle = Line.angle(x1, y1, x2, y2);
            Point p1v = new Point(x1, y1);
            Point p2v = new Point(x2, y2);
            Point p1w = new Point((float) (x2 + Math.cos(angle + Math.PI / 2) * 10000),
                    (float) (y2 + Math.sin(angle + Math.PI / 2) * 10000));
            Point p2w = new Point((float) (x2 + Math.cos(angle - Math.PI / 2) * 10000),
                    (float) (y2 + Math.sin(angle - Math.PI / 2) * 10000));
            Point p3w = new Point((float) (x1 + Math.cos(angle + Math.PI / 2) * 10000),
                    (float) (y1 + Math.sin(angle + Math.PI / 2) * 10000));
            Point p3x = new Point((float) (x1 + Math.cos(angle - Math.PI / 2) * 10000),
                    (float) (y1 + Math.sin(angle - Math.PI / 2) * 10000));
            float[] src = new float[]{
                    p1v.x, p1v.y, p2v.x, p2v.y, p1w.x, p1w.y, p3w.x, p3w.y
            };
            float[] dst = new float[]{
                    p1v.x, p1v.y, p2v.x, p2v.y, p2w.x, p2w.y, p3x.x, p3x.y
            };
            b.setPolyToPoly(src, 0, dst, 0, 4);
        }
        m.add(b);

        return m;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both endpoints are mapped to screen space through the global matrix and then the camera
        // matrix before drawing.
        float[] p = new float[] {x1, y1, x2, y2};
        Camera.globalMatrix.mapPoints(p);
        Camera.getMatrix().mapPoints(p);
        float x1 = p[0];
        float y1 = p[1];
        float x2 = p[2];
        float y2 = p[3];
        if(adjust) {
            canvas.drawLine(x1, y1, x2, y2, GuideLines.shadowPaint);
        }
        canvas.drawLine(x1, y1, x2, y2, GuideLines.paint);
        if(adjust) {
            Point center = getCenterPoint();
            center.transform(Camera.globalMatrix);
            center.transform(Camera.getMatrix());
            drawControl(canvas, moveDrawable, center.x, center.y, touchCase == MOVE ? true : false);

            Point rotate = getRotateControl();
            rotate.transform(Camera.globalMatrix);
            rotate.transform(Camera.getMatrix());
            drawControl(canvas, rotateDrawable, rotate.x, rotate.y, touchCase == ROTATE ? true : false);

            Point lock = getLockControl();
            lock.transform(Camera.globalMatrix);
            lock.transform(Camera.getMatrix());
            drawControl(canvas, lockDrawable, lock.x, lock.y, touchCase == LOCK ? true : false);
        }
    }

    @Override
    public void transform(Matrix m) {
        // Mapping both endpoints carries the line's position, length and direction through any
        // matrix.
        float[] p = new float[] { x1, y1, x2, y2 };
        m.mapPoints(p);
        x1 = p[0];
        y1 = p[1];
        x2 = p[2];
        y2 = p[3];
    }

    @Override
    public int close(float x, float y) {
        float range = getTouchSize();

        // When locked, the whole infinite line is the grab target, not just the segment between
        // the endpoints.
        if(!adjust) {
            //is touching the line
            if(y1 == y2) {
                return y < y1 + range && y > y1 - range ? MOVE : NONE;//horizontal line
            } else if(x1 == x2) {
                return x < x1 + range && x > x1 - range ? MOVE : NONE;//vertical line
            }

            // Example: for a line from (0,0) to (4,3) and a point at (3,4), a=4, b=3, c=3, d=4,
            // dist=25 and dot=24.
            float a = x2 - x1;
            float b = y2 - y1;
            float c = x - x1;
            float d = y - y1;

            float dist = (float) (Math.pow(a, 2) + Math.pow(b, 2));
            float dot = a * c + b * d;

            // perpendicular distance from the point to the line
            float distance = (float) Math.sqrt((float) (Math.pow(c, 2) + Math.pow(d, 2)) - Math.pow(dot, 2) / dist);
            return distance < range ? MOVE : NONE;
        } else {
            // While adjustable, only the three controls are hit targets, checked in the order
            // move, rotate, lock.
            Point center = getCenterPoint();
            Point rotate = getRotateControl();
            Point lock = getLockControl();
            if(Line.length(x, y, center.x, center.y) < range) {
                return MOVE;
            }
            if(Line.length(x, y, rotate.x, rotate.y) < range) {
                return ROTATE;
            }
            if(Line.length(x, y, lock.x, lock.y) < range) {
                return LOCK;
            }
        }
        return NONE;
    }

    @Override
    public Sym copy() {
        return new SymLine(x1, y1, x2, y2);
    }

    @Override
    public int getClippingPlane(float x, float y) {
        if(y1 == y2) {//horizontal line
            // Points strictly greater in y than the line get 0. Points on the line get 1, as do
            // those less in y.
            return y - y1 > 0 ? 0 : 1;
        } else if(x1 == x2) {
            return x - x1 > 0 ? 0 : 1;
        }

        Point center = getCenterPoint();
        // Compares the direction from the midpoint to the point with the line's angle plus 90° in
        // degrees. Within 90° of that direction gives side 0, otherwise side 1.
        double degree = Math.toDegrees(Line.angle(center.x, center.y, x, y));
        double difference = Line.getDifferenceAngle(degree, getAngle() + 90);
        if(Math.abs(difference) > 90) {
            return 1;
        }
        return 0;
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();
        data.put(x1);
        data.put(y1);
        data.put(x2);
        data.put(y2);
        // Type 1 matches getType. Only the four endpoint coordinates are saved.
        json.put("type", 1);
        json.put("data", data);
        return json;
    }

    /**
     * @return position of the lock control
     */
    public Point getLockControl() {
        Point center = getCenterPoint();
        // getAngle returns degrees, so the angle is converted back to radians for Line.project.
        // The lock control sits 3 touch sizes behind the midpoint, away from (x2,y2).
        float angle = (float) Math.toRadians(getAngle());
        Point lockPoint = Line.project(new Point(center.x, center.y), getTouchSize() * 3,
                (float)(angle + Math.PI));

        return lockPoint;
    }

    /**
     * @return position of the rotate control
     */
    public Point getRotateControl() {
        Point center = getCenterPoint();
        float angle = (float) Math.toRadians(getAngle());
        // Sits 4 touch sizes from the midpoint toward (x2,y2).
        Point lockPoint = Line.project(new Point(center.x, center.y), getTouchSize() * 4, angle);
        return lockPoint;
    }

    @Override
    public Point getCenterPoint() {
        return new Point(x1 + (x2 - x1) * 0.5f, y1 + (y2 - y1) * 0.5f);
    }

    @Override
    public float getAngle() {
        // The direction from (x1,y1) to (x2,y2), in degrees, as the base class's tap and drag
        // rotation expect.
        return (float)Math.toDegrees(Line.angle(x1, y1, x2, y2));
    }

    @Override
    public int getType() {
        return 1;
    }
}
