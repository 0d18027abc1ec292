/*
 * Copies style attributes from one design object to another by a drag gesture. The press picks the
 * source object in the selected layer, and the release picks the target. The paint style,
 * symmetry, size and opacity, each when its toggle is on, are then copied onto the target and
 * recorded as one undoable action. Screen points are mapped into layer space before hit testing,
 * and onMove hit-tests at most once per draw, gated by waitingToDraw. draw previews the source
 * style along the target's path and draws a guide line from the press point. Toggle states are
 * restored by loadPrefs and saved from the settings toggles.
 */
package com.dalvetec.design.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.RenderManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymmetryAttributes;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;

public class TransferTool extends Tool {

	/**
	 * Kept in screen coordinates, untransformed, because draw uses them directly for the guide
	 * line and points.
	 */
	private float downX, moveX, downY, moveY;

	/**
	 * Preference keys, each holding one toggle's boolean.
	 */
	private static final String
			PREF_TOOL_TRANSFER_PAINT = "PREF_TOOL_TRANSFER_PAINT",
			PREF_TOOL_TRANSFER_SYMMETRY = "PREF_TOOL_TRANSFER_SYMMETRY",
			PREF_TOOL_TRANSFER_SIZE = "PREF_TOOL_TRANSFER_SIZE",
			PREF_TOOL_TRANSFER_OPACITY = "PREF_TOOL_TRANSFER_OPACITY",
			PREF_TOOL_TRANSFER_BRUSH = "PREF_TOOL_TRANSFER_BRUSH";

	/**
	 * These defaults match the fallbacks in loadPrefs: paint and symmetry are on, the rest are
	 * off.
	 */
	private boolean
			transferPaint = true,
			transferSymmetry = true,
			transferSize = false,
			transferOpacity = false,
			transferBrush = false;

	/**
	 * The source object under the press point; null when the press missed every object, which
	 * makes onUp abort.
	 */
	private DesignObject downObject = null;
	/**
	 * The current candidate target; it is reset to null whenever the hit test finds the source
	 * itself.
	 */
	private DesignObject object = null;

	public void onDown(float x, float y) {
		downX = x;
		downY = y;
		moveX = x;
		moveY = y;

		// Undoes the camera, then the global matrix, which is the reverse of draw's order (global,
		// then camera), so the point lands in the layer's own space for selectObject.
		Point p = new Point(x, y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		x = p.x;
		y = p.y;
		downObject = LayersManager.getSelected().selectObject(x, y);
	}

	public void onMove(float x, float y) {
		moveX = x;
		moveY = y;

		Point p = new Point(x, y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		x = p.x;
		y = p.y;
		// draw clears waitingToDraw, so at most one hit test runs between two frames however many
		// move events arrive.
		if (!waitingToDraw) {
			object = LayersManager.getSelected().selectObject(x, y);
			waitingToDraw = true;
			// Hovering over the source counts as no target, so no preview is drawn.
			if (object == downObject) {
				object = null;
			}
		}
	}

	public void onUp(float X, float Y) {
		Point p = new Point(X, Y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		float x = p.x;
		float y = p.y;
		// Hit-tests again at the release point rather than trusting onMove's throttled result,
		// which may be one frame stale.
		object = LayersManager.getSelected().selectObject(x, y);
		if (object == downObject) {
			object = null;
		}
		// Aborts if the press or the release missed an object, or if both hit the same object;
		// destroy still clears the gesture state.
		if (downObject == null || object == null) {
			destroy();
			return;
		}
		final DesignObject target = object;
		// The flags are snapshotted so that flipping a toggle later does not change what this
		// action's undo and redo touch.
		final boolean transferPaint = this.transferPaint;
		final boolean transferSymmetry = this.transferSymmetry;
		final boolean transferSize = this.transferSize;
		final boolean transferBrush = this.transferBrush;
		final boolean transferOpacity = this.transferOpacity;
		// Both old and new values are captured before anything is changed, so undo restores
		// exactly the state seen at release.
		final PaintStyle oldPaintStyle = object.getPaintStyle().copy();
		final PaintStyle newPaintStyle = downObject.getPaintStyle().copy();
		final SymmetryAttributes oldSymmetry = object.symmetry.copy();
		final SymmetryAttributes newSymmetry = downObject.symmetry.copy();
		final float oldSize = object.getSize();
		final float newSize = downObject.getSize();
		final int oldOpacity = object.getPaintStyle().paint.getAlpha();
		final int newOpacity = downObject.getPaintStyle().paint.getAlpha();
		if (transferPaint)
			target.setPaintStyle(newPaintStyle);
		if (transferSymmetry)
			target.symmetry = newSymmetry;
		if (transferSize)
			target.setSize(newSize);
		// Runs after the paint-style swap, so the alpha is written into whichever style the target
		// now has. With only opacity on, it changes the target's existing style.
		if (transferOpacity)
			target.getPaintStyle().paint.setAlpha(newOpacity);
		// The change has already been applied above, so this action is only recorded here. redo
		// repeats the same sets, and undo restores the old values for the same flags.
		CorrectionManager.add(new ActionManager.Action(0) {
			@Override
			public void redo() {
				if (transferPaint)
					target.setPaintStyle(newPaintStyle);
				if (transferSymmetry)
					target.symmetry = newSymmetry;
				if (transferSize)
					target.setSize(newSize);
				if (transferOpacity)
					target.getPaintStyle().paint.setAlpha(newOpacity);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void undo() {
				if (transferPaint)
					target.setPaintStyle(oldPaintStyle);
				if (transferSymmetry)
					target.symmetry = oldSymmetry;
				if (transferSize)
					target.setSize(oldSize);
				if (transferOpacity)
					target.getPaintStyle().paint.setAlpha(oldOpacity);
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		// The target belongs to the selected layer, so that layer's thumbnail is refreshed.
		// Message 2 is the same one undo and redo send after a change.
		LayersManager.getSelected().refreshThumb();
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
		destroy();
	}

	@Override
	public void onCancel() {
		destroy();
	}

	/**
	 * Clears both objects so draw skips the preview, and zeroes the guide coordinates.
	 */
	private void destroy() {
		object = null;
		downObject = null;
		downX = 0;
		downY = 0;
		moveX = 0;
		moveY = 0;
	}

	public void draw(Canvas canvas) {
		// Re-arms onMove's hit test for the next move event.
		waitingToDraw = false;
		if (downObject != null && object != null) {
			// Maps layer space to the screen: the global matrix first, then the camera. The source
			// copy and the target path are both moved into screen space before drawing.
			Matrix matrix = new Matrix();
			matrix.postConcat(Camera.globalMatrix);
			matrix.postConcat(Camera.getMatrix());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(PaintManager.color);
			// Preview the source object's style drawn along the target's path
			DesignObject copy = downObject.copy();
			copy.transform(matrix);
			APath path = new APath();
			path.set(object.getPath(true));
			path.transform(matrix);
			copy.redraw(canvas, path);
		}
		RenderManager.drawLine(canvas, downX, downY, moveX, moveY, Colors.HOLO_BLUE, 1);
		RenderManager.drawPoint(canvas, downX, downY, Colors.HOLO_BLUE, 1);
		RenderManager.drawPoint(canvas, moveX, moveY, Colors.HOLO_BLUE, 1);
	}

	@Override
	public void populateSettings(Activity activity, ViewGroup container) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout2 = inflater.inflate(R.layout.settings_transfer, null);
		container.addView(layout2);

		RoundToggleButton t1 = (RoundToggleButton) layout2.findViewById(R.id.transfer_paint_toggle);
		t1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				TransferTool.this.transferPaint = b;
				prefs.edit().putBoolean(PREF_TOOL_TRANSFER_PAINT, b).apply();
			}
		});
		t1.setChecked(transferPaint);

		RoundToggleButton t2 = (RoundToggleButton) layout2.findViewById(R.id.transfer_size_toggle);
		t2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				TransferTool.this.transferSize = b;
				prefs.edit().putBoolean(PREF_TOOL_TRANSFER_SIZE, b).apply();
			}
		});
		t2.setChecked(transferSize);

		RoundToggleButton t3 = (RoundToggleButton) layout2.findViewById(R.id.transfer_opacity_toggle);
		t3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				TransferTool.this.transferOpacity = b;
				prefs.edit().putBoolean(PREF_TOOL_TRANSFER_OPACITY, b).apply();
			}
		});
		t3.setChecked(transferOpacity);

		RoundToggleButton t4 = (RoundToggleButton) layout2.findViewById(R.id.transfer_brush_toggle);
		t4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				TransferTool.this.transferBrush = b;
				prefs.edit().putBoolean(PREF_TOOL_TRANSFER_BRUSH, b).apply();
			}
		});
		t4.setChecked(transferBrush);

		RoundToggleButton t5 = (RoundToggleButton) layout2.findViewById(R.id.transfer_symmetry_toggle);
		t5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				TransferTool.this.transferSymmetry = b;
				prefs.edit().putBoolean(PREF_TOOL_TRANSFER_SYMMETRY, b).apply();
			}
		});
		t5.setChecked(transferSymmetry);
	}

	/**
	 * Missing keys fall back to the same defaults as the field initializers.
	 */
	public void loadPrefs(SharedPreferences prefs) {
		transferPaint = prefs.getBoolean(PREF_TOOL_TRANSFER_PAINT, true);
		transferSize = prefs.getBoolean(PREF_TOOL_TRANSFER_SIZE, false);
		transferOpacity = prefs.getBoolean(PREF_TOOL_TRANSFER_OPACITY, false);
		transferBrush = prefs.getBoolean(PREF_TOOL_TRANSFER_BRUSH, false);
		transferSymmetry = prefs.getBoolean(PREF_TOOL_TRANSFER_SYMMETRY, true);
	}
}
