/*
 * Edits the paint style of one object by forwarding touches, in canvas coordinates, to that
 * object's PaintStyle. init must run first: it saves a copy of the current style and starts style
 * editing, and the touch methods use object without a null check. draw renders a screen-space copy
 * of the object plus the style's controls. apply records an undo action swapping copies of the old
 * and new styles, cancel puts back the saved style, and the tool's own undo methods are empty,
 * reporting no steps.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

public class PaintEditTool extends Tool {
	
	private DesignObject object = null;
	/**
	 * Style saved by init, restored by cancel and used as the "before" state by apply.
	 */
	private PaintStyle initialStyle;

	@Override
	public void onDown(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		object.getPaintStyle().onDown( X, Y );
	}

	@Override
	public void onMove(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		object.getPaintStyle().onMove( X, Y );
	}

	@Override
	public void onUp(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		object.getPaintStyle().onUp();
	}

	@Override
	public void draw(Canvas canvas) {
		if( object == null ) return;
		
		Matrix matrix = new Matrix();
		matrix.postConcat( Camera.globalMatrix );
		matrix.postConcat( Camera.getMatrix() );
		// A copy is transformed to screen space so the real object keeps its canvas coordinates.
		DesignObject o = object.copy();
		o.transform(matrix);
		o.draw(canvas);
		object.getPaintStyle().drawControls(canvas);
	}

	public void init(DesignObject object) {
		this.initialStyle = object.getPaintStyle().copy();
		this.object = object;
		this.object.getPaintStyle().initEdit();
	}

	@Override
	public void apply() {
		final DesignObject target = object;
		// Both styles are copied at apply time, and undo and redo each set a further copy, so the
		// stored styles are never handed to the object directly.
		final PaintStyle oldStyle = initialStyle.copy();
		final PaintStyle newStyle = target.getPaintStyle().copy();
		CorrectionManager.add(new ActionManager.Action(0) {
			
			@Override
			public void undo() {
				target.setPaintStyle(oldStyle.copy());
				// Redraw canvas
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
			
			@Override
			public void redo() {
				target.setPaintStyle(newStyle.copy());
				// Redraw canvas
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		
		LayersManager.getSelected().refreshThumb();

		// Redraw canvas
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
	
		// Clearing both fields ends the edit session; init must run again before more touches.
		object = null;
		initialStyle = null;
	}

	@Override
	public void cancel() {
		object.setPaintStyle(initialStyle);
		LayersManager.getSelected().refreshThumb();
		// Redraw canvas
		GraphicsRenderer.redraw = true;
		object = null;
		initialStyle = null;
	}
	
	public boolean snapsToGrid() { return true; }

	/**
	 * init then snapshots the replacement style, so a later cancel returns to this style rather
	 * than the one from before it.
	 */
	public void updateStyle( PaintStyle style ) {
		if( object != null ) {
			object.setPaintStyle(style);
			init(object);
			// Redraw canvas
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(2);
		}
	}

	/**
	 * While a paint style is being edited this tool reports no undo or redo steps of its own.
	 */
	@Override
	public void undo() {
	}

	@Override
	public void redo() {
	}

	@Override
	public boolean hasUndos() {
		return false;
	}

	@Override
	public boolean hasRedos() {
		return false;
	}

	@Override
	public int numberOfUndos() {
		return 0;
	}

	@Override
	public int numberOfRedos() {
		return 0;
	}

}
