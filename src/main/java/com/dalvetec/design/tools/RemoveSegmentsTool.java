/*
 * Erases pieces of shapes on the selected layer with a tap or drag gesture. onDown and onMove feed
 * screen points into a SplineConstructor and mark the gesture as a drag once it strays more than
 * 20 units from the start. onUp maps the tap point and gesture path into design coordinates, picks
 * the target objects, splits each one against the other objects it overlaps, drops the pieces the
 * gesture hits and records one undoable CorrectionManager step. The nested AsyncTask holds a
 * variant of the same splitting loop. draw shows the gesture stroke and, with the debug flag, the
 * intermediate paths.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Message;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Curve;
import com.dalvetec.design.geom.PathOperations;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class RemoveSegmentsTool extends Tool{

	/**
	 * Screen position of the last onDown; it is the reference point for drag detection and the tap
	 * point that onUp hit-tests.
	 */
	private float downX, downY;
	
	/**
	 * Collects the gesture's screen points; it is reset at every onDown, at the end of onUp and on
	 * cancel.
	 */
	private SplineConstructor constructor = new SplineConstructor();
	
	/**
	 * Becomes true once the gesture counts as a drag; onUp copies it into a local and then clears
	 * it.
	 */
	private boolean move = false;
	
	/**
	 * When true, onUp stores the intersection and difference of the first overlapping object in
	 * debugPaths1 and debugPaths2 and stops its loop there, and draw paints these lists.
	 */
	private static boolean debug = false;
	private static List<APath> debugPaths1 = new ArrayList<APath>();
	private static List<APath> debugPaths2 = new ArrayList<APath>();
	private static List<APath> debugPaths3 = new ArrayList<APath>();
	
	@Override
	public void onDown(float x, float y) {
		move = false;
		constructor.reset();
		constructor.add(new Point(x,y));
		downX = x;
		downY = y;
	}

	@Override
	public void onMove(float x, float y) {
		// The test is strict, so a point exactly 20 away still leaves the gesture a tap; once set,
		// move stays true for the rest of the gesture.
		if(!move && UsefulMethods.dist(downX, downY, x, y) > 20) {
			move = true;
		}
		constructor.add(new Point(x,y));
	}

	@Override
	public void onUp(final float x, final float y) {
		final Layer layer = LayersManager.getSelected();
		
		final List<DesignObject> objects = new ArrayList<DesignObject>();
		
		//gather objects to remove segments from
		
		final boolean moved = move;
		// The tap point and gesture path get the reverse camera matrix and then the reverse global
		// matrix, the inverse of draw's forward order, so hit tests run in the same coordinates as
		// object paths.
		final Point p = new Point(downX, downY);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		
		final APath touchPath = constructor.getPath(true);
		touchPath.transform(Camera.getReverseMatrix());
		touchPath.transform(Camera.getReverseGlobalMatrix());
		
		// Scratch rectangle handed to every PathOperations.intersects call below; this method
		// never reads its contents.
		RectF boxIntersect = new RectF();
		
		if(!moved) {
			//get the top object
			DesignObject top = null;
			// Walks from the last index down, so the latest non-group object in the list that
			// contains the point wins; groups are skipped and the loop stops at the first hit.
			for(int i = layer.objects.size() - 1; i >= 0; i--) {
				DesignObject object = layer.objects.get(i);
				if(!(object instanceof DesignGroup)) {
					if(object.contains(p.x,p.y)) {
						top = object;
					}
					if(top != null) {
						break;
					}
				}
			}
			if(top != null) {
				objects.add(top);
			}
		} else {
			// Drag: every non-group object whose path intersects the gesture path becomes a
			// target, in layer order; the contains check keeps each object only once.
			for(DesignObject object : layer.objects) {
				if(!(object instanceof DesignGroup)) {
					boolean boxHit = PathOperations.intersects(touchPath, object.getPath(true), boxIntersect, new RectF());
					if(boxHit) {
						if(!objects.contains(object)) {
							objects.add(object);
						}
					}
				}
			}
		}
		// Gesture state is cleared before the early return, so draw stops showing the stroke even
		// when nothing was hit.
		constructor.reset();
		move = false;

		if(objects.isEmpty()) {
			//no piece found
			return;
		}
		
		//snapshot of the layer objects for undo
		List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		// Shallow copy of the list order, taken before the loop below removes and inserts objects,
		// so undo can restore it.
		for(DesignObject object : layer.objects) {
			previousObjects.add(object);
		}
		
		boolean changed = false;
		for(DesignObject object : objects) {
			
			List<DesignObject> items = new ArrayList<DesignObject>();
			
			//objectPath
			APath objectPath = object.getPath(true);
			
			APath itemsPath = new APath();
			// layer.objects is read afresh on each pass, so replacement pieces made for an earlier
			// target are items for later targets.
			for(DesignObject item : layer.objects) {
				if(item != object) {
					APath itemPath = item.getPath(true);
					boolean intersect3 = false;
					//collect the items that overlap the object
					if(PathOperations.intersects(objectPath, itemPath)) {
						intersect3 = true;
					} else {
						// Fallback for when the first test reports no crossing: intersect copies
						// of the two paths, and count the item as overlapping if the result has
						// any points.
						APath intersectOfPaths = new APath();
						intersectOfPaths.addPath(objectPath);
						APath tempItem = new APath();
						tempItem.addPath(itemPath);
						intersectOfPaths.intersect(tempItem);
						if(!intersectOfPaths.getPoints().isEmpty()) {
							intersect3 = true;
						}
					}
					if(intersect3) {
						items.add(item);
						itemsPath.addPath(item.getPath(true));
					}
				}
			}
			if(items.isEmpty()) {
				//object does not intersect any other items on layer
				//so remove it entirely
				layer.remove(object);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
				// Counts as a change, so the removal gets an undo step below.
				changed = true;
				continue;
			}
			// temp is the object intersected with the combined outline of all overlapping items,
			// giving the covered pieces.
			Area a1 = objectPath.convertToArea();
			Area a2 = itemsPath.convertToArea();
			APath temp = new APath();
			temp.set(objectPath);
			temp.intersect(a1, a2, itemsPath);
			if(debug) {
				debugPaths1.clear();
				debugPaths1.add(temp);
			}
			
			//now do difference
			a1 = objectPath.convertToArea();
			// Fresh areas are built for the subtraction instead of reusing a1 and a2; temp2 is the
			// object minus the items, giving the uncovered pieces.
			a2 = itemsPath.convertToArea();
			APath temp2 = new APath();
			temp2.set(objectPath);
			temp2.subtract(a1, a2, itemsPath);
			if(debug) {
				debugPaths2.clear();
				debugPaths2.add(temp2);
				break;
			}
			
			//keep only the pieces that are not hit by the gesture
			APath temp3 = new APath();
			// Stays false when no piece is dropped, and in that case the object is left untouched.
			boolean removedSomething = false;
			// An uncovered piece is dropped if the tap point lies inside it or, for a drag, if the
			// gesture path intersects it; the surviving pieces go to temp3.
			for(APath p2 : temp2.getPaths()) {
				boolean inside = false;
				if(!moved) {
					inside = p2.contains(p.x, p.y);
				} else {
					boolean boxHit = PathOperations.intersects(touchPath, p2, boxIntersect, new RectF());
					if(boxHit) {
						inside = true;
					}
				}
				if(!inside) {
					temp3.addPath(p2);
				} else {
					removedSomething = true;
				}
			}
			// Covered pieces get the same test, so temp3 keeps every surviving piece of both
			// kinds. Example: for a circle half under a square, a tap on the uncovered half keeps
			// only the covered half.
			for(APath p2 : temp.getPaths()) {
				boolean inside = false;
				if(!moved) {
					inside = p2.contains(p.x, p.y);
				} else {
					boolean boxHit = PathOperations.intersects(touchPath, p2, boxIntersect, new RectF());
					if(boxHit) {
						inside = true;
					}
				}
				if(!inside) {
					temp3.addPath(p2);
				} else {
					removedSomething = true;
				}
			}
			if(debug) {
				debugPaths3.clear();
				debugPaths3.add(temp3);
				Main.handler.sendEmptyMessage(2);
			} else {
				if(removedSomething) {
					temp3.convertToArea();
					
					//add each path as a separate object
					
					int index = layer.objects.indexOf(object);
					layer.remove(object);
					
					List<APath> paths = temp3.getSeparatedPaths();
					
					for(APath path : paths) {
						object = new BlobStroke(path, object.getPaintStyle());
						layer.objects.add(index, object);
					}
					
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
					
					changed = true;
				}
			}
		}
		
		// Sets a shared static precision on Curve after every onUp, whether or not anything
		// changed.
		Curve.CURVE_PRECISION = 3;
		
		if(changed) {
			
			final List<DesignObject> newObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects) {
				newObjects.add(object);
			}
			
			// Redo and undo each install a fresh copy of their snapshot, so later edits to
			// layer.objects never alter the stored lists and the step can be replayed repeatedly.
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					layer.objects = new ArrayList<DesignObject>(newObjects);
					
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
				@Override
				public void undo() {
					layer.objects = new ArrayList<DesignObject>(previousObjects);
					
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			});

			LayersManager.getSelected().refreshThumb();
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessageDelayed(234, 3000L);
		}
		
	}

	/**
	 * Background version of onUp's splitting loop, given the targets, layer, gesture path and tap
	 * point already in design coordinates. Unlike onUp, it puts all surviving pieces into a single
	 * BlobStroke per object. Its undo and redo assign the snapshot lists themselves rather than
	 * copies.
	 */
	private class RemoveSegmentsTask extends AsyncTask<Void,Void,Void> {
		
		private List<DesignObject> objects;
		private Layer layer;
		private APath touchPath;
		private Point p;
		private boolean moved;
		
		public RemoveSegmentsTask(List<DesignObject> objects, Layer layer, APath touchPath, Point p, boolean moved) {
			this.objects = objects;
			this.layer = layer;
			this.touchPath = touchPath;
			this.p = p;
			this.moved = moved;
		}
		
		/**
		 * Runs after doInBackground and sends 201 even when the loading message was skipped for
		 * three or fewer targets.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//turn loading off
			Main.handler.sendEmptyMessage(201);
		}

		@Override
		protected Void doInBackground(Void... params) {
			//turn loading on
			if(objects.size() > 3) {
				// The loading message is only sent for more than three targets; it is obtained
				// from ActivityMain's handler but sent through Main's.
				Message message = ActivityMain.handler.obtainMessage(200);
				message.obj = "Removing segments...";
				Main.handler.sendMessage(message);
			}
			
			RectF boxIntersect = new RectF();
			
			//snapshot of the layer objects for undo
			List<DesignObject> previousObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects) {
				previousObjects.add(object);
			}
			
			boolean changed = false;
			for(DesignObject object : objects) {
				
				List<DesignObject> items = new ArrayList<DesignObject>();
				
				APath objectPath = object.getPath(true);
				
				APath itemsPath = new APath();
				for(DesignObject item : layer.objects) {
					if(item != object) {
						APath itemPath = item.getPath(true);
						boolean intersect3 = false;
						//collect the items that overlap the object
						if(PathOperations.intersects(objectPath, itemPath)) {
							intersect3 = true;
						} else {
							APath intersectOfPaths = new APath();
							intersectOfPaths.addPath(objectPath);
							APath tempItem = new APath();
							tempItem.addPath(itemPath);
							intersectOfPaths.intersect(tempItem);
							if(!intersectOfPaths.getPoints().isEmpty()) {
								intersect3 = true;
							}
						}
						if(intersect3) {
							items.add(item);
							itemsPath.addPath(item.getPath(true));
						}
					}
				}
				if(items.isEmpty()) {
					//object does not intersect any other items on layer
					//so remove it entirely
					layer.remove(object);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				} else {
					Area a1 = objectPath.convertToArea();
					Area a2 = itemsPath.convertToArea();
					APath temp = new APath();
					temp.set(objectPath);
					temp.intersect(a1, a2, itemsPath);
					
					//now do difference
					a1 = objectPath.convertToArea();
					a2 = itemsPath.convertToArea();
					APath temp2 = new APath();
					temp2.set(objectPath);
					temp2.subtract(a1, a2, itemsPath);
					
					//keep only the pieces that are not hit by the gesture
					APath temp3 = new APath();
					boolean removedSomething = false;
					for(APath p2 : temp2.getPaths()) {
						boolean inside = false;
						if(!moved) {
							inside = p2.contains(p.x, p.y);
						} else {
							boolean boxHit = PathOperations.intersects(touchPath, p2, boxIntersect, new RectF());
							if(boxHit) {
								inside = true;
							}
						}
						if(!inside) {
							temp3.addPath(p2);
						} else {
							removedSomething = true;
						}
					}
					for(APath p2 : temp.getPaths()) {
						boolean inside = false;
						if(!moved) {
							inside = p2.contains(p.x, p.y);
						} else {
							boolean boxHit = PathOperations.intersects(touchPath, p2, boxIntersect, new RectF());
							if(boxHit) {
								inside = true;
							}
						}
						if(!inside) {
							temp3.addPath(p2);
						} else {
							removedSomething = true;
						}
					}
					// Skips the object, and leaves changed untouched, when the gesture hit no
					// piece.
					if(!removedSomething) {
						continue;
					}
					temp3.convertToArea();
					
					int index = layer.objects.indexOf(object);
					layer.remove(object);
					
					// All surviving pieces stay in one path, so the object is replaced by a single
					// BlobStroke at its old index.
					BlobStroke blob = new BlobStroke(temp3, object.getPaintStyle());
					layer.objects.add(index, blob);
					
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
				// Reached both for a full removal and for a replacement.
				changed = true;
			}
			
			if(changed) {
				
				final List<DesignObject> newObjects = new ArrayList<DesignObject>();
				for(DesignObject object : layer.objects) {
					newObjects.add(object);
				}
				
				CorrectionManager.add(new ActionManager.Action(0) {
					@Override
					public void redo() {
						// After redo or undo runs, layer.objects is the very list held by this
						// action.
						RemoveSegmentsTask.this.layer.objects = newObjects;
						
						GraphicsRenderer.redraw = true;
						Main.handler.sendEmptyMessage(2);
					}
					@Override
					public void undo() {
						RemoveSegmentsTask.this.layer.objects = previousObjects;
						
						GraphicsRenderer.redraw = true;
						Main.handler.sendEmptyMessage(2);
					}
				});
				
				Main.handler.sendEmptyMessageDelayed(234, 3000L);
			}
			
			return null;
		}
	}
	
	@Override
	public void onCancel() {
		// Drops the gesture without editing any layer.
		constructor.reset();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Intermediate paths are in design coordinates, so the canvas gets the global matrix and
		// then the camera matrix; blue is the intersection, red the difference, and translucent
		// green the result.
		if(debug) {
			Matrix matrix = new Matrix();
			matrix.postConcat(Camera.globalMatrix);
			matrix.postConcat(Camera.getMatrix());
			canvas.save();
			canvas.concat(matrix);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Colors.HOLO_BLUE);
			for(APath path : debugPaths1) {
				canvas.drawPath(path, paint);
			}
			paint.setColor(Colors.HOLO_RED);
			for(APath path : debugPaths2) {
				canvas.drawPath(path, paint);
			}
			paint.setColor(Colors.HOLO_GREEN);
			paint.setAlpha(100);
			for(APath path : debugPaths3) {
				canvas.drawPath(path, paint);
			}
			canvas.restore();
		}
		
		// The gesture stroke is drawn as captured, in screen coordinates; the transform uses an
		// identity matrix.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(Colors.HOLO_RED);
		Matrix matrix = new Matrix();
		APath path = constructor.getPath(true);
		path.transform(matrix);
		canvas.drawPath(path, paint);
	}
}
