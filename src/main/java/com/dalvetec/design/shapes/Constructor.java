/*
 * Base type for interactive shape builders. Subclasses turn the touch callbacks into control
 * points and an APath, while this class holds the cached path, edit state, grabbed control and
 * undo history they share. getPath(true) feeds point sampling, simplification into a
 * PathConstructor and anchor lookup, and getJSON and fromJSON save a shape and rebuild it from its
 * getType tag.
 */
package com.dalvetec.design.shapes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Constructor {

    public static final int ANCHOR_LEFT = 0;
    public static final int ANCHOR_CENTER = 1;

    /**
     * Subclasses divide this by Camera.getGlobalZoom() to get a grab reach in canvas units.
     */
    public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE * 4;
    protected static final int MIN_DISTANCE = 20;

    public float downX, downY;

    /**
     * Copied by CircleConstructor.copy.
     */
    public int anchor = ANCHOR_LEFT;
    /**
     * False while a shape is first drawn; once it is true, gestures drag control points and
     * destroy keeps the path.
     */
    protected boolean edit = false;
    public boolean strict = false;

    /**
     * The control point being dragged; drawControls compares against it by identity to highlight
     * it.
     */
    public Point adjust = null;
    protected boolean removing;

    /**
     * Cached outline rebuilt by refreshPath and by subclass gestures, and the shape's own undo
     * history.
     */
    APath path = new APath();
    ActionManager corrections = new ActionManager();

    /**
     * Outside edit mode the cached path is emptied; the grab and removing state are always reset.
     */
    public void destroy() {
        if (!edit)
            path.rewind();
        adjust = null;
        removing = false;
    }

    public abstract void onShowPressed(float x, float y);
    public abstract void onDown(float x, float y);
    public abstract void onMove(float x, float y);
    public abstract void onUp();

    public APath getPath() {
        return getPath(true);
    }

    public abstract APath getPath(boolean transform);
    public abstract List<Point> getControlPoints();
    public abstract Constructor copy();
    public abstract boolean isRigid();
    public abstract int getType();
    public abstract void transform(Matrix matrix);

    /**
     * Contours with fewer than 9 points are replaced by 9 cut points; either way the caller gets a
     * new list.
     */
    public List<Point> getPoints() {
        APath path = getPath(true);
        List<Point> contour = path.getContourPoints();
        List<Point> temp;
        if (contour.size() < 9)
            temp = path.getCutPoints(9);
        else
            temp = contour;
        List<Point> copy = new ArrayList<>();
        for (int i = 0, size = temp.size(); i < size; i++) {
            copy.add(temp.get(i));
        }
        return copy;
    }

    public void drawControls(Canvas canvas) {
        drawControls(canvas, true);
    }

    /**
     * In edit mode with transform, each control is copied and mapped through Camera.globalMatrix,
     * so the live points are left unchanged.
     */
    public void drawControls(Canvas canvas, boolean transform) {
        Matrix globalMatrix = Camera.globalMatrix;
        for (Point p : getControlPoints()) {
            Point point;
            if (edit && transform) {
                point = new Point(p.x, p.y);
                point.transform(globalMatrix);
            } else {
                point = p;
            }
            RenderManager.drawControl(canvas, point.x, point.y, p == adjust, removing);
        }
    }

    public void edit(boolean value) {
        edit = value;
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * Simplifies the current outline with tolerance 1 into a new PathConstructor; this shape
     * itself is not changed.
     */
    public Constructor convert() {
        PathSimplifier simplifier = new PathSimplifier();
        APath path = getPath(true);
        APath _path = new APath();
        simplifier.simplify(path, _path, 1);
        Constructor con = new PathConstructor(_path);
        return con;
    }

    public Constructor detectShape() {
        return null;
    }

    public boolean isStrict() {
        return false;
    }

    public void finish() {

    }

    public void populateEditOptions(List<MenuOption> options) {

    }

    public void populateSettings(Activity activity, ViewGroup settingsContent) {

    }

    protected void refreshPath() {
        path.set(getPath());
    }

    protected abstract void populateJSON(JSONObject holder) throws JSONException;
    protected abstract void loadJSON(JSONObject holder) throws JSONException;

    public JSONObject getJSON() throws JSONException {
        JSONObject holder = new JSONObject();
        // The type goes in first, and the subclass then adds its data.
        holder.put(JSON_TYPE, getType());
        populateJSON(holder);
        return holder;
    }

    public static final String JSON_TYPE = "type";
    public static final String JSON_DATA = "data";
    public static final String JSON_ANGLE = "angle";

    /**
     * The type tag selects the subclass, loadJSON fills its points, and refreshPath rebuilds the
     * cached path, since the path itself is not saved.
     */
    public static Constructor fromJSON(JSONObject holder) throws JSONException {
        int type = holder.getInt(JSON_TYPE);
        Constructor constructor = ShapeManager.getConstructor(type);
        constructor.loadJSON(holder);
        constructor.refreshPath();
        return constructor;
    }

    /** Returns the path point farthest from the given position */
    public Point getAnchor(float x, float y) {
        // Because mdist starts at 0, null is returned when the path has no points or all of them
        // lie exactly at (x, y).
        Point anchor = null;
        float mdist = 0;

        List<Point> points = getPath().getPoints();
        for (Point p : points) {
            float dist = Line.dist(p.x, p.y, x, y);
            if (dist > mdist) {
                mdist = dist;
                anchor = p;
            }
        }

        return anchor;
    }

    public float calculateComplexity() {
        return 0;
    }

    /**
     * Counts come straight from this shape's ActionManager stacks.
     */
    public int numberOfUndos() {
        return corrections.undos.size();
    }

    public int numberOfRedos() {
        return corrections.redos.size();
    }

    public boolean hasUndos() {
        return !corrections.undosIsEmpty();
    }

    public boolean hasRedos() {
        return !corrections.redosIsEmpty();
    }

    public void undo() {
        corrections.undo();
    }

    public void redo() {
        corrections.redo();
    }
}
