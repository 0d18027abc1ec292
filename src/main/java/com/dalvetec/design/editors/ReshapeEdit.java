/*
 * Lets the user redraw part of one subpath with a freehand stroke. A long press snaps to the
 * nearest subpath. Each down and move event adds the touch to a SplineConstructor stroke, and each
 * move also snaps the end point onto that same subpath. draw shows the stroke, both snap points
 * and a faint copy of the path, all mapped to screen coordinates by the camera matrix.
 * getPath(true) swaps the stretch between the two snap parameters for the simplified stroke
 * blended into it, and leaves the other subpaths unchanged.
 */
package com.dalvetec.design.editors;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathBlender;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ReshapeEdit extends PathEditor{

    /**
     * getPath finds the edited subpath by reference against selectedResult.path, so these must be
     * the same objects that findSnapPath was given.
     */
    private List<APath> paths = new ArrayList<>();
    private SplineConstructor constructor = new SplineConstructor();
    /**
     * selectedResult is set on a long press. nextResult is refreshed on each move, but only while
     * selectedResult exists.
     */
    private PathSnap.SnapResult selectedResult, nextResult;
    private Paint ghostPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PathSimplifier pathSimplifier = new PathSimplifier();

    @Override
    public void set(APath path) {
        super.set(path);
        paths = path.getPaths();
        ghostPathPaint.setStyle(Paint.Style.STROKE);
        ghostPathPaint.setStrokeWidth(5);
        ghostPathPaint.setAlpha(60);
    }

    @Override
    public void onShowPressed(float xc, float yc) {
        // Clears the old snaps and the stroke so that each press starts a fresh edit.
        destroy();
        selectedResult = PathSnap.findSnapPath(xc, yc, paths);
    }

    @Override
    public void onDown(float xc, float yc) {
        constructor.add(new Point(xc,yc));
    }

    @Override
    public void onMove(float xc, float yc) {
        if(selectedResult != null) {
            // The end snap is limited to the selected subpath, so both t values refer to the same
            // path.
            List<APath> list = new ArrayList<>(1);
            list.add(selectedResult.path);
            nextResult = PathSnap.findSnapPath(xc,yc,list);
        }
        constructor.add(new Point(xc,yc));
    }

    @Override
    public void onUp() {
    }

    @Override
    public void destroy() {
        selectedResult = null;
        nextResult = null;
        constructor.reset();
    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void draw(Canvas canvas) {
        Matrix globalMatrix = Camera.globalMatrix;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Colors.HOLO_ORANGE);
        // The stroke, the snap points and the ghost are kept in model coordinates and are
        // transformed only in copies made for drawing.
        APath scan = constructor.getPath(true);
        scan.transform(globalMatrix);
        SafePathRenderer.drawPath(canvas, scan, paint);

        if(selectedResult != null) {
            Point p = new Point(selectedResult.x, selectedResult.y);
            p.transform(globalMatrix);
            RenderManager.drawPoint(canvas, p.x, p.y, ThemeManager.getHighlightColor(), 1f);
        }
        if(nextResult != null) {
            Point p = new Point(nextResult.x, nextResult.y);
            p.transform(globalMatrix);
            RenderManager.drawPoint(canvas, p.x, p.y, ThemeManager.getHighlightColor(), 1f);
        }
        APath ghost = new APath();
        // The path is copied so that transforming it for display leaves the edited path untouched.
        ghost.set(path);
        ghost.transform(globalMatrix);
        SafePathRenderer.drawPath(canvas, ghost, ghostPathPaint);
    }

    @Override
    public APath getPath(boolean apply) {
        if(!apply) return path;
        APath result = new APath();

        for(APath set: paths) {
            if(selectedResult != null && set == selectedResult.path) {
                APath reshapedSet = new APath();
                reshapedSet.set(set);
                if(selectedResult != null && nextResult != null) {
                    //replace the portion of selectedPath with the scanPath
                    //instead of replacing with the raw scan path, blend to previous and end points
                    float blend = TOUCH_SIZE*2/ Camera.getGlobalZoom();
                    float blend1 = 0;
                    float blend2 = 0;
                    // An end that snapped farther than blend from the path is pushed out to t 0 or
                    // t 1, whichever lies in the direction of the edit. Its weight is then set to
                    // 1: blend1 belongs to the lower-t end and blend2 to the higher-t end. This
                    // writes into the stored snap results, so later calls see the changed t. When
                    // both t values are equal, neither branch runs.
                    if(selectedResult.t < nextResult.t) {
                        if(selectedResult.distance > blend) {
                            selectedResult.t = 0;
                            blend1 = 1;
                        }
                        if(nextResult.distance > blend) {
                            nextResult.t = 1;
                            blend2 = 1;
                        }
                    }
                    if(selectedResult.t > nextResult.t) {
                        if(selectedResult.distance > blend) {
                            selectedResult.t = 1;
                            blend2 = 1;
                        }
                        if(nextResult.distance > blend) {
                            nextResult.t = 0;
                            blend1 = 1;
                        }
                    }
                    APath selectedSubpath = reshapedSet.getSubPath(selectedResult.t, nextResult.t);
                    float fit = 1;

                    APath simplifiedConstructorPath = new APath();
                    // The raw stroke is simplified with a fit of 1 before it is blended with the
                    // matching stretch of the original path.
                    pathSimplifier.simplify(constructor.getPath(true), simplifiedConstructorPath, fit);

                    APath blendedPath = PathBlender.blend(selectedSubpath, simplifiedConstructorPath, blend1, 1, blend2);
                    reshapedSet.replace(selectedResult.t, nextResult.t, blendedPath);
                }
                result.addPath(reshapedSet);
            }
            else {
                result.addPath(set);
            }
        }
        return result;
    }

    @Override
    public ReshapeEdit copy() {
        ReshapeEdit copy = new ReshapeEdit();
        // A copy carries only the source path; the selection and the stroke start out empty.
        copy.set(path);
        return copy;
    }
}
