/*
 * Keeps the set of selected design objects from the active layer in a static list, along with a
 * clipboard of copies, and turns selection commands into layer edits that can be undone. Methods
 * that only change the selection mutate the shared `selection` list, set
 * `GraphicsRenderer.rebuildEditStack` and post handler messages 2 and 10. Reordering, grouping,
 * deleting and pasting snapshot `layer.objects` before and after the edit, and register an action
 * whose redo/undo swap in the right list. Restyle and align instead snapshot a copy of each object
 * and restore it through `set`. The drawing overloads build a view matrix from the camera, plus
 * the transform tool's matrix when the tool type is 1, and then draw either the objects themselves
 * or a blue outline with a tinted fill.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectionManager {
	
	/**
	 * Holds the layer's own object instances, not copies, so edits made through the selection
	 * change the layer. Order is insertion order until `orderSelection` sorts it by layer index.
	 */
	public static List<DesignObject> selection = new ArrayList<DesignObject>();
	/**
	 * Filled with copies by `copy` and `cut`; `paste` inserts these exact instances into a layer
	 * and then empties the list, so each copied batch is pasted at most once.
	 */
	public static List<DesignObject> clipboard = new ArrayList<DesignObject>();
	/**
	 * Camera global matrix captured at copy or cut time, which `paste` compares with the current
	 * one to detect a zoom or pan change.
	 */
	public static Matrix clipboardMatrix = new Matrix();
	
	/**
	 * The returned layer's list references the same selected instances in selection order, so
	 * changing them through it changes the originals.
	 */
	public static Layer getSelectionAsLayer() {
		Layer layer = new Layer();
		for(DesignObject object : selection) {
			layer.objects.add(object);
		}
		return layer;
	}
	
	/**
	 * Replaces any previous selection with every object of the active layer.
	 */
	public static void selectAll(){
		selection.clear();
		Layer layer = LayersManager.getSelected();
		for(DesignObject object : layer.objects){
			selection.add(object);
		}

		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Besides emptying the list, re-initialises the selection tool so its state matches an empty
	 * selection.
	 */
	public static void clear(){
		selection.clear();
		ToolManager.selectionTool.init();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Unselected objects are collected before clearing, because `contains` must test against the
	 * old selection; clearing first would make every object look unselected. Selected objects from
	 * other layers drop out.
	 */
	public static void invert(){
		List<DesignObject> unselected = new ArrayList<>();
		for(DesignObject object : LayersManager.getSelected().objects){
			if(!selection.contains(object))
				unselected.add(object);
		}
		selection.clear();
		for(DesignObject object : unselected) {
			selection.add(object);
		}
		
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Null and already-selected objects are ignored, so each object appears in the list at most
	 * once.
	 */
	public static void add(DesignObject object) {
		if(object == null || selection.contains(object)) return;
		selection.add(object);
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(10);
	}
	
	/**
	 * Adds every not-yet-selected object of the active layer whose path the lasso contains,
	 * passing 0.7 as the second argument to `APath.contains`. Notifications are only sent when at
	 * least one object was added.
	 */
	public static void add(APath lasso) {
		boolean changed = false;
		for(DesignObject object : LayersManager.getSelected().objects){
			if(selection.contains(object))
				continue;
			if(lasso.contains(object.getPath(true), 0.7f))
			{
				changed = true;
				selection.add(object);
			}
		}
		if(changed)
		{
			GraphicsRenderer.rebuildEditStack = true;
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessage(10);
		}
	}
	
	/**
	 * Toggles membership: removes the object if it is selected, otherwise appends it.
	 */
	public static void xorAdd(DesignObject object) {
		if(object == null) return;
		if(selection.contains(object)) {
			selection.remove(object);
    	}else{
    		selection.add(object);
    	}
		GraphicsRenderer.rebuildEditStack = true;
    	Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Redraw notifications are sent even when the object was not selected.
	 */
	public static void remove(DesignObject object) {
		selection.remove(object);
		GraphicsRenderer.rebuildEditStack = true;
    	Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Sorts the selection into back-to-front layer order, e.g. layer [A,B,C,D] with selection
	 * [C,A] becomes [A,C]. Objects not in the active layer get index -1 and sort first; indices
	 * are small, so the subtraction cannot overflow.
	 */
	private static void orderSelection() {
		final Layer layer = LayersManager.getSelected();
		Collections.sort(selection, new Comparator<DesignObject>(){
			@Override
			public int compare(DesignObject lhs, DesignObject rhs) {
				return layer.objects.indexOf(lhs) - layer.objects.indexOf(rhs);
			}
		});
	}
	
	/**
	 * Starts from an empty RectF; `RectF.union` replaces an empty rect with the first non-empty
	 * bounds, so an empty selection yields (0,0,0,0) and objects with empty bounds add nothing.
	 */
	public static RectF getBounds() {
		RectF bounds = new RectF();
		for(DesignObject object : selection) {
			bounds.union(object.getBounds());
		}
		return bounds;
	}
	
	public static boolean isEmpty(){
		return selection.isEmpty();
	}
	
	/**
	 * With `postConcat`, the global matrix is applied first, then the transform tool's matrix
	 * (tool type 1 only), then the camera matrix.
	 */
	public static void draw(Canvas canvas){
		Matrix matrix = new Matrix();
		matrix.set(Camera.globalMatrix);
		if(ToolManager.getToolType() == 1)
			matrix.postConcat(TransformTool.getMatrix());
		ToolManager.getToolType();
		matrix.postConcat(Camera.getMatrix());
		draw(canvas, matrix);
	}
	
	
	public static void draw(Canvas canvas, Matrix parentMatrix){
		// While tool type 1 is active, or tool type 2 is moving, the objects themselves are drawn
		// as a live preview; otherwise only a highlight of each path is drawn.
		if((ToolManager.getToolType() == 2 && ToolManager.moveTool.isMoving()) || ToolManager.getToolType() == 1)
		{
			for(int a = 0; a < selection.size(); a++)
			{
				DesignObject object = selection.get(a);
				// Software-rendered objects are drawn through the canvas matrix. Others are drawn
				// from a transformed copy, so the geometry stored in the layer is never changed by
				// drawing.
				if(object.needsSoftwareRenderer())
				{
					canvas.save();
					canvas.concat(parentMatrix);
					object.draw(canvas);
					canvas.restore();
				}
				else
				{
					DesignObject nobject = object.copy();
					nobject.transform(parentMatrix);
					nobject.draw(canvas);
				}
			}
		}
		else
		{
			// `setColor` runs each iteration because the fill pass lowers the alpha to 100 of 255;
			// without the reset, later strokes would also be translucent.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			for(int a = 0; a < selection.size(); a++)
			{
				DesignObject object = selection.get(a);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4);
				paint.setColor(Colors.HOLO_BLUE);
				// The matrix is applied to a separate APath filled from `getPath(true)` rather
				// than to the returned path itself.
				APath tpath = new APath();
				tpath.set(object.getPath(true));
				tpath.transform(parentMatrix);
				SafePathRenderer.drawPath(canvas, tpath, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(100);
				SafePathRenderer.drawPath(canvas, tpath, paint);
			}
		}
	}
	
	/**
	 * Same matrix chain as the whole-selection overload, but highlights just one object's path.
	 */
	public static void draw(Canvas canvas, DesignObject object){
		Matrix matrix = new Matrix();
		matrix.set(Camera.globalMatrix);
		if(ToolManager.getToolType() == 1)
			matrix.postConcat(TransformTool.getMatrix());
		ToolManager.getToolType();
		matrix.postConcat(Camera.getMatrix());
		draw(canvas, object, matrix);
	}
	
	public static void draw(Canvas canvas, DesignObject object, Matrix parentMatrix){
		draw(canvas, object.getPath(true), Colors.HOLO_BLUE, parentMatrix);
	}
	
	public static void draw(Canvas canvas, APath drawPath){
		draw(canvas, drawPath, Colors.HOLO_BLUE);
	}
	
	public static void draw(Canvas canvas, APath drawPath, int color)
	{
		Matrix matrix = new Matrix();
		matrix.set(Camera.globalMatrix);
		if(ToolManager.getToolType() == 1)
			matrix.postConcat(TransformTool.getMatrix());
		ToolManager.getToolType();
		matrix.postConcat(Camera.getMatrix());
		draw(canvas, drawPath, color, matrix);
	}
	
	/**
	 * Draws the path as a 4-pixel stroke in the given colour, then fills it with the same colour
	 * at alpha 100.
	 */
	public static void draw(Canvas canvas, APath drawPath, int color, Matrix parentMatrix){
		APath tpath = new APath();
		tpath.set(drawPath);
		tpath.transform(parentMatrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(color);
		SafePathRenderer.drawPath(canvas, tpath, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(100);
		SafePathRenderer.drawPath(canvas, tpath, paint);
	}
	
	/**
	 * Undo and redo swap whole list references between the before and after snapshots. The
	 * selection is not cleared here; `cut` clears it afterwards.
	 */
	public static void delete()
	{
		if(isEmpty()) return;
		final Layer layer = LayersManager.getSelected();
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			previousObjects.add(object);
		}
		for(DesignObject object : selection)
		{
			layer.remove(object);
		}
		
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			newObjects.add(object);
		}
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				layer.objects = newObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
			public void undo(){
				layer.objects = previousObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		LayersManager.getSelected().refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3*1000);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	public static void group()
	{
		if(isEmpty()) return;
		// Two or more objects are grouped. A single group is ungrouped. A single non-group object
		// is left unchanged.
		if(selection.size() > 1)
		{
			final Layer layer = LayersManager.getSelected();
			final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects)
			{
				previousObjects.add(object);
			}
			
			// Sorting first makes the group's children keep their back-to-front order.
			orderSelection();
			
			DesignGroup group = new DesignGroup();
			int index = 0;
			for(int a = 0; a < selection.size(); a++)
			{
				DesignObject object = selection.get(a);
				// The insert index is read for the last (topmost) object after earlier members are
				// gone. For example, layer [A,B,C,D] with selection [A,C]: removing A gives
				// [B,C,D], C's index is 1, removing C gives [B,D], and the group goes to index 1,
				// giving [B,G,D].
				if(a == selection.size()-1)
					index = layer.objects.indexOf(object);
				layer.remove(object);
				group.objects.add(object);
			}
			// The new group becomes the only selected object, so the following commands act on it.
			layer.objects.add(index, group);
			selection.clear();
			selection.add(group);
			GraphicsRenderer.rebuildEditStack = true;
			
			final List<DesignObject> newObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects)
			{
				newObjects.add(object);
			}
			CorrectionManager.add(new ActionManager.Action(0){
				public void redo(){
					layer.objects = newObjects;
					GraphicsRenderer.redraw = true;
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
				}
				public void undo(){
					layer.objects = previousObjects;
					GraphicsRenderer.redraw = true;
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			LayersManager.getSelected().refreshThumb();
			Main.handler.sendEmptyMessageDelayed(234, 3*1000);
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessage(2);
		}else{
			if(isGroup())
				LayersManager.getSelected().ungroup(selection.get(0));
		}
	}
	
	public static boolean isGroup(){
		return selection.size() == 1 && selection.get(0).isGroup();
	}
	
	/**
	 * The sorted selection is reversed and each object is inserted at one fixed index, which
	 * restores their relative order. For example, layer [A,B,C,D] with {A,C}: reversed [C,A],
	 * after removal [B,D], index 2, giving [B,D,C] and then [B,D,A,C]. The selection is cleared at
	 * the end.
	 */
	public static void moveToTop(){
		if(isEmpty()) return;
		final Layer layer = LayersManager.getSelected();
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			previousObjects.add(object);
		}
		
		orderSelection();
		Collections.reverse(selection);
		for(DesignObject object : selection)
		{
			layer.remove(object);
		}
		int index = layer.objects.size();
		for(DesignObject object : selection)
		{
			layer.objects.add(index, object);
		}
		orderSelection();
		
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			newObjects.add(object);
		}
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				layer.objects = newObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
			public void undo(){
				layer.objects = previousObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		clear();
		LayersManager.getSelected().refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3*1000);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Same approach with index 0. For example, [A,B,C,D] with {A,C}: reversed [C,A], after removal
	 * [B,D], inserting C then A at 0 gives [A,C,B,D].
	 */
	public static void moveToBottom(){
		if(isEmpty()) return;
		final Layer layer = LayersManager.getSelected();
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			previousObjects.add(object);
		}
		
		orderSelection();
		Collections.reverse(selection);
		for(DesignObject object : selection)
		{
			layer.remove(object);
		}
		int index = 0;
		for(DesignObject object : selection)
		{
			layer.objects.add(index, object);
		}
		orderSelection();
		
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			newObjects.add(object);
		}
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				layer.objects = newObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
			public void undo(){
				layer.objects = previousObjects;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		clear();
		LayersManager.getSelected().refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3*1000);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * `objects` holds the live instances, and the two snapshot lists hold copies taken before and
	 * after restyling at matching indices. Undo and redo write a snapshot back into each instance
	 * with `set`, so references elsewhere stay valid.
	 */
	public static void restyle(){
		if(isEmpty()) return;
		final List<DesignObject> objects = new ArrayList<DesignObject>();
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : selection)
		{
			objects.add(object);
			previousObjects.add(object.copy());
		}
		for(DesignObject object : selection)
		{
			// Every selected object gets the brush returned for the renderer's current brush type
			// with second argument 0.
			object.restyle(GraphicsRenderer.brushTypes.getBrush(GraphicsRenderer.getBrushType(), 0));
		}
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : selection)
		{
			newObjects.add(object.copy());
		}
		CorrectionManager.add(new ActionManager.Action(0){
			@Override
			public void redo() {
				for(int a = 0; a < objects.size(); a++)
				{
					objects.get(a).set(newObjects.get(a));
				}
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
			public void undo() {
				for(int a = 0; a < objects.size(); a++)
				{
					objects.get(a).set(previousObjects.get(a));
				}
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		LayersManager.getSelected().refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3*1000);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Alignment needs at least two objects here, while `align` itself only refuses an empty
	 * selection.
	 */
	public static boolean canAlign()
	{
		return selection.size() > 1;
	}
	
	/**
	 * Copies are taken before aligning, but history, thumbnail refresh and redraw only happen when
	 * `Alignment.align` returns true.
	 */
	public static void align(final int alignType){
		if(isEmpty()) return;
		final List<DesignObject> objects = new ArrayList<DesignObject>();
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : selection)
		{
			objects.add(object);
			previousObjects.add(object.copy());
		}
		if(Alignment.align(selection, alignType))
		{
			final List<DesignObject> newObjects = new ArrayList<DesignObject>();
			for(DesignObject object : selection)
			{
				newObjects.add(object.copy());
			}
			CorrectionManager.add(new ActionManager.Action(0){
				public void redo() {
					for(int a = 0; a < objects.size(); a++)
					{
						objects.get(a).set(newObjects.get(a));
					}
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
				public void undo() {
					for(int a = 0; a < objects.size(); a++)
					{
						objects.get(a).set(previousObjects.get(a));
					}
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			Main.handler.sendEmptyMessageDelayed(234, 3*1000);
			LayersManager.getSelected().refreshThumb();
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessage(2);
		}
	}
	
	/*
	 * Clipboard
	 */
	
	public static boolean canPaste()
	{
		return !clipboard.isEmpty();
	}
	
	/**
	 * Stores copies, so later edits to the originals do not reach the clipboard, and records the
	 * current global matrix for `paste`. The selection is then cleared.
	 */
	public static void copy(){
		clipboard.clear();
		clipboardMatrix.reset();
		clipboardMatrix.set(Camera.globalMatrix);
		for(DesignObject object : selection){
			DesignObject copy = object.copy();
			clipboard.add(copy);
		}
		SelectionManager.clear();
	}
	
	/**
	 * `delete` records its own undo action, so the removal can be undone while the copies stay on
	 * the clipboard.
	 */
	public static void cut(){
		clipboard.clear();
		clipboardMatrix.set(Camera.globalMatrix);
		for(DesignObject object : selection){
			clipboard.add(object.copy());
		}
		SelectionManager.delete();
		SelectionManager.clear();
	}
	
	/**
	 * If the active layer already has objects, a layer is added and the paste targets whatever
	 * `getSelected` returns afterwards.
	 */
	public static void paste(){
		clear();
		Layer layer = LayersManager.getSelected();
		if(!layer.objects.isEmpty())
		{
			LayersManager.addLayer();
			layer = LayersManager.getSelected();
		}
		List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			previousObjects.add(object);
		}
		
		// A new list is built so `previousObjects` stays an untouched snapshot for undo.
		List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects)
		{
			newObjects.add(object);
		}
		for(DesignObject object : clipboard)
		{
			newObjects.add(object);
			selection.add(object);
		}
		
		layer.objects = newObjects;
		
		final List<DesignObject> previousObjectsFinal = previousObjects;
		final List<DesignObject> newObjectsFinal = newObjects;
		final Layer layerFinal = layer;
		
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				layerFinal.objects = newObjectsFinal;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
			public void undo(){
				layerFinal.objects = previousObjectsFinal;
				GraphicsRenderer.redraw = true;
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		LayersManager.getSelected().refreshThumb();
		Main.handler.sendEmptyMessageDelayed(234, 3*1000);
		// Emptying the clipboard keeps the now-inserted instances from being pasted a second time.
		clipboard.clear();
		RectF bounds = getBounds();

		//If pasting into another zoom level as where you copied it, rescale it back
		//Or if you paste it out in space or something
		Matrix matrix = new Matrix();
		// Default placement fits the selection bounds, keeping their aspect ratio, into the
		// centred half-size view rect. For example, with w=1000 and h=800 that rect is
		// (250,200,750,600).
		matrix.setRectToRect(bounds, new RectF(Camera.w*0.25f, Camera.h*0.25f, Camera.w*0.75f, Camera.h*0.75f), Matrix.ScaleToFit.CENTER);
		// Ratio of the zoom at copy time to the current zoom. For example, copying at zoom 2 and
		// pasting at zoom 1 gives 2. When the ratio lies strictly between 0.25 and 4 and the pan
		// moved less than half the view in each axis, the matrix is reset to identity and the
		// objects keep their position.
		float scale = clipboardMatrix.mapRadius(1)/Camera.globalMatrix.mapRadius(1);
		if(scale > 0.25f && scale < 4)
		{
			float[] values = new float[9];
			clipboardMatrix.getValues(values);
			float[] current = new float[9];
			Camera.globalMatrix.getValues(current);
			if(Math.abs(current[Matrix.MTRANS_X] - values[Matrix.MTRANS_X]) < Camera.w*0.5f
					&& Math.abs(current[Matrix.MTRANS_Y] - values[Matrix.MTRANS_Y]) < Camera.h*0.5f)
				matrix.reset();
		}
		for(DesignObject object : selection)
		{
			object.transform(matrix);
		}
		// The pasted objects' points build the frame that the transform tool then manipulates.
		List<Point> drawyPoints = new ArrayList<Point>();
		populatePoints(drawyPoints);
		TransformHelper.createFrame(drawyPoints);
		// When the objects were refitted, the transform tool gets the reverse global matrix;
		// otherwise it gets the identity matrix. Tool type 1 is set afterwards, so drawing applies
		// that matrix.
		if(!matrix.isIdentity())
		{
			TransformTool.setMatrix(Camera.getReverseGlobalMatrix());
		}
		else
			TransformTool.setMatrix(matrix);
		ToolManager.setToolType(1);
		GraphicsRenderer.addStroke = true;
		Main.handler.sendEmptyMessage(2);
		GraphicsRenderer.redraw = true;
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}
	
	/**
	 * Returns true as soon as any selected object needs software rendering.
	 */
	public static boolean needsSoftwareRenderer() {
		for(DesignObject object : selection)
		{
			if(object.needsSoftwareRenderer())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends each selected object's points to the caller's list in selection order, without
	 * clearing it first.
	 */
	public static void populatePoints(List<Point> drawyPoints) {
		for(DesignObject object : selection)
		{
			object.populatePoints(drawyPoints);
		}
	}
}
