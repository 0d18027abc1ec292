/*
 * Warps the outline of a wrapped constructor with a four-corner perspective mapping, and the user
 * edits that mapping by dragging corners. setConstructor must run first. It records the wrapped
 * path's bounding box as both the reference quad (initialA to initialD) and the live quad (a to
 * d). getPath and convert map the reference quad onto the live quad with Matrix.setPolyToPoly, so
 * moving one corner bends the whole shape. A drag runs onShowPressed (pick a corner and take
 * snapshots), then onMove (shift it), then onUp (record an undo step).
 */
package com.dalvetec.design.shapes;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistortConstructor extends Constructor {

    /**
     * Wrapped constructor whose path is warped; it is set by setConstructor or loadJSON, and
     * getPath, convert, copy and isClosed all dereference it.
     */
    protected Constructor constructor;
    /**
     * Reference quad in the order top-left, top-right, bottom-right, bottom-left of the wrapped
     * path's bounds; transform leaves these corners where they are.
     */
    Point initialA = new Point(0, 0);
    Point initialB = new Point(0, 0);
    Point initialC = new Point(0, 0);
    Point initialD = new Point(0, 0);

    /**
     * Live quad the user drags. Right after setConstructor it equals the reference quad, so the
     * warp starts as the identity.
     */
    Point a = new Point(0, 0);
    Point b = new Point(0, 0);
    Point c = new Point(0, 0);
    Point d = new Point(0, 0);

    /**
     * Corner positions at the press; onUp compares against them and captures them as the undo
     * state.
     */
    Point startA = new Point(0, 0);
    Point startB = new Point(0, 0);
    Point startC = new Point(0, 0);
    Point startD = new Point(0, 0);

    public void onShowPressed(float x, float y) {
        destroy();
        if (edit) {
            float distA = UsefulMethods.dist(x, y, a.x, a.y);
            float distB = UsefulMethods.dist(x, y, b.x, b.y);
            float distC = UsefulMethods.dist(x, y, c.x, c.y);
            float distD = UsefulMethods.dist(x, y, d.x, d.y);
            // Each corner's pressure field is reused as scratch space for its distance to the
            // touch, so the nearest corner can be picked below.
            a.pressure = distA;
            b.pressure = distB;
            c.pressure = distC;
            d.pressure = distD;
            Point min = a;
            if (b.pressure < min.pressure) min = b;
            if (c.pressure < min.pressure) min = c;
            if (d.pressure < min.pressure) min = d;
            downX = x;
            downY = y;
            startA.set(a);
            startB.set(b);
            startC.set(c);
            startD.set(d);
            // TOUCH_SIZE is a screen radius, and dividing by the zoom turns it into world units;
            // at zoom 2 the grab radius is half of TOUCH_SIZE.
            if (min.pressure < TOUCH_SIZE / Camera.getGlobalZoom()) {
                adjust = min;
            }
        }
    }

    /**
     * Corner selection and the drag origin are set in onShowPressed, so a plain press does nothing
     * here.
     */
    @Override
    public void onDown(float x, float y) {

    }

    public void onMove(float x, float y) {
        if (edit) {
            // Deltas come from the previous move event, not from the press, because downX/downY
            // advance each time; the grabbed corner follows the finger step by step.
            float dx = x-downX;
            float dy = y-downY;
            downX = x;
            downY = y;
            if (adjust != null) {
                adjust.x += dx;
                adjust.y += dy;
            }
        }
        // The path is rebuilt on every move, even when no corner is grabbed.
        path.set(getPath());
    }

    public void onUp() {
        // An undo step is recorded only when some corner actually moved, so a tap adds no empty
        // entry.
        if(edit && (
                startA.x != a.x || startA.y != a.y
                        || startB.x != b.x || startB.y != b.y
                        || startC.x != c.x || startC.y != c.y
                        || startD.x != d.x || startD.y != d.y
        )) {
            //add to action manager
            final float startAX = startA.x; final float startAY = startA.y;
            final float startBX = startB.x; final float startBY = startB.y;
            final float startCX = startC.x; final float startCY = startC.y;
            final float startDX = startD.x; final float startDY = startD.y;
            final float endAX = a.x; final float endAY = a.y;
            final float endBX = b.x; final float endBY = b.y;
            final float endCX = c.x; final float endCY = c.y;
            final float endDX = d.x; final float endDY = d.y;
            corrections.add(new ActionManager.Action(0) {
                @Override
                public void redo() {
                    a.set(endAX, endAY);
                    b.set(endBX, endBY);
                    c.set(endCX, endCY);
                    d.set(endDX, endDY);
                    path.set(getPath());
                    Main.handler.sendEmptyMessage(2);
                }

                @Override
                public void undo() {
                    a.set(startAX, startAY);
                    b.set(startBX, startBY);
                    c.set(startCX, startCY);
                    d.set(startDX, startDY);
                    path.set(getPath());
                    Main.handler.sendEmptyMessage(2);
                }
            });
        }
        destroy();
    }

    /**
     * Builds a fresh copy of the wrapped path and transforms it by the matrix that sends each
     * reference corner to its live corner. Example: with reference (0,0),(10,0),(10,20),(0,20) and
     * a moved to (2,0), the other three corners stay pinned and the top-left region is pulled
     * rightward.
     */
    public APath getPath(boolean modify) {
        APath path = new APath();
        path.set(constructor.getPath(modify));
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{
                initialA.x, initialA.y,
                initialB.x, initialB.y,
                initialC.x, initialC.y,
                initialD.x, initialD.y
        }, 0, new float[]{
                this.a.x, this.a.y,
                this.b.x, this.b.y,
                this.c.x, this.c.y,
                this.d.x, this.d.y
        }, 0, 4);
        path.transform(matrix);
        return path;
    }

    /**
     * Returns the live corner objects themselves, so moving them changes the warp.
     */
    public List<Point> getControlPoints() {
        List<Point> list = new ArrayList<Point>(2);
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
        return list;
    }

    public boolean isRigid() {
        return false;
    }

    public boolean isClosed() {
        return constructor.isClosed();
    }

    /**
     * Corners and the wrapped constructor are deep-copied, so later edits to the copy do not reach
     * this instance.
     */
    public Constructor copy() {
        DistortConstructor copy = new DistortConstructor();
        copy.anchor = anchor;
        copy.a = a.copy();
        copy.b = b.copy();
        copy.c = c.copy();
        copy.d = d.copy();
        copy.initialA = initialA.copy();
        copy.initialB = initialB.copy();
        copy.initialC = initialC.copy();
        copy.initialD = initialD.copy();
        copy.path.set(getPath());
        copy.constructor = constructor.copy();
        copy.edit = edit;
        return copy;
    }

    /**
     * Only the live quad moves. The reference quad stays fixed, so the transform is folded into
     * the warp matrix instead of into the wrapped path.
     */
    public void transform(Matrix transform) {
        a.transform(transform);
        b.transform(transform);
        c.transform(transform);
        d.transform(transform);
        path.set(getPath());
    }

    /**
     * Both quads are reset to the new path's bounds, which discards any earlier warp.
     */
    public void setConstructor(Constructor constructor) {
        this.constructor = constructor;
        APath path = constructor.getPath();
        RectF rectF = new RectF();
        path.computeBounds(rectF, false);
        a = new Point(rectF.left, rectF.top);
        b = new Point(rectF.right, rectF.top);
        c = new Point(rectF.right, rectF.bottom);
        d = new Point(rectF.left, rectF.bottom);
        initialA = a.copy();
        initialB = b.copy();
        initialC = c.copy();
        initialD = d.copy();
    }

    /**
     * Converts the wrapped constructor and applies the same corner-to-corner matrix that getPath
     * uses, so the result carries the warp itself.
     */
    public Constructor convert() {
        Constructor constructor = this.constructor.convert();
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{
                initialA.x, initialA.y,
                initialB.x, initialB.y,
                initialC.x, initialC.y,
                initialD.x, initialD.y
        }, 0, new float[]{
                this.a.x, this.a.y,
                this.b.x, this.b.y,
                this.c.x, this.c.y,
                this.d.x, this.d.y
        }, 0, 4);
        constructor.transform(matrix);
        return constructor;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    protected void populateJSON(JSONObject object) throws JSONException {
        object.put("constructor", constructor.getJSON());
        // Sixteen values in fixed order: x,y of the four reference corners, then x,y of the four
        // live corners; loadJSON reads them back by these indices.
        JSONArray data = new JSONArray();
        data.put(initialA.x);
        data.put(initialA.y);
        data.put(initialB.x);
        data.put(initialB.y);
        data.put(initialC.x);
        data.put(initialC.y);
        data.put(initialD.x);
        data.put(initialD.y);
        data.put(a.x);
        data.put(a.y);
        data.put(b.x);
        data.put(b.y);
        data.put(c.x);
        data.put(c.y);
        data.put(d.x);
        data.put(d.y);
        object.put("data", data);
    }

    @Override
    protected void loadJSON(JSONObject object) throws JSONException {
        // The values are written into the existing Point objects. A data array with fewer than
        // sixteen entries makes getDouble throw JSONException.
        constructor = Constructor.fromJSON(object.getJSONObject("constructor"));
        JSONArray data = object.getJSONArray("data");
        initialA.x = (float)data.getDouble(0);
        initialA.y = (float)data.getDouble(1);
        initialB.x = (float)data.getDouble(2);
        initialB.y = (float)data.getDouble(3);
        initialC.x = (float)data.getDouble(4);
        initialC.y = (float)data.getDouble(5);
        initialD.x = (float)data.getDouble(6);
        initialD.y = (float)data.getDouble(7);
        a.x = (float)data.getDouble(8);
        a.y = (float)data.getDouble(9);
        b.x = (float)data.getDouble(10);
        b.y = (float)data.getDouble(11);
        c.x = (float)data.getDouble(12);
        c.y = (float)data.getDouble(13);
        d.x = (float)data.getDouble(14);
        d.y = (float)data.getDouble(15);
    }

}
