package com.dalvetec.design.pathstyles;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor's path is itself the outline and is filled as it is. With simplify above 0 the
 * outline is simplified when the flag asks for it.
 */
public class FillPathStyle extends PathStyle {

	public FillPathStyle() {
		super();
	}

	@Override
	public APath getPath(Constructor constructor, WidthProfile widthProfile, boolean simplifyPath) {
		APath path = new APath();
		path.set(constructor.getPath(true));
		if(simplifyPath && simplify > 0 && !path.isEmpty()) {
			APath simplified = new APath();
			new PathSimplifier().simplify(path, simplified, simplify);
			return simplified;
		}
		return path;
	}

	@Override
	public PathStyle copy() {
		FillPathStyle style = new FillPathStyle();
		style.size = size;
		style.simplify = simplify;
		style.pathRef = pathRef;
		return style;
	}

	@Override
	protected int getType() {
		return FILL;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		json.put("size", size);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		size = (float) json.optDouble("size", size);
	}
}
