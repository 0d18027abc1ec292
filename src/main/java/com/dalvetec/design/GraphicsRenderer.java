/*
 * Keeps the selected layer painted into a screen-sized bitmap and draws it to the view canvas,
 * with the stroke in progress, the object being edited, text or the selection drawn over it
 * according to the tool type. Flags such as redraw, addStroke, rewind and saveBrushPreview are set
 * elsewhere and acted on by the next render call. Touch input reaches the brush only under tool
 * type 0. A finished stroke is mapped into global coordinates, painted straight into the bitmap
 * and added to the selected layer. redraw folds the camera's pending movement into
 * Camera.globalMatrix and repaints the bitmap.
 */
package com.dalvetec.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;

import java.util.ArrayList;
import java.util.List;

public class GraphicsRenderer {

    /**
     * render clears redraw, addStroke and saveBrushPreview before acting on each, so a request
     * raised during that work waits for the next frame.
     */
    public static boolean redraw, shapeAuto, animateBackground, erase, undo, redo,
            addStroke, rewind, eyedropper, saveBrushPreview;
    private static final boolean BITMAP_BACKING = false;

    public static DesignBrush brush;
    public static BrushTypes brushTypes = new BrushTypes();
    /**
     * Eraser and paint brush types are remembered separately; getBrushType picks one by the erase
     * flag.
     */
    static int eraseBrushType = 3;

    public static int background = -1, animateBackgroundColor = -1;
    public static boolean backgroundVisible = true;

    private Canvas layerCanvas;
    private Paint filter, editPaint;
    private static Paint erasePaint = new Paint();
    public static boolean rebuildEditStack;

    /**
     * The bitmap holds content shrunk by this factor about the screen centre and is shown scaled
     * by its inverse, so it covers more than the screen: at 0.8 a 1000 px wide screen gets 1250 px
     * of content, 125 px beyond each side.
     */
    public static float padScale = .8f;

    static int paintBrushType = 100;

    public GraphicsRenderer(){
        filter = new Paint(Paint.FILTER_BITMAP_FLAG);

        editPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        editPaint.setAlpha(100);

        Eyedropper.init();
        GuideLines.init();
        Symmetry.center();

        refreshTool();
        redraw = true;

        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * True while a tool has an object open for editing or the brush is strict, still holding a
     * stroke that has not been committed.
     */
    public static boolean isEditing(){
        return ToolManager.tool.editObject != null
            || (brush != null && brush.isStrict());
    }

    private Bitmap layer;
    public void render(Canvas canvas) {
        // Rebuilding on a size change also drops the pixels until the layer is repainted.
        if(layer == null || layer.getWidth() != Camera.screen_w || layer.getHeight() != Camera.screen_h){
            layer = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Bitmap.Config.ARGB_8888);
            layerCanvas = new DesignCanvas(layer);
        }
        if (brush == null) {
            refreshTool();
        }
        DesignStroke brush = GraphicsRenderer.brush;

        // Resets or replaces the brush for the current type before its preview is saved, so the
        // local copy is read again.
        if(saveBrushPreview){
            saveBrushPreview = false;
            refreshTool();
            brush = GraphicsRenderer.brush;
            brush.savePreview();
        }

        if (redraw) {
            redraw = false;
            redraw(true);
            // The layer changed, so the fill, gradient and pattern tools need its areas again.
            if (ToolManager.getToolType() >= 11 && ToolManager.getToolType() <= 13) {
                ToolManager.fillBooleanTool.prepare();
            }
        }
        // Only a brush still being built (strict) has anything to commit; an untouched one adds
        // nothing.
        if(addStroke){
            addStroke = false;
            if(brush.isStrict()) addStroke();
        }
        handleUndoRedo();

        buildEditStack();

        // Undoes the padScale shrink about the centre, then applies the camera's pending pan and
        // zoom; with padScale 0.8 and an identity camera, a bitmap point 400 px right of centre
        // lands 500 px right of it.
        Matrix transform = new Matrix();
        transform.postScale(1/padScale, 1/padScale, Camera.screen_w/2f, Camera.screen_h/2f);
        transform.postConcat(Camera.getMatrix());

        // Tool types: 0 paint, 1 transform, 4 and 18 selection based, 19 text
        if(ToolManager.getToolType() == 19){
            if(ToolManager.tool.editObject == null){
                canvas.drawBitmap(this.layer, transform, filter);
            }
            // Text is drawn from global coordinates, so it takes the global matrix followed by the
            // camera.
            transform.set(Camera.globalMatrix);
            transform.postConcat(Camera.getMatrix());
            TextManager.draw(canvas, transform);
        }else if(ToolManager.getToolType() != 4 && SelectionManager.isEmpty()){
            if(ToolManager.tool.editObject != null){
                DesignObject object = ToolManager.tool.editObject;
                // Canvas.concat premultiplies, so points go through globalMatrix first, then the
                // transform tool, then the camera, the same order as the copy branch below.
                if(object.needsSoftwareRenderer()){
                    canvas.save();
                    canvas.concat(Camera.getMatrix());
                    if(ToolManager.getToolType() == 1){
                        canvas.concat(TransformTool.getMatrix());
                    }
                    canvas.concat(Camera.globalMatrix);
                    object.draw(canvas);
                    canvas.restore();
                }else{
                    object = object.copy();
                    object.transform(Camera.globalMatrix);
                    if(ToolManager.getToolType() == 1){
                        object.transform(TransformTool.getMatrix());
                    }
                    object.transform(Camera.getMatrix());
                    object.draw(canvas);
                }
            }else{
                // The transform tool moving layer content rather than the image shifts the whole
                // bitmap by its matrix, applied between the pad scale and the camera.
                if(ToolManager.getToolType() == 1 && !TransformTool.transformImage){
                    Matrix transform2 = new Matrix();
                    transform2.postScale(1/padScale, 1/padScale, Camera.screen_w/2f, Camera.screen_h/2f);
                    transform2.postConcat(TransformTool.getMatrix());
                    transform2.postConcat(Camera.getMatrix());
                    canvas.drawBitmap(this.layer, transform2, filter);
                }else{
                    // Since the last redraw the brush holds screen coordinates, so it needs only
                    // the camera's pending movement.
                    canvas.drawBitmap(this.layer, transform, filter);
                    canvas.save();
                    canvas.concat(Camera.getMatrix());
                    brush.draw(canvas);
                    canvas.restore();
                }
            }
        }else{
            // Under the transform tool the bitmap is left out; buildEditStack puts the unselected
            // objects into the edit view instead.
            if(ToolManager.getToolType() != 1){
                canvas.drawBitmap(this.layer, transform, filter);
            }
            if(ToolManager.getToolType() == 18){
                BooleanOp.draw(canvas);
            }else{
                SelectionManager.draw(canvas);
            }
        }

        if(canvas != canvas){
            canvas.drawBitmap(renderBitmap, 0, 0, null);
        }
    }

    private Canvas renderCanvas;
    private Bitmap renderBitmap;
    /**
     * buildEditStack, which render calls right after this, picks up the rebuild request in the
     * same frame.
     */
    private void handleUndoRedo(){
        if(rewind){
            Rewinder.apply();
            rebuildEditStack = true;
            Main.handler.sendEmptyMessage(2);
        }
    }

    /**
     * Resets or swaps the brush before passing on the press, so a change of brush type or eraser
     * mode takes effect on the next touch.
     */
    public void onShowPressed(float x, float y){
        refreshTool();
        if(brush != null){
            brush.onShowPressed(x, y);
        }
    }

    public void onDown(float x, float y){
        Layer layer = LayersManager.getSelected();
        if(layer == null){
            return;
        }
        if(!layer.isVisible()){
            return;
        }
        if(brush != null && ToolManager.getToolType() == 0){
            brush.onDown(x, y);
        }
    }

    public void onMove(float x, float y){
        Layer layer = LayersManager.getSelected();
        if(layer == null){
            return;
        }
        if(!layer.isVisible()){
            return;
        }
        if(brush != null && ToolManager.getToolType() == 0){
            brush.onMove(x, y);
        }
    }

    public void onUp(float x, float y){
        Layer layer = LayersManager.getSelected();
        if(layer == null){
            return;
        }
        if(!layer.isVisible()){
            return;
        }
        if(brush != null && ToolManager.getToolType() == 0){
            // The released point reaches the brush before it is committed.
            brush.onMove(x, y);
            // A strict brush gets onUp first and is committed below only if it is no longer strict
            // afterwards; the colour enters the history whenever addStroke is called.
            if(brush.isStrict()){
                brush.onUp();
            }
            if(!brush.isStrict()){
                addStroke();
                ColorHistory.add(PaintManager.color);
            }
        }
    }

    public void onCancel(){
        if(brush != null && ToolManager.getToolType() == 0){
            brush.onCancel();
        }else{
            ToolManager.tool.onCancel();
        }
    }

    /**
     * Steps are: optional shape correction, screen to global mapping, painting into the bitmap,
     * adding a copy to the selected layer, then a fresh brush. A stroke with empty bounds is
     * dropped before refreshTool, so the brush keeps its state.
     */
    public void addStroke(){
        DesignStroke brush = GraphicsRenderer.brush;
        if(brush == null) return;
        brush.onUp();

        Constructor shape = null;
        DesignObject strokeCopy = null;
        DesignObject undoObject = null, redoObject = null;

        // Copies taken before and after applyShape keep the raw and corrected forms for the
        // correction entry below.
        if(shapeAuto){
            shape = brush.detectShape();
            if(shape != null){
                undoObject = brush.copy();
                brush.applyShape(shape);
                redoObject = brush.copy();
            }
        }

        // The brush lives between globalMatrix and the camera, so the reverse global matrix takes
        // it to global coordinates.
        brush.transform(Camera.getReverseGlobalMatrix());
        brush.finish();
        strokeCopy = brush.copy();
        if(strokeCopy.getBounds().isEmpty()){
            return;
        }
        // Painted with the same global then padScale mapping that redraw uses, so the stroke shows
        // without repainting the whole layer.
        if(layerCanvas != null){
            if(padScale < 1){
                Matrix transform = new Matrix();
                transform.preConcat(Camera.globalMatrix);
                transform.postScale(padScale, padScale, Camera.screen_w/2f, Camera.screen_h/2f);
                layerCanvas.save();
                layerCanvas.concat(transform);
                strokeCopy.redraw(layerCanvas);
                layerCanvas.restore();
            }else{
                strokeCopy.redraw(layerCanvas);
            }
        }
        LayersManager.getSelected().add(strokeCopy);

        // Only painted strokes that were reshaped get a correction entry; its undo and redo swap
        // the added copy's content between the raw and corrected forms, both first mapped to
        // global coordinates.
        if(!isErasing() && shape != null){
            undoObject.transform(Camera.getReverseGlobalMatrix());
            undoObject.finish();

            redoObject.transform(Camera.getReverseGlobalMatrix());
            redoObject.finish();

            final DesignObject s = strokeCopy;
            final DesignObject r = redoObject;
            final DesignObject u = undoObject;
            CorrectionManager.add(new ActionManager.Action(0){

                @Override
                public void undo() {
                    s.set(u);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }

                @Override
                public void redo() {
                    s.set(r);
                    GraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(2);
                }
            });
            Main.handler.sendEmptyMessageDelayed(234, 3000);
        }

        refreshTool();
    }

    public void redraw(){
        redraw(needsRedraw());
    }

    /**
     * While the camera animates it only posts message 203, keeping at most one pending; otherwise
     * it bakes the camera movement into globalMatrix, resets the camera to identity and repaints
     * the bitmap and the layer views.
     */
    public void redraw(boolean redrawNeeded){
        if(!redrawNeeded) return;
        if(Camera.isAnimating()){
            if(!Main.handler.hasMessages(203)){
                Main.handler.sendEmptyMessage(203);
            }
        }else{
            // Done before the camera is reset: the brush was shown scaled by the zoom, so width 10
            // at zoom 2 becomes 20 and keeps its on-screen size.
            PaintManager.width *= Camera.getZoom();

            Matrix cameraMatrix = Camera.getMatrix();
            if(brush != null){
                brush.transform(Camera.getMatrix());
            }
            Camera.setMatrix(new Matrix());
            Camera.globalMatrix.postConcat(cameraMatrix);
            GuideLines.transform(cameraMatrix);
            TextManager.transform(cameraMatrix);

            // The bitmap is cleared to transparent, then repainted with global then padScale about
            // the centre, the mapping addStroke also uses.
            layer.eraseColor(0x00000000);
            Matrix m = new Matrix();
            m.preConcat(Camera.globalMatrix);
            m.postScale(padScale, padScale, Camera.screen_w/2f, Camera.screen_h/2f);
            LayersManager.getSelected().redraw(layerCanvas, m);

            Main.handler.sendEmptyMessage(10);
            Main.handler.sendEmptyMessage(2);

            bottomLayersView.redraw();
            bottomLayersView.postInvalidate();

            bottomEditView.redraw();
            bottomEditView.postInvalidate();

            topLayersView.redraw();
            topLayersView.postInvalidate();
        }
    }

    /**
     * Maps the bitmap rectangle with render's matrix and returns true when a mapped corner lies
     * inside the screen or a mapped edge crosses a screen edge; zoom above 2 always returns true.
     * Example: padScale 0.8 on a 1000 x 800 screen puts the corners at (-125, -100) and (1125,
     * 900), so panning more than 125 px sideways makes an edge cross the screen.
     */
    public boolean needsRedraw(){
        if(Camera.getZoom() > 2){
            return true;
        }
        RectF bounds = new RectF(0, 0, Camera.screen_w, Camera.screen_h);
        Point a = new Point(0, 0);
        Point b = new Point(Camera.screen_w, 0);
        Point c = new Point(Camera.screen_w, Camera.screen_h);
        Point d = new Point(0, Camera.screen_h);

        Matrix m = new Matrix();
        m.preScale(1/padScale, 1/padScale, Camera.screen_w/2f, Camera.screen_h/2f);
        m.postConcat(Camera.getMatrix());
        a.transform(m);
        b.transform(m);
        c.transform(m);
        d.transform(m);
        if(bounds.contains(a.x, a.y) || bounds.contains(b.x, b.y)
                || bounds.contains(c.x, c.y) || bounds.contains(d.x, d.y)){
            return true;
        }
        Line ab = new Line(a, b), bc = new Line(b, c),
                dc = new Line(d, c), da = new Line(a, d);
        Line top = new Line(bounds.left, bounds.top, bounds.right, bounds.top),
                right = new Line(bounds.right, bounds.top, bounds.right, bounds.bottom),
                bottom = new Line(bounds.left, bounds.bottom, bounds.right, bounds.bottom),
                left = new Line(bounds.left, bounds.top, bounds.left, bounds.bottom);
        if(da.intersectSegments(left) || da.intersectSegments(top) || da.intersectSegments(right) || da.intersectSegments(bottom)){
            return true;
        }
        if(ab.intersectSegments(left) || ab.intersectSegments(top) || ab.intersectSegments(right) || ab.intersectSegments(bottom)){
            return true;
        }
        if(bc.intersectSegments(left) || bc.intersectSegments(top) || bc.intersectSegments(right) || bc.intersectSegments(bottom)){
            return true;
        }
        if(dc.intersectSegments(left) || dc.intersectSegments(top) || dc.intersectSegments(right) || dc.intersectSegments(bottom)){
            return true;
        }
        return false;
    }

    /**
     * Keeps the brush when it already matches the current type, resetting it unless a strict
     * stroke is in progress; otherwise brushTypes supplies a new brush of that type.
     */
    public void refreshTool() {
        if (brush != null && brush.getBrushId() == getBrushType()) {
            if (!brush.isStrict()) {
                brush.reset();
            }
        } else {
            brush = brushTypes.getBrush(getBrushType(), 0);
        }
    }

    public static boolean isErasing(){
        return erase;
    }

    /**
     * Runs only when rebuildEditStack is set. With an object open for editing the edit view shows
     * the objects below and above it; under the transform tool or a selection it shows a temporary
     * layer of the unselected objects. In both cases the normal layer views are dimmed to 0.1;
     * otherwise the edit view is emptied and full alpha is restored.
     */
    private void buildEditStack(){
        if(!rebuildEditStack){
            return;
        }else{
            rebuildEditStack = false;
        }
        Layer selected = LayersManager.getSelected();
        if(ToolManager.tool.editObject != null){
            DesignObject object = ToolManager.tool.editObject;
            Layer bottom = selected.getObjectsBelow(object, false);
            Layer top = selected.getObjectsAbove(object, false);
            List<Layer> layers = new ArrayList<Layer>();
            layers.add(bottom);
            layers.add(top);
            bottomEditView.setLayers(layers);
            bottomLayersView.setAlpha(0.1f);
            topLayersView.setAlpha(0.1f);
        }else if(ToolManager.getToolType() == 1 || !SelectionManager.isEmpty()){
            List<DesignObject> selection = SelectionManager.selection;
            Layer layer = new Layer();
            // The temporary layer holds the same object references, not copies.
            for(DesignObject object : selected.objects){
                if(!selection.contains(object)){
                    layer.objects.add(object);
                }
            }
            List<Layer> layers = new ArrayList<Layer>();
            layers.add(layer);
            bottomEditView.setLayers(layers);
            bottomLayersView.setAlpha(0.1f);
            topLayersView.setAlpha(0.1f);
        }else{
            bottomEditView.setLayers(new ArrayList<Layer>());
            bottomLayersView.setAlpha(1f);
            topLayersView.setAlpha(1f);
        }
        Main.handler.sendEmptyMessage(2);
    }

    private LayerView bottomLayersView;
    private LayerView topLayersView;
    private LayerView bottomEditView;
    /**
     * Together with setEditView this must run before any redraw or edit stack rebuild, which use
     * these views without a null check.
     */
    public void setLayerView(LayerView layersBottom, LayerView layersTop){
        bottomLayersView = layersBottom;
        topLayersView = layersTop;
    }
    public void setEditView(LayerView editBottom){
        bottomEditView = editBottom;
    }

    /**
     * Outside tool types 1 and 21 an edited object draws its own handles; otherwise the brush's
     * controls are drawn, so brush must be set.
     */
    public static void drawEditControls(Canvas canvas){
        canvas.save();
        canvas.concat(Camera.getMatrix());
        DesignObject object = ToolManager.tool.editObject;
        if(object != null
                && ToolManager.getToolType() != 1
                && ToolManager.getToolType() != 21){
            object.drawControls(canvas);
        }else{
            brush.drawControls(canvas);
        }
        canvas.restore();
    }

    public static int getBrushType(){
        return erase ? eraseBrushType : paintBrushType;
    }

    public static void setBrushType(int type){
        if(erase){
            eraseBrushType = type;
        }else{
            paintBrushType = type;
        }
    }
}
