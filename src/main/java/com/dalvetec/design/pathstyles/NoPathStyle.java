package com.dalvetec.design.pathstyles;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives an empty outline. getJSON returns null, so the owner leaves the part out, and a stroke
 * without a path style loads with this one.
 */
public class NoPathStyle extends PathStyle {

	public NoPathStyle() {
		super();
	}

	@Override
	public APath getPath(Constructor constructor, WidthProfile widthProfile, boolean flag) {
		return new APath();
	}

	@Override
	public PathStyle copy() {
		NoPathStyle style = new NoPathStyle();
		style.size = size;
		style.simplify = simplify;
		return style;
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		return null;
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
