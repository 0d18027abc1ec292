/*
 * Lets the user fill on the selected layer by tapping. A tap on an object gives it a solid style
 * in the current color and records an undo action. A tap elsewhere fills the enclosed empty region
 * under the finger with a new BlobStroke, or fades the background color when no region holds the
 * point. The regions come from PrepareUnionedBlobTask, which prepare() starts on init: it unions a
 * frame around the canvas with every object on a thread-pool AsyncTask and stores the pieces in
 * emptyBlobs. A tap made before that finishes is kept in listener and replayed by onPostExecute on
 * the main thread.
 */
package com.dalvetec.design.tools;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalvetec.design.CanvasView;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FillBooleanTool extends Tool {

    /**
     * When true, draw() overlays the computed empty regions in translucent blue.
     */
    public static boolean debug = false;
    public int debugCount;
    private APath debugPath;
    public List<APath> debugPaths;

    private long startTime = 0;

    /**
     * Enclosed regions that can be filled. This is null until PrepareUnionedBlobTask finishes, and
     * onClick takes null as the signal that the fill must wait.
     */
    private List<APath> emptyBlobs = null;
    /**
     * Per-color regions written by PrepareColorBlobsTask.onPostExecute.
     */
    private List<APath> colorBlobs = null;
    /**
     * Pending tap handler built by onUp(x, y, listener). It is cleared only by prepare() or when a
     * region is filled, so either background task can replay it when its result arrives.
     */
    private View.OnClickListener listener;

    /**
     * Resets the session state and starts the background union over the selected layer. emptyBlobs
     * is cleared first so that taps made during the computation are deferred rather than matched
     * against old regions.
     */
    public void prepare() {
        object = null;
        startTime = System.currentTimeMillis();
        emptyBlobs = null;
        listener = null;
        Layer layer = LayersManager.getSelected();
        List<DesignObject> list = new ArrayList<>();
        //add this bound as the first shape to contain all the other shapes.
        //this should wrap the canvas bounds with a bounding rect and the canvas rect as a hole
        if (CanvasView.bounds != null) {
            // Example: canvas bounds (0,0,1000,800) grow to (-10,-10,1010,810) for the outer loop,
            // which runs left-top, left-bottom, right-bottom, right-top. The inner loop, after
            // inset(10,10), is back on (0,0,1000,800) and runs the other way round, so the two
            // loops wind oppositely around a 10-wide frame.
            RectF bounds = new RectF(CanvasView.bounds);
            bounds.inset(-10, -10);
            APath path = new APath();
            path.moveTo(bounds.left - 0.001f, bounds.top - 0.001f);
            path.lineTo(bounds.left, bounds.bottom);
            path.lineTo(bounds.right + 0.001f, bounds.bottom + 0.001f);
            path.lineTo(bounds.right, bounds.top);
            path.lineTo(bounds.left - 0.001f, bounds.top - 0.001f);
            path.close();
            bounds.inset(10, 10);
            path.moveTo(bounds.left - 0.001f, bounds.top - 0.001f);
            path.lineTo(bounds.right, bounds.top);
            path.lineTo(bounds.right + 0.001f, bounds.bottom + 0.001f);
            path.lineTo(bounds.left, bounds.bottom);
            path.lineTo(bounds.left - 0.001f, bounds.top - 0.001f);
            path.close();
            path.convertToArea();
            BlobStroke blobStroke = new BlobStroke(path, Color.BLACK);
            list.add(blobStroke);
        }
        // The frame goes first, then the layer's objects in stored order. Because they are copied
        // into a new list, objects added to the layer later, such as fill strokes, are not part of
        // this computation.
        for (DesignObject object : layer.objects) {
            list.add(object);
        }
        // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new PrepareUnionedBlobTask(list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Object picked under the finger by onDown or onMove. A non-null value at onUp means the tap
     * recolors that object instead of filling empty space.
     */
    private DesignObject object;

    @Override
    public void init() {
        prepare();
    }

    @Override
    public void onDown(float fx, float fy) {
        // Undoes the camera transform first and the global one second, the reverse of the order
        // draw() applies them, to get canvas coordinates for hit-testing.
        Point point = new Point(fx, fy);
        point.transform(Camera.getReverseMatrix());
        point.transform(Camera.getReverseGlobalMatrix());
        float x = point.x;
        float y = point.y;
        Layer layer = LayersManager.getSelected();
        Eyedropper.update(x, y);
        // A null result here routes the later onUp to the empty-region fill.
        object = layer.selectObject(x, y);
    }

    @Override
    public void onMove(float fx, float fy) {
        // Same mapping as onDown. Lifting the finger over a different object recolors that object
        // instead, and dragging off every object switches the tap to a fill.
        Point point = new Point(fx, fy);
        point.transform(Camera.getReverseMatrix());
        point.transform(Camera.getReverseGlobalMatrix());
        float x = point.x;
        float y = point.y;
        Layer layer = LayersManager.getSelected();
        Eyedropper.update(x, y);
        object = layer.selectObject(x, y);
    }

    @Override
    public void onUp(float fx, float fy) {
        Point point = new Point(fx, fy);
        point.transform(Camera.getReverseMatrix());
        point.transform(Camera.getReverseGlobalMatrix());
        float x = point.x;
        float y = point.y;
        if (object != null) {
            // The old and new styles are captured in finals so the undo action can swap them back
            // and forth after the tool's own fields have moved on.
            final DesignObject target = object;
            final PaintStyle oldStyle = target.getPaintStyle();
            final PaintStyle newStyle = new SolidPaintStyle();
            newStyle.paint.setColor(PaintManager.color);
            target.setPaintStyle(newStyle);
            // The style is already applied above and the action only replays it. Redo and undo
            // each set GraphicsRenderer.redraw and post message 2, just as the live change does
            // below.
            CorrectionManager.add(new ActionManager.Action(0) {
                @Override
                public void redo() {
                    target.setPaintStyle(newStyle);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }

                @Override
                public void undo() {
                    target.setPaintStyle(oldStyle);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }
            });
            LayersManager.getSelected().refreshThumb();
            GraphicsRenderer.redraw = true;
            Main.handler.sendEmptyMessage(10);
            Main.handler.sendEmptyMessage(2);
            Main.handler.sendEmptyMessageDelayed(234, 3000);
            object = null;
        } else {
            // onFill(null) arrives only when regions are known but none contains the point. The
            // background then fades from its current color to PaintManager.color over one second,
            // and this is skipped while an earlier fade is still running.
            onUp(x, y, new OnFillListener() {
                @Override
                public void onFill(DesignObject designObject) {
                    if (designObject == null) {
                        if (!GraphicsRenderer.animateBackground) {
                            final int prevColor = GraphicsRenderer.background;
                            final int newColor = PaintManager.color;
                            ValueAnimator animation = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
                            animation.setDuration(1000);
                            animation.setInterpolator(new DecelerateInterpolator(1));
                            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    // animateBackgroundColor holds the in-between color for each
                                    // frame; background itself is replaced only when the animation
                                    // ends.
                                    GraphicsRenderer.animateBackgroundColor = ColorUtils.interpolate(prevColor, newColor, value);
                                    Main.handler.sendEmptyMessage(2);
                                }
                            });
                            animation.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // This flag is what the check above tests, so a second tap
                                    // during the fade does not start another one.
                                    GraphicsRenderer.animateBackground = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    GraphicsRenderer.background = newColor;
                                    GraphicsRenderer.animateBackground = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            animation.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a tap handler that captures the point and runs it at once. If emptyBlobs is still
     * null, it posts message 200 with "Filling area..." and stays in this.listener;
     * PrepareUnionedBlobTask.onPostExecute calls it again once regions exist.
     */
    public void onUp(float x, float y, OnFillListener listener) {
        this.listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first region in list order that contains the point wins.
                APath blob = null;
                if (emptyBlobs != null) {
                    for (APath blob2 : emptyBlobs) {
                        if (blob2.contains(x, y)) {
                            blob = blob2;
                            break;
                        }
                    }
                }
                if (blob != null) {
                    // Cleared before filling, so a later task completion does not replay this tap
                    // and add a second stroke.
                    FillBooleanTool.this.listener = null;
                    // Unlike the object recolor, which uses PaintManager.color alone, the fill
                    // color also carries PaintManager.alpha.
                    int color = ColorUtils.getTransparentColor(PaintManager.color, PaintManager.alpha);
                    BlobStroke stroke = new BlobStroke(blob, color);

                    // The callback receives the stroke before it is added to the layer. emptyBlobs
                    // is not recomputed, so a later tap in the same region adds another stroke on
                    // top.
                    listener.onFill(stroke);
                    LayersManager.getSelected().add(stroke);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                } else if (emptyBlobs != null) {
                    listener.onFill(null);
                } else {
                    Message message = Main.handler.obtainMessage(200);
                    message.obj = "Filling area...";
                    Main.handler.sendMessage(message);
                }
            }

        };
        this.listener.onClick(null);
    }

    public interface OnFillListener {
        void onFill(DesignObject designObject);
    }

    /**
     * Splits objects into regions of visible color. Each run of adjacent same-colored objects
     * becomes one area, which is united into that color's accumulated area and cut from every
     * other color's area, because later objects lie on top. Example: red, red, blue, red gives
     * runs [red red], [blue], [red]. The blue run is cut from red and stored; the last red run is
     * united with red and cut from blue.
     */
    private class PrepareColorBlobsTask extends AsyncTask<Void, Void, List<APath>> {

        private List<DesignObject> objects;

        public PrepareColorBlobsTask(List<DesignObject> objects) {
            this.objects = objects;
        }

        @Override
        protected List<APath> doInBackground(Void... params) {
            // Groups are opened only one level deep; a group nested inside a group is added as a
            // single object.
            List<DesignObject> flatObjects = new ArrayList<DesignObject>();
            for (DesignObject obj : objects) {
                if (obj instanceof DesignGroup) {
                    for (DesignObject obj2 : ((DesignGroup) obj).objects) {
                        flatObjects.add(obj2);
                    }
                } else {
                    flatObjects.add(obj);
                }
            }
            // colors keeps first-seen order for the result, while colorPaths holds each color's
            // accumulated area.
            Map<Integer, APath> colorPaths = new HashMap<Integer, APath>();
            List<Integer> colors = new ArrayList<Integer>();
            int prevColor = 0;
            APath colorPath = null;
            for (DesignObject object : flatObjects) {
                int color = object.getPaintStyle().paint.getColor();
                if (color != prevColor) {
                    //we overflowed into a new color
                    if (colorPath != null) {
                        colorPath.convertToArea();
                        for (int colorKey : colors) {
                            APath path = colorPaths.get(colorKey);
                            //union if same color, otherwise cut, since different color is on top
                            if (colorKey == prevColor) {
                                path.union(colorPath);
                            } else {
                                path.subtract(colorPath);
                            }
                        }
                        if (!colorPaths.containsKey(prevColor)) {
                            colorPaths.put(prevColor, colorPath);
                            colors.add(prevColor);
                        }
                    }
                    //start a new colorPath
                    colorPath = new APath();
                    prevColor = color;
                }
                colorPath.addPath(object.getPath(true));
            }
            //process the remaining path
            if (colorPath != null) {
                // The last run never reaches a color change inside the loop, so it is merged here
                // with the same union-or-cut rule. colorPath is null here when the list is empty.
                colorPath.convertToArea();
                for (int colorKey : colors) {
                    APath path = colorPaths.get(colorKey);
                    if (colorKey == prevColor) {
                        path.union(colorPath);
                    } else {
                        path.subtract(colorPath);
                    }
                }
                if (!colorPaths.containsKey(prevColor)) {
                    colorPaths.put(prevColor, colorPath);
                    colors.add(prevColor);
                }
            }
            List<APath> result = new ArrayList<APath>();
            for (int color : colors) {
                APath path = colorPaths.get(color);
                // Each color's area is expanded into the pieces getSeparatedPaths returns, keeping
                // color order.
                for (APath separated : path.getSeparatedPaths()) {
                    result.add(separated);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<APath> paths) {
            // Stores the regions, then replays any pending tap on the main thread.
            colorBlobs = paths;
            if (listener != null) {
                listener.onClick(null);
            }
            ActivityMain.handler.sendEmptyMessage(2);
            ActivityMain.handler.sendEmptyMessage(201);
        }

    }

    /**
     * Adds all objects, frame first, into one path and converts it to an area. Each compound piece
     * keeps its first sub path as a hole and gives up the rest as candidate regions, while a
     * single-contour piece counts as both. Each candidate then has subtracted from it every other
     * hole whose bounds lie inside its own, so shapes drawn inside an empty region are cut out of
     * it.
     */
    private class PrepareUnionedBlobTask extends AsyncTask<Void, Void, List<APath>> {

        private List<DesignObject> objects;

        public PrepareUnionedBlobTask(List<DesignObject> objects) {
            this.objects = objects;
        }

        @Override
        protected List<APath> doInBackground(Void... params) {
            APath response = new APath();
            for (DesignObject object : objects) {
                response.addPath(object.getPath(true));
            }
            response.convertToArea();
            List<APath> separatedPaths = new ArrayList<>();
            List<APath> holes = new ArrayList<>();

            //the first sub path of a compound path is kept as a hole, the rest become separate blobs
            for (APath path : response.getPaths()) {
                List<APath> subPaths = path.getPaths();
                if (subPaths.size() > 1) {
                    boolean topPath = true;
                    for (APath subPath : subPaths) {
                        if (topPath) {
                            holes.add(subPath);
                            topPath = false;
                        } else {
                            separatedPaths.add(subPath);
                        }
                    }
                } else {
                    holes.add(path);
                    separatedPaths.add(path);
                }
            }
            RectF bounds1 = new RectF();
            RectF bounds2 = new RectF();
            // bounds1 and bounds2 are reused across iterations. RectF.contains also accepts equal
            // bounds, and the identity test keeps a single-contour piece from subtracting itself.
            for (APath path : separatedPaths) {
                APath subtracted = new APath();
                path.computeBounds(bounds1, false);
                for (APath hole : holes) {
                    if (path != hole) {
                        hole.computeBounds(bounds2, false);
                        if (bounds1.contains(bounds2)) {
                            subtracted.addPath(hole);
                        }
                    }
                }
                // Subtracting only when something was collected skips the area operation for
                // regions with nothing inside them.
                if (!subtracted.isEmpty()) {
                    path.subtract(subtracted);
                }
            }
            return separatedPaths;
        }

        /**
         * Recursively replaces any path that has more than one sub path with its sub paths. It
         * appends the single-contour leaves to result in depth-first order.
         */
        private void populateSubPaths(List<APath> rPaths, List<APath> result) {
            for (APath rPath : rPaths) {
                List<APath> subPaths = rPath.getPaths();
                if (subPaths.size() > 1) {
                    populateSubPaths(subPaths, result);
                } else {
                    result.add(rPath);
                }
            }
        }

        /**
         * Collects, depth-first, every path that has more than one sub path, with parents before
         * their children; leaves are not added.
         */
        private void populateRootPaths(List<APath> rPaths, List<APath> result) {
            for (APath rPath : rPaths) {
                List<APath> subPaths = rPath.getPaths();
                if (subPaths.size() > 1) {
                    result.add(rPath);
                    populateRootPaths(subPaths, result);
                }
            }
        }

        @Override
        protected void onPostExecute(List<APath> paths) {
            // emptyBlobs becomes non-null here, so the deferred tap replayed just below finds its
            // region instead of showing the waiting message again.
            emptyBlobs = paths;
            if (listener != null) {
                listener.onClick(null);
            }
            ActivityMain.handler.sendEmptyMessage(2);
            ActivityMain.handler.sendEmptyMessage(201);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        if (debug) {
            // Global matrix first, then camera matrix: the inverse of the mapping onDown applies
            // to touch points.
            Matrix matrix = new Matrix();
            matrix.postConcat(Camera.globalMatrix);
            matrix.postConcat(Camera.getMatrix());
            canvas.save();
            canvas.concat(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Colors.HOLO_BLUE);
            // Alpha 60 of 255 keeps the overlay translucent so objects stay visible beneath it.
            paint.setAlpha(60);
            if (emptyBlobs != null) {
                for (APath path : emptyBlobs) {
                    canvas.drawPath(path, paint);
                }
            }
            canvas.restore();
        }
    }

}
