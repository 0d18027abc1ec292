package com.dalvetec.design.tools;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;

/**
 * Base of the canvas tools. ToolManager keeps one instance per tool type and hands it the touches
 * in screen coordinates.
 *
 * The object in edit mode is shared by all tools: the object picker starts the edit, and the
 * transform, simplify and text tools carry on with the same object, so editObject and
 * previousObject (its copy from before the edit) are static.
 */
public abstract class Tool {

	public static DesignObject editObject, previousObject;

	/**
	 * A tool that takes over the input of this one while set.
	 */
	public Tool subTool;

	/**
	 * Set by tools that hit-test on move, cleared when they draw, so the hit-test runs at most
	 * once per frame.
	 */
	public boolean waitingToDraw;

	public abstract void onDown(float x, float y);

	public abstract void onMove(float x, float y);

	public abstract void onUp(float x, float y);

	public abstract void draw(Canvas canvas);

	/**
	 * Called each time the tool becomes the current one.
	 */
	public void init() {
	}

	public void onShowPressed(float x, float y) {
	}

	public void onCancel() {
	}

	/**
	 * A second finger pans, zooms and rotates the canvas.
	 */
	public void onMultiDown(float x0, float y0, float x1, float y1) {
		Hand.onMultiDown(x0, y0, x1, y1);
	}

	public void onMultiMove(float x0, float y0, float x1, float y1) {
		Hand.onMultiMove(x0, y0, x1, y1);
	}

	public void onMultiUp(Animator.AnimatorListener listener) {
		Hand.onMultiUp(listener);
	}

	/**
	 * Accept: commits the edit of editObject, if there is one.
	 */
	public void apply() {
		if(editObject != null) {
			applyEdit();
		}
	}

	/**
	 * Cancel: puts editObject back as it was before the edit, if there is one.
	 */
	public void cancel() {
		if(editObject != null) {
			cancelEdit();
		}
	}

	/**
	 * Ends the edit of editObject and records it as one step in the global history: undo sets the
	 * object back to its state from before the edit, redo to its state now.
	 */
	public void applyEdit() {
		final DesignObject object = editObject;
		if(object == null) return;
		object.edit(false);
		final DesignObject before = previousObject;
		final DesignObject after = object.copy();
		if(before != null) {
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void undo() {
					object.set(before);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void redo() {
					object.set(after);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			Main.handler.sendEmptyMessageDelayed(234, 3000);
		}
		endEdit();
	}

	/**
	 * Ends the edit of editObject, dropping its changes.
	 */
	public void cancelEdit() {
		DesignObject object = editObject;
		if(object == null) return;
		object.edit(false);
		if(previousObject != null) {
			object.set(previousObject);
		}
		endEdit();
	}

	private void endEdit() {
		editObject = null;
		previousObject = null;
		if(LayersManager.getSelected() != null) {
			LayersManager.getSelected().refreshThumb();
		}
		GraphicsRenderer.rebuildEditStack = true;
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}

	/**
	 * While an object is edited, history is that object's own (its constructor's steps); otherwise
	 * it is the global correction manager's. Tools with a history of their own override these.
	 */
	public void undo() {
		if(editObject != null) editObject.undo();
		else CorrectionManager.undo();
	}

	public void redo() {
		if(editObject != null) editObject.redo();
		else CorrectionManager.redo();
	}

	public boolean hasUndos() {
		return editObject != null ? editObject.hasUndos() : !CorrectionManager.undosIsEmpty();
	}

	public boolean hasRedos() {
		return editObject != null ? editObject.hasRedos() : !CorrectionManager.redosIsEmpty();
	}

	public int numberOfUndos() {
		return editObject != null ? editObject.numberOfUndos() : CorrectionManager.numberOfUndos();
	}

	public int numberOfRedos() {
		return editObject != null ? editObject.numberOfRedos() : CorrectionManager.numberOfRedos();
	}

	public boolean snapsToGrid() {
		return false;
	}

	public void populateSettings(Activity activity, ViewGroup container) {
	}
}
