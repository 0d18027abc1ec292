/*
 * Produces an ellipse outline, possibly rotated, from the two points and the angle held by the
 * inherited rectangle editor; only the outline, the copy and the type code differ from the parent.
 */
package com.dalvetec.design.shapes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;

public class EllipseConstructor extends RectangleConstructor {

    public APath getPath(boolean modify) {
        APath path = new APath();
        // Copies are used so that the rotation below does not move the editor's own points.
        Point a = new Point(editor.a.x, editor.a.y);
        Point b = new Point(editor.b.x, editor.b.y);
        float pivotX = 0;
        float pivotY = 0;
        // With anchor 0 the pivot is the midpoint; otherwise it stays at the origin. The same
        // pivot is used for both rotations, so the round trip cancels out.
        if (anchor == 0) {
            pivotX = (a.x + b.x)/2;
            pivotY = (a.y + b.y)/2;
        }
        Matrix rotate = new Matrix();
        // Rotating back by the angle lets the oval be built axis-aligned.
        rotate.setRotate(-editor.angle, pivotX, pivotY);
        a.transform(rotate);
        b.transform(rotate);
        if (anchor == 0) {
            float left = Math.min(a.x, b.x);
            float right = Math.max(a.x, b.x);
            float top = Math.min(a.y, b.y);
            float bottom = Math.max(a.y, b.y);

            path.addOval(new RectF(left, top, right, bottom), Path.Direction.CW);
        } else {
            // With a nonzero anchor, a is the centre and b sets the half-extents. Example:
            // a=(10,10) and b=(13,14) give the box 7..13 by 6..14.
            float halfW = Math.abs(a.x - b.x);
            float halfH = Math.abs(a.y - b.y);
            float left = a.x - halfW;
            float right = a.x + halfW;
            float top = a.y - halfH;
            float bottom = a.y + halfH;
            path.addOval(new RectF(left, top, right, bottom), Path.Direction.CW);
        }

        // Rotating forward puts the axis-aligned oval back at the editor's angle.
        rotate.setRotate(editor.angle, pivotX, pivotY);
        path.transform(rotate);

        return path;
    }

    public Constructor copy() {
        EllipseConstructor copy = new EllipseConstructor();
        copy.anchor = anchor;
        copy.editor = editor.copy();
        copy.path.set(getPath());
        copy.edit = edit;
        return copy;
    }

    @Override
    public int getType() {
        return 4;
    }

}
