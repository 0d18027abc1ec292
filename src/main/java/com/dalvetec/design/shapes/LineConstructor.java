/*
 * Draws and edits a straight segment between two endpoints a and b. In draw mode onDown puts both
 * endpoints at the touch, and onMove drags b while snapping its direction relative to the camera's
 * horizontal. In edit mode onShowPressed grabs the nearer endpoint, onMove drags it by incremental
 * deltas, and onUp records an undo step. anchor chooses whether the points are the segment's ends
 * or a is its midpoint.
 */
package com.dalvetec.design.shapes;

import android.graphics.Matrix;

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

public class LineConstructor extends Constructor {

    /**
     * getControlPoints returns these same objects, so moving them moves the line.
     */
    public Point a = new Point(0, 0);
	public Point b = new Point(0, 0);

    /**
     * Endpoint positions at the press, used by onUp to detect a change and to build the undo step.
     */
    Point startA = new Point(0, 0);
    Point startB = new Point(0, 0);

    public LineConstructor() {
	}

    public void onShowPressed(float x, float y) {
        destroy();
        if (edit) {
            float distA = UsefulMethods.dist(x, y, a.x, a.y);
            float distB = UsefulMethods.dist(x, y, b.x, b.y);
            // An endpoint is grabbed only within TOUCH_SIZE screen pixels, converted to world
            // units. When the two distances are equal, b is chosen.
            if (Math.min(distA, distB) < TOUCH_SIZE / Camera.getGlobalZoom()) {
                if (distA < distB) adjust = a;
                else adjust = b;
            }
            downX = x;
            downY = y;
            startA.set(a);
            startB.set(b);
        }
    }

	public void onDown(float x, float y) {
		// In edit mode a press does nothing, because grabbing happens in onShowPressed.
		if (!edit) {
			a.x = x;
			a.y = y;
			b.x = x;
			b.y = y;
		}
	}

	public void onMove(float x, float y) {
		if (edit) {
			// Deltas are taken from the previous event and downX/downY advance, so the endpoint
			// moves step by step.
			float dx = x-downX;
			float dy = y-downY;
			downX = x;
			downY = y;
			if (adjust != null) {
				adjust.x += dx;
				adjust.y += dy;
			}
		} else {
			b.x = x;
			b.y = y;
			//Snap the angle relative to the camera's horizontal
			float angle = (float)Math.atan2(b.y-a.y, b.x-a.x);
			// A very long horizontal line, mapped through the camera matrix, gives the world-space
			// angle of the screen's horizontal, so snapping follows a rotated view.
			Line ref = new Line(-100000, 0, 100000, 0);
			ref.transform(Camera.globalMatrix);
			// The stroke angle, taken relative to that horizontal, is snapped in degrees, and the
			// correction comes back in radians.
			float rotation = (float)Math.toRadians(Line.snapAngle((float) Math.toDegrees(angle-ref.getAngle()), 0.2f, 8, 0));
			// A zero correction leaves b exactly at the finger.
			if (rotation != 0) {
				float dist = Line.dist(a.x, a.y, b.x, b.y);
				// b is rotated around a by the correction, and the segment length is kept.
				b.x = (float)(a.x+Math.cos(angle+rotation)*dist);
				b.y = (float)(a.y+Math.sin(angle+rotation)*dist);
			}
		}
        path.set(getPath());
	}

    public void onUp() {
        // An undo step is recorded only if an endpoint actually moved.
        if(edit && (startA.x != a.x || startA.y != a.y || startB.x != b.x || startB.y != b.y)) {
            //add to action manager
            final float startAX = startA.x; final float startAY = startA.y; final float startBX = startB.x; final float startBY = startB.y;
            final float endAX = a.x; final float endAY = a.y; final float endBX = b.x; final float endBY = b.y;
            corrections.add(new ActionManager.Action(0) {
                @Override
                public void redo() {
                    a.set(endAX, endAY);
                    b.set(endBX, endBY);
                    path.set(getPath());
                    Main.handler.sendEmptyMessage(2);
                }

                @Override
                public void undo() {
                    a.set(startAX, startAY);
                    b.set(startBX, startBY);
                    path.set(getPath());
                    Main.handler.sendEmptyMessage(2);
                }

            });
        }
		// With strict set, the next gesture edits this line instead of drawing a new one.
		if (strict) edit = true;
		destroy();
	}

    public APath getPath(boolean modify) {
        APath path = new APath();
        if (anchor == 0) {
            path.moveTo(a.x, a.y);
            path.lineTo(b.x, b.y);
        } else {
            // With a nonzero anchor, a is the midpoint and the segment runs from b to 2a-b.
            // Example: a=(5,5) and b=(8,9) give a segment from (8,9) to (2,1).
            float dx = a.x - b.x;
            float dy = a.y - b.y;
            path.moveTo(a.x - dx, a.y - dy);
            path.lineTo(a.x + dx, a.y + dy);
        }
        return path;
    }

    public List<Point> getControlPoints() {
        List<Point> list = new ArrayList<Point>(2);
        list.add(a);
        list.add(b);
        return list;
    }

	public boolean isRigid() {
		return false; //can be stretched
	}

    public Constructor copy() {
        LineConstructor copy = new LineConstructor();
        copy.anchor = anchor;
        copy.a = new Point(a.x, a.y);
        copy.b = new Point(b.x, b.y);
        copy.path.set(getPath());
        copy.edit = edit;
        return copy;
    }

    public void transform(Matrix transform) {
        a.transform(transform);
        b.transform(transform);
        path.set(getPath());
    }

    @Override
    public List<Point> getPoints() {
        // For shape detection each contour edge gets extra samples at t=0.15, 0.5 and 0.85 before
        // its end point. Contour P,Q yields P, three samples, Q, and then Q again from the final
        // add.
        List<Point> points = getPath(true).getContourPoints();
        List<Point> detected = new ArrayList<Point>();
        Point last = null;
        for (Point point : points) {
            if (last != null) {
                Line line = new Line(last, point);
                Point q1 = line.getPointAtT(0.15f);
                Point mid = line.getPointAtT(0.5f);
                Point q3 = line.getPointAtT(0.85f);
                detected.add(q1);
                detected.add(mid);
                detected.add(q3);
            }
            detected.add(point);
            last = point;
        }
        detected.add(last);
        return detected;
    }

    public int getType() {
		return 1;
	}

    @Override
    protected void populateJSON(JSONObject object) throws JSONException {
        // Order is a.x, a.y, b.x, b.y, matching the indices loadJSON reads.
        JSONArray data = new JSONArray();
        data.put(a.x);
        data.put(a.y);
        data.put(b.x);
        data.put(b.y);
        object.put("data", data);
    }

    @Override
    protected void loadJSON(JSONObject object) throws JSONException {
        JSONArray data = object.getJSONArray("data");
        a.x = (float)data.getDouble(0);
        a.y = (float)data.getDouble(1);
        b.x = (float)data.getDouble(2);
        b.y = (float)data.getDouble(3);
    }

}
