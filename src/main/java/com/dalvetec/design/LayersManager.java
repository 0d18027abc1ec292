/*
 * Holds the drawing's layers as shared static state: an ordered list where index 0 is drawn first,
 * the index of the selected layer, and an optional trace image drawn beneath every layer. Each
 * edit (add, duplicate, merge, delete, clear) is applied at once and also registered with
 * CorrectionManager as an action whose redo repeats it and whose undo reverses it. After a change,
 * the list adapter gets a fresh snapshot on the main handler, the renderer's edit stack is flagged
 * for rebuild and handler messages are posted. Saving writes project, layer, reference, trace and
 * brush JSON files into the temp project folder, next to other modules' saved state. Loading
 * resets everything, reads the same files, then fills in layer contents on a background task.
 */
package com.dalvetec.design;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;

import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.paintstyles.ImagePaintStyle;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.shapes.RectangleConstructor;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.design.utils.TransformHelper;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.ReferenceImage;
import com.dalvetec.infinitestudio.sketchbook.Sketchbook;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LayersManager
{
	/**
	 * Bottom-to-top order: redraw walks it from index 0, and getBottomLayers and getTopLayers
	 * split it around selected. Some methods lock on this list and others change it without a
	 * lock.
	 */
	public static List<Layer> layers=new ArrayList<Layer>();
	//this is used by the adapter
	public static List<Layer> adapterList=new ArrayList<Layer>();
	/**
	 * Can point past the end after a removal or a load; getSelected clamps it and writes the
	 * clamped value back.
	 */
	public static int selected = 0;
	/**
	 * May be null, and then notifyAdapter posts nothing, so adapterList keeps its old contents.
	 */
	public static ActivityMain.LayersAdapter adapter;

	/**
	 * Not a member of layers. It is drawn under all of them, saved to trace.json and null when
	 * there is no trace image.
	 */
	public static ImageLayer image;

	/**
	 * The adapter reads adapterList, not layers. The copy is made on the handler's thread while
	 * holding the layers lock, so the adapter sees a full snapshot taken at the time the runnable
	 * runs.
	 */
	private static void notifyAdapter(){
		if(adapter != null) Main.handler.post(new Runnable() {
			@Override
			public synchronized void run() {
				synchronized(layers){
					adapterList.clear();
					for(Layer l : layers){
						adapterList.add(l);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Never returns null and never fails on range. An empty list gets a fresh layer with id 0,
	 * because getNextLayerId returns 0 for no layers. Out-of-range indexes are clamped: selected 5
	 * with 3 layers becomes 2, and -1 becomes 0.
	 */
	public static Layer getSelected(){
		if(layers.isEmpty()){
			layers.add(new Layer(getNextLayerId()));
			selected = 0;
			notifyAdapter();
		}

		if(selected < 0) selected = 0;
		if(selected > layers.size()-1) selected = layers.size()-1;
		return layers.get(selected);
	}

	/**
	 * One more than the highest id in use, so ids [0, 3, 1] give 4 and the gap at 2 is not reused.
	 * An empty list gives 0.
	 */
	public static synchronized int getNextLayerId(){
		synchronized(layers){
			int max = -1;
			for(Layer l : layers){
				if(l.id > max) max = l.id;
			}
			max++;
			return max;
		}
	}

	/**
	 * Folds the selected layer into the one directly below it through layer2.add, then drops it
	 * from the list. The undo action removes it from layer2 and puts it back at its old index.
	 */
	public static void mergeDown(){
		// Index 0 has no layer below it. A negative selection is also refused here.
		if(selected <= 0)return;
		final Layer layer = layers.get(selected);
		final Layer layer2 = layers.get(selected - 1);
		// Captured before the removal so undo can reinsert the layer in the same slot.
		final int index = selected;

		CorrectionManager.add(new ActionManager.Action(0) {
			@Override
			public void redo() {
				layer2.add(layer);
				layers.remove(layer);
				notifyAdapter();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
				Main.handler.sendEmptyMessage(203);
			}
			@Override
			public void undo() {
				layer2.remove(layer);
				layers.add(index, layer);
				notifyAdapter();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
				Main.handler.sendEmptyMessage(203);
			}
		});

		layer2.add(layer);
		// Moving down one keeps the selection on the layer that received the merge. For example,
		// merging index 3 into 2 leaves selected at 2, which is the merged result.
		selected--;
		layers.remove(layer);
		notifyAdapter();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(11);
		Main.handler.sendEmptyMessage(203);
	}

	/**
	 * The copy gets a fresh id and goes directly above the source layer. The selection then moves
	 * onto the copy.
	 */
	public static void duplicate(){
		final Layer layer = layers.get(selected).copy();
		// Taken while the copy is not yet in the list, so the id is new and cannot match the
		// source layer's id.
		layer.id = getNextLayerId();
		final int index = selected + 1;

		CorrectionManager.add(new ActionManager.Action(0) {
			@Override
			public void redo() {
				layers.add(index, layer);
				notifyAdapter();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
				Main.handler.sendEmptyMessage(203);
			}
			@Override
			public void undo() {
				layers.remove(layer);
				notifyAdapter();
				GraphicsRenderer.rebuildEditStack = true;
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(11);
				Main.handler.sendEmptyMessage(203);
			}
		});

		layers.add(index , layer);
		selected++;
		notifyAdapter();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(11);
		Main.handler.sendEmptyMessage(203);
	}

	/**
	 * Empties every layer, discards all undo history and both bitmap caches. The trace image and
	 * selected are left as they are, so the next getSelected call creates a new layer 0.
	 */
	public static void clear(){
		layers.clear();
		CorrectionManager.destroy();
		notifyAdapter();
		BitmapCache.clear();
		BitmapShaderCache.clear();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(11);
		Main.handler.sendEmptyMessage(203);
	}

	/**
	 * Removes all objects from one layer. When undoable is true, undo restores the earlier
	 * objects. Otherwise the whole undo history is destroyed, so no earlier action can be undone
	 * afterwards.
	 */
	public static void clear(final Layer layer, boolean undoable){
		if(undoable){
			// A new list holding the same object instances, not copies, so undo puts back the very
			// objects that were removed.
			final List<DesignObject> prevObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects){
				prevObjects.add(object);
			}

			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					layer.clear();
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
				@Override
				public void undo() {
					// Emptying the layer first stops undo from appending a second set of objects
					// if the layer has gained objects since.
					layer.clear();
					for(DesignObject object : prevObjects){
						layer.objects.add(object);
					}
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
			});
		}else{
			CorrectionManager.destroy();
		}
		layer.clear();
		notifyAdapter();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(11);
		Main.handler.sendEmptyMessage(203);
		// Posted 3000 ms later, on top of the immediate messages.
		Main.handler.sendEmptyMessageDelayed(234, 3000);
	}

	public static void delete(final Layer layer){
		if(layers.size()==1){
			// The only layer stays and is emptied, in a step that undo can take back.
			clear(layer, true);
		}else{
			// Read before the removal so undo can reinsert the layer at its old position.
			final int index = layers.indexOf(layer);
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					layers.remove(layer);
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
				@Override
				public void undo() {
					layers.add(index, layer);
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
			});
			layers.remove(layer);
			// Only deleting at or near the top can leave selected past the end. For example, with
			// 3 layers, deleting index 2 while selected is 2 leaves size 2, so selected becomes 1.
			// In other cases selected is left alone and then indexes whichever layer moved into
			// that slot.
			if(selected>layers.size()-1){
				selected = layers.size()-1;
			}
		}
		notifyAdapter();
		GraphicsRenderer.rebuildEditStack = true;
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(11);
		Main.handler.sendEmptyMessage(203);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
	}

	/**
	 * Inserts an empty layer directly above the selected one and moves the selection onto it. Both
	 * the class lock and the layers lock are held while the list changes.
	 */
	public static synchronized void addLayer() {
		synchronized(layers){
			final int index = selected + 1;
			final Layer layer = new Layer(getNextLayerId());
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					layers.add(index, layer);
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
				@Override
				public void undo() {
					layers.remove(layer);
					notifyAdapter();
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(11);
					Main.handler.sendEmptyMessage(203);
				}
			});
			layers.add(index , layer);
			selected++;
			notifyAdapter();
			Main.handler.sendEmptyMessage(203);
		}
	}

	/**
	 * Values for addImageLayer's method argument. Any other value does nothing.
	 */
	public static final int IMAGE_IMPORT_TRACE = 0;
	public static final int IMAGE_IMPORT_OBJECT = 1;

	/**
	 * TRACE replaces the trace image and opens a transform frame around its corner points. OBJECT
	 * creates a filled rectangle stroke painted with the image at ImageManager.imageUri, fits it
	 * into the view, adds it to the selected layer and selects it for transforming.
	 */
	public static void addImageLayer(int method) {
		switch(method){
			case IMAGE_IMPORT_TRACE:
				// The id comes from the layer ids, so it does not clash with any current layer.
				// Any earlier trace image is replaced, not kept.
				image = new ImageLayer(getNextLayerId());
				image.opacity = 0.35f;
				notifyAdapter();
				ArrayList<Point> points = new ArrayList<Point>();
				image.populatePoints(points);
				TransformHelper.createFrame(points);
				TransformTool.transformImage = true;
				ToolManager.setToolType(1);
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(10);
				Main.handler.sendEmptyMessage(206);
			break;
			case IMAGE_IMPORT_OBJECT:
				ImagePaintStyle paintStyle = new ImagePaintStyle();
				paintStyle.setData(null, ImageManager.imageUri, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				DesignStroke stroke = new DesignStroke();
				int w = paintStyle.getImageWidth();
				int h = paintStyle.getImageHeight();
				// A zero size from the paint style falls back to the screen size, so the rectangle
				// and the fit source are never empty.
				if(w == 0 || h == 0){
					w = Camera.screen_w;
					h = Camera.screen_h;
				}
				RectangleConstructor rc = new RectangleConstructor();
				rc.setAB(0, 0, w, h);
				stroke.constructor = rc;
				stroke.erase = false;
				stroke.pathStyle = new FillPathStyle();
				stroke.setPaintStyle(paintStyle);
				stroke.resetCachedPath();
				RectF bounds = stroke.getBounds();
				Matrix matrix = new Matrix();
				// CENTER keeps the aspect ratio. A 2000x1000 image fitted into a 1000x1600 view
				// scales by 0.5 to 1000x500 and is offset (1600-500)/2 = 550 down.
				matrix.setRectToRect(bounds, new RectF(0, 0, Camera.w, Camera.h), Matrix.ScaleToFit.CENTER);
				stroke.transform(matrix);
				matrix = new Matrix();
				// The fit above works in view coordinates. Applying the inverse of
				// Camera.globalMatrix next places the stroke so that it shows at that spot under
				// the current global view.
				Camera.globalMatrix.invert(matrix);
				stroke.transform(matrix);
				getSelected().add(stroke);
				GraphicsRenderer.redraw = true;
				// Clearing first makes the frame built below wrap only the new stroke.
				SelectionManager.clear();
				SelectionManager.add(stroke);
				points = new ArrayList<Point>();
				SelectionManager.populatePoints(points);
				TransformHelper.createFrame(points);
				ToolManager.setToolType(1);
				Main.handler.sendEmptyMessage(10);
				Main.handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Moves the layer at from to index to, counted after its removal. The same layer stays
	 * selected, found again by identity. For example, [A,B,C] with C selected and reorder(0,2)
	 * gives [B,C,A] and selected 1. This is not recorded for undo.
	 */
	public static synchronized void reorder(int from, int to) {
		synchronized(layers){
			Layer current = getSelected();
			Layer l = layers.get(from);
			layers.remove(l);
			layers.add(to, l);
			selected = layers.indexOf(current);
			notifyAdapter();
			Main.handler.sendEmptyMessage(203);
		}
	}

	/**
	 * Layers under the selection, bottom first, in a new list. The list is empty when selected is
	 * 0.
	 */
	public static List<Layer> getBottomLayers(){
		List<Layer> result = new ArrayList<>();
		for(int i = 0; i < selected && i < layers.size(); i++){
			result.add(layers.get(i));
		}
		return result;
	}

	/**
	 * Layers above the selection, bottom first. The list is empty when the top layer is selected.
	 */
	public static List<Layer> getTopLayers(){
		List<Layer> result = new ArrayList<>();
		for(int i = selected + 1; i < layers.size(); i++){
			result.add(layers.get(i));
		}
		return result;
	}

	/**
	 * Draws the trace image first, then each layer in list order, so later layers cover earlier
	 * ones.
	 */
	public static void redraw(Canvas canvas, Matrix matrix){
		boolean restore;
		//draw the trace image
		if(image != null){
			int a = image.getAlpha();
			restore = false;
			// Only translucent layers get an offscreen save-layer. Because the alpha applies to
			// the layer as a whole, its own overlapping objects do not show through each other.
			// Opaque layers draw straight onto the canvas.
			if(a < 255){
				// The offscreen area is the screen size, so any part of a translucent layer
				// outside it is clipped.
				canvas.saveLayerAlpha(0, 0, Camera.screen_w, Camera.screen_h, a, Canvas.ALL_SAVE_FLAG);
				restore = true;
			}
			image.redraw(canvas, matrix);
			if(restore)canvas.restore();
		}

		for(Layer layer : layers){
			int a = layer.getAlpha();
			restore = false;
			if(a < 255){
				canvas.saveLayerAlpha(0, 0, Camera.screen_w, Camera.screen_h, a, Canvas.ALL_SAVE_FLAG);
				restore = true;
			}
			layer.redraw(canvas, matrix);
			if(restore)canvas.restore();
		}
	}

	/**
	 * Fixed canvas bounds win, returned as a new RectF so callers can change it. Otherwise this is
	 * the union of the trace image and all layers, starting from an empty rect, so the result
	 * stays empty when nothing has bounds.
	 */
	public static RectF getBounds() {
		if(CanvasView.bounds != null) return new RectF(CanvasView.bounds);
		RectF result = new RectF();
		if(image != null) result.union(image.getBounds());
		for(Layer layer : layers){
			result.union(layer.getBounds());
		}
		return result;
	}

	/*
	 * SAVING / LOADING CONTENTS AS JSON
	 * */

	public static final String JSON_BACKGROUND = "background";
	/**
	 * Keys inside project.json. The crop, width and height keys appear only while fixed canvas
	 * bounds exist.
	 */
	public static final String JSON_COLOR = "color";
	public static final String JSON_BOUNDS = "bounds";
	public static final String JSON_WIDTH = "width";
	public static final String JSON_HEIGHT = "height";
	public static final String JSON_CROP_LEFT = "crop-left";
	public static final String JSON_CROP_TOP = "crop-top";
	public static final String JSON_CROP_RIGHT = "crop-right";
	public static final String JSON_CROP_BOTTOM = "crop-bottom";
	/**
	 * An index into layers, written and read without a range check.
	 */
	public static final String JSON_SELECTED_LAYER = "selected-layer";
	/**
	 * Each brush is stored as an object holding only its JSON_ID.
	 */
	public static final String JSON_PAINT_BRUSH = "paint-brush";
	public static final String JSON_ERASER_BRUSH = "eraser-brush";
	public static final String JSON_ID = "id";
	public static final String JSON_NAME = "name";

	/**
	 * Every step is tried even after one fails; the answer is false when any of them failed.
	 */
	public static boolean saveProject(){
		// Starts true and only ever becomes false, so a single failed step is enough to report
		// failure.
		boolean saved = true;
		try {
			saveProjectProperties();
		} catch (JSONException e1) {
			saved = false;
			e1.printStackTrace();
		} catch (IOException e1) {
			Debugger.print("saving project error: " + e1.getMessage());
			saved = false;
			e1.printStackTrace();
		}
		try {
			saveLayerProperties();
		} catch (JSONException e1) {
			Debugger.print("saving project error: " + e1.getMessage());
			saved = false;
			e1.printStackTrace();
		} catch (IOException e1) {
			Debugger.print("saving project error: " + e1.getMessage());
			saved = false;
			e1.printStackTrace();
		}
		try {
			saveReferences();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			saveTrace();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			GuideLines.save();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			Symmetry.save();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			ColorHistory.save();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			ColorBook.save();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		try {
			saveBrushes();
		} catch (JSONException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Resets undo history, erase mode, the trace image, all layers and both view matrices before
	 * reading anything, so nothing from the previous project survives. A failing step is logged
	 * and skipped, leaving its defaults. layers.json is read before project.json, so the restored
	 * selected index applies to the rebuilt list.
	 */
	public static void loadProject(Context context){
		CorrectionManager.destroy();

		GraphicsRenderer.erase = false;
		image = null;
		clear();
		Camera.globalMatrix = new Matrix();
		Camera.setMatrix(new Matrix());
		try {
			loadLayerProperties();
		} catch (JSONException e1) {
			Debugger.print("JSON ERROR: Layer Properties");
			e1.printStackTrace();
		} catch (IOException e1) {
			Debugger.print("JSON ERROR: Layer Properties");
			e1.printStackTrace();
		}
		try {
			loadProjectProperties();
		} catch (JSONException e1) {
			Debugger.print("JSON ERROR: Project Properties");
			e1.printStackTrace();
		} catch (IOException e1) {
			Debugger.print("JSON ERROR: Project Properties");
			e1.printStackTrace();
		}
		try {
			loadReferences();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load References");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load References");
			e.printStackTrace();
		}
		try {
			loadTrace();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load Trace");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load Trace");
			e.printStackTrace();
		}
		try {
			GuideLines.load();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load Guides");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load Guides");
			e.printStackTrace();
		}
		try {
			Symmetry.load();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load Symmetry");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load Symmetry");
			e.printStackTrace();
		}
		try {
			ColorHistory.load();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load Color History");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load Color History");
			e.printStackTrace();
		}
		try {
			ColorBook.load();
		} catch (JSONException e) {
			Debugger.print("JSON ERROR: Load Color Book");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.print("JSON ERROR: Load Color Book");
			e.printStackTrace();
		}
		try {
			loadBrushes();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The task gets the shared layers list itself, not a copy. This method returns before any
		// layer content has loaded.
		new LoadProjectTask(layers).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(7);
	}

	/**
	 * Fills each listed layer with its stored content off the main thread. Afterwards, on the main
	 * thread, it refreshes thumbnails and animates the view back to centre.
	 */
	private static class LoadProjectTask extends AsyncTask<Void, Void, Void>{
		List<Layer> layers;
		public LoadProjectTask(List<Layer> layers){
			this.layers = layers;
		}
		@Override
		protected Void doInBackground(Void... voids) {
			Main.handler.sendEmptyMessage(6);
			//load from the top layer down
			for(int i = layers.size() - 1; i >= 0; i--){
				try {
					layers.get(i).load();
					// A layer whose load throws is skipped, and the remaining layers still load.
					layers.get(i).simplify();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			for(Layer layer : layers){
				layer.refreshThumb();
			}
			CanvasView.center(0, new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Main.handler.sendEmptyMessage(2);
					// The fraction reaches 1 only on the last frame, so that message is posted
					// once, when the centring animation ends.
					if(valueAnimator.getAnimatedFraction() == 1) Main.handler.sendEmptyMessage(203);
				}
			});
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessage(7);
		}
	}

	/**
	 * Shape: {"background":{"color":int},"bounds":{...},"selected-layer":int}.
	 */
	public static JSONObject getProjectPropertiesJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put(JSON_BACKGROUND, getBackgroundJSON());
		json.put(JSON_BOUNDS, getBoundsJSON());
		json.put(JSON_SELECTED_LAYER, selected);
		return json;
	}

	private static JSONObject getBackgroundJSON() throws JSONException{
		JSONObject json = new JSONObject();
		int color = GraphicsRenderer.background;
		json.put(JSON_COLOR, color);
		return json;
	}

	/**
	 * Left empty when there are no fixed bounds. parseBoundsJSON tells the two cases apart by
	 * whether crop-left is present.
	 */
	private static JSONObject getBoundsJSON() throws JSONException{
		JSONObject json = new JSONObject();
		if(CanvasView.bounds != null){
			json.put(JSON_WIDTH, CanvasView.width);
			json.put(JSON_HEIGHT, CanvasView.height);
			json.put(JSON_CROP_LEFT, CanvasView.cropLeft);
			json.put(JSON_CROP_TOP, CanvasView.cropTop);
			json.put(JSON_CROP_RIGHT, CanvasView.cropRight);
			json.put(JSON_CROP_BOTTOM, CanvasView.cropBottom);
		}
		return json;
	}

	/**
	 * A null stream or a missing file returns quietly and changes nothing. Lines are joined
	 * without separators, which JSON parsing tolerates between tokens. The background is applied
	 * before bounds and selection, so a missing later key throws after the background has already
	 * changed.
	 */
	public static void loadProjectProperties() throws IOException, JSONException{
		BufferedReader reader = null;
		try{
			FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "project.json");
			if(fis == null)return;

			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder buffer = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONTokener tokener =new JSONTokener(buffer.toString());
			JSONObject json = (JSONObject)tokener.nextValue();

			parseBackgroundJSON(json.getJSONObject(JSON_BACKGROUND));
			parseBoundsJSON(json.getJSONObject(JSON_BOUNDS));
			selected = json.getInt(JSON_SELECTED_LAYER);
		}catch(FileNotFoundException e){		
		}finally{
			if(reader != null) reader.close();
		}
	}

	private static void parseBackgroundJSON(JSONObject json) throws JSONException{
		GraphicsRenderer.background = json.getInt(JSON_COLOR);
	}

	/**
	 * The bounds rect is built from the four crop edges as left, top, right and bottom. Width and
	 * height are stored separately on CanvasView.
	 */
	private static void parseBoundsJSON(JSONObject json) throws JSONException{
		CanvasView.bounds = null;
		if(json.has(JSON_CROP_LEFT)){
			CanvasView.width = json.getInt(JSON_WIDTH);
			CanvasView.height = json.getInt(JSON_HEIGHT);
			CanvasView.cropLeft = json.getInt(JSON_CROP_LEFT);
			CanvasView.cropTop = json.getInt(JSON_CROP_TOP);
			CanvasView.cropRight = json.getInt(JSON_CROP_RIGHT);
			CanvasView.cropBottom = json.getInt(JSON_CROP_BOTTOM);
			CanvasView.bounds = new Rect(CanvasView.cropLeft, CanvasView.cropTop, CanvasView.cropRight, CanvasView.cropBottom);
		}else{
			CanvasView.bounds = null;
		}
	}

	/**
	 * The JSON is built before the file is opened, so a JSONException leaves the existing
	 * project.json untouched. The same order is used by every save method here.
	 */
	public static void saveProjectProperties() throws JSONException, IOException{
		JSONObject projectProperties = getProjectPropertiesJSON();
		Writer writer = null;
		try{
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "project.json");
			writer = new OutputStreamWriter(fos);
			writer.write(projectProperties.toString());
		}finally{
			if(writer != null) writer.close();
		}
	}

	public static final String JSON_REFERENCES = "references";

	public static void saveReferences() throws JSONException, IOException{
		JSONObject references = getReferencesJSON();
		Writer writer = null;
		try{
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "references.json");
			writer = new OutputStreamWriter(fos);
			writer.write(references.toString());
		}finally{
			if(writer != null) writer.close();
		}
	}

	/**
	 * Empties Sketchbook.images and reads no file.
	 */
	public static void loadReferences() throws JSONException, IOException {
		Sketchbook.images.clear();
	}

	public static JSONObject getReferencesJSON() throws JSONException{
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for(ReferenceImage ref : Sketchbook.images){
			array.put(ref.getJSON());
		}
		json.put(JSON_REFERENCES, array);
		return json;
	}

	public static final String JSON_SOURCES = "sources";

	/**
	 * With no trace image, the old trace.json is deleted so that a later load does not bring back
	 * a removed trace.
	 */
	public static void saveTrace() throws JSONException, IOException{
		if(image == null){
			FileManager.delete(FileManager.getTempProjectPath(), "trace.json");
			return;
		}
		JSONObject sources = getTraceJSON();
		Writer writer = null;
		try{
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "trace.json");
			writer = new OutputStreamWriter(fos);
			writer.write(sources.toString());
		}finally{
			if(writer != null) writer.close();
		}
	}

	/**
	 * image is cleared first and set only after the layer has loaded, so a failed load leaves no
	 * trace image. The 206 message follows a successful load or a FileNotFoundException, but not a
	 * null stream, which returns early, and not a parse error, which propagates.
	 */
	public static void loadTrace() throws JSONException, IOException {
		image = null;
		BufferedReader reader = null;
		try{
			FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "trace.json");
			if(fis == null) return;

			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder buffer = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONTokener tokener = new JSONTokener(buffer.toString());
			JSONObject json = (JSONObject)tokener.nextValue();
			JSONObject sources = json.getJSONObject(JSON_SOURCES);
			ImageLayer layer = new ImageLayer();
			layer.load(sources);
			image = layer;
		}catch(FileNotFoundException e){
		}finally{
			if(reader != null) reader.close();
		}

		Main.handler.sendEmptyMessage(206);
	}

	/**
	 * Requires image to be non-null, which saveTrace checks before calling it.
	 */
	public static JSONObject getTraceJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put(JSON_SOURCES, image.getJSON());
		return json;
	}

	private static void parseCameraJSON(JSONObject json) throws JSONException{
	}

	public void init(){
	}

	/*
	 * Brushes
	 * */

	public static final String JSON_LAYERS = "layers";

	/**
	 * Writes brushes.json in the shape built by getBrushesJSON.
	 */
	public static void saveBrushes() throws JSONException, IOException{
		JSONObject brushes = getBrushesJSON();
		Writer writer = null;
		try{
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "brushes.json");
			writer = new OutputStreamWriter(fos);
			writer.write(brushes.toString());
		}finally{
			if(writer != null) writer.close();
		}
	}
	/**
	 * A missing brush key throws from json.get. The paint brush is assigned before the eraser, so
	 * a file lacking only the eraser entry still changes the paint brush.
	 */
	public static void loadBrushes() throws JSONException, IOException {
		BufferedReader reader = null;
		try{
			FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "brushes.json");
			if(fis == null) return;

			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder buffer = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONTokener tokener =new JSONTokener(buffer.toString());
			JSONObject json = (JSONObject)tokener.nextValue();
			GraphicsRenderer.paintBrushType = ((JSONObject)json.get(JSON_PAINT_BRUSH)).getInt(JSON_ID);
			GraphicsRenderer.eraseBrushType = ((JSONObject)json.get(JSON_ERASER_BRUSH)).getInt(JSON_ID);
		}catch(FileNotFoundException e){
		}finally{
			if(reader != null) reader.close();
		}

	}
	public static JSONObject getBrushesJSON() throws JSONException{
		JSONObject json = new JSONObject();
		JSONObject paintBrushJSON = new JSONObject();
		paintBrushJSON.put(JSON_ID, GraphicsRenderer.paintBrushType);
		JSONObject eraseBrushJSON = new JSONObject();
		eraseBrushJSON.put(JSON_ID, GraphicsRenderer.eraseBrushType);
		json.put(JSON_PAINT_BRUSH, paintBrushJSON);
		json.put(JSON_ERASER_BRUSH, eraseBrushJSON);
		return json;
	}

	/*
	 * Layers
	 * */

	public static void saveLayerProperties() throws JSONException, IOException{
		// Writes layers.json with each layer's JSON in list order, bottom first, so loading
		// restores the same stacking.
		JSONObject layers = getLayersJSON();
		Writer writer = null;
		try{
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "layers.json");
			writer = new OutputStreamWriter(fos);
			writer.write(layers.toString());
		}finally{
			if(writer != null) writer.close();
		}
	}
	/**
	 * Rebuilds layers from layers.json, then scans the project folder for non-JSON files whose
	 * names start with "layer". Any such file whose id is not listed adds a layer, with only that
	 * id set, at the top. For example, a file "layer_7" with listed ids 0 and 1 adds a layer 7.
	 */
	public static synchronized void loadLayerProperties() throws JSONException, IOException {
		synchronized(layers){
			BufferedReader reader = null;
			try{
				FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "layers.json");
				if(fis == null) return;

				reader = new BufferedReader(new InputStreamReader(fis));
				StringBuilder buffer = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				JSONTokener tokener =new JSONTokener(buffer.toString());
				JSONObject json = (JSONObject)tokener.nextValue();
				// The list is cleared only after the file has parsed, so unreadable JSON leaves
				// the current list as it was.
				layers.clear();
				notifyAdapter();
				Main.handler.sendEmptyMessage(11);
				JSONArray array = json.getJSONArray(JSON_LAYERS);
				for(int i = 0; i < array.length(); i++){
					Layer layer = new Layer();
					layer.load(array.getJSONObject(i));
					layers.add(layer);
					notifyAdapter();
					Main.handler.sendEmptyMessage(11);
				}

				String[] projectFiles = FileManager.getFiles(FileManager.getTempProjectPath(), false);
				List<String> projectLayers = new ArrayList<>();
				for(int i = 0; i < projectFiles.length; i++){
					String s = projectFiles[i];
					if(s.startsWith("layer") && !s.endsWith(".json")){
						projectLayers.add(s);
					}
				}

				//try to find layers that exist but were not saved in the json properties
				for(String s : projectLayers){
					// "layer_12" splits into ["", "12"] and gives id 12. A name like "layer_7.png"
					// fails parseInt and is skipped by the catch. A name with no "layer_" yields
					// one token and is skipped.
					String[] tokens = s.split("layer_");
					if(tokens != null && tokens.length > 1){
						try{
							int id = Integer.parseInt(tokens[1]);
							boolean add = true;
							for(Layer layer : layers){
								if(layer.id == id) add = false;
							}
							if(add){
								Layer layer = new Layer();
								layer.id = id;
								layers.add(layer);
								notifyAdapter();
								Main.handler.sendEmptyMessage(11);
							}
						}catch(Exception e){

						}
					}
				}
			}catch(FileNotFoundException e){
			}finally{
				if(reader != null) reader.close();
			}
		}
	}
	/**
	 * Shape: {"layers":[layer JSON, ...]}, bottom first, built under the layers lock.
	 */
	public static synchronized JSONObject getLayersJSON() throws JSONException{
		synchronized(layers){
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for(Layer layer : layers){
				array.put(layer.getJSON());
			}
			json.put(JSON_LAYERS, array);
			return json;
		}
	}

	/**
	 * Gives each layer thumbnail the view's rotation and mirroring. The rotation is the camera
	 * angle plus the offset returned by Line.snapAngle. Mirroring is read from the signs of the
	 * scale left in the combined global and camera matrix once that rotation is undone around the
	 * view centre.
	 */
	public static synchronized void rotateThumbs(){
		synchronized(layers){
			float rot = Camera.getRotationInDegrees();
			float snap = Line.snapAngle(rot, 1, 4, 1);
			rot += snap;
			Matrix matrix = new Matrix();
			matrix.set(Camera.globalMatrix);
			matrix.postConcat(Camera.getMatrix());
			matrix.preRotate(-rot, Camera.w/2f, Camera.h/2f);
			float[] matrixValues = new float[9];
			matrix.getValues(matrixValues);
			float sx = matrixValues[Matrix.MSCALE_X] < 0 ? -1 : 1;
			float sy = matrixValues[Matrix.MSCALE_Y] < 0 ? -1 : 1;
			// Folds a horizontal flip into a vertical one, so only sy can be -1. (-1, 1) and (-1,
			// -1) both become (1, -1), while (1, -1) and (1, 1) stay as they are.
			sy = sx == -1 ? -1 : sy;
			sx = sx == -1 ? 1 : sx;
			// Java's % keeps the sign, so 390 becomes 30 and -30 stays -30.
			rot = rot % 360;
			for(Layer layer : layers){
				layer.rotateThumb(rot, sx, sy);
			}
			notifyAdapter();
		}
	}

	/**
	 * Total object count across all layers. The trace image is not included.
	 */
	public static int getObjectCount() {
		int result = 0;
		for(Layer layer : layers){
			result += layer.objects.size();
		}
		return result;
	}

	/**
	 * Sum of each layer's getNumberOfPoints. The trace image is not included.
	 */
	public static int getPointCount(){
		int count = 0;
		for(Layer layer : layers){
			count += layer.getNumberOfPoints();
		}
		return count;
	}

	/**
	 * A new list holding the same Layer instances. Adding to or removing from it leaves layers
	 * untouched, but changes made to a layer are shared.
	 */
	public static List<Layer> getLayersCopy() {
		List<Layer> result = new ArrayList<>();
		for(Layer l : layers){
			result.add(l);
		}
		return result;
	}
}
