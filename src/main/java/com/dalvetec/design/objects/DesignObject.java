/*
 * Defines the base for editable design objects: subclasses supply drawing, paths, touch handling,
 * JSON and SVG output, while this class adds shared behavior on top of their paths. getPath and
 * getConstructorPath can add one transformed copy of the path for each matrix of the object's own
 * symmetry attributes, and the hit tests and bounds use that combined path. applyBoolean folds
 * this object's plain path into an accumulated path according to booleanOp. Static factories
 * rebuild objects from JSON or an imported SVG stroke, and getEditOptions offers transform and
 * delete actions; delete records an undoable action that swaps the layer's list.
 */
package com.dalvetec.design.objects;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.ViewGroup;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.paintstyles.NoPaintStyle;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.image.svg.Stroke;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymmetryAttributes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DesignObject {

    /**
     * Codes for booleanOp, read by applyBoolean; ADD matches no case there, so an ADD object
     * leaves the accumulated path unchanged.
     */
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;
    public static final int UNION = 2;
    public static final int INTERSECT = 3;
    public static final int XOR = 4;
    /**
     * Static, so one value is shared by every DesignObject rather than stored per instance.
     */
    public static int id = -1;
    public boolean erase;
    public int booleanOp = ADD;

    public void updateStrict() {}

    public boolean isStrict() {
        return false;
    }

    protected boolean edit;
    public void edit(boolean edit) {
        this.edit = edit;
    }
    public abstract void draw(Canvas canvas);
    public abstract void redraw(Canvas canvas);
    public abstract void redraw(Canvas canvas, APath path);
    public abstract void drawControls(Canvas canvas);
    public void simplifyCachedPath() {}
    public abstract DesignObject copy();
    /**
     * When broadcast is true and the symmetry yields more than one matrix, each matrix gets a
     * fresh copy of the base path, and addPath appends it to the result. Shapes are not merged.
     * For example, four matrices give one path holding four transformed copies. With broadcast
     * false, or one matrix or none, the base path object itself is returned.
     */
    public APath getPath(boolean broadcast){
        APath path = getPath();
        if(broadcast){
            List<Matrix> symmetryMatrices = Symmetry.getMatricesFromAttributes(symmetry);
            if(symmetryMatrices.size() > 1){
                APath union = new APath();
                for(Matrix matrix : symmetryMatrices){
                    APath spath = new APath();
                    spath.set(path);
                    spath.transform(matrix);
                    union.addPath(spath);
                }
                path = union;
            }
        }
        return path;
    }
    public abstract APath getConstructorPath();
    /**
     * Same symmetry expansion as getPath(boolean), applied to the constructor path.
     */
    public APath getConstructorPath(boolean broadcast){
        APath path = getConstructorPath();
        if(broadcast){
            List<Matrix> symmetryMatrices = Symmetry.getMatricesFromAttributes(symmetry);
            if(symmetryMatrices.size() > 1){
                APath union = new APath();
                for(Matrix matrix : symmetryMatrices){
                    APath spath = new APath();
                    spath.set(path);
                    spath.transform(matrix);
                    union.addPath(spath);
                }
                path = union;
            }
        }
        return path;
    }
    public abstract APath getPath();
    /**
     * Stores a copy of the current global symmetry, so later changes to the global setting do not
     * reach this object.
     */
    public void setSymmetry(){
        symmetry.setSymmetry(Symmetry.getSymmetry().copy());
    }
    public void transformSymmetry(Matrix matrix){
        symmetry.transform(matrix);
    }
    /**
     * Tests against every symmetry copy; the bounds check is a cheap reject before the exact path
     * containment test.
     */
    public boolean contains(float x, float y) {
        APath p = getPath(true);
        RectF bounds = new RectF();
        p.computeBounds(bounds, false);
        if (bounds.contains(x, y)) {
            if (p.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
    public abstract void load(JSONObject json) throws JSONException;
    public abstract JSONObject getJSON() throws JSONException;
    /**
     * Transforms a copy, leaving d unchanged.
     */
    public static DesignObject getTransformedCopy(DesignObject d, Matrix matrix){
        DesignObject s = d.copy();
        s.transform(matrix);
        return s;
    }
    /**
     * Bounds cover all symmetry copies; passing false to computeBounds requests the quick bounds.
     */
    public RectF getBounds() {
        APath p = getPath(true);
        RectF bounds = new RectF();
        p.computeBounds(bounds, false);
        return bounds;
    }
    /**
     * Returns true when the two shapes touch, by sampling points along each outline and testing
     * them against the other shape's region. Both outlines are checked because either shape may
     * contain the other without the first outline crossing it.
     */
    public boolean contains(Region region, APath screenPath, PathMeasure pathMeasure, APath intersectPath, RectF bounds) {
        RectF objectBounds = new RectF();
        intersectPath.computeBounds(objectBounds, false);
        // Coarse gate: one box contains the other, or one box lies strictly inside the other's x
        // range or y range. For example, bounds x 10..20 against object x 0..30 passes whatever
        // the y values are.
        if (bounds.contains(objectBounds) ||
                objectBounds.contains(bounds) ||
                (bounds.left > objectBounds.left && bounds.right < objectBounds.right) ||
                (bounds.right > objectBounds.right && bounds.left < objectBounds.left) ||
                (bounds.top > objectBounds.top && bounds.bottom < objectBounds.bottom) ||
                (bounds.bottom > objectBounds.bottom && bounds.top < objectBounds.top)) {
            final float[] coordinates = new float[2];
            float scrLen = pathMeasure.getLength();

            PathMeasure clipPathMeasure = new PathMeasure(intersectPath, false);
            float clpLen = clipPathMeasure.getLength();
            // Samples one point per unit of length, so a 2.5-long path is tested at 0, 1 and 2; a
            // zero-length path yields no samples.
            for (float clpIdx = 0; clpIdx < clpLen; clpIdx++){
                clipPathMeasure.getPosTan(clpIdx, coordinates, null);
                if (region.contains((int)coordinates[0], (int)coordinates[1])){
                    return true;
                }
            }

            Region clipRegion = new Region();
            // The region is clipped to the screen rectangle, so sample points off screen never
            // count as hits.
            clipRegion.setPath(intersectPath, new Region(0, 0, Camera.screen_w, Camera.screen_h));

            for (float scrIdx = 0; scrIdx < scrLen; scrIdx++){
                pathMeasure.getPosTan(scrIdx, coordinates, null);
                if (clipRegion.contains((int)coordinates[0], (int)coordinates[1])){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Picks the subclass by key: "text" is checked before "group", and any other object loads as a
     * DesignStroke.
     */
    public static DesignObject getObjectFromJSON(JSONObject jobject) throws JSONException {
        if (jobject.has("text")) {
            DesignText text = new DesignText();
            text.load(jobject);
            return text;
        } else if (jobject.has("group")) {
            DesignGroup group = new DesignGroup();
            group.load(jobject);
            return group;
        }
        DesignStroke stroke = new DesignStroke();
        stroke.load(jobject);
        return stroke;
    }
    /**
     * Converts an imported stroke into blob objects. When the stroke has an outline style, the
     * outline becomes a filled shape. When it has a fill, a copy of the path becomes the filled
     * interior. When both are present, a group holds the interior first and the outline second.
     */
    public static DesignObject fromStroke(Stroke stroke){
        APath outer = APath.fromPathTracer(stroke.path);
        APath inner = null;
        if(stroke.stroke != null) {
            // Marlin's createStrokedShape expands the path by width, cap, join and miter into the
            // region the stroke covers, with no dash pattern.
            MarlinRenderingEngine marlinRenderingEngine = (MarlinRenderingEngine) MarlinRenderingEngine.getInstance();
            Path2D.Float stroke2d = (Path2D.Float) marlinRenderingEngine
                    .createStrokedShape(outer.getPath2D(), stroke.stroke.getStrokeWidth(), stroke.stroke.cap,
                            stroke.stroke.join, stroke.stroke.getStrokeMiter(), null, 0f);
            inner = new APath();
            inner.set(stroke2d);
        }
        APath interior = null;
        if(stroke.fill != null) {
            interior = new APath();
            interior.set(outer);
        }
        if(inner != null && interior != null) {
            DesignGroup group = new DesignGroup();
            group.objects.add(new BlobStroke(interior, stroke.fill.getColor()));
            group.objects.add(new BlobStroke(inner, stroke.stroke.getColor()));
            return group;
        } else if(inner != null){
            return new BlobStroke(inner, stroke.stroke.getColor());
        }
        return new BlobStroke(interior, stroke.fill.getColor());
    }
    /**
     * Copies only the symmetry attributes; subclasses extend this to copy their own state.
     */
    public void set(DesignObject d){
        symmetry = d.symmetry.copy();
    }
    public abstract void populatePoints(List<Point> points);
    public abstract void transform(Matrix matrix);
    public abstract void onDown(float x, float y);
    public abstract void onMove(float x, float y);
    public abstract void onUp();
    public abstract void onCancel();
    public abstract void onShowPressed(float x, float y);
    public void savePreview(){}
    public void finish(){}

    public void transformSize(float scale){}

    /**
     * Updates path in place with this object's path, not its symmetry copies. Empty inputs are
     * handled before any geometry call. SUBTRACT leaves an empty accumulator or an empty argument
     * alone. UNION and XOR start from this object's path when the accumulator is empty. INTERSECT
     * clears the accumulator if either side is empty.
     */
    public void applyBoolean(APath path){
        APath arg = getPath();
        switch (booleanOp) {
            case SUBTRACT:
                if(!path.isEmpty()) {
                    if (!arg.isEmpty()) {
                        path.subtract(arg);
                    }
                }
                break;
            case UNION:
                if(path.isEmpty()) {
                    path.set(arg);
                } else {
                    if (!arg.isEmpty()) {
                        path.union(arg);
                    }
                }
                break;
            case INTERSECT:
                if(path.isEmpty() || arg.isEmpty()){
                    path.reset();
                } else {
                    path.intersect(arg);
                }
                break;
            case XOR:
                if(path.isEmpty()) {
                    path.set(arg);
                } else {
                    if (!arg.isEmpty()) {
                        path.xor(arg);
                    }
                }
                break;
        }
    }
    public void applyBoolean(APath path, int boo){}
    public void applyTransform(Matrix matrix) {
        transform(matrix);
    }
    public void redrawDilated(Canvas canvas, float value) {}
    public boolean subtract(Area area, APath clipPath) {
        return false;
    }
    public void applyShape(Constructor constructor){}
    public void simplify(float res, boolean editable){}
    /**
     * Per-object symmetry that getPath(true) and getConstructorPath(true) expand.
     */
    public SymmetryAttributes symmetry = new SymmetryAttributes();
    /**
     * Base options are Transform and Delete; subclasses can append to this list.
     */
    public List<MenuOption> getEditOptions(){
        List<MenuOption> list = new ArrayList<>();
        list.add(new MenuOption(Strings.get(R.string.transform), 0, R.drawable.transform){
            @Override
            public void onClicked() {
                // The object's points define the transform frame before the tool is switched to
                // type 1.
                ArrayList<Point> points = new ArrayList<Point>();
                populatePoints(points);
                TransformHelper.createFrame(points);
                ToolManager.setToolType(1);
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
            }
        });
        list.add(new MenuOption(Strings.get(R.string.delete), 0, R.drawable.delete){
            @Override
            public void onClicked() {
                // Snapshots of the layer's list are taken before and after the removal. Undo and
                // redo then replace the layer's list reference with one snapshot and request a
                // full redraw.
                final Layer layers = LayersManager.getSelected();
                final List<DesignObject> preList = new ArrayList<DesignObject>();
                for(DesignObject obj : layers.objects){
                    preList.add(obj);
                }
                layers.remove(DesignObject.this);
                final List<DesignObject> postList = new ArrayList<DesignObject>();
                for(DesignObject obj : layers.objects){
                    postList.add(obj);
                }
                CorrectionManager.add(new ActionManager.Action(0) {
                    @Override
                    public void redo() {
                        layers.objects = postList;
                        GraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }
                    @Override
                    public void undo() {
                        layers.objects = preList;
                        GraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                // Leaves edit mode at once and posts message 234 three seconds later.
                ToolManager.tool.cancelEdit();
                Main.handler.sendEmptyMessageDelayed(234, 3000L);
            }
        });
        return list;
    }
    public void restyle(DesignStroke brush){}
    public void setTransform(Matrix matrix){}
    public void undo(){}
    public void redo(){}
    public boolean hasUndos(){
        return false;
    }
    public boolean hasRedos(){
        return false;
    }
    public int numberOfUndos(){
        return 0;
    }
    public int numberOfRedos(){
        return 0;
    }
    public void setStroke(PaintStyle paint){this.strokePaint = paint;}
    /**
     * Defaults to NoPaintStyle, so getStroke is non-null unless null is passed to setStroke.
     */
    public PaintStyle strokePaint = new NoPaintStyle();
    public PaintStyle getStroke(){
        return strokePaint;
    }
    public abstract PaintStyle getPaintStyle();
    public abstract void setPaintStyle(PaintStyle paint);
    public void setSize(float size) {}
    public float getSize(){
        return 0;
    }
    /**
     * Group support defaults off; subclasses that override isGroup are expected to return
     * themselves from asGroup.
     */
    public boolean isGroup(){
        return false;
    }
    public DesignGroup asGroup(){
        return null;
    }
    public abstract void toSVG(int depth, BufferedWriter writer, Map<String, SVGDef> defs) throws IOException;
    public void populateEditBar(Activity activity, ViewGroup container, SimpleUI ui){}
    public void addBrushSettings(Activity activity, ViewGroup container, ViewGroup bottom){}
    public void populatePathRefs(List<PathRef> pathRefs){}
    public Constructor detectShape(){
        return null;
    }
    public List<DesignObject> unlinkSymmetry(){
        return null;
    }
    public List<DesignObject> getSplitObjects(){
        return null;
    }
    /**
     * Depends on the subclass returning a non-null paint style.
     */
    public boolean needsSoftwareRenderer(){
        return getPaintStyle().needsSoftwareRenderer();
    }
}
