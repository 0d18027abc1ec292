/*
 * Traces the loop of path intersections around a touched point. On touch-down it snaps to the
 * nearest constructor path of the selected layer, walks along that path to the nearest
 * intersection in its heading, and switches to the other path there. It stops on returning to the
 * first intersection chosen, or after 11 passes. The trace, heading markers and visited points are
 * kept in three Paths that draw() strokes under the camera transforms; onMove and onUp do nothing.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Intersection;
import com.dalvetec.design.geom.PathOperations;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FillIntersectionTool extends Tool {

    /**
     * Trace color: red from each touch-down, green once the walk gets back to its first
     * intersection.
     */
    private int color = Color.RED;

    /**
     * Polyline from the touch point through each snap point.
     */
    Path debugPath = new Path();
    /**
     * Circles of radius 5 at the touch point, the first snap point and every intersection found or
     * chosen.
     */
    Path pointsPath = new Path();
    /**
     * Heading markers from each chosen intersection.
     */
    Path linesPath = new Path();

    private static final float PEEK_DISTANCE = 1;//how far along the curve to go to make a tangent line

    @Override
    public void onDown(float x, float y) {
        Debugger.startTracking();
        color = Color.RED;//set back to red on down
        //gather the constructor paths of the selected layer
        Layer layer = LayersManager.getSelected();
        List<APath> paths = new ArrayList<APath>();
        for (DesignObject obj : layer.objects) {
            paths.add(obj.getConstructorPath());
        }
        debugPath.reset();
        linesPath.reset();
        pointsPath.reset();
        pointsPath.addCircle(x, y, 5, Path.Direction.CW);
        //walk from the nearest path along its intersections until the loop closes
        PathSnap.SnapResult result = PathSnap.findSnapPath(x, y, paths);
        if (result != null) {
            // The initial heading is the direction from the touch point to the snapped point; it
            // decides which way to walk along the path.
            float targetAngle = (float) Math.toDegrees(new Line(x, y, result.x, result.y).getAngle());
            // Intersections keyed by path, so a path visited twice is not intersected with the
            // others again.
            Map<APath, ArrayList<Intersection>> cache = new HashMap<APath, ArrayList<Intersection>>();
            Intersection initial = null;
            pointsPath.addCircle(result.x, result.y, 5, Path.Direction.CW);
            debugPath.moveTo(x, y);
            int oops = 0;
            //give up after a few hops
            while (result != null) {
                debugPath.lineTo(result.x, result.y);
                ArrayList<Intersection> intersections = cache.get(result.path);
                if (intersections == null) {
                    intersections = new ArrayList<Intersection>();
                    cache.put(result.path, intersections);
                    RectF bounds1 = new RectF();
                    RectF bounds2 = new RectF();
                    for (APath path : paths) {
                        //only add intersections found if not the same path
                        if (path == result.path) {
                            path.set(path);
                        } else {
                            for (Intersection intersection : PathOperations.getIntersections2(result.path, path, bounds1, bounds2)) {
                                intersections.add(intersection);
                                pointsPath.addCircle(intersection.x, intersection.y, 5, Path.Direction.CW);
                            }
                        }
                    }
                }
                PathSnap.SnapResult next = null;
                Intersection nextIntersection = null;
                float[] pos = new float[2];
                PathMeasure pm = new PathMeasure(result.path, false);
                // result.t is a fraction of the whole path, so length sums every contour.
                float length = 0;
                PathMeasure contours = new PathMeasure(result.path, false);
                do {
                    length += contours.getLength();
                } while (contours.nextContour());
                // Example: a total length of 400 and t of 0.25 give distance 100, and samples at
                // 99 and 101 lie just behind and ahead of the snap point. getPosTan clamps the
                // distance, so at distance 0 the behind sample is the point itself.
                float distance = length * result.t;
                pm.getPosTan(distance - PEEK_DISTANCE, pos, null);
                Point before = new Point(pos[0], pos[1]);
                pm.getPosTan(distance + PEEK_DISTANCE, pos, null);
                Point after = new Point(pos[0], pos[1]);
                Line beforeLine = new Line(result.x, result.y, before.x, before.y);
                Line afterLine = new Line(result.x, result.y, after.x, after.y);
                float beforeDiff = Line.getDifferenceAngle(targetAngle, Math.toDegrees(beforeLine.getAngle()));
                float afterDiff = Line.getDifferenceAngle(targetAngle, Math.toDegrees(afterLine.getAngle()));
                beforeDiff = Math.abs(beforeDiff);
                afterDiff = Math.abs(afterDiff);

                // -1 means the ahead sample points closer to the heading, so only intersections
                // with larger t qualify. 1 allows only smaller t, and 0, a tie, allows both.
                // Example: differences of 170 behind and 10 ahead give -1.
                int sign = afterDiff < beforeDiff ? -1 : afterDiff == beforeDiff ? 0 : 1;
                float bestPeek = -1;
                float bestAngleDiff = -1;
                for (Intersection intersection : intersections) {
                    PathSnap.SnapResult snapResult = PathSnap.findSnapResult(intersection.x, intersection.y, result.path);
                    if (snapResult != null) {
                        float peekDiff = Math.abs(result.t - snapResult.t);
                        boolean ahead = snapResult.t > result.t;
                        // The 0.001 minimum t gap skips the intersection the walk is standing on.
                        if (peekDiff > 0.001f && (sign == 0 || (sign < 0) == ahead)) {
                            // bestAngleDiff holds the smallest t gap so far. The nearest
                            // intersection in the heading's direction along the path is chosen.
                            if (nextIntersection == null || peekDiff < bestAngleDiff) {
                                //closest intersection along the path so far
                                bestPeek = snapResult.t * length;
                                // Converts the chosen t back to a distance along the path for the
                                // tangent samples below.
                                nextIntersection = intersection;
                                bestAngleDiff = peekDiff;
                            }
                        }
                    }
                }
                if (nextIntersection != null) {
                    float[] rPos = new float[2];
                    pm.getPosTan(bestPeek, rPos, null);
                    Point right = new Point(rPos[0], rPos[1]);
                    pm.getPosTan(bestPeek + PEEK_DISTANCE, rPos, null);
                    after = new Point(rPos[0], rPos[1]);
                    // The new heading is the path direction at the intersection, from that point
                    // toward one PEEK_DISTANCE further on. It decides the walking direction on the
                    // next path.
                    targetAngle = (float) Math.toDegrees(new Line(right.x, right.y, after.x, after.y).getAngle());
                    linesPath.moveTo(right.x, right.y);
                    right = Line.project(right, 20, (float) Math.toRadians(targetAngle));
                    linesPath.lineTo(right.x, right.y);
                    // Continues on the path that crosses the current one at this intersection; a
                    // null snap ends the loop.
                    next = PathSnap.findSnapResult(nextIntersection.x, nextIntersection.y, nextIntersection.otherPath);
                    // Compared by identity. Returning to the same path reuses its cached list, so
                    // the first intersection is the same object on a second visit.
                    if (initial == null) {
                        initial = nextIntersection;
                    } else if (initial == nextIntersection) {
                        color = Color.GREEN;
                        debugPath.close();
                        next = null;//stop looking for the next path once it loops to the start
                    }
                    pointsPath.addCircle(nextIntersection.x, nextIntersection.y, 5, Path.Direction.CW);
                }
                result = next;
                oops++;
                // oops counts passes; the loop breaks after the 11th, so a walk that never closes
                // still ends.
                if (oops > 10) {
                    break;
                }
            }
            Debugger.stopTracking("fill intersect took");
        }
    }

    @Override
    public void onMove(float x, float y) {

    }

    @Override
    public void onUp(float x, float y) {

    }

    @Override
    public void draw(Canvas canvas) {
        // Strokes the three debug paths under the global and camera transforms: the trace thick in
        // its color, the heading markers in magenta, and the point circles in blue.
        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.globalMatrix);
        matrix.postConcat(Camera.getMatrix());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.concat(matrix);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(color);
        canvas.drawPath(debugPath, paint);
        paint.setStrokeWidth(5);
        paint.setColor(Color.MAGENTA);
        canvas.drawPath(linesPath, paint);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLUE);
        canvas.drawPath(pointsPath, paint);
        canvas.restore();
    }

}
