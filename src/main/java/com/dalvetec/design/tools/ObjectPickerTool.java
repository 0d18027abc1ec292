/*
 * Picks a design object on the selected layer by touch and puts it into edit mode. Each event goes
 * to subTool when set, else to editObject in canvas coordinates, else is used for picking. Down
 * and move pick the object under the point for draw to highlight; waitingToDraw allows at most one
 * move pick per frame. Releasing on a picked object, longpress on one, or edit() makes it
 * editObject, stores a copy as previousObject and asks the renderer to rebuild its edit stack.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class ObjectPickerTool extends Tool {
	
	/**
	 * Candidate found by the last pick and highlighted in draw; cleared on commit or cancel.
	 */
	private DesignObject object = null;

	@Override
	public void onShowPressed(float X, float Y) {
		if( subTool != null ) {
			subTool.onShowPressed(X, Y);
		} else if( editObject != null ) {
			Point point = new Point(X, Y);
			point.transform( Camera.getReverseMatrix() );
			point.transform( Camera.getReverseGlobalMatrix() );
			X = point.x;
			Y = point.y;
			editObject.onShowPressed(X, Y);
		}
	}

	@Override
	public void onDown(float X, float Y) {
		if( subTool != null ) {
			subTool.onDown(X, Y);
		} else if( editObject != null ) {
			Point point = new Point(X, Y);
			point.transform( Camera.getReverseMatrix() );
			point.transform( Camera.getReverseGlobalMatrix() );
			X = point.x;
			Y = point.y;
			editObject.onDown(X, Y);
		} else {
			Point point = new Point(X, Y);
			point.transform( Camera.getReverseMatrix() );
			point.transform( Camera.getReverseGlobalMatrix() );
			X = point.x;
			Y = point.y;
			object = LayersManager.getSelected().selectObject(X, Y);
			waitingToDraw = true;
		}
	}

	@Override
	public void onMove(float X, float Y) {
		if( subTool != null ) {
			subTool.onMove(X, Y);
		} else if( editObject != null ) {
			Point point = new Point(X, Y);
			point.transform( Camera.getReverseMatrix() );
			point.transform( Camera.getReverseGlobalMatrix() );
			X = point.x;
			Y = point.y;
			editObject.onMove(X, Y);
		} else if( !waitingToDraw ) {
			Point point = new Point(X, Y);
			point.transform( Camera.getReverseMatrix() );
			point.transform( Camera.getReverseGlobalMatrix() );
			X = point.x;
			Y = point.y;
			object = LayersManager.getSelected().selectObject(X, Y);
			waitingToDraw = true;
		}
	}

	@Override
	public void onUp(float X, float Y) {
		if( subTool != null ) {
			subTool.onUp(X, Y);
		} else if( editObject != null ) {
			// editObject.onUp takes no coordinates, so no transform is done here.
			editObject.onUp();
		} else {
			// Releasing where no object was picked leaves the tool idle.
			if( object == null ) return;
			
			editObject = object;
			// The copy is taken before edit(true) so previousObject holds the state from before
			// editing began.
			previousObject = object.copy();
			GraphicsRenderer.rebuildEditStack = true;
			GraphicsRenderer.redraw =  true;
			editObject.edit( true );
			object = null;
		}
	}

	@Override
	public void onCancel() {
		object = null;
	}

	@Override
	public void draw(Canvas canvas) {
		if( subTool != null ) {
			subTool.draw(canvas);
		} else {
			// Clearing the flag here lets the next onMove pick again.
			waitingToDraw = false;
			if( object == null ) return;
			
			SelectionManager.draw(canvas, object);
		}
	}
	
	/**
	 * Picks and starts editing in one step; returns false, with nothing changed but object left
	 * null, when no object is under the point.
	 */
	public boolean longpress(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		object = LayersManager.getSelected().selectObject(X, Y);
		
		if( object == null ) return false;
		
		editObject = object;
		previousObject = object.copy();
		GraphicsRenderer.rebuildEditStack = true;
		GraphicsRenderer.redraw =  true;
		editObject.edit( true );
		object = null;
		
		return true;
		
	}
	
	/**
	 * Grid snapping applies only while an object is being edited.
	 */
	public boolean snapsToGrid() { return editObject != null; }
	
	/**
	 * Starts editing a given object without hit testing; object must be non-null because it is
	 * copied.
	 */
	public void edit( DesignObject object ) {
		this.object = object;
		editObject = object;
		previousObject = object.copy();
		GraphicsRenderer.rebuildEditStack = true;
		GraphicsRenderer.redraw =  true;
		editObject.edit( true );
		this.object = null;
	}

}
