/*
 * Distorts a path through a four-corner frame that the user drags. set fits the frame around the
 * path's points as the smallest-area box found at one-degree rotation steps, then keeps it twice:
 * the orig corners as the source quad and the current corners as the quad the user edits.
 * onShowPressed picks a handle, onMove moves corners by each drag increment, and updateControls
 * keeps the four edge handles at their edge midpoints. getMatrix maps the source quad to the
 * current one with a perspective mapping, and getPath applies that mapping to the stored path,
 * which itself stays unchanged.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DistortFrameEdit extends PathEditor {

    /**
     * Frame captured by set or resetOriginalFrame, serving as the source quad in getMatrix.
     */
    private Point origTopLeft = new Point();
    private Point origTopRight = new Point();
    private Point origBottomRight = new Point();
    private Point origBottomLeft = new Point();
    /**
     * Current corners form the destination quad; only these move during edits.
     */
    private Point topLeft = new Point();
    private Point topRight = new Point();
    private Point bottomRight = new Point();
    private Point bottomLeft = new Point();
    /**
     * Edge handles, recomputed as edge midpoints by updateControls; dragging one moves the two
     * corners of its edge.
     */
    private Point left = new Point();
    private Point top = new Point();
    private Point right = new Point();
    private Point bottom = new Point();
    /**
     * Never positioned or drawn; it only marks, through adjust, that the whole frame is being
     * dragged.
     */
    private Point move = new Point();

    /**
     * Last pointer position; onMove replaces it on each call, so its offsets are per-move
     * increments.
     */
    private float downX, downY;

    @Override
    public void set(APath path) {
        super.set(path);

        // An empty path leaves both frames where they were.
        if(path.isEmpty()) return;

        List<Point> points = path.getPoints();
        ShapeDetector.Point2D[] point2s = new ShapeDetector.Point2D[points.size()];
        for(int i = 0; i < point2s.length; i++) {
            Point point = points.get(i);
            point2s[i] = new ShapeDetector.Point2D(point.x, point.y);
        }
        ShapeDetector.GrahamScan grahamScan = new ShapeDetector.GrahamScan(point2s);
        Stack<ShapeDetector.Point2D> hull = grahamScan.hull;
        // Two or fewer hull points means the points lie on a line or coincide, so the frame falls
        // back to the axis-aligned bounds of all points.
        if(hull.size() <= 2) {
            RectF bounds = new RectF();
            boolean first = true;
            for(Point point : points) {
                if(first) {
                    first = false;
                    bounds.set(point.x, point.y, point.x, point.y);
                } else {
                    bounds.union(point.x, point.y);
                }
            }
            origTopLeft.set(bounds.left, bounds.top);
            origTopRight.set(bounds.right, bounds.top);
            origBottomRight.set(bounds.right, bounds.bottom);
            origBottomLeft.set(bounds.left, bounds.bottom);
            topLeft.set(origTopLeft);
            topRight.set(origTopRight);
            bottomRight.set(origBottomRight);
            bottomLeft.set(origBottomLeft);
            updateControls();
        } else {
            // The centre of rotation is the mean of the hull vertices.
            Point center = new Point();
            for(int i = 0; i < hull.size(); i++) {
                ShapeDetector.Point2D point2D = hull.get(i);
                if(i == 0) {
                    center.x = (float) point2D.x;
                    center.y = (float) point2D.y;
                } else {
                    center.x += (float) point2D.x;
                    center.y += (float) point2D.y;
                }
            }
            center.x /= (float) hull.size();
            center.y /= (float) hull.size();

            List<Point> pointsOnConvexHull = new ArrayList<>();
            for(ShapeDetector.Point2D point2s2 : hull) {
                pointsOnConvexHull.add(new Point((float) point2s2.x, (float) point2s2.y));
            }

            RectF bestRect = new RectF();
            bestRect.setEmpty();
            float bestArea = 0;
            float bestAngle = 0;
            // Tries every whole-degree rotation about the centre and keeps the one whose rotated
            // hull has the smallest axis-aligned bounds; ties keep the earlier angle. A square of
            // side s tilted 45 degrees has bounds area 2s² at 0 and s² at 45. Bounds repeat every
            // 90 degrees, so each orientation is visited four times.
            for(int i = 0; i < 360; i++) {
                float angle = i;
                Matrix matrix = new Matrix();
                matrix.setRotate(angle, center.x, center.y);
                RectF rect = new RectF();
                rect.setEmpty();
                boolean first = true;
                for(Point point2 : pointsOnConvexHull) {
                    Point point2copy = point2.copy();
                    point2copy.transform(matrix);
                    if(first) {
                        rect.set(point2copy.x, point2copy.y, point2copy.x, point2copy.y);
                    } else {
                        rect.union(point2copy.x, point2copy.y);
                    }
                    first = false;
                }
                float area = rect.width() * rect.height();
                boolean best = i == 0 || area < bestArea;
                if(best) {
                    bestRect.set(rect);
                    bestArea = area;
                    bestAngle = angle;
                }
            }

            // The best rectangle lies in the rotated frame; rotating its corners back by the same
            // angle about the centre gives a tilted box around the original points.
            origTopLeft.set(bestRect.left, bestRect.top);
            origTopRight.set(bestRect.right, bestRect.top);
            origBottomRight.set(bestRect.right, bestRect.bottom);
            origBottomLeft.set(bestRect.left, bestRect.bottom);

            Matrix matrix = new Matrix();
            matrix.setRotate(-bestAngle, center.x, center.y);
            origTopLeft.transform(matrix);
            origTopRight.transform(matrix);
            origBottomRight.transform(matrix);
            origBottomLeft.transform(matrix);

            // Current corners start equal to the source, so getMatrix is the identity until a
            // corner moves.
            topLeft.set(origTopLeft);
            topRight.set(origTopRight);
            bottomRight.set(origBottomRight);
            bottomLeft.set(origBottomLeft);
            updateControls();
        }
    }

    @Override
    public void onShowPressed(float x, float y) {
        // Grab selection happens here rather than in onDown, which does nothing.
        destroy();

        // a list of all control points
        List<Point> points = getPoints();

        // The threshold shrinks to each hit's distance, so the nearest handle within the
        // zoom-scaled touch size wins. If adjust is still null after the scan, it falls back to
        // move and the drag shifts the whole frame.
        float touchSize = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();

        for(Point point : points) {
            float _dist = UsefulMethods.dist(point.x, point.y, x, y);
            if(_dist < touchSize) {
                adjust = point;
                touchSize = _dist;
            }
        }

        downX = x;
        downY = y;

        if(adjust == null) {
            adjust = move;
        }
    }

    @Override
    public void onDown(float x, float y) {

    }

    @Override
    public void onMove(float x, float y) {
        // Offset since the previous event, so a move from (10,10) to (13,8) gives (3,-2).
        float xoffset = x - downX;
        float yoffset = y - downY;

        downX = x;
        downY = y;

        // Handles are compared by identity with the objects that getPoints hands out.
        if(adjust == move) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(xoffset, yoffset);
            this.transform(matrix);
        } else if(adjust != null) {
            if(adjust == topLeft) {
                topLeft.x += xoffset;
                topLeft.y += yoffset;
            } else if(adjust == topRight) {
                topRight.x += xoffset;
                topRight.y += yoffset;
            } else if(adjust == bottomRight) {
                bottomRight.x += xoffset;
                bottomRight.y += yoffset;
            } else if(adjust == bottomLeft) {
                bottomLeft.x += xoffset;
                bottomLeft.y += yoffset;
            } else if(adjust == left) {
                topLeft.x += xoffset;
                topLeft.y += yoffset;
                bottomLeft.x += xoffset;
                bottomLeft.y += yoffset;
            } else if(adjust == top) {
                topLeft.x += xoffset;
                topLeft.y += yoffset;
                topRight.x += xoffset;
                topRight.y += yoffset;
            } else if(adjust == right) {
                topRight.x += xoffset;
                topRight.y += yoffset;
                bottomRight.x += xoffset;
                bottomRight.y += yoffset;
            } else if(adjust == bottom) {
                bottomLeft.x += xoffset;
                bottomLeft.y += yoffset;
                bottomRight.x += xoffset;
                bottomRight.y += yoffset;
            }
            // Midpoints follow the moved corners so the next hit test and draw use them.
            updateControls();
        }
    }

    @Override
    public void onUp() {
        destroy();
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the current quad, mapped to the screen through the camera, in black at alpha 60 of
        // 255, then all eight handles with the dragged one marked.
        Matrix matrix = Camera.globalMatrix;

        List<Point> points = getPoints();

        // Despite their names these are copies of the current corners, so the stored points are
        // not moved into screen space.
        Point _origTopLeft = this.topLeft.copy();
        Point _origTopRight = this.topRight.copy();
        Point _origBottomRight = this.bottomRight.copy();
        Point _origBottomLeft = this.bottomLeft.copy();
        Point _top = this.top.copy();

        _origTopLeft.transform(matrix);
        _origTopRight.transform(matrix);
        _origBottomRight.transform(matrix);
        _origBottomLeft.transform(matrix);
        _top.transform(matrix);

        int alpha = Color.argb(60, 0, 0, 0);
        RenderManager.drawLine(canvas, _origTopLeft.x, _origTopLeft.y, _origTopRight.x, _origTopRight.y, alpha, 1.0f);
        RenderManager.drawLine(canvas, _origTopRight.x, _origTopRight.y, _origBottomRight.x, _origBottomRight.y, alpha, 1.0f);
        RenderManager.drawLine(canvas, _origBottomRight.x, _origBottomRight.y, _origBottomLeft.x, _origBottomLeft.y, alpha, 1.0f);
        RenderManager.drawLine(canvas, _origBottomLeft.x, _origBottomLeft.y, _origTopLeft.x, _origTopLeft.y, alpha, 1.0f);

        for(Point point : points) {
            Point _point = point.copy();
            _point.transform(matrix);
            RenderManager.drawControl(canvas, _point.x, _point.y, point == adjust, false);
        }
    }

    /**
     * The result always comes from the stored path through the full source-to-current mapping, so
     * repeated calls don't compound.
     */
    @Override
    public APath getPath(boolean last) {
        APath path = new APath();
        path.set(this.path);
        path.transform(getMatrix());
        return path;
    }

    /**
     * Builds a four-point perspective mapping that sends each source corner to the matching
     * current corner, which is the identity when the quads are equal. Calling updateControls first
     * keeps the edge handles in step.
     */
    public Matrix getMatrix() {
        updateControls();

        float[] src = new float[2 * 4];
        src[0] = origTopLeft.x;
        src[1] = origTopLeft.y;
        src[2] = origTopRight.x;
        src[3] = origTopRight.y;
        src[4] = origBottomRight.x;
        src[5] = origBottomRight.y;
        src[6] = origBottomLeft.x;
        src[7] = origBottomLeft.y;

        float[] dst = new float[2 * 4];
        dst[0] = topLeft.x;
        dst[1] = topLeft.y;
        dst[2] = topRight.x;
        dst[3] = topRight.y;
        dst[4] = bottomRight.x;
        dst[5] = bottomRight.y;
        dst[6] = bottomLeft.x;
        dst[7] = bottomLeft.y;

        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        return matrix;
    }

    /**
     * Returns the live handle objects, corners first and then edge midpoints; onShowPressed stores
     * one in adjust, and onMove and draw recognise it by identity.
     */
    private List<Point> getPoints() {
        updateControls();

        List<Point> points = new ArrayList<>(9);
        points.add(topLeft);
        points.add(topRight);
        points.add(bottomRight);
        points.add(bottomLeft);
        points.add(left);
        points.add(top);
        points.add(right);
        points.add(bottom);
        return points;
    }

    /**
     * Moves only the current corners, so the transform adds to the distortion relative to the
     * source frame; the edge handles catch up on the next updateControls.
     */
    @Override
    public void transform(Matrix matrix) {
        topLeft.transform(matrix);
        topRight.transform(matrix);
        bottomRight.transform(matrix);
        bottomLeft.transform(matrix);
    }

    /**
     * Each edge handle is placed at the midpoint of its edge.
     */
    private void updateControls() {

        Line leftLine = new Line(bottomLeft, topLeft);
        Line topLine = new Line(topLeft, topRight);
        Line rightLine = new Line(topRight, bottomRight);
        Line bottomLine = new Line(bottomRight, bottomLeft);

        left.set(leftLine.getCenter());
        top.set(topLine.getCenter());
        right.set(rightLine.getCenter());
        bottom.set(bottomLine.getCenter());
    }

    /**
     * set fits a fresh frame from the path, then both frames are overwritten so the copy
     * reproduces this editor's distortion exactly. Edge handles are recomputed on use, and the
     * grab state is not copied.
     */
    @Override
    public DistortFrameEdit copy() {
        DistortFrameEdit editor = new DistortFrameEdit();
        editor.set(path);
        editor.topLeft.set(topLeft);
        editor.topRight.set(topRight);
        editor.bottomRight.set(bottomRight);
        editor.bottomLeft.set(bottomLeft);
        editor.origTopLeft.set(origTopLeft);
        editor.origTopRight.set(origTopRight);
        editor.origBottomRight.set(origBottomRight);
        editor.origBottomLeft.set(origBottomLeft);
        return editor;
    }

    /**
     * Makes the current frame the new source, so getMatrix returns the identity until the corners
     * move again, and later distortion is measured from this frame.
     */
    public void resetOriginalFrame() {
        origTopLeft.set(topLeft);
        origTopRight.set(topRight);
        origBottomRight.set(bottomRight);
        origBottomLeft.set(bottomLeft);
    }
}
