/*
 * Gives touch input nothing to do and serves as the drawing-mode tool for undo and redo: each call
 * goes to the current brush when that brush is strict, and to CorrectionManager otherwise.
 * Settings come from ShapeManager.
 */
package com.dalvetec.design.tools;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

public class PaintTool extends Tool {

	@Override
	public void onDown(float X, float Y) {
	}

	@Override
	public void onMove(float X, float Y) {
	}

	@Override
	public void onUp(float X, float Y) {
	}
	
	public boolean snapsToGrid() { return true; }
	
	@Override
	public int numberOfUndos() {
		DesignBrush brush = GraphicsRenderer.brush;
		// GraphicsRenderer.brush is read on every call, so counts follow whichever brush is
		// current at that moment, and a null brush falls back to CorrectionManager.
		return brush != null && brush.isStrict()? brush.numberOfUndos() : CorrectionManager.numberOfUndos();
	}

	@Override
	public int numberOfRedos() {
		DesignBrush brush = GraphicsRenderer.brush;
		return brush != null && brush.isStrict()? brush.numberOfRedos() : CorrectionManager.numberOfRedos();
	}

	@Override
	public boolean hasUndos() {
		DesignBrush brush = GraphicsRenderer.brush;
		// The non-strict branch inverts the manager's emptiness test to answer whether a step is
		// available.
		return brush != null && brush.isStrict()? brush.hasUndos() : !CorrectionManager.undosIsEmpty();
	}

	@Override
	public boolean hasRedos() {
		DesignBrush brush = GraphicsRenderer.brush;
		return brush != null && brush.isStrict()? brush.hasRedos() : !CorrectionManager.redosIsEmpty();
	}

	@Override
	public void undo() {
		DesignBrush brush = GraphicsRenderer.brush;
		if( brush != null && brush.isStrict() ) {
			// A strict brush keeps its own history, so its steps are undone here instead of in
			// CorrectionManager.
			brush.undo();
		} else {
			CorrectionManager.undo();
		}
	}

	@Override
	public void redo() {
		DesignBrush brush = GraphicsRenderer.brush;
		if( brush != null && brush.isStrict() ) {
			brush.redo();
		} else {
			CorrectionManager.redo();
		}
	}

	@Override
	public void populateSettings(Activity activity, ViewGroup viewGroup) {
		ShapeManager.populateSettings(activity, viewGroup);
	}

	@Override
	public void draw(Canvas canvas) {
	}
}
