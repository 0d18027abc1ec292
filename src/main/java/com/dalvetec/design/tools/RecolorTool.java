/*
 * Replaces the paint style of a touched object with a solid fill in the current PaintManager
 * colour and alpha, recorded with CorrectionManager for undo. A press picks an object on the
 * selected layer, draw previews it in the current colour, and release applies the change and
 * clears the pick. The inherited waitingToDraw flag paces re-picking: onMove picks again only
 * after draw has run and cleared it.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

public class RecolorTool extends Tool {
	
	private DesignObject object = null;

	@Override
	public void onDown(float x, float y) {
		object = LayersManager.getSelected().selectObject(x, y);
		if(object == null)
			return;
		// Set only on a hit, so a missed press leaves moves free to pick right away.
		waitingToDraw = true;
	}

	@Override
	public void onMove(float x, float y) {
		// Re-picks at most once per drawn frame; the pick may become null if the finger leaves
		// every object.
		if(!waitingToDraw){
			object = LayersManager.getSelected().selectObject(x, y);
			waitingToDraw = true;
		}
	}

	@Override
	public void onUp(float x, float y) {
		if(object == null)
			return;
		
		final DesignObject target = object;
		final PaintStyle oldStyle = target.getPaintStyle();
		// One style instance serves both the change and every redo.
		final SolidPaintStyle s = new SolidPaintStyle();
		s.paint.setColor(PaintManager.color);
		s.paint.setAlpha(PaintManager.alpha);
		target.setPaintStyle(s);
		CorrectionManager.add(new ActionManager.Action(0){

			@Override
			public void redo() {
				target.setPaintStyle(s);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void undo() {
				// Undo restores the exact style instance the object had before.
				target.setPaintStyle(oldStyle);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
			
		});
		LayersManager.getSelected().refreshThumb();

		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
		// Clearing the pick stops the preview.
		this.object = null;
	}

	@Override
	public void onCancel() {
		object = null;
	}

	@Override
	public void draw(Canvas canvas) {
		// Cleared before the null check so onMove can pick again even when nothing is selected.
		waitingToDraw = false;
		
		if(object == null) return;
		
		Matrix mat = new Matrix();
		mat.postConcat(Camera.globalMatrix);
		mat.postConcat(Camera.getMatrix());
		
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The preview uses the colour alone; the alpha applied on release is not shown here.
		brush.setColor(PaintManager.color);
		
		APath p = new APath();
		p.set(object.getPath(true));
		p.transform(mat);
		SafePathRenderer.drawPath(canvas, p, brush);

	}

}
