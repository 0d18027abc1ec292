/*
 * Selects design objects on the current layer by tap or lasso, and keeps its own undo history of
 * selection changes. Each gesture event goes to subTool first when one is set. Otherwise onDown
 * and onMove record screen points and detect a drag past 20 units, and onUp passes either the
 * object under the tap to SelectionManager.xorAdd or the drawn path to SelectionManager.add, both
 * in design coordinates. A change is stored as an action holding before and after copies of
 * SelectionManager.selection. Undo and redo queries go to this local history or to the global
 * CorrectionManager, depending on the selection and on pending selection redos.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class SelectionTool extends Tool {
	private float downX, downY;
	private boolean move = false;
	
	private SplineConstructor constructor = new SplineConstructor();
	
	/**
	 * Holds selection changes only and is kept apart from CorrectionManager; init calls destroy on
	 * it.
	 */
	private ActionManager corrections = new ActionManager();
	
	@Override
	public void onDown(float x, float y) {
		if(subTool != null) {
			subTool.onDown(x, y);
			return;
		}
		move = false;
		constructor.reset();
		constructor.add(new Point(x,y));
		downX = x;
		downY = y;
	}

	@Override
	public void onMove(float x,float y) {
		if(subTool != null) {
			subTool.onMove(x, y);
			return;
		}
		// Same strict 20-unit tap-versus-drag switch as the other tools; once a drag, always a
		// drag for this gesture.
		if(!move && UsefulMethods.dist(downX, downY, x, y) > 20) {
			move = true;
		}
		constructor.add(new Point(x,y));
	}

	@Override
	public void onUp(float x,float y) {
		if(subTool != null) {
			subTool.onUp(x, y);
			return;
		}
		if(!move) {
			//do selection
			
			final List<DesignObject> fromObjects = new ArrayList<DesignObject>();
			// Copy of the selection before the tap; it is compared afterwards and reused by undo.
			fromObjects.addAll(SelectionManager.selection);
			
			Point p = new Point(downX,downY);
			// Maps the screen tap into design coordinates, in reverse camera then reverse global
			// order.
			p.transform(Camera.getReverseMatrix());
			p.transform(Camera.getReverseGlobalMatrix());
			
			SelectionManager.xorAdd(LayersManager.getSelected().selectObject(p.x, p.y));
			
			// Changed if the size differs or any position holds a different object by identity.
			// Example: [A,B] to [B,A] counts, but [A] to [A] does not, so no action is recorded.
			boolean changed = SelectionManager.selection.size() != fromObjects.size();
			if(!changed) {
				//same number, so check items, if the same then did not change
				for(int i = 0; i < fromObjects.size(); i++) {
					if(fromObjects.get(i) != SelectionManager.selection.get(i)) {
						changed = true;
						break;
					}
				}
			}
			if(changed) {
				final List<DesignObject> toObjects = new ArrayList<DesignObject>();
				toObjects.addAll(SelectionManager.selection);
				
				// redo and undo replace the selection contents with the stored copies rather than
				// toggling, so replaying gives the same result whatever the current selection is.
				corrections.add(new ActionManager.Action(0) {
					@Override
					public void redo() {
						SelectionManager.selection.clear();
						SelectionManager.selection.addAll(toObjects);
						
						Main.handler.sendEmptyMessage(2);
					}
					@Override
					public void undo() {
						SelectionManager.selection.clear();
						SelectionManager.selection.addAll(fromObjects);
						
						Main.handler.sendEmptyMessage(2);
					}
				});
			}
		} else {
			
			final List<DesignObject> fromObjects = new ArrayList<DesignObject>();
			fromObjects.addAll(SelectionManager.selection);
			
			// The lasso path is mapped into design coordinates before SelectionManager tests
			// objects against it.
			APath path = constructor.getPath(true);
			path.transform(Camera.getReverseMatrix());
			path.transform(Camera.getReverseGlobalMatrix());
			SelectionManager.add(path);
			
			boolean changed = SelectionManager.selection.size() != fromObjects.size();
			if(!changed) {
				//same number, so check items, if the same then did not change
				for(int i = 0; i < fromObjects.size(); i++) {
					if(fromObjects.get(i) != SelectionManager.selection.get(i)) {
						changed = true;
						break;
					}
				}
			}
			if(changed) {
				final List<DesignObject> toObjects = new ArrayList<DesignObject>();
				toObjects.addAll(SelectionManager.selection);
				
				corrections.add(new ActionManager.Action(0) {
					@Override
					public void redo() {
						SelectionManager.selection.clear();
						SelectionManager.selection.addAll(toObjects);
						
						Main.handler.sendEmptyMessage(2);
					}
					@Override
					public void undo() {
						SelectionManager.selection.clear();
						SelectionManager.selection.addAll(fromObjects);
						
						Main.handler.sendEmptyMessage(2);
					}
				});
			}
		}
		// Cleared after both branches, so draw stops showing the stroke.
		constructor.reset();
	}
	
	@Override
	public void onCancel() {
		if(subTool != null) {
			subTool.onCancel();
			return;
		}
		constructor.reset();
	}
	
	@Override
	public void init() {
		// Resetting the local history on init keeps undo from replaying selection changes from an
		// earlier use of the tool.
		corrections.destroy();
	}
	
	public void draw(Canvas canvas) {
		if(subTool != null) {
			subTool.draw(canvas);
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(ThemeManager.getHighlightColor());
		// The lasso is drawn straight onto the canvas with no camera transform, matching the
		// screen points it was built from.
		canvas.drawPath(constructor.getPath(false), paint);
	}
	
	/**
	 * The local history is used whenever something is selected or a selection redo is pending.
	 * Example: after selecting A and undoing, the selection is empty, but the pending redo keeps
	 * routing local so redo restores A. Only an empty selection with no pending selection redo
	 * falls through to CorrectionManager.
	 */
	public boolean hasUndos() {
		if(subTool != null) {
			return subTool.hasUndos();
		}
		//if selection is empty and redos empty (selection redo)
		//then return the wider correction manager's
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			return CorrectionManager.numberOfUndos() > 0;
		} else {
			return !corrections.undosIsEmpty();
		}
	}
	/**
	 * Same routing rule as hasUndos, applied to redos.
	 */
	public boolean hasRedos() {
		if(subTool != null) {
			return subTool.hasRedos();
		}
		//if selection is empty and redos empty (selection redo)
		//then return the wider correction manager's
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			return CorrectionManager.numberOfRedos() > 0;
		} else {
			return !corrections.redosIsEmpty();
		}
	}
	/**
	 * Reports the count from whichever history hasUndos would consult.
	 */
	@Override
	public int numberOfUndos() {
		if(subTool != null) {
			return subTool.numberOfUndos();
		}
		//if selection is empty and redos empty (selection redo)
		//then return the wider correction manager's
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			return CorrectionManager.numberOfUndos();
		} else {
			return corrections.undos.size();
		}
	}
	@Override
	public int numberOfRedos() {
		if(subTool != null) {
			return subTool.numberOfRedos();
		}
		//if selection is empty and redos empty (selection redo)
		//then return the wider correction manager's
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			return CorrectionManager.numberOfRedos();
		} else {
			return corrections.redos.size();
		}
	}
	/**
	 * Acts on the same history that numberOfUndos reports, so the count and the action stay
	 * consistent.
	 */
	public void undo() {
		if(subTool != null) {
			subTool.undo();
			return;
		}
		//if selection is empty and redos empty (selection redo)
		//then undo the wider correction manager
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			CorrectionManager.undo();
		} else {
			corrections.undo();
		}
	}
	/**
	 * Mirrors undo's routing, so a redo pending in the local history is always taken locally.
	 */
	public void redo() {
		if(subTool != null) {
			subTool.redo();
			return;
		}
		//if selection is empty and redos empty (selection redo)
		//then redo the wider correction manager
		if(SelectionManager.isEmpty() && corrections.redos.isEmpty()) {
			CorrectionManager.redo();
		} else {
			corrections.redo();
		}
	}
}
