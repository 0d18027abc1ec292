package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.Path;

import com.dalvetec.infinitestudio.image.svg.SVGDef;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws nothing. getJSON returns null, so the owner leaves the part out of its JSON, and a missing
 * part loads as this style again.
 */
public class NoPaintStyle extends PaintStyle {

	public NoPaintStyle() {
		super();
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
	}

	@Override
	public PaintStyle copy() {
		NoPaintStyle s = new NoPaintStyle();
		s.paint.set(paint);
		return s;
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		return null;
	}

	@Override
	public String toSVG(Map<String, SVGDef> definitions) {
		return "fill:none;stroke:none";
	}

	@Override
	protected int getType() {
		return NONE;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
	}
}
