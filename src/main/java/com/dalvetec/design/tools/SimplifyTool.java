/*
 * Previews and applies path simplification to the tool's edit object, by the public amount. draw
 * simplifies a copy when amount is above zero, outlines it through SelectionManager and shows its
 * points with a PathEdit that is rebuilt only when amount changes. updateText shows the point
 * count of such a copy. apply simplifies the real object and records one CorrectionManager step
 * holding copies from before and after. The tool keeps no history of its own, so its undo queries
 * report nothing.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.editors.PathEdit;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

public class SimplifyTool extends Tool{

	/**
	 * Simplification amount, set from outside; at zero or below, the original path is shown
	 * unchanged.
	 */
	public float amount = 0;
	/**
	 * The amount the current editor was built for.
	 */
	private float prevAmount = 0;
	
	private PathEdit editor = null;
	
	private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	@Override
	public void undo() {
		
	}
	
	@Override
	public void redo() {
		
	}
	
	@Override
	public int numberOfUndos() {
		return 0;
	}
	
	@Override
	public int numberOfRedos() {
		return 0;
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
	public void onDown(float x, float y) {
		
	}
	
	@Override
	public void onMove(float x,float y) {
		
	}
	
	@Override
	public void onUp(float x,float y) {
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(editObject == null) {
			return;
		}
		// Only a copy is simplified for the preview, with false as the second argument; the real
		// object changes only in apply.
		DesignObject objectCopy = editObject;
		if(amount > 0) {
			objectCopy = objectCopy.copy();
			objectCopy.simplify(amount, false);
		}
		
		SelectionManager.draw(canvas, objectCopy);
		//rebuild the editor only when the amount changes
		if(amount != prevAmount || editor == null) {
			prevAmount = amount;
			editor = new PathEdit();
			editor.set(objectCopy.getPath());
		}
		canvas.save();
		canvas.concat(Camera.getMatrix());
		editor.draw(canvas);
		canvas.restore();
	}
	
	@Override
	public void apply() {
		if(editObject != null) {
			final DesignObject o = editObject;
			DesignObject previous = editObject.copy();
			// previous is taken before the in-place simplify and next after it; undo and redo
			// apply them to the same object with set.
			o.simplify(amount, true);
			DesignObject next = editObject.copy();
			
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void redo() {
					o.set(next);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
				
				@Override
				public void undo() {
					o.set(previous);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
		}
	}
	
	public void updateText(final TextView text) {
		if(editObject == null) {
			text.setText("");
			return;
		}
		final DesignObject copy = editObject.copy();
		// The copy is taken now but simplified inside the posted Runnable, on the TextView's
		// thread; with amount at zero the label shows the original point count.
		text.post(new Runnable() {
			@Override
			public void run() {
				if(amount > 0) {
					copy.simplify(amount, false);
				}
				text.setText(""+copy.getPath(true).getPoints().size());
			}
		});
	}
}
