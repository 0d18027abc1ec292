/*
 * An interactive editor for a path's bounding frame. set fits an oriented rectangle around the
 * path's points, and the user drags handles to move, rotate, resize or mirror it. getMatrix and
 * getPath turn the change into a transform from the fitted frame to the edited one. The whole
 * frame state is the two opposite corners a and b plus angle, and updateControls derives every
 * handle point from them, so it must run before handles are read. A gesture runs onShowPressed
 * (pick a handle, snapshot the state), then onMove calls that rebuild from that snapshot, then
 * onUp, which applies flips and leaves an undo action for getUndo.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FrameEdit extends PathEditor {

    /**
     * Corners of the frame as it stood when fitted by set or saved by resetOriginalFrame;
     * getMatrix maps these onto the current corners, so they are the reference for the whole edit.
     */
    private Point origTopLeft = new Point();
    private Point origTopRight = new Point();
    private Point origBottomRight = new Point();
    private Point origBottomLeft = new Point();

    /**
     * Two diagonally opposite corners of the frame in world coordinates; together with angle
     * (degrees, about their midpoint) they are the only frame state, and every handle below is
     * rebuilt from them.
     */
    public Point a = new Point();
    public Point b = new Point();
    public float angle;

    /**
     * Handle chosen when a press hits no other handle; it is never positioned and is only compared
     * by identity with adjust.
     */
    private Point move = new Point();
    /**
     * Handle points recomputed by updateControls on each call; onShowPressed stores one of these
     * objects in adjust and later code recognises the handle by reference, so they are updated in
     * place rather than replaced.
     */
    private Point topLeft = new Point();
    private Point topRight = new Point();
    private Point bottomRight = new Point();
    private Point bottomLeft = new Point();
    private Point left = new Point();
    private Point top = new Point();
    private Point right = new Point();
    private Point bottom = new Point();
    private Point rotate = new Point();
    private Point flipV = new Point();
    private Point flipH = new Point();
    private Point lock = new Point();

    /**
     * Frame and touch state captured in onShowPressed; onMove restores from these on each call, so
     * a drag applies its total offset from the press instead of accumulating per-event steps.
     * downAngle is the direction in degrees from the frame centre to the press point.
     */
    private Point downA = new Point();
    private Point downB = new Point();
    private float downAng;
    private float downX;
    private float downY;
    private float downAngle;
    private Point downAnchor;

    /**
     * Handle opposite the one being dragged, used as the fixed point for aspect-ratio snapping;
     * null for move, rotate and flip.
     */
    private Point anchor;

    /**
     * Height over width of the fitted frame; resizing snaps to it and draw highlights the frame as
     * it nears it.
     */
    private float lockRatio = 1f;

    /**
     * Scratch matrix shared by most methods; each use sets it fully before transforming, and
     * getMatrix hands out this same object.
     */
    private Matrix matrix = new Matrix();

    private Drawable rotateDrawable;
    private Drawable flipVDrawable;
    private Drawable flipHDrawable;
    private Drawable lockDrawable;
    private Drawable unlockDrawable;

    /**
     * Action built by onUp for the last gesture that changed the frame, held until getUndo
     * collects it.
     */
    private ActionManager.Action undo;

    /**
     * Loads the five handle icons, gives each square bounds of TOUCH_SIZE centred on the origin so
     * it can be drawn around a handle position, and tints it white with SRC_IN so only its shape
     * keeps alpha.
     */
    public FrameEdit() {
        if (rotateDrawable == null) {
            int s = (int)(GuideLines.TOUCH_SIZE/2);
            rotateDrawable = Main.res.getDrawable(R.drawable.rotate_90_cw);
            rotateDrawable.setBounds(-s, -s, s, s);
            rotateDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        if (flipVDrawable == null) {
            int s = (int)(GuideLines.TOUCH_SIZE/2);
            flipVDrawable = Main.res.getDrawable(R.drawable.flip_vertical_thin);
            flipVDrawable.setBounds(-s, -s, s, s);
            flipVDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        if (flipHDrawable == null) {
            int s = (int)(GuideLines.TOUCH_SIZE/2);
            flipHDrawable = Main.res.getDrawable(R.drawable.flip_horizontal_thin);
            flipHDrawable.setBounds(-s, -s, s, s);
            flipHDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        if (lockDrawable == null) {
            int s = (int)(GuideLines.TOUCH_SIZE/2);
            lockDrawable = Main.res.getDrawable(R.drawable.lock);
            lockDrawable.setBounds(-s, -s, s, s);
            lockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        if (unlockDrawable == null) {
            int s = (int)(GuideLines.TOUCH_SIZE/2);
            unlockDrawable = Main.res.getDrawable(R.drawable.lock_outline);
            unlockDrawable.setBounds(-s, -s, s, s);
            unlockDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Passes the path to PathEditor, then fits the frame around the path's points.
     */
    public void set(APath p) {
        super.set(p);
        set(p.getPoints());
    }

    /**
     * Fits the frame around the points: an axis-aligned box when the hull has fewer than three
     * points, otherwise the minimum-area box over whole-degree rotations. An empty list returns at
     * once and leaves the frame unchanged.
     */
    public void set(List<Point> points) {
        if (points.isEmpty())
            return;
        ShapeDetector.Point2D[] points2D = new ShapeDetector.Point2D[points.size()];
        for (int i = 0; i < points2D.length; i++) {
            Point pt = points.get(i);
            points2D[i] = new ShapeDetector.Point2D(pt.x, pt.y);
        }
        // Only the convex hull matters for a bounding box, so the rotation search below loops over
        // its vertices instead of every point.
        ShapeDetector.GrahamScan scan = new ShapeDetector.GrahamScan(points2D);
        Stack<ShapeDetector.Point2D> hull = scan.hull;
        if(hull.size() <= 2) {
            //if there are less than 3 points, fit a simple bounding frame
            boolean first = true;
            RectF bounds = new RectF();
            for(Point pt : points) {
                // The box starts at the first point because RectF.union(x, y) only widens an
                // existing rect; starting from an empty (0,0,0,0) rect would pull the origin into
                // the box.
                if(first) {
                    bounds.set(pt.x, pt.y, pt.x, pt.y);
                    first = false;
                } else {
                    bounds.union(pt.x, pt.y);
                }
            }
            origTopLeft.set(bounds.left, bounds.top);
            origTopRight.set(bounds.right, bounds.top);
            origBottomRight.set(bounds.right, bounds.bottom);
            origBottomLeft.set(bounds.left, bounds.bottom);
            a.set(origTopLeft);
            b.set(origBottomRight);
            angle = 0;
            // Points all on one horizontal line have zero height and keep the previous lockRatio;
            // for points (0,0) and (40,10) the ratio becomes 10 / 40 = 0.25.
            if(bounds.height() > 0)
                lockRatio = bounds.height() / bounds.width();
            updateControls();
            return;
        }
        // Mean of the hull vertices, used as the pivot for every trial rotation and again to
        // rotate the winning box back.
        Point center = new Point();
        for(int i = 0; i < hull.size(); i++) {
            ShapeDetector.Point2D pt2D = hull.get(i);
            if(i == 0) {
                center.x = (float)pt2D.x;
                center.y = (float)pt2D.y;
            } else {
                center.x += (float)pt2D.x;
                center.y += (float)pt2D.y;
            }
        }
        center.x /= hull.size();
        center.y /= hull.size();

        List<Point> convexHull = new ArrayList<>();
        for(ShapeDetector.Point2D pt2D : hull) {
            convexHull.add(new Point((float)pt2D.x, (float)pt2D.y));
        }

        //if there are more points, fit an oriented bounding box of minimal area
        RectF bestRect = new RectF();
        bestRect.setEmpty();
        float bestArea = 0;
        float bestAngle = 0;

        // One-degree steps over a full turn. For points forming an axis-aligned 10 by 20
        // rectangle, angle 0 gives area 200; 90, 180 and 270 tie at 200, but the strict less-than
        // keeps 0, so the fitted angle is 0.
        int steps = 360;

        //brute force loop to iterate through all rotations of the frame
        for(int i = 0; i < steps; i++) {
            float angle = i;

            //rotate around our computed center point
            matrix.setRotate(angle, center.x, center.y);

            //compute bounding box while rotated
            RectF rect = new RectF();
            rect.setEmpty();
            boolean firstPoint = true;
            for(Point pt : convexHull) {
                Point pt2 = pt.copy();
                pt2.transform(matrix);
                // Same seeding as the small case, so the origin never enters a trial box.
                if(firstPoint) {
                    rect.set(pt2.x, pt2.y, pt2.x, pt2.y);
                } else {
                    rect.union(pt2.x, pt2.y);
                }
                firstPoint = false;
            }

            float area = rect.width() * rect.height();
            if(i == 0 || area < bestArea) {
                bestArea = area;
                bestRect.set(rect);
                bestAngle = angle;
            }
        }

        // The winning box lies in rotated space; its top-left and bottom-right are rotated back by
        // -bestAngle into world space, and angle records that the frame's axes sit at -bestAngle
        // to the world.
        a.set(bestRect.left, bestRect.top);
        b.set(bestRect.right, bestRect.bottom);
        matrix.setRotate(-bestAngle, center.x, center.y);
        a.transform(matrix);
        b.transform(matrix);
        angle = -bestAngle;
        if(bestRect.height() > 0)
            lockRatio = bestRect.height() / bestRect.width();
        updateControls();

        // The original corners are copied only after updateControls, because the corner points are
        // derived from a, b and angle there.
        origTopLeft.set(topLeft);
        origTopRight.set(topRight);
        origBottomRight.set(bottomRight);
        origBottomLeft.set(bottomLeft);
    }

    public void onDown(float f, float f1) {

    }

    /**
     * Starts a gesture: picks the nearest handle within the touch radius, records the frame and
     * touch state that onMove rebuilds from, and chooses the anchor for ratio snapping.
     */
    public void onShowPressed(float lastTouchX, float lastTouchY) {
        destroy();
        List<Point> points = getPoints();

        // The touch radius is converted to world units by dividing by zoom, so the hit area keeps
        // its size on screen; each closer handle shrinks the radius, so the nearest one wins.
        float closestDist = GuideLines.TOUCH_SIZE/Camera.getGlobalZoom();

        for (Point closePoint : points) {
            float dist = UsefulMethods.dist(closePoint.x, closePoint.y, lastTouchX, lastTouchY);
            if (dist < closestDist) {
                adjust = closePoint;
                closestDist = dist;
            }
        }

        downA.set(a);
        downB.set(b);
        downAng = angle;

        float centX = (a.x + b.x) * 0.5f;
        float centY = (a.y + b.y) * 0.5f;
        downX = lastTouchX;
        downY = lastTouchY;
        downAngle = (float) Math.toDegrees(Math.atan2(lastTouchY - centY, lastTouchX - centX));

        // A press that picked no handle drags the whole frame.
        if (adjust == null)
            adjust = move;


        // Only corner and edge handles get an opposite anchor. Move, rotate and flip get none.
        anchor = null;
        if (adjust == topLeft) {
            anchor = bottomRight;
        } else if (adjust == topRight) {
            anchor = bottomLeft;
        } else if (adjust == bottomRight) {
            anchor = topLeft;
        } else if (adjust == bottomLeft) {
            anchor = topRight;
        } else if (adjust == left) {
            anchor = right;
        } else if (adjust == top) {
            anchor = bottom;
        } else if (adjust == right) {
            anchor = left;
        } else if (adjust == bottom) {
            anchor = top;
        }

        if (anchor != null)
            downAnchor = anchor.copy();

    }

    /**
     * Rebuilds the frame from the press snapshot plus the total drag. Resizing works in the
     * frame's own unrotated axes: the drag vector and corners are rotated by -angle, the edges
     * touched by the handle are shifted, and the new diagonal is rotated back by angle about the
     * old centre.
     */
    public void onMove(float lastTouchX, float lastTouchY) {
        a.set(downA);
        b.set(downB);
        angle = downAng;
        // Refreshes the handle points to the snapshot state, since the branches below read them
        // and the anchor refers to one of them.
        updateControls();

        float centX = (a.x + b.x) / 2f;
        float centY = (a.y + b.y) / 2f;

        float dX = lastTouchX - downX;
        float dY = lastTouchY - downY;

        float deg = (float) Math.toDegrees(Math.atan2(lastTouchY - centY, lastTouchX - centX));

        if (adjust == move) {
            a.x += dX;
            a.y += dY;
            b.x += dX;
            b.y += dY;
        } else if (adjust == rotate) {
            // Rotates by the change in direction from the centre to the finger since the press;
            // transform moves a and b and also adds this rotation to angle.
            matrix.setRotate(Line.getDifferenceAngle(downAngle, deg), centX, centY);
            transform(matrix);
        } else if (adjust != null) {
            // Expresses the drag in the frame's axes; with angle 90 a screen drag of (0, 10)
            // becomes about (10, 0), which widens the frame.
            Point dXY = new Point(dX, dY);
            matrix.setRotate(-angle);
            dXY.transform(matrix);
            dX = dXY.x;
            dY = dXY.y;

            // Unrotates the corner handles in place about the centre; the updateControls call at
            // the end of this branch rebuilds them.
            matrix.setRotate(-angle, centX, centY);
            topLeft.transform(matrix);
            topRight.transform(matrix);
            bottomRight.transform(matrix);
            bottomLeft.transform(matrix);

            // Local copies receive the edits, so the unrotated handles stay available as the
            // source side of the mapping below.
            Point topLeft = this.topLeft.copy();
            Point topRight = this.topRight.copy();
            Point bottomRight = this.bottomRight.copy();
            Point bottomLeft = this.bottomLeft.copy();

            // A corner moves both its vertical and horizontal edge, while an edge handle moves
            // only its own edge; dragging right with dX = 5 widens just the right side by 5.
            if (adjust == this.topLeft) {
                topLeft.x += dX;
                bottomLeft.x += dX;
                topLeft.y += dY;
                topRight.y += dY;
            } else if (adjust == this.topRight) {
                topRight.x += dX;
                bottomRight.x += dX;
                topRight.y += dY;
                topLeft.y += dY;
            } else if (adjust == this.bottomRight) {
                topRight.x += dX;
                bottomRight.x += dX;
                bottomRight.y += dY;
                bottomLeft.y += dY;
            } else if (adjust == this.bottomLeft) {
                topLeft.x += dX;
                bottomLeft.x += dX;
                bottomLeft.y += dY;
                bottomRight.y += dY;
            } else if (adjust == this.left) {
                topLeft.x += dX;
                bottomLeft.x += dX;
            } else if (adjust == this.top) {
                topLeft.y += dY;
                topRight.y += dY;
            } else if (adjust == this.right) {
                topRight.x += dX;
                bottomRight.x += dX;
            } else if (adjust == this.bottom) {
                bottomLeft.y += dY;
                bottomRight.y += dY;
            }

            // Maps the unrotated corners onto the edited ones; both are axis-aligned, so this is a
            // scale plus translation, and mapping topLeft and bottomRight gives the new diagonal.
            matrix.setPolyToPoly(new float[]{this.topLeft.x, this.topLeft.y,
                    this.topRight.x, this.topRight.y,
                    this.bottomRight.x, this.bottomRight.y,
                    this.bottomLeft.x, this.bottomLeft.y}, 0,
                    new float[]{topLeft.x, topLeft.y,
                            topRight.x, topRight.y,
                            bottomRight.x, bottomRight.y,
                            bottomLeft.x, bottomLeft.y}, 0, 4);

            Point s = this.topLeft.copy();
            Point e = this.bottomRight.copy();

            s.transform(matrix);
            e.transform(matrix);

            // Rotates back about the pre-edit centre; because unrotating and rotating use the same
            // pivot, the edges that were not dragged stay where they were on screen.
            matrix.setRotate(angle, centX, centY);
            s.transform(matrix);
            e.transform(matrix);

            a.set(s);
            b.set(e);

            updateControls();
        }

        //snap to 45 degree increments
        if (adjust == rotate) {
            // The snapped value is applied as an extra rotation about the centre through
            // transform, which also adds it to angle.
            float a = Line.snapAngle(angle, 0.2f, 8, 0);
            matrix.setRotate(a, centX, centY);
            transform(matrix);
        }

        //snap to the original aspect ratio
        if (adjust != null && adjust != rotate && anchor != null) {
            // Width and height are measured between the edge-midpoint handles, so they hold at any
            // frame angle.
            float currWidth = Line.dist(left.x, left.y, right.x, right.y);
            float currHeight = Line.dist(top.x, top.y, bottom.x, bottom.y);

            float ratio = 0;
            if (currHeight > 0)
                ratio = currHeight / currWidth;

            // Snapping engages when the ratio is within 0.025 of lockRatio (v * 4 below 0.1). With
            // lockRatio 0.5 and a 100 by 51 frame, v is 0.01, so the width is scaled by (51 / 0.5)
            // / 100 = 1.02 to 102, giving exactly 0.5.
            float v = Math.abs(ratio - lockRatio);

            float threshold = 0.1f;
            // This local a shadows the field a, so the corners are reached as this.a and this.b
            // below.
            float a = v * 4;
            if (a < threshold) {
                float w = currHeight / lockRatio;
                float x = w / currWidth;

                // Scales only along the frame's own x axis: the frame is turned flat about the
                // anchor, x is scaled about the anchor, and then it is turned back, so the anchor
                // stays fixed.
                matrix.setRotate(-angle, anchor.x, anchor.y);
                matrix.postScale(x, 1, anchor.x, anchor.y);
                matrix.postRotate(angle, anchor.x, anchor.y);
                this.a.transform(matrix);
                this.b.transform(matrix);
                updateControls();
            }
        }

    }

    /**
     * Ends a gesture: a release on a flip handle mirrors the frame, and any change from the press
     * snapshot, flips included, becomes an undo action.
     */
    public void onUp() {
        if (adjust == flipH) {
            flipHorizontal();
        } else if (adjust == flipV) {
            flipVertical();
        }

        if (downA.x != a.x || downA.y != a.y
                || downB.x != b.x || downB.y != b.y || downAng != angle) {
            // The values are copied into finals so the action keeps this gesture's two states even
            // after a, b and angle change later.
            final float fromAX = downA.x;
            final float fromAY = downA.y;
            final float fromBX = downB.x;
            final float fromBY = downB.y;
            final float fromAng = downAng;
            final float toAX = a.x;
            final float toAY = a.y;
            final float toBX = b.x;
            final float toBY = b.y;
            final float toAng = angle;
            // Both directions restore a, b and angle, rebuild the handles and post message 2 on
            // Main.handler.
            undo = new ActionManager.Action(0) {
                public void redo() {
                    FrameEdit.this.a.set(toAX, toAY);
                    FrameEdit.this.b.set(toBX, toBY);
                    FrameEdit.this.angle = toAng;
                    updateControls();
                    Main.handler.sendEmptyMessage(2);
                }

                public void undo() {
                    FrameEdit.this.a.set(fromAX, fromAY);
                    FrameEdit.this.b.set(fromBX, fromBY);
                    FrameEdit.this.angle = fromAng;
                    updateControls();
                    Main.handler.sendEmptyMessage(2);
                }
            };
        }

        destroy();
    }

    /**
     * Draws in screen space, with every point mapped through the camera matrix. While rotating it
     * shows a dial of dots; otherwise it draws the frame outline, the ratio diagonals and the
     * handle icons.
     */
    public void draw(Canvas c) {
        Matrix camera = Camera.globalMatrix;

        List<Point> points = getPoints();

        // Unrotates the top and bottom edge midpoints to find which is upper in the frame's axes;
        // a vertical flip swaps them, and the connector line runs from whichever is nearer the
        // rotate handle.
        Point t = this.top.copy();
        Point b = this.bottom.copy();

        matrix.setRotate(-angle, (t.x + b.x) * 0.5f, (t.y + b.y) * 0.5f);
        t.transform(matrix);
        b.transform(matrix);

        Point tl = topLeft.copy();
        Point tr = topRight.copy();
        Point br = bottomRight.copy();
        Point bl = bottomLeft.copy();
        Point rt = (b.y < t.y ? bottom : top).copy();
        Point ro = rotate.copy();

        tl.transform(camera);
        tr.transform(camera);
        br.transform(camera);
        bl.transform(camera);
        rt.transform(camera);
        ro.transform(camera);

        //draw editor guidelines
        if (adjust == rotate) {
            float x = (tl.x + br.x) * 0.5f;
            float y = (tl.y + br.y) * 0.5f;

            // Camera rotation is subtracted so the current angle is in world terms, then added
            // back when the dots are placed on screen.
            float rot = Camera.getRotationInDegrees();

            float currAngle = (float) Math.toDegrees(Line.angle(x, y, ro.x, ro.y)) - rot;
            float r = Line.dist(x, y, ro.x, ro.y);

            // 64 dots, 5.625 degrees apart; dot size and blue tint peak toward the rotate handle's
            // direction as (1 - diff / 180)^4, so a dot 90 degrees away gets 0.5^4 = 0.0625.
            int steps = 64;
            for (int i = 0; i < steps; i++) {
                float myAngle = (i / (float) steps) * 360;
                float angleDist = Line.getDifferenceAngle(currAngle, myAngle);
                float a = 1 - Math.abs((angleDist / 180));
                a = (float) Math.pow(a, 4);

                int color = ColorUtils.interpolate(0xFF888888, Colors.HOLO_BLUE, a);

                //halfway dot
                if (myAngle % 15 == 0)
                    a += 0.5f;

                // i * 5.625 is a multiple of 15 only when i is a multiple of 8, so the 0.5 boost
                // lands on the eight dots at multiples of 45 degrees; each dot sits on the circle
                // through the rotate handle.
                float rad = (float) Math.toRadians(myAngle + rot);
                float xx = (float) (x + Math.cos(rad) * r);
                float yy = (float) (y + r * Math.sin(rad));
                RenderManager.drawPoint(c, xx, yy, color, 0.1f + a * 0.9f);

            }
        } else {
            // Guide colour moves from translucent black toward the highlight colour as the ratio
            // nears lockRatio: a = 1 - 4v is positive within 0.25, so v = 0.1 gives a = 0.6 and
            // diagonals at alpha 153.
            float currWidth = Line.dist(left.x, left.y, right.x, right.y);
            float currHeight = Line.dist(top.x, top.y, bottom.x, bottom.y);

            float ratio = 0;
            if (currWidth > 0)
                ratio = currHeight / currWidth;

            float v = Math.abs(ratio - lockRatio);
            float a = 1 - (v * 4);

            int color = 0x3C000000;
            if (a > 0)
                color = ColorUtils.interpolate(0x3C000000, ThemeManager.getHighlightColor(), a);

            RenderManager.drawLine(c, tl.x, tl.y, tr.x, tr.y, color, 1f);
            RenderManager.drawLine(c, tr.x, tr.y, br.x, br.y, color, 1f);
            RenderManager.drawLine(c, br.x, br.y, bl.x, bl.y, color, 1f);
            RenderManager.drawLine(c, bl.x, bl.y, tl.x, tl.y, color, 1f);
            RenderManager.drawLine(c, rt.x, rt.y, ro.x, ro.y, color, 1f);

            //diagonals, show cancellation of ratio
            if (a > 0) {
                int ca = ColorUtils.getTransparentColor(color, (int) (a * 255));
                RenderManager.drawLine(c, tl.x, tl.y, br.x, br.y, ca, 1f);
                RenderManager.drawLine(c, tr.x, tr.y, bl.x, bl.y, ca, 1f);
            }

            //draw control points
            for (Point ctrl : points) {
                Point p = ctrl.copy();
                p.transform(camera);

                if (ctrl == rotate) {
                    RenderManager.drawControl(c, p.x, p.y, ctrl == adjust, rotateDrawable);
                } else if (ctrl == flipH) {
                    // Flip icons turn with the frame; under a mirrored camera the angle is negated
                    // so the icon still lines up on screen.
                    float ang = angle;
                    if (Camera.isGlobalFlipped())
                        ang = -angle;
                    RenderManager.drawControl(c, p.x, p.y, ctrl == adjust, flipHDrawable, ang);
                } else if (ctrl == flipV) {
                    float ang = angle;
                    if (Camera.isGlobalFlipped())
                        ang = -angle;
                    RenderManager.drawControl(c, p.x, p.y, ctrl == adjust, flipVDrawable, ang);
                } else if (ctrl == lock) {

                    RenderManager.drawControl(c, p.x, p.y, ctrl == adjust, lockDrawable);
                } else {
                    RenderManager.drawControl(c, p.x, p.y, ctrl == adjust, false);
                }
            }
        }
    }

    /**
     * Copies the editor's path and applies the frame transform to the copy, leaving path itself as
     * it was.
     */
    public APath getPath(boolean addToActionManager) {
        APath np = new APath();
        np.set(path);
        np.transform(getMatrix());
        return np;
    }

    /**
     * Maps the four original corners onto the current ones. This covers translation, rotation,
     * resizing and mirroring from flips, and gives identity right after set or resetOriginalFrame.
     * The returned object is the shared matrix field, which the next use of matrix overwrites.
     */
    public Matrix getMatrix() {
        updateControls();

        matrix.setPolyToPoly(new float[]{origTopLeft.x, origTopLeft.y,
                origTopRight.x, origTopRight.y,
                origBottomRight.x, origBottomRight.y,
                origBottomLeft.x, origBottomLeft.y}, 0,
                new float[]{this.topLeft.x, this.topLeft.y,
                        this.topRight.x, this.topRight.y,
                        this.bottomRight.x, this.bottomRight.y,
                        this.bottomLeft.x, this.bottomLeft.y}, 0, 4);
        return matrix;
    }

    /**
     * Rebuilds the frame by applying m to the original top-left and bottom-right diagonal starting
     * at angle 0, so angle afterwards is the rotation that transform reads from m.
     */
    public void setMatrix(Matrix m) {
        matrix.set(m);

        a.set(origTopLeft);
        b.set(origBottomRight);
        angle = 0;
        transform(m);
        updateControls();
    }

    /**
     * Refreshes the handles, then lists the live handle objects that hit testing and drawing walk;
     * on equal distance the earlier entry wins the hit test.
     */
    private List<Point> getPoints() {
        updateControls();
        List<Point> points = new ArrayList<Point>(9);
        points.add(topLeft);
        points.add(topRight);
        points.add(bottomRight);
        points.add(bottomLeft);
        points.add(left);
        points.add(top);
        points.add(right);
        points.add(bottom);
        points.add(rotate);
        points.add(flipV);
        points.add(flipH);
        return points;
    }

    /**
     * Applies m to the two corners and adds the rotation that m introduces to angle.
     */
    public void transform(Matrix m) {

        a.transform(m);
        b.transform(m);

        //transform a horizontal axis to measure the added rotation
        Point s = new Point(-10000f, 0);
        Point e = new Point(10000f, 0);
        s.transform(m);
        e.transform(m);

        Line axis = new Line(s, e);
        float deg = (float) Math.toDegrees(axis.getAngle());
        angle += deg;
    }

    /**
     * Derives every handle from a, b and angle: the diagonal is unrotated about its midpoint, the
     * box and its edge midpoints are laid out axis-aligned, then everything is rotated by angle. a
     * and b are used as they stand, so after a flip minX can exceed maxX and the names no longer
     * match their sides.
     */
    private void updateControls() {
        Point sc = new Point(a.x, a.y);
        Point ec = new Point(b.x, b.y);

        float cX = (sc.x + ec.x) / 2f;
        float cY = (sc.y + ec.y) / 2f;

        matrix.setRotate(-angle, cX, cY);
        sc.transform(matrix);
        ec.transform(matrix);

        float minX = sc.x;
        float minY = sc.y;
        float maxX = ec.x;
        float maxY = ec.y;

        topLeft.set(minX, minY);
        topRight.set(maxX, minY);
        bottomRight.set(maxX, maxY);
        bottomLeft.set(minX, maxY);

        left.set(minX, cY);
        top.set(cX, minY);
        right.set(maxX, cY);
        bottom.set(cX, maxY);

        // Outer handles sit 2 * TOUCH_SIZE / zoom world units outside the frame, a constant screen
        // distance at any zoom; min and max keep them above, below and beside the box even when a
        // flip has inverted the corners.
        rotate.set(cX, Math.min(minY, maxY) - ((GuideLines.TOUCH_SIZE * 2) / Camera.getGlobalZoom()));
        flipV.set(cX, Math.max(minY, maxY) + ((GuideLines.TOUCH_SIZE * 2) / Camera.getGlobalZoom()));
        flipH.set(Math.min(minX, maxX) - ((GuideLines.TOUCH_SIZE * 2) / Camera.getGlobalZoom()), cY);
        lock.set(Math.max(minX, maxX) + ((GuideLines.TOUCH_SIZE * 2) / Camera.getGlobalZoom()), cY);


        matrix.setRotate(angle, cX, cY);
        topLeft.transform(matrix);
        topRight.transform(matrix);
        bottomRight.transform(matrix);
        bottomLeft.transform(matrix);
        left.transform(matrix);
        top.transform(matrix);
        right.transform(matrix);
        bottom.transform(matrix);
        rotate.transform(matrix);
        flipV.transform(matrix);
        flipH.transform(matrix);
        lock.transform(matrix);
    }

    /**
     * set(path) runs a full fit, whose a, b, angle and original corners are then replaced with
     * this editor's values; lockRatio stays as that fit computed it.
     */
    public FrameEdit copy() {
        FrameEdit pe = new FrameEdit();
        pe.set(path);
        pe.a.set(a);
        pe.b.set(b);
        pe.angle = angle;
        pe.origTopLeft.set(origTopLeft);
        pe.origTopRight.set(origTopRight);
        pe.origBottomRight.set(origBottomRight);
        pe.origBottomLeft.set(origBottomLeft);
        return pe;
    }

    /**
     * Makes the current frame the reference, so getMatrix returns identity until the next edit; it
     * reads the corner handles as last computed by updateControls.
     */
    public void resetOriginalFrame() {
        origTopLeft.set(topLeft);
        origTopRight.set(topRight);
        origBottomRight.set(bottomRight);
        origBottomLeft.set(bottomLeft);
    }

    /**
     * Mirrors left to right about the centre in the frame's axes by mapping each corner onto its
     * horizontal neighbour; a and b end on the other diagonal (old top-right and bottom-left),
     * which getMatrix turns into a reflection.
     */
    public void flipHorizontal() {
        float centX = (a.x + b.x) / 2f;
        float centY = (a.y + b.y) / 2f;

        // Corner handles are unrotated in place here; the final updateControls rebuilds them from
        // the new a and b.
        matrix.setRotate(-angle, centX, centY);
        topLeft.transform(matrix);
        topRight.transform(matrix);
        bottomRight.transform(matrix);
        bottomLeft.transform(matrix);

        Point tl = topLeft.copy();
        Point tr = topRight.copy();
        Point br = bottomRight.copy();
        Point bl = bottomLeft.copy();

        Point tempTL = tl.copy();
        Point tempBL = bl.copy();

        tl.set(tr);
        bl.set(br);
        tr.set(tempTL);
        br.set(tempBL);

        matrix.setPolyToPoly(new float[]{this.topLeft.x, this.topLeft.y,
                this.topRight.x, this.topRight.y,
                this.bottomRight.x, this.bottomRight.y,
                this.bottomLeft.x, this.bottomLeft.y}, 0,
                new float[]{tl.x, tl.y,
                        tr.x, tr.y,
                        br.x, br.y,
                        bl.x, bl.y}, 0, 4);

        Point s = this.topLeft.copy();
        Point e = this.bottomRight.copy();

        s.transform(matrix);
        e.transform(matrix);

        matrix.setRotate(angle, centX, centY);
        s.transform(matrix);
        e.transform(matrix);

        a.set(s);
        b.set(e);

        updateControls();
    }

    /**
     * Same steps as flipHorizontal with the top and bottom rows swapped, so a and b end at the old
     * bottom-left and top-right.
     */
    public void flipVertical() {
        float centX = (a.x + b.x) / 2f;
        float centY = (a.y + b.y) / 2f;

        matrix.setRotate(-angle, centX, centY);
        topLeft.transform(matrix);
        topRight.transform(matrix);
        bottomRight.transform(matrix);
        bottomLeft.transform(matrix);

        Point tl = topLeft.copy();
        Point tr = topRight.copy();
        Point br = bottomRight.copy();
        Point bl = bottomLeft.copy();

        Point tempTL = tl.copy();
        Point tempTR = tr.copy();

        tl.set(bl);
        tr.set(br);
        bl.set(tempTL);
        br.set(tempTR);

        matrix.setPolyToPoly(new float[]{this.topLeft.x, this.topLeft.y,
                this.topRight.x, this.topRight.y,
                this.bottomRight.x, this.bottomRight.y,
                this.bottomLeft.x, this.bottomLeft.y}, 0,
                new float[]{tl.x, tl.y,
                        tr.x, tr.y,
                        br.x, br.y,
                        bl.x, bl.y}, 0, 4);

        Point s = this.topLeft.copy();
        Point e = this.bottomRight.copy();

        s.transform(matrix);
        e.transform(matrix);

        matrix.setRotate(angle, centX, centY);
        s.transform(matrix);
        e.transform(matrix);

        a.set(s);
        b.set(e);

        updateControls();
    }

    /**
     * Hands over the pending action and clears it, so each gesture's action is returned at most
     * once.
     */
    public ActionManager.Action getUndo() {
        ActionManager.Action u = undo;
        undo = null;
        return u;
    }

}
