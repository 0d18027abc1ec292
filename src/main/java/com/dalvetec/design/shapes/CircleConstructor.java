/*
 * Models a circle as a center and a point on its rim. While drawing, onDown puts both points on
 * the touch and onMove drags the rim point, so the radius is the drag distance. In edit mode,
 * onShowPressed grabs the nearer point within reach, onMove either moves the whole circle (center
 * grabbed) or resizes it (rim grabbed), and onUp records an undoable change. getPath rebuilds the
 * outline from the two points after each change.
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
 * Defined by 2 points where the center is used as the origin and
 * their distance creates the radius.
 */
public class CircleConstructor extends Constructor {

    private float sweep = 1f;
    /** Center of the circle. Along with {@link #radiusPoint}, defines the radius */
    Point center = new Point(0, 0);
    /** Point on the outline of the circle. Along with {@link #center}, defines the radius */
    Point radiusPoint = new Point(0, 0);
    /** The center point before the circle has been altered.
     * Use this to create {@link com.dalvetec.infinitestudio.sketchbook.ActionManager.Action} */
    Point startCenter = new Point(0, 0);
    /** The radius point before the circle has been altered.
     * Use this to create {@link com.dalvetec.infinitestudio.sketchbook.ActionManager.Action} */
    Point startRadiusPoint = new Point(0, 0);

    public CircleConstructor() {
    }

    /**
     * Tag that getJSON writes and fromJSON uses to pick this class when loading.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void onShowPressed(float x, float y) {
        // Clears any previously grabbed point before the new gesture.
        destroy();

        if (edit) {
            float a = UsefulMethods.dist(x, y, center.x, center.y);
            float b = UsefulMethods.dist(x, y, radiusPoint.x, radiusPoint.y);

            // When the distances are equal, the rim point is chosen because a < b is false.
            float d = Math.min(a, b);
            if (d < TOUCH_SIZE / Camera.getGlobalZoom()) {
                if (a < b)
                    adjust = center;
                else
                    adjust = radiusPoint;
            }

            // Starts the drag and snapshots both points for onUp.
            this.downX = x;
            this.downY = y;
            startCenter.set(center);
            startRadiusPoint.set(radiusPoint);
        }
    }

    @Override
    public void onDown(float x, float y) {
        // A new circle starts with zero radius at the touch.
        if (!edit) {
            center.x = x;
            center.y = y;
            radiusPoint.x = x;
            radiusPoint.y = y;
        }
    }

    @Override
    public void onMove(float x, float y) {
        if (edit) {
            // With nothing grabbed, the drag is ignored and downX/downY stay where they were.
            if (adjust != null) {
                float dx = x - this.downX;
                float dy = y - this.downY;
                this.downX = x;
                this.downY = y;

                // Dragging the center moves both points, keeping the radius and the rim direction;
                // dragging the rim changes only the radius and direction.
                if (adjust == center) {
                    center.x += dx;
                    center.y += dy;
                    radiusPoint.x += dx;
                    radiusPoint.y += dy;
                } else {
                    adjust.x += dx;
                    adjust.y += dy;
                }
            }
        } else {
            // While drawing, the rim follows the finger's absolute position.
            radiusPoint.x = x;
            radiusPoint.y = y;
        }

        path.set(getPath());
    }

    @Override
    public void onUp() {
        if (edit) {
            // An action is recorded only when some coordinate changed.
            if (
                    startCenter.x != center.x || startCenter.y != center.y ||
                            startRadiusPoint.x != radiusPoint.x || startRadiusPoint.y != radiusPoint.y
            ) {

                // The values are copied into locals so that the action does not share the mutable
                // points.
                float fromX0 = startCenter.x;
                float fromY0 = startCenter.y;
                float fromX1 = startRadiusPoint.x;
                float fromY1 = startRadiusPoint.y;
                float xs0 = center.x;
                float ys0 = center.y;
                float xs1 = radiusPoint.x;
                float ys1 = radiusPoint.y;

                ActionManager.Action change = new ActionManager.Action(0) {
                    @Override
                    public void redo() {
                        center.set(xs0, ys0);
                        radiusPoint.set(xs1, ys1);
                        path.set(getPath());
                        Main.handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void undo() {
                        center.set(fromX0, fromY0);
                        radiusPoint.set(fromX1, fromY1);
                        path.set(getPath());
                        Main.handler.sendEmptyMessage(2);
                    }
                };

                corrections.add(change);
            }
        }
        // Strict shapes switch to edit mode after the first drag.
        if (strict) {
            edit = true;
        }
        // Runs after edit may have been set, so the path survives once the shape is editable.
        destroy();
    }

    @Override
    public APath getPath(boolean transform) {
        // The radius is the center-to-rim distance; e.g. center (0,0) and rim (3,4) give 5.
        Line line = new Line(center, radiusPoint);
        float radius = line.getLength();

        APath path = new APath();
        path.addCircle(center.x, center.y, radius, Path.Direction.CW);

        // Rotates about the center by the rim's angle, converted from radians. The outline is
        // unchanged, but its starting point turns with the rim.
        Matrix matrix = new Matrix();
        matrix.setRotate((float) Math.toDegrees(line.getAngle()), center.x, center.y);
        path.transform(matrix);

        return path;
    }

    @Override
    public List<Point> getControlPoints() {
        List<Point> controls = new ArrayList<>(2);
        controls.add(center);
        controls.add(radiusPoint);
        return controls;
    }

    /**
     * Also copies anchor. The points are new objects, so the copy is independent.
     */
    @Override
    public Constructor copy() {
        CircleConstructor copy = new CircleConstructor();
        copy.anchor = this.anchor;
        copy.center = new Point(center.x, center.y);
        copy.radiusPoint = new Point(radiusPoint.x, radiusPoint.y);
        copy.path.set(getPath());
        copy.edit = edit;
        return copy;
    }

    @Override
    public void transform(Matrix matrix) {
        center.transform(matrix);
        radiusPoint.transform(matrix);
        path.set(getPath());
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean isRigid() {
        return true;
    }

    /**
     * Saves four numbers, center x, y then rim x, y, which loadJSON reads back by the same
     * indices.
     */
    @Override
    protected void populateJSON(JSONObject holder) throws JSONException {
        JSONArray data = new JSONArray();
        data.put(center.x);
        data.put(center.y);
        data.put(radiusPoint.x);
        data.put(radiusPoint.y);
        holder.put(Constructor.JSON_DATA, data);
    }

    @Override
    protected void loadJSON(JSONObject holder) throws JSONException {
        JSONArray data = holder.getJSONArray(Constructor.JSON_DATA);
        center.x = (float) data.getDouble(0);
        center.y = (float) data.getDouble(1);
        radiusPoint.x = (float) data.getDouble(2);
        radiusPoint.y = (float) data.getDouble(3);
    }
}
