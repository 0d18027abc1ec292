package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

/**
 * Base of the in-canvas path editors. An editor is given a path with set(), takes the touches of
 * an edit gesture and hands back the edited path with getPath(). Touch coordinates are canvas
 * coordinates; draw() is called on a canvas in screen space.
 */
public abstract class PathEditor {

    /**
     * Grab radius on screen. Editors divide it by the global zoom to get canvas units.
     */
    public static float TOUCH_SIZE = GuideLines.TOUCH_SIZE;

    /**
     * The path given to set(). It is kept by reference, so editors treat it as the unedited source.
     */
    protected APath path;

    /**
     * The handle grabbed by the current gesture, or null.
     */
    public Point adjust;

    public PathEditor() {
    }

    public void set(APath path) {
        this.path = path;
    }

    /**
     * Ends the current gesture: the grabbed handle is released.
     */
    public void destroy() {
        adjust = null;
    }

    public void onShowPressed(float x, float y) {
    }

    public abstract void onDown(float x, float y);

    public abstract void onMove(float x, float y);

    public abstract void onUp();

    public abstract void draw(Canvas canvas);

    public abstract APath getPath(boolean apply);

    public void transform(Matrix matrix) {
        if (path != null)
            path.transform(matrix);
    }

    /**
     * A fresh editor of the same kind set on the same path. Editors with more state than the path
     * override this.
     */
    public PathEditor copy() {
        PathEditor editor;
        try {
            editor = getClass().newInstance();
        } catch (Exception e) {
            return null;
        }
        if (path != null)
            editor.set(path);
        return editor;
    }
}
