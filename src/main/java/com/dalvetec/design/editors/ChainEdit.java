/*
 * Lets the user reshape a polyline by dragging one of its sample points, with nearby points
 * following by a falloff. set turns a path into about a hundred evenly spaced points, or takes a
 * point list directly. onDown picks the nearest point within touch range and builds PointBranch
 * groups that weight the other points by their distance from it. onMove then displaces the branch
 * points from their snapshots by the whole drag vector, and draw tints them by weight. PARAMETRIC
 * mode measures distance along the chain and EUCLIDEAN in a straight line from the touch, while
 * getPath rebuilds a polyline from the live points, simplified on the final call.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class ChainEdit extends PathEditor {

    /**
     * Distance mode used by createPointBranches: PARAMETRIC accumulates arc length along the chain
     * on both sides of the grabbed point, and EUCLIDEAN uses the straight-line distance from the
     * touch to each point's rest position.
     */
    public static final int PARAMETRIC = 0;
    public static final int EUCLIDEAN = 1;

    protected static final float STROKE_SIZE = 2;

    /**
     * Pick radius for grabbing a point, four times the guide-line touch size; onDown divides it by
     * the global zoom so it stays the same size on screen.
     */
    public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE * 4;

    public int editType = PARAMETRIC;

    /**
     * Set true only by set(APath), which makes the parametric branches wrap around the ends of the
     * list; set(List) alone leaves it as it was.
     */
    private boolean closed = false;

    private float prevX, prevY;
    private float downX, downY;

    /**
     * Rest positions, one copy per edit point at the same index. EUCLIDEAN branches measure
     * distances from these, and onUp moves each one 20% toward its edited point, so they lag
     * behind the shape over successive drags.
     */
    List<Point> downPoints = new ArrayList<>();

    /**
     * Live points: set stores the caller's objects themselves, and branches move these same
     * objects in place, so edits show through getPoints and through any list that was passed in.
     */
    List<Point> editPoints = new ArrayList<>();

    /**
     * Built by onDown around the grabbed point; both stay null when nothing was grabbed, and
     * rightBranch stays null in EUCLIDEAN mode.
     */
    private PointBranch leftBranch, rightBranch;

    private PathSimplifier pathSimplifier = new PathSimplifier(1);

    public ChainEdit(int editType) {
        super();
        this.editType = editType;
    }

    @Override
    public void set(APath path) {
        super.set(path);
        closed = true;

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float len = pathMeasure.getLength();

        // Sample spacing is 1% of the path length, so a path yields about a hundred points
        // whatever its size; for example, length 500 is sampled every 5 units.
        float res = 0.01f;
        List<Point> points = path.getPoints(len * res);
        set(points);
    }

    public void set(List<Point> points) {
        // Drops any current grab first, because the branches hold references to points that are
        // about to be discarded.
        destroy();
        editPoints.clear();
        downPoints.clear();
        for(Point p : points) {
            editPoints.add(p);
            downPoints.add(p.copy());
        }
    }

    @Override
    public void onDown(float px, float py) {

        destroy();

        List<Point> editPointsCopy = new ArrayList<>();
        for(int i = 0; i < editPoints.size(); i++) {
            editPointsCopy.add(editPoints.get(i));
        }

        // Linear scan for the nearest point; on an empty list clostest stays null, so nothing is
        // grabbed.
        Point clostest = null;
        float dist = 0;
        for(Point p : editPointsCopy) {
            float _dist = UsefulMethods.dist(px, py, p.x, p.y);
            if(clostest == null || _dist < dist) {
                clostest = p;
                dist = _dist;
            }
        }

        // A point only counts as grabbed within TOUCH_SIZE scaled by 1/zoom; at zoom 2 the
        // world-space radius is half as large. Otherwise adjust stays null from destroy,
        // createPointBranches returns at once and onMove ignores the drag.
        if(dist < TOUCH_SIZE / Camera.getGlobalZoom()) {
            this.adjust = clostest;
        }
        createPointBranches(adjust, new Point(px, py));

        prevX = px;
        prevY = py;

        // The down position is fixed for the whole gesture: onMove measures the full drag from
        // here, and the branches reapply it to their snapshots instead of adding per-move
        // increments.
        downX = px;
        downY = py;
    }

    @Override
    public void onMove(float X, float Y) {
        if(adjust == null) return;

        float _prevX = prevX;
        float _prevY = prevY;

        // Drag vector from the down point to the current point, taken as a length and an angle.
        Line move = new Line(downX, downY, X, Y);
        float moveDist = move.getLength();
        float angle = move.getAngle();
        Point downPoint = new Point(downX, downY);

        if(leftBranch != null) leftBranch.bloat(downPoint, moveDist, angle);
        if(rightBranch != null) rightBranch.bloat(downPoint, moveDist, angle);

        prevX = X;
        prevY = Y;
    }

    @Override
    public void onUp() {
        // Only EUCLIDEAN mode moves rest positions: each one drifts a fifth of the way toward
        // where the edit left its point, so rest x 0 and edited x 50 give a new rest x of 10.
        if(editType == EUCLIDEAN) {
            for(int i = 0; i < editPoints.size(); i++) {
                Point ep = editPoints.get(i);
                Point dp = downPoints.get(i);
                dp.x += (ep.x - dp.x) * 0.2f;
                dp.y += (ep.y - dp.y) * 0.2f;
            }
        }
    }

    @Override
    public void destroy() {
        this.adjust = null;
        leftBranch = null;
        rightBranch = null;
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = Camera.globalMatrix;

        List<Point> pointsFiltered = new ArrayList<>();
        List<Point> branchesFiltered = new ArrayList<>();
        List<Point> highlightPointsFiltered = new ArrayList<>();

        // The dot-count target grows with zoom but never falls below 10, and step thins the list
        // to it. For 100 points, zoom 1 gives step 10 and ten dots, while zoom 3 gives step 3 and
        // 34 dots.
        int freq = (int) (10 * Camera.getGlobalZoom());
        if(freq < 10) freq = 10;

        for(Point point : editPoints) {
            Point draw = new Point(point.x, point.y);
            draw.transform(matrix);
            // Weight is 1 at the grabbed point and falls linearly to 0 at maxDistance. Branch
            // points with no weight are skipped entirely rather than drawn as plain dots, and a
            // point present in both branches takes its weight from the left one.
            if(leftBranch != null && leftBranch.points.contains(point)) {
                float infl = 1 - leftBranch.influences.get(leftBranch.points.indexOf(point)) / leftBranch.maxDistance;
                if(infl > 0.0f) {
                    draw.pressure = infl;
                    branchesFiltered.add(draw);
                }
                continue;
            }
            if(rightBranch != null && rightBranch.points.contains(point)) {
                float infl = 1 - rightBranch.influences.get(rightBranch.points.indexOf(point)) / rightBranch.maxDistance;
                if(infl > 0.0f) {
                    draw.pressure = infl;
                    branchesFiltered.add(draw);
                }
                continue;
            }
            pointsFiltered.add(draw);
        }

        // highlightPointsFiltered is never filled here, so branchesFiltered alone decides the
        // case. With no weighted point the whole chain is drawn in gray; otherwise only weighted
        // points are drawn, their colour moving from gray to the theme highlight and their size
        // from 1 to 2 as weight grows.
        if(branchesFiltered.isEmpty() && highlightPointsFiltered.isEmpty()) {
            int step = pointsFiltered.size() / freq;
            if(step < 1) step = 1;
            for(int i = 0; i < pointsFiltered.size(); i += step) {
                Point point = pointsFiltered.get(i);
                RenderManager.drawPoint(canvas, point.x, point.y, Color.GRAY, 1.0f);
            }
        } else {
            int step1 = branchesFiltered.size() / freq;
            if(step1 < 1) step1 = 1;
            for(int i = 0; i < branchesFiltered.size(); i += step1) {
                Point point = branchesFiltered.get(i);
                RenderManager.drawPoint(canvas, point.x, point.y, ColorUtils.interpolate(Color.GRAY, ThemeManager.getHighlightColor(), point.pressure), 1.0f + point.pressure);
            }
            int step2 = highlightPointsFiltered.size() / freq;
            if(step2 < 1) step2 = 1;
            for(int i = 0; i < highlightPointsFiltered.size(); i += step2) {
                Point point = highlightPointsFiltered.get(i);
                RenderManager.drawPoint(canvas, point.x, point.y, ColorUtils.interpolate(Color.GRAY, ThemeManager.getHighlightColor(), point.pressure), 1.0f + point.pressure);
            }
        }
    }

    /**
     * Builds the falloff groups for the grabbed point; adjust comes from editPoints, so the lists
     * are non-empty whenever execution gets past the null check.
     */
    private void createPointBranches(Point adjust, Point drawDown) {
        if(adjust == null) return;
        if(editType == PARAMETRIC) {

            // The index is found by identity, matching the object that onDown picked.
            int index = -1;
            for(int i = 0; i < editPoints.size(); i++) {
                Point p = editPoints.get(i);
                if(p == adjust) {
                    index = i;
                    break;
                }
            }

            Point prev, next;
            leftBranch = new PointBranch(adjust);
            // Both side distances start at the gap between the grabbed point and the touch, so
            // every neighbour's weight starts below 1.
            float dist1 = UsefulMethods.dist(adjust.x, adjust.y, drawDown.x, drawDown.y);
            float dist2 = UsefulMethods.dist(adjust.x, adjust.y, drawDown.x, drawDown.y);

            // On a closed chain each side walks half the points with wrap-around, accumulating arc
            // length from the grabbed point. With 100 points and index 3, left visits 2, 1, 0, 99
            // … 53 and right visits 4 … 53, so the point opposite the grab falls in both branches.
            if(closed) {
                int size = editPoints.size();

                int left = (int) Math.floor(size / 2.0f);
                int right = (int) Math.ceil(size / 2.0f);

                prev = adjust;
                for(int i = 0; i < left; i++) {
                    int i1 = index - 1 - i;
                    if(i1 < 0) {
                        i1 += size;
                    }
                    next = editPoints.get(i1);
                    dist1 += UsefulMethods.dist(prev.x, prev.y, next.x, next.y);
                    leftBranch.addPointAndInfluence(next, dist1);
                    prev = next;
                }

                prev = adjust;
                rightBranch = new PointBranch(adjust);
                for(int i = 0; i < right; i++) {
                    int i1 = (index + 1 + i) % size;
                    next = editPoints.get(i1);
                    dist2 += UsefulMethods.dist(prev.x, prev.y, next.x, next.y);
                    rightBranch.addPointAndInfluence(next, dist2);
                    prev = next;
                }

            } else {
                // On an open chain the left branch runs from the grabbed point down to the first
                // index and the right branch up to the last, each with arc length measured from
                // the grab.
                prev = adjust;
                for(int i = index - 1; i >= 0; i--) {
                    next = editPoints.get(i);
                    dist1 += UsefulMethods.dist(prev.x, prev.y, next.x, next.y);
                    leftBranch.addPointAndInfluence(next, dist1);
                    prev = next;
                }

                prev = adjust;
                rightBranch = new PointBranch(adjust);
                for(int i = index + 1; i < editPoints.size(); i++) {
                    next = editPoints.get(i);
                    dist2 += UsefulMethods.dist(prev.x, prev.y, next.x, next.y);
                    rightBranch.addPointAndInfluence(next, dist2);
                    prev = next;
                }
            }

            if(rightBranch.maxDistance > leftBranch.maxDistance) {
                leftBranch.maxDistance = rightBranch.maxDistance;
            } else {
                rightBranch.maxDistance = leftBranch.maxDistance;
            }
            // dist1 and dist2 now hold each side's total arc length, and len is a quarter of their
            // sum. maxDistance becomes len raised to the screen minimum, since radius / len * len
            // is radius itself for non-zero len. For a closed chain of total length 2000, len is
            // about 500; on a 1920-pixel-tall screen at zoom 1 the minimum is 576, so points 576
            // or more along the chain stay still.
            float len = (dist1 + dist2) * 0.25f;
            float radius = getInfluencialRadius(len);
            leftBranch.maxDistance = radius / len * len;
            rightBranch.maxDistance = leftBranch.maxDistance;
        } else if(editType == EUCLIDEAN) {

            // EUCLIDEAN mode uses one branch covering every point, weighted by the straight
            // distance from the touch to the point's rest position rather than its current one.
            leftBranch = new PointBranch(adjust);
            for(int i = 0; i < downPoints.size(); i++) {
                Point downPoint = downPoints.get(i);
                if(editPoints.get(i) == adjust) continue;
                float dist = UsefulMethods.dist(drawDown.x, drawDown.y, downPoint.x, downPoint.y);
                leftBranch.addPointAndInfluence(editPoints.get(i), dist);
            }

            // The falloff radius is a tenth of the diagonal of the rest positions' bounding box,
            // raised to the screen minimum; a 300×400 box gives 50, which a 576 minimum would
            // override.
            RectF bounds = new RectF(downPoints.get(0).x, downPoints.get(0).y, downPoints.get(0).x, downPoints.get(0).y);
            for(int i = 0; i < downPoints.size(); i++) {
                Point downPoint = downPoints.get(i);
                bounds.union(downPoint.x, downPoint.y);
            }
            float size = UsefulMethods.dist(bounds.left, bounds.top, bounds.right, bounds.bottom) * 0.1f;
            float infRadius = getInfluencialRadius(size);
            leftBranch.maxDistance = infRadius;
        }
    }

    /**
     * Lower bound on the falloff radius: 30% of the larger screen side, converted to world units
     * through the zoom, so 1920 pixels at zoom 2 gives 288. Larger requests pass through
     * unchanged.
     */
    private float getInfluencialRadius(float radius) {
        float _radius = Math.max(Camera.screen_w, Camera.screen_h) * 0.6f / 2 / Camera.getGlobalZoom();
        if(radius < _radius) radius = _radius;
        return radius;
    }

    /**
     * Group of chain points that move together around an anchor. points holds live references,
     * downPoints their positions when added, and influences each point's distance from the anchor;
     * a point's weight is 1 - influence / maxDistance, clamped at 0.
     */
    private class PointBranch {

        private List<Point> points = new ArrayList<>();
        private List<Point> downPoints = new ArrayList<>();

        private List<Float> influences = new ArrayList<>();
        private float maxDistance;

        private Point point;

        /**
         * The anchor enters with influence 0, which gives it full weight; maxDistance starts at 0
         * and is raised only by the add methods or by the owner.
         */
        public PointBranch(Point point) {
            super();
            this.point = point;

            points.add(point);
            downPoints.add(point.copy());
            influences.add(0.0f);
        }

        /**
         * Places each point at its snapshot plus the drag scaled by the squared weight, so weight
         * 0.5 moves a point a quarter of the drag; repeated calls during one drag don't
         * accumulate.
         */
        public void move(float moveDist, float angle) {
            for(int i = 0; i < points.size(); i++) {
                float infl = 1 - influences.get(i) / maxDistance;
                if(infl < 0) infl = 0;
                Point point = points.get(i);
                Point newPoint = Line.project(downPoints.get(i), moveDist * (float) Math.pow(infl, 2), angle);
                point.x = newPoint.x;
                point.y = newPoint.y;
            }
        }

        /**
         * Like move, but it also bends each point's direction. The signed angle between the drag
         * and the line from the down point to the point's snapshot is scaled by ang = (1 - |diff|
         * / 180) × 0.1 × weight and added to the drag angle. With weight 1 and a 90-degree
         * difference, ang is 0.05, turning that point's direction by 4.5 degrees, while a point at
         * a 180-degree difference is not turned.
         */
        public void bloat(Point screenDown, float moveDist, float angle) {
            float angleDegrees = (float) Math.toDegrees(angle);
            for(int i = 0; i < points.size(); i++) {
                float infl = 1 - influences.get(i) / maxDistance;
                if(infl < 0) infl = 0;
                Point point = points.get(i);

                Point downPoint = downPoints.get(i);
                Line pointToDown = new Line(screenDown, downPoint);

                float _angleDegrees = Line.getDifferenceAngle(angleDegrees, Math.toDegrees(pointToDown.getAngle()));
                float ang = 1 - Math.abs(_angleDegrees) / 180.0f;
                // Transfer value to adjust
                float adjustDifference = 0.1f;
                ang *= adjustDifference;
                ang *= infl;
                if(ang < 0) ang = 0;

                Point newPoint = Line.project(downPoint, moveDist * (float) Math.pow(infl, 2),
                        (float) Math.toRadians(_angleDegrees) * ang + angle);
                point.x = newPoint.x;
                point.y = newPoint.y;
            }
        }

        /**
         * Influence here is the straight distance from the anchor, and maxDistance tracks the
         * largest one seen.
         */
        public void addPoint(Point point) {
            points.add(point);
            downPoints.add(point.copy());
            float dist = UsefulMethods.dist(this.point.x, this.point.y, point.x, point.y);
            influences.add(dist);
            maxDistance = Math.max(maxDistance, dist);
        }

        /**
         * Takes an influence computed by the caller, such as arc length, and maxDistance tracks
         * the largest one seen.
         */
        public void addPointAndInfluence(Point point, float influence) {
            points.add(point);
            downPoints.add(point.copy());
            influences.add(influence);
            maxDistance = Math.max(maxDistance, influence);
        }

    }

    /**
     * Returns the live list, which branches edit in place.
     */
    public List<Point> getPoints() {
        return editPoints;
    }

    @Override
    public APath getPath(boolean last) {
        APath path = new APath();
        for(int a = 0; a < editPoints.size(); a++) {
            Point p = editPoints.get(a);
            if(a == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if(last) {
            // The simplifier receives a plain Path copy as input and writes into a fresh APath.
            Path _path = new Path();
            _path.set(path);
            APath simpPath = new APath();
            pathSimplifier.simplify(_path, simpPath, 1.0f);
            return simpPath;
        }
        return path;
    }

}
