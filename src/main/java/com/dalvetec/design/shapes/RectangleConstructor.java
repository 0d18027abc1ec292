package com.dalvetec.design.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalvetec.design.editors.FrameEdit;
import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rectangle kept as the editor's two points and rotation angle. A drag draws it from corner to
 * corner (or, with the centre anchor, from the centre out); in edit mode the frame editor moves,
 * resizes, rotates and flips it.
 */
public class RectangleConstructor extends Constructor {

    public FrameEdit editor = new FrameEdit();

    public RectangleConstructor() {
        // The editor's own path is only its reference for copies, so an empty one is enough.
        editor.set(new APath());
    }

    /**
     * Sets the rectangle from two opposite corners, with no rotation.
     */
    public void setAB(int ax, int ay, int bx, int by) {
        editor.a.set(ax, ay);
        editor.b.set(bx, by);
        editor.angle = 0;
        path.set(getPath());
    }

    @Override
    public void onShowPressed(float x, float y) {
        destroy();
        if (edit) {
            editor.onShowPressed(x, y);
        }
    }

    @Override
    public void onDown(float x, float y) {
        downX = x;
        downY = y;
        if (!edit) {
            editor.a.set(x, y);
            editor.b.set(x, y);
            editor.angle = 0;
        }
    }

    @Override
    public void onMove(float x, float y) {
        if (edit) {
            editor.onMove(x, y);
        } else {
            editor.b.set(x, y);
        }
        path.set(getPath());
    }

    @Override
    public void onUp() {
        if (edit) {
            editor.onUp();
            final ActionManager.Action change = editor.getUndo();
            if (change != null) {
                // The editor's action restores its points; the path is rebuilt after it.
                corrections.add(new ActionManager.Action(0) {
                    @Override
                    public void redo() {
                        change.redo();
                        path.set(getPath());
                    }

                    @Override
                    public void undo() {
                        change.undo();
                        path.set(getPath());
                    }
                });
            }
        }
        if (strict) {
            edit = true;
        }
        destroy();
    }

    @Override
    public APath getPath(boolean modify) {
        APath path = new APath();
        Point a = new Point(editor.a.x, editor.a.y);
        Point b = new Point(editor.b.x, editor.b.y);
        float pivotX = 0;
        float pivotY = 0;
        if (anchor == ANCHOR_LEFT) {
            pivotX = (a.x + b.x) / 2;
            pivotY = (a.y + b.y) / 2;
        }
        // Built axis-aligned with the rotation taken out, then turned back about the same pivot.
        Matrix rotate = new Matrix();
        rotate.setRotate(-editor.angle, pivotX, pivotY);
        a.transform(rotate);
        b.transform(rotate);
        RectF rect;
        if (anchor == ANCHOR_LEFT) {
            rect = new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
        } else {
            // a is the centre and b a corner.
            float halfW = Math.abs(a.x - b.x);
            float halfH = Math.abs(a.y - b.y);
            rect = new RectF(a.x - halfW, a.y - halfH, a.x + halfW, a.y + halfH);
        }
        path.addRect(rect, Path.Direction.CW);
        rotate.setRotate(editor.angle, pivotX, pivotY);
        path.transform(rotate);
        return path;
    }

    @Override
    public List<Point> getControlPoints() {
        List<Point> list = new ArrayList<Point>(2);
        list.add(editor.a);
        list.add(editor.b);
        return list;
    }

    @Override
    public void drawControls(Canvas canvas, boolean transform) {
        if (edit) {
            editor.draw(canvas);
        } else {
            super.drawControls(canvas, transform);
        }
    }

    /**
     * A rectangle stays a rectangle; a perspective transform turns it into a distorted shape.
     */
    @Override
    public boolean isRigid() {
        return true;
    }

    @Override
    public Constructor copy() {
        RectangleConstructor copy = new RectangleConstructor();
        copy.anchor = anchor;
        copy.editor = editor.copy();
        copy.path.set(getPath());
        copy.edit = edit;
        return copy;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void transform(Matrix matrix) {
        editor.transform(matrix);
        path.set(getPath());
    }

    @Override
    protected void populateJSON(JSONObject holder) throws JSONException {
        JSONArray data = new JSONArray();
        data.put(editor.a.x);
        data.put(editor.a.y);
        data.put(editor.b.x);
        data.put(editor.b.y);
        holder.put(JSON_DATA, data);
        holder.put(JSON_ANGLE, (double) editor.angle);
    }

    @Override
    protected void loadJSON(JSONObject holder) throws JSONException {
        JSONArray data = holder.getJSONArray(JSON_DATA);
        editor.a.set((float) data.getDouble(0), (float) data.getDouble(1));
        editor.b.set((float) data.getDouble(2), (float) data.getDouble(3));
        editor.angle = (float) holder.getDouble(JSON_ANGLE);
    }
}
