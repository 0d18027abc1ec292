package com.dalvetec.design.pathstyles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.dalvetec.design.PathManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.shapes.FreeConstructor;
import com.dalvetec.design.ui.BrushPreviewView;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a constructor's centre line into the outline that gets painted. size is the stroke width
 * and simplify the outline simplification tolerance (0 is off). getJSON writes the type id, the
 * shape reference key when there is one, and the subclass data.
 */
public abstract class PathStyle {

	public static final String JSON_TYPE = "type";
	public static final String JSON_PATH_REF = "path-ref";
	public static final String JSON_SIMPLIFY = "simplify";

	/** Type ids. Tapered 0, warp 1 and stroke 5 are written by those classes. */
	public static final int TAPERED = 0;
	public static final int WARP = 1;
	public static final int FILL = 2;
	public static final int NONE = 3;
	public static final int STROKE = 5;

	public float size = 10;
	public float simplify = 0;
	protected PathRef pathRef;

	public PathStyle() {
	}

	public abstract APath getPath(Constructor constructor, WidthProfile widthProfile, boolean flag);

	public abstract PathStyle copy();

	protected abstract int getType();

	protected abstract void populateJSON(JSONObject json) throws JSONException;

	protected abstract void loadJSON(JSONObject json) throws JSONException;

	/**
	 * The width follows the matrix's scale.
	 */
	public void transform(Matrix matrix) {
		size = matrix.mapRadius(size);
	}

	public void addBrushSettings(Activity activity, BrushPreviewView preview, ViewGroup container, ViewGroup settings) {
	}

	/**
	 * Whether the finished outline may be simplified as a whole.
	 */
	public boolean simplifyOutlinePath() {
		return true;
	}

	public void setPathRef(PathRef pathRef) {
		this.pathRef = pathRef;
	}

	public PathRef getPathRef() {
		return pathRef;
	}

	/**
	 * Drops state kept while a stroke is drawn. The base style keeps none.
	 */
	public void destroy() {
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_TYPE, getType());
		if(pathRef != null)
			json.put(JSON_PATH_REF, pathRef.key);
		if(simplify != 0)
			json.put(JSON_SIMPLIFY, simplify);
		populateJSON(json);
		return json;
	}

	/**
	 * The shape reference is read again from the app's assets by its key.
	 */
	public static PathStyle fromJSON(JSONObject json) throws JSONException {
		PathStyle style;
		switch(json.getInt(JSON_TYPE)) {
		case TAPERED: style = new TaperedPathStyle(); break;
		case WARP: style = new WarpPathStyle(); break;
		case FILL: style = new FillPathStyle(); break;
		case STROKE: style = new StrokePathStyle(); break;
		default: style = new NoPathStyle(); break;
		}
		style.simplify = (float) json.optDouble(JSON_SIMPLIFY, 0);
		style.loadJSON(json);
		if(json.has(JSON_PATH_REF))
			style.setPathRef(PathManager.getShapeFromAsset(json.getString(JSON_PATH_REF)));
		return style;
	}

	public static final int PREVIEW_WIDTH = 256;
	public static final int PREVIEW_HEIGHT = 64;

	/**
	 * Draws a copy of the style along the sample curve of DesignStroke.drawPreview, in the theme's
	 * icon colour.
	 */
	public static Bitmap getPreview(PathStyle pathStyle) {
		Bitmap bitmap = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		DesignStroke stroke = new DesignStroke();
		stroke.constructor = new FreeConstructor();
		stroke.erase = false;
		stroke.pathStyle = pathStyle.copy();
		stroke.paintStyle.paint.setColor(ThemeManager.getIconColor());
		stroke.drawPreview(new Canvas(bitmap), PREVIEW_WIDTH, PREVIEW_HEIGHT);
		return bitmap;
	}
}
