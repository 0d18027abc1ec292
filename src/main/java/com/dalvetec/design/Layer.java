/*
 * Keeps one layer's drawing objects in draw order and renders them, merging each run of boolean
 * operands into the object just before it. Erase strokes are never stored: their paths are merged
 * and subtracted from the objects they touch on a background task. The task's results replace the
 * object list on the main thread, and erase paths that arrive meanwhile wait in erasePaths for the
 * next task. Adds, erases and ungroups are recorded as undoable list swaps. A small thumbnail is
 * drawn through the same redraw code. Metadata goes to JSON through getJSON/load(JSONObject), and
 * the objects go to a separate file per id.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.MatrixUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Layer{

	/**
	 * Edge length in pixels of both square thumbnail bitmaps; refreshThumb fits the layer bounds
	 * into this square.
	 */
	private int THUMB_SIZE = 128;
	
	/**
	 * Index 0 is drawn first, so higher indexes sit on top. Erase, ungroup and their undo/redo
	 * replace this reference outright, so a list obtained earlier may be stale.
	 */
	public List<DesignObject> objects = new ArrayList<DesignObject>();
	
	/**
	 * getAlpha maps 1 to 255, and 0 makes isVisible false even while visible is true.
	 */
	public float opacity = 1;
	public boolean visible = true;
	public String name = "layer";
	/**
	 * Names the save file layer_<id>.json used by save() and load().
	 */
	public int id = -1;
	
	//this is a cache of all paths being erased
	private APath erasePaths = new APath();
	/**
	 * Non-null while an erase is running; add uses this to decide between starting a task and
	 * queueing into erasePaths.
	 */
	private EraseTask eraseTask;
	
	public Layer(){
		init();
	}
	
	public Layer(int id){
		this.id = id;
		init();
	}

	/**
	 * thumb is opaque and starts white; qThumb keeps transparency so refreshThumb can draw objects
	 * on it and then composite the result over white.
	 */
	protected void init(){
		thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
		qThumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
		DesignCanvas c = new DesignCanvas(thumb);
		c.drawColor(0xFFFFFFFF);
	}
	
	public void redraw(Canvas c, Matrix trans){
		redraw(c, trans, objects);
	}
	
	/**
	 * Example: for [A, B(op), C(op), D], B and C are applied to A's path and A is drawn with it,
	 * then D is drawn on its own; B and C are never drawn separately. The extra size check ends
	 * the loop if the list has shrunk below its starting length.
	 */
	private void redraw(Canvas c, Matrix trans, List<DesignObject> ao) {
		// save/restore keeps trans from staying on the caller's canvas after the layer is drawn.
		c.save();
		c.concat(trans);

		int len = ao.size();
		for (int i = 0; i < len && i < ao.size(); i++) {
			DesignObject stroke = ao.get(i);
			List<DesignObject> strokes = new ArrayList<DesignObject>();
			//collect the following boolean operands of this object
			while(i < len -1){
				DesignObject next = ao.get(i+1);
				if(next == null || next.booleanOp == 0) break;
				i++;
				strokes.add(next);
			}
			if(!strokes.isEmpty()){
				APath path = stroke.getPath();
				for(DesignObject s : strokes) s.applyBoolean(path);
				stroke.redraw(c, path);
			} else stroke.redraw(c);
		}

		c.restore();
	}
	
	/**
	 * Subtracts one merged erase path from a set of candidate objects off the main thread, then
	 * swaps the results into the layer on the main thread.
	 */
	private class EraseTask extends AsyncTask<Void, Void, Void>{
		private List<DesignObject> objs;
		private APath path;
		/**
		 * Filled in the same order as objs. Because objects whose subtract fails are removed from
		 * objs, newObjs.get(k) ends up as the erased copy of objs.get(k), and onPostExecute relies
		 * on that pairing.
		 */
		private List<DesignObject> newObjs = new ArrayList<DesignObject>();

		public EraseTask(List<DesignObject> objs, APath path){
			this.objs = objs;
			this.path = path;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Converted once and reused for every candidate object.
			Area a = path.convertToArea();
			List<DesignObject> remove = new ArrayList<DesignObject>();
			for(DesignObject o : objs){
				// The copy is changed, not the live object, so the originals stay intact for the
				// prevObjects undo list.
				DesignObject copy = o.copy();
				// When subtract returns false the object leaves objs, so onPostExecute keeps the
				// original unchanged in the layer.
				if(copy.subtract(a, path)) newObjs.add(copy);
				else remove.add(o);
			}
			for(DesignObject o : remove) objs.remove(o);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Snapshot of the pre-erase list, restored by undo.
			final List<DesignObject> prevObjects = new ArrayList<DesignObject>();
			for(DesignObject o : objects) prevObjects.add(o);
			final List<DesignObject> newObjects = new ArrayList<DesignObject>();
			// Order is kept: a changed object takes its original slot, or expands into its split
			// pieces at that slot.
			for(DesignObject o : objects){
				if(objs.contains(o)){
					DesignObject newObj = newObjs.get(objs.indexOf(o));
					List<DesignObject> split = newObj.getSplitObjects();
					if(split != null){
						for(DesignObject s : split) newObjects.add(s);
					} else newObjects.add(newObj);
				} else newObjects.add(o);
			}
			// The reference is replaced here on the main thread rather than edited in place from
			// the worker.
			objects = newObjects;

			// Undo and redo swap whole lists rather than replaying the subtraction.
			CorrectionManager.add(new ActionManager.Action(0){
				public void redo() {
					objects = newObjects;
					GraphicsRenderer.rebuildEditStack = true;
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				};
				public void undo() {
					objects = prevObjects;
					GraphicsRenderer.rebuildEditStack = true;
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				};		
			});

			GraphicsRenderer.rebuildEditStack = true;
			// Without outlines only the edit stack is flagged for rebuild.
			if(DesignStroke.drawOutlines) GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessageDelayed(234, 3000);

			// Cleared on the main thread so the next erase in add starts a fresh task; paths stored
			// while this task ran are erased now.
			eraseTask = null;
			if(!erasePaths.isEmpty()){
				// The queue is swapped out before the new task starts, so erases added while it
				// runs collect in a fresh path.
				APath pending = erasePaths;
				erasePaths = new APath();
				startEraseTask(pending);
			}
		}
	}
	
	/**
	 * Runs simplifyCachedPath on each given object on a pool thread and logs point counts before
	 * and after; completion does nothing.
	 */
	private static class SimplifyTask extends AsyncTask<Void, Void, Void>{
		List<DesignObject> objects;
		public SimplifyTask(List<DesignObject> objects){
			this.objects = objects;
		}
		@Override
		protected Void doInBackground(Void... params) {
			int len = objects.size();
			int counter = 0;
			for(DesignObject obj : objects){
				int size = obj.getPath().getPoints().size();
				obj.simplifyCachedPath();
				Debugger.print("simplifying: "+counter+"/"+len+" "+size+" "+obj.getPath().getPoints().size());
				counter++;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {}
	}
	
	/**
	 * Only objects whose bounds meet the erase path's bounds become candidates; the list is built
	 * on the calling thread from the current objects.
	 */
	private void startEraseTask(APath path){
		List<DesignObject> objs = new ArrayList<DesignObject>(objects.size());
		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		for(DesignObject od : objects){
			RectF oBounds = od.getBounds();
			if(RectF.intersects(bounds, oBounds) || bounds.contains(oBounds) || oBounds.contains(bounds)){
				objs.add(od);
			}
		}
		eraseTask = new EraseTask(objs, path);
		// The pool executor lets this run alongside any SimplifyTask instead of queueing behind it
		// on the serial default.
		eraseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Example: while a task runs, erase strokes E1 then E2 leave erasePaths as E1+E2. When the
	 * task finishes, onPostExecute starts one task for E1+E2. An erase object is never added to
	 * the list.
	 */
	public void add(final DesignObject o){
		if(o.erase){
			// The erase stroke is simplified synchronously, before its path is read; normal
			// objects are simplified in the background instead.
			o.simplifyCachedPath();
			APath path = new APath();
			// A separate path is built so that erasePaths.reset() below does not clear the path
			// handed to the task.
			path.set(erasePaths);
			APath otherPath = o.getPath(true);
			path.addPath(otherPath);
			
			if(eraseTask == null){
				erasePaths.reset();
				startEraseTask(path);
			} else erasePaths = path;
		} else {
			// Normal objects go on top, get simplified in the background, and get an undo entry
			// that removes the same instance.
			objects.add(o);
			List<DesignObject> objs = new ArrayList<DesignObject>();
			objs.add(o);
			new SimplifyTask(objs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			CorrectionManager.add(new ActionManager.Action(0){
				public void redo(){
					objects.add(o);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				};
				public void undo(){
					objects.remove(o);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				};
			});
			
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessageDelayed(234, 3000); 
		}
		// For an erase this runs before the background task finishes, so the thumbnail shows the
		// layer before the subtraction.
		refreshThumb();		
	}
	
	/**
	 * Inserting at index 0 draws the object beneath everything else. Unlike add, it does not
	 * simplify the object.
	 */
	public void addToBottom(final DesignObject o){
		objects.add(0, o);
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				objects.add(0, o);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			};
			public void undo(){
				objects.remove(o);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			};
		});
		
		Main.handler.sendEmptyMessageDelayed(234, 3000); 
		refreshThumb();
	}
	
	/**
	 * No undo entry and no thumbnail refresh.
	 */
	public void remove(DesignObject o){
		objects.remove(o);
	}
	
	/**
	 * Searches from the last index down so the topmost object under the point wins.
	 */
	public DesignObject selectObject(float x, float y){
		int len = objects.size();
		DesignObject objectToEdit = null;
		for(int i = len - 1; i >= 0; i--){
			DesignObject o = objects.get(i);
			APath path = o.getPath();
			if(path.contains(x, y)){
				objectToEdit = o;
				break;
			}
		}
		
		if(objectToEdit == null){
			//fall back to the nearest path within touch range
			List<APath> paths = new ArrayList<APath>();
			for(DesignObject o : objects) paths.add(o.getPath());
			PathSnap.SnapResult result = PathSnap.findSnapPath(x, y, paths);
			if(result != null){
				// Dividing by zoom keeps the limit constant on screen: with a touch size of 40 and
				// zoom 2 the limit is 40 * 0.25 / 2 = 5 canvas units.
				float limit = (GuideLines.TOUCH_SIZE * .25f) / Camera.getGlobalZoom();
				if(result.distance < limit){
					// paths was filled in object order, so the snapped path's index maps back to
					// its object.
					int index = paths.indexOf(result.path);
					if(index >= 0 && index < objects.size()){
						objectToEdit = objects.get(index);
					}
				}
			}
		}
		return objectToEdit;
	}
	
	public RectF getBounds(){
		return getBounds(objects);
	}
	
	/**
	 * RectF.union ignores empty rectangles and adopts the first non-empty one, so an empty layer
	 * yields an empty rectangle.
	 */
	private RectF getBounds(List<DesignObject> objects){
		RectF bounds = new RectF();
		for(DesignObject o : objects){
			bounds.union(o.getBounds());
		}
		return bounds;
	}
	
	/**
	 * When isAffine reports false, symmetry-linked objects are first replaced in place by their
	 * unlinked pieces, keeping order. Every object then receives the matrix.
	 */
	public void transform(Matrix m) {
		if(!MatrixUtils.isAffine(m)){
			List<DesignObject> objects = new ArrayList<DesignObject>();
			for(DesignObject o : this.objects){
				List<DesignObject> array = o.unlinkSymmetry();
				if(array != null && array.size() > 0) for(DesignObject a : array) objects.add(a);
				else objects.add(o);
			}
			this.objects.clear();
			for(DesignObject o : objects) this.objects.add(o);
		}
		
		// Outside the if block, objects refers to the field again.
		for(DesignObject o : objects){
			o.applyTransform(m);
		}
	}
	
	/**
	 * Transforms only the objects of l, a subset of this layer. Unlinked pieces are spliced into
	 * this layer at the original's index, so each object of l that unlinks must be in this list.
	 */
	public void transform(Matrix m, Layer l){
		boolean affine = MatrixUtils.isAffine(m);
		List<DesignObject> objects = new ArrayList<DesignObject>();
		if(!affine){
			for(DesignObject o : l.objects){
				List<DesignObject> array = o.unlinkSymmetry();
				if(array != null && array.size() > 0){
					int index = this.objects.indexOf(o);
					this.objects.remove(o);
					for(DesignObject a : array){
						this.objects.add(index, a);
						objects.add(a);
						index++;
					}
				} else objects.add(o);
			}
		} else {
			for(DesignObject o : l.objects) objects.add(o);
		}
		for(DesignObject o : objects){
			o.applyTransform(m);
		}
	}
	
	private Bitmap qThumb;
	public Bitmap thumb;
	private ImageView thumbView;
	
	/**
	 * CENTER scaling keeps the aspect ratio, so a wide layer is letterboxed with white above and
	 * below after compositing onto thumb.
	 */
	public void refreshThumb(){
		qThumb.eraseColor(0x00000000);
		DesignCanvas c = new DesignCanvas(qThumb);
		RectF bounds = getBounds();
		Matrix m = new Matrix();
		m.setRectToRect(bounds, new RectF(0,0,THUMB_SIZE,THUMB_SIZE), Matrix.ScaleToFit.CENTER);
		redraw(c, m);
		
		c = new DesignCanvas(thumb);
		c.drawColor(0xFFFFFFFF);
		c.drawBitmap(qThumb, 0, 0, null);
		
		// thumbView is only set once refreshView has bound a row.
		if(thumbView != null){
			thumbView.setImageBitmap(thumb);
		}
	}
	
	/**
	 * Returns a fresh Layer sharing the same object instances, not copies. If stroke is absent,
	 * indexOf gives -1, so the result is empty apart from stroke when inclusive.
	 */
	public Layer getObjectsBelow(DesignObject stroke, boolean inclusive){
		Layer layer = new Layer();
		int index = objects.indexOf(stroke);
		for(int i=0; i<index; i++){
			layer.objects.add(objects.get(i));
		}
		if(inclusive) layer.objects.add(stroke);
		return layer;
	}
	
	/**
	 * Example: for [A, B, C] and stroke B, inclusive gives [B, C]. If stroke is absent, index
	 * becomes 0 and every object is returned.
	 */
	public Layer getObjectsAbove(DesignObject stroke, boolean inclusive){
		Layer layer = new Layer();
		int index = objects.indexOf(stroke);
		if(inclusive) layer.objects.add(stroke);
		index++;
		for(int i=index; i<objects.size(); i++){
			layer.objects.add(objects.get(i));
		}
		return layer;
	}
	
	public void rotateThumb(float rotation, float hScale, float vScale){
		if(thumbView != null){
			thumbView.setRotation(rotation);
			thumbView.setScaleX(hScale);
			thumbView.setScaleY(vScale);
		}
	}
	
	public boolean isVisible(){
		return visible && opacity > 0;
	}
	
	/**
	 * The int cast truncates: opacity 0.5 gives 127, not 128.
	 */
	public int getAlpha(){
		if(!isVisible()) return 0;
		return (int)(opacity * 255);
	}
	
	
	/**
	 * Binds this layer to a list row and keeps the thumbnail view for later refreshes. The
	 * visibility icon toggles visible, and tapping the name opens a rename dialog.
	 */
	public View refreshView(final Activity activity, View view, boolean highlight, DragSortController controller){
		ImageView border = (ImageView)view.findViewById(R.id.selected_border);
		if(highlight){
			border.setBackgroundColor(Main.res.getColor(R.color.highlight));
		} else {
			border.setBackgroundColor(0xFFCCCCCC);
		}
		
		thumbView = (ImageView)view.findViewById(R.id.surface);
		thumbView.setImageBitmap(thumb);
		
		//hide stripes if visible
		ImageView stripeImg = ((ImageView)view.findViewById(R.id.lock_stripes));
		// Stripes show when the layer is hidden or its opacity is 0.
		stripeImg.setVisibility(isVisible() ? View.GONE : View.VISIBLE);
		
		ImageView vis = ((ImageView)view.findViewById(R.id.layer_tray_visibility));
		UIManager.setPressAction(vis);
		vis.setColorFilter(ThemeManager.getIconColor());
		if(visible){
			vis.setImageResource(R.drawable.visibility_on);
			vis.setContentDescription(Strings.get(R.string.hide));
		}
		else{
			vis.setImageResource(R.drawable.visibility_off);
			vis.setContentDescription(Strings.get(R.string.show));
		}
		vis.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Toggling visibility is not recorded for undo.
				visible = !visible;
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(203);
				Main.handler.sendEmptyMessage(11);
			}
		});
		controller.bindExpandListener(vis);
		
		final TypefaceTextView layerName = (TypefaceTextView)view.findViewById(R.id.layer_name);
		UIManager.setPressAction(layerName);
		layerName.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				final CustomDialog dialog = new CustomDialog(activity);
				dialog.show();
				View v2 = activity.getLayoutInflater().inflate(R.layout.rename, null);
				final EditText edit = (EditText)v2.findViewById(R.id.edit_name);
				edit.setText(name);
				edit.selectAll();
				dialog.setView(v2);
				dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener(){
					public void onClick(View arg0) {
						dialog.dismiss();
						// Trimmed; an empty name is accepted as is.
						String newName = edit.getText().toString().trim();
						Layer.this.name = newName;
						layerName.setText(Layer.this.name);
					}
				});
				dialog.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener(){
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		// setText only runs when the text differs from name.
		if(layerName.getText().toString().compareTo(name) != 0) layerName.setText(name);
		controller.bindExpandListener(layerName);
		return view;
	}
	
	public void promptDelete(Activity activity){
		LayersManager.delete(this);
	}
	
	/**
	 * Shares the other layer's object instances and records no undo.
	 */
	public void add(Layer layer) {
		for(DesignObject o : layer.objects) objects.add(o);
		refreshThumb();
	}
	
	public void remove(Layer layer) {
		for(DesignObject o : layer.objects) objects.remove(o);
		refreshThumb();
	}
	
	/**
	 * Objects are deep-copied. The copy takes id 0 and the constructor defaults for name, opacity
	 * and visible.
	 */
	public Layer copy(){
		Layer layer = new Layer(0);
		for(DesignObject o : objects) layer.objects.add(o.copy());
		layer.refreshThumb();
		return layer;
	}
	

	
	public void clear() {
		objects.clear();
		refreshThumb();
	}
	
	/**
	 * Example: three pieces replace o at its index, in order. A result of one piece leaves o in
	 * place; transform treats any non-empty result as a replacement instead.
	 */
	public void unlinkSymmetry(DesignObject o){
		List<DesignObject> array = o.unlinkSymmetry();
		if(array != null && array.size() > 1){
			int index = objects.indexOf(o);
			objects.remove(o);
			for(DesignObject a : array){
				objects.add(index, a);
				index++;
			}
		}
	}

	// ---------------- save/load -----------------------------------------
	
    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_OPACITY = "opacity";
    public static final String JSON_VISIBLE = "visible";
    public static final String JSON_OBJECTS = "objects";
	
	public void populatePathRefs(List<PathRef> pathRefs) {
		for(DesignObject object : objects) object.populatePathRefs(pathRefs);
	}
	
	/**
	 * Holds only metadata; the objects are written separately by save() to layer_<id>.json.
	 */
	public JSONObject getJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put(JSON_ID, id);
		json.put(JSON_NAME, name);
		json.put(JSON_VISIBLE, visible);
		json.put(JSON_OPACITY, opacity);
		return json;
	}
	
	/**
	 * Each getter throws JSONException when its key is missing.
	 */
	public void load(JSONObject json) throws JSONException{
		id = json.getInt(JSON_ID);
		name = json.getString(JSON_NAME);
		visible = json.getBoolean(JSON_VISIBLE);
		opacity = (float)json.getDouble(JSON_OPACITY);
	}
	
	public void save() throws JSONException, IOException{
		
		JSONObject json = new JSONObject();
		JSONArray objects = new JSONArray();
		for(DesignObject o : this.objects){
			objects.put(o.getJSON());
		}
		json.put(JSON_OBJECTS, objects);
		
		Writer out = null;
		try{
			// The file name comes from id, so id must be set, for example by load(JSONObject),
			// before save() or load().
			out = new OutputStreamWriter(FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "layer_"+id+".json"));
			out.write(json.toString());
		} finally{
			if(out != null) out.close();
		}
	}
	
	/**
	 * When getFile returns null the current objects are left as they are. A FileNotFoundException
	 * instead falls through and clears them.
	 */
	public void load() throws JSONException, IOException{
		
		List<DesignObject> objects = new ArrayList<DesignObject>();
		BufferedReader reader = null;
		try{
			FileInputStream fis = FileManager.getFile(FileManager.getTempProjectPath(), "layer_"+id+".json");
			if(fis == null) return;//layer does not exist in json form
			reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONTokener tokener = new JSONTokener(sb.toString());
			JSONObject json = (JSONObject)tokener.nextValue();
			JSONArray array = json.getJSONArray(JSON_OBJECTS);
			for(int i=0; i<array.length(); i++){
				JSONObject object = array.getJSONObject(i);
				objects.add(DesignObject.getObjectFromJSON(object));
			}
		} catch(FileNotFoundException ex){
			
		} finally{
			if(reader != null) reader.close();
		}
		
		// The list is replaced only after the whole file has parsed, so a parse error leaves the
		// current objects untouched.
		this.objects.clear();
		for(DesignObject o : objects) this.objects.add(o);
	}
	
	public void simplify() {
		// The task iterates a snapshot, so later changes to objects on the main thread do not
		// change its iteration.
		List<DesignObject> objs = new ArrayList<DesignObject>(objects.size());
		for(DesignObject o : objects) objs.add(o);
		new SimplifyTask(objs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Replaces group with its member objects at its index and records list snapshots for undo and
	 * redo.
	 */
	public void ungroup(final DesignObject group){
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject o : objects) previousObjects.add(o);
		
		final int index = objects.indexOf(group);
		// Copying means reversing leaves the group's own list in its original order.
		List<DesignObject> groups = new ArrayList<DesignObject>(group.asGroup().objects);
		// Reversed so that inserting each one at the same index leaves them in group order: a, b,
		// c becomes c, b, a, and inserting those at index gives a, b, c. Only a copy of the group's
		// list is reversed.
		Collections.reverse(groups);
		objects.remove(group);
		for(DesignObject o : groups){
			objects.add(index, o);
		}
		
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject o : objects) newObjects.add(o);
		
		CorrectionManager.add(new ActionManager.Action(0){
			public void redo(){
				objects = newObjects;
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			};
			public void undo(){
				objects = previousObjects;
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			};		
		});
		
		Main.handler.sendEmptyMessageDelayed(234, 3000); 
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(2); 
	}
	
	public int getNumberOfPoints(){
		int number = 0;
		for(DesignObject o : objects){
			APath path = o.getPath(true);
			List<Point> points = path.getPoints();
			number += points.size();
		}
		return number;
	}

	public void populatePoints(List<Point> points) {
		for(DesignObject o : objects) o.populatePoints(points);
	}
	
	/**
	 * Returns the filled paths, each with copies of the enclosing paths whose bounds lie inside its own bounds added to it
	 */
	public List<APath> handleFill(List<Point> all, List<APath> enclosing, List<APath> paths){
		
		// objects serves only as an emptiness check; the fill work uses the caller's paths.
		if(objects.isEmpty()) return null;
		
		List<APath> returnPaths = handleFill(all, paths);
		
		if(returnPaths == null || returnPaths.isEmpty()) return null;
		
		// Enclosing bounds are computed once here rather than once per returned path.
		List<APath> cacheEnclosing = new ArrayList<APath>();
		for(APath p : enclosing) cacheEnclosing.add(p);
		
		List<RectF> cacheBounds = new ArrayList<RectF>();
		for(APath p : cacheEnclosing){
			RectF bounds = new RectF();
			p.computeBounds(bounds, false);
			cacheBounds.add(bounds);
		}
		
		for(APath a : returnPaths){
			RectF bounds = new RectF();
			a.computeBounds(bounds, false);
			
			int len = cacheEnclosing.size();
			for(int i=0; i<len; i++){
				APath p = cacheEnclosing.get(i);
				RectF b = cacheBounds.get(i);
				// Uses a bounds test only, so an enclosing path whose box fits inside counts even
				// if the shapes do not nest.
				if(bounds.contains(b)){
					// A copy of the enclosing path is appended to the returned path.
					APath added = new APath();
					added.set(p);
					a.addPath(added);
				}
			}
		}
		return returnPaths;
	}
	
	/**
	 * Returns the paths that cover at least one of the given points
	 */
	public List<APath> handleFill(List<Point> all, List<APath> paths){
		// The caller's all list is changed: points outside every path's bounds are removed from
		// it.
		if(objects.isEmpty()) return null;
		
		List<RectF> allBounds = new ArrayList<RectF>();
		for(APath p : paths){
			RectF bounds = new RectF();
			p.computeBounds(bounds, false);
			allBounds.add(bounds);
		}
		
		//drop points that lie outside the bounds of every path
		List<Point> cull = new ArrayList<Point>();
		for(Point p : all){
			boolean contained = false;
			for(RectF b : allBounds) if(b.contains(p.x, p.y)) contained = true;
			if(!contained) cull.add(p);
		}
		for(Point p : cull) all.remove(p);

		Paint p = new Paint();
		List<APath> returnPaths = new ArrayList<APath>();
		// Translating by the point's negative puts that point at pixel (0,0). A path already
		// claimed is skipped, so each path appears at most once in the result. Paths drawn without
		// a hit leave (0,0) transparent, so the sample is cleared only once per point.
		for(Point point : all){
			//test each point by rendering the path around it and sampling the origin pixel
			Bitmap sample = BitmapManager.getSampleBitmap();
			sample.eraseColor(0x00000000);
			DesignCanvas c = new DesignCanvas(sample);
			c.save();
			c.translate(-point.x, -point.y);
			for(int i=0; i<paths.size(); i++){
				APath path = paths.get(i);
				if(returnPaths.contains(path)) continue;
				RectF bounds = allBounds.get(i);
				//quick check
				if(!bounds.contains(point.x, point.y)) continue;
				SafePathRenderer.drawPath(c, path, p);
				int pixel = sample.getPixel(0, 0);

				// Any non-zero alpha counts as coverage, and only the first covering path in paths
				// order is taken for this point.
				if(Color.alpha(pixel) > 0){
					returnPaths.add(path);
					break;
				}
			}
			c.restore();
		}
		
		return returnPaths;
	}

}
