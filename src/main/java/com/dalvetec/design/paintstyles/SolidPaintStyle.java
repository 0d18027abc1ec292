/*
 * Draws the path with the paint alone, through SafePathRenderer. Only the base class's colour and
 * stroke flag are saved.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.Path;

import com.dalvetec.design.utils.SafePathRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One colour; the colour itself is saved by the base class.
 */
public class SolidPaintStyle extends PaintStyle {

	public SolidPaintStyle() {
		super();
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		SafePathRenderer.drawPath(canvas, path, paint);
	}

	@Override
	public PaintStyle copy() {
		SolidPaintStyle s = new SolidPaintStyle();
		// Paint.set copies colour, alpha and stroke settings into the copy's own paint, so the two
		// styles change independently.
		s.paint.set(paint);
		return s;
	}

	@Override
	protected int getType() {
		return SOLID;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
	}
}
