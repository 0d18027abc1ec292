/*
 * Removes whole design objects from the selected layer, either by touching one or by dragging a
 * stroke across several. onDown maps the touch into canvas coordinates, starts a spline at that
 * point and snapshots the layer's object list. onMove extends the spline and marks the gesture as
 * a drag once it has gone more than 20 units from the down point. onUp runs apply, then records an
 * undo action that swaps between the snapshot and the layer's new list, but only when the object
 * count changed.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathOperations;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class ObjectEraserTool extends Tool {
	
	/**
	 * Layer captured on down, so apply and the undo action keep working on it even if the
	 * selection changes mid-gesture.
	 */
	private Layer layer;
	/**
	 * Copy of the layer's objects taken on down: it is the candidate set for hit tests and the
	 * "before" state for undo, and removing from the layer does not disturb iterating it.
	 */
	private List<DesignObject> objects = new ArrayList<DesignObject>();
	private float downX, downY;
	/**
	 * Set once the drag exceeds 20 units and never cleared before onUp, so it picks stroke erasing
	 * over single-touch erasing.
	 */
	private boolean move = false;
	private SplineConstructor constructor = new SplineConstructor();
	/**
	 * Scratch rectangles handed to PathOperations.intersects and reused for every object instead
	 * of being allocated per test.
	 */
	private RectF thisRect = new RectF();
	private RectF otherRect = new RectF();

	@Override
	public void onDown(float X, float Y) {
		Point point = new Point(X, Y);
		// The reverse camera matrix is applied before the reverse global matrix, undoing draw's
		// order of global then camera.
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		move = false;
		constructor.reset();
		constructor.add( new Point(X, Y) );
		downX = X;
		downY = Y;
		layer = LayersManager.getSelected();
		objects.clear();
		for(DesignObject object : layer.objects) {
			objects.add(object);
		}
	}

	@Override
	public void onMove(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		// Distance is measured after the transform, so the 20-unit threshold is in canvas units,
		// not screen pixels.
		if( !move && UsefulMethods.dist(downX, downY, X, Y) > 20 ) move = true;
		constructor.add( new Point(X, Y) );
	}

	@Override
	public void onUp(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		apply( true );
		constructor.reset();
		move = false;
		
		/*Create an undo action from the modified layer*/
		final Layer layer = this.layer;
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		for(DesignObject object : objects) {
			previousObjects.add(object);
		}
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject object : layer.objects) {
			newObjects.add(object);
		}
		
		// An unchanged count means nothing was erased, so no undo step is added.
		if( previousObjects.size() != newObjects.size() ) {
			CorrectionManager.add(new ActionManager.Action(0) {
				
				@Override
				public void undo() {
					// A fresh list is built on every undo or redo, so later edits to layer.objects
					// never alter the stored snapshots.
					layer.objects = new ArrayList<DesignObject>(previousObjects);

					// Redraw canvas
					GraphicsRenderer.redraw =  true;
					Main.handler.sendEmptyMessage(2);
				}
				
				@Override
				public void redo() {
					layer.objects = new ArrayList<DesignObject>(newObjects);

					// Redraw canvas
					GraphicsRenderer.redraw =  true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			
			LayersManager.getSelected().refreshThumb();
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessageDelayed(234, 3000);
		}
		
	}

	@Override
	public void onCancel() {
		constructor.reset();
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( 5 );
		paint.setColor( Colors.HOLO_RED );

		Matrix matrix = new Matrix();
		matrix.postConcat( Camera.globalMatrix );
		matrix.postConcat( Camera.getMatrix() );
		
		// The spline is in canvas space; global then camera matrices map it to the screen for the
		// red preview.
		APath path = constructor.getPath(true);
		path.transform(matrix);
		SafePathRenderer.drawPath(canvas, path, paint );
	}
	
	/**
	 * With a drag, every candidate whose path meets the spline is removed; without one, and only
	 * if single is true, one object under the down point is. onUp passes true.
	 */
	private void apply(boolean single) {
		List<DesignObject> objectsToRemove = new ArrayList<DesignObject>();
		if( move ) {
			APath eraserPath = constructor.getPath(true);
			if( !eraserPath.isEmpty() ) {
				// The spline is restarted at its last point after the path is taken, so a further
				// apply would test only the newer segment.
				Point lastPoint = constructor.getTail();
				constructor.reset();
				constructor.add(lastPoint);
				for(DesignObject object : objects) {
					if( PathOperations.intersects(eraserPath, object.getPath(true), thisRect, otherRect) ) {
						objectsToRemove.add(object);
					}
				}
			}
		} else if( single ){
			// Scans from the end of the list and stops at the first hit, so when objects overlap
			// only the later-listed one is removed.
			for( int i = objects.size()-1; i >= 0; i-- ) {
				DesignObject object = objects.get(i);
				if( object.contains(downX, downY) ){
					objectsToRemove.add(object);
					break;
				}
			}
		}
		// Redraw is requested only when something was actually removed.
		if( !objectsToRemove.isEmpty() ) {
			for(DesignObject object : objectsToRemove) {
				layer.remove( object );
			}
			
			// Redraw canvas
			GraphicsRenderer.redraw =  true;
			Main.handler.sendEmptyMessage(2);
		}
	}

}
