/*
 * Gradient fill that keeps two handle points, stop colours with positions, and a tile mode, and
 * rebuilds an Android shader on the inherited paint after each change to any of them. Handles move
 * through transform and through touch dragging, where onDown picks a handle, onMove moves it and
 * onUp releases it, so onMove does nothing unless onDown found a handle. The same data is saved to
 * and loaded from JSON and written to SVG as a shared gradient definition that the fill style
 * references.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.dalvetec.design.RenderManager;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linear (type 0) or radial (type 1) gradient between two handles. A linear gradient runs from
 * (x0,y0) to (x1,y1); a radial one is centred on (x0,y0) with (x1,y1) on its rim. The paint's alpha
 * applies over the stop colours.
 */
public class GradientPaintStyle extends PaintStyle {

	public static final int LINEAR = 0;
	public static final int RADIAL = 1;

	private static final String JSON_GRADIENT_TYPE = "gradient-type";
	private static final String JSON_POINTS = "points";
	private static final String JSON_COLORS = "colors";
	private static final String JSON_POSITIONS = "positions";
	private static final String JSON_TILE = "tile";

	private int type;
	/**
	 * x1 starts at 1 so a fresh style has a one-unit linear gradient rather than a zero-length
	 * one.
	 */
	private float x0, y0, x1 = 1, y1;
	/**
	 * colors and positions are parallel arrays and must keep the same length; the shaders and the
	 * JSON code index both by the colour count.
	 */
	private int[] colors = new int[] { 0xFF000000, 0xFFFFFFFF };
	private float[] positions = new float[] { 0, 1 };
	private Shader.TileMode tileMode = Shader.TileMode.CLAMP;

	// handle being dragged: -1 none, 0 start, 1 end
	private int adjust = -1;

	public GradientPaintStyle(int type) {
		super();
		this.type = type;
		// The default black-to-white stops are built into a shader at once, so the paint is usable
		// before any setData.
		updateShader();
	}

	public void setType(int type) {
		this.type = type;
		updateShader();
	}

	public void setData(float x0, float y0, float x1, float y1, int[] colors, float[] positions, Shader.TileMode tileMode) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		// The arrays are cloned so later changes by the caller cannot reach this style without a
		// shader rebuild.
		this.colors = colors.clone();
		this.positions = positions.clone();
		this.tileMode = tileMode;
		updateShader();
	}

	/**
	 * Takes the stops from the gradient editor: each point's ARGB colour at its weight.
	 */
	public void update(List<ColorPoint> points) {
		// Fewer than two stops are ignored and the old gradient stays, since Android's gradient
		// shaders take at least two colours.
		if(points.size() < 2)
			return;
		int[] c = new int[points.size()];
		float[] p = new float[points.size()];
		for(int i = 0; i < points.size(); i++) {
			ColorPoint point = points.get(i);
			// point.f is used directly as the stop offset; for example points at 0, 0.3 and 1 give
			// three stops at those positions.
			c[i] = ColorUtils.getARGBInt(point.color);
			p[i] = point.f;
		}
		colors = c;
		positions = p;
		updateShader();
	}

	private void updateShader() {
		if(type == RADIAL) {
			// The radius is the distance between the handles, e.g. (0,0) and (3,4) give 5;
			// RadialGradient rejects a radius of 0, so it falls back to 1.
			float radius = Line.dist(x0, y0, x1, y1);
			if(radius <= 0)
				radius = 1;
			paint.setShader(new RadialGradient(x0, y0, radius, colors, positions, tileMode));
		}else {
			// A zero-length gradient is nudged so the shader stays valid.
			float ex = x1, ey = y1;
			// Only the local end copy moves, by one unit along x; the stored handle keeps its
			// value so a drag continues from where it was.
			if(ex == x0 && ey == y0)
				ex += 1;
			paint.setShader(new LinearGradient(x0, y0, ex, ey, colors, positions, tileMode));
		}
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		SafePathRenderer.drawPath(canvas, path, paint);
	}

	@Override
	public PaintStyle copy() {
		GradientPaintStyle s = new GradientPaintStyle(type);
		// The paint is copied first to carry alpha and other settings; setData then clones the
		// arrays and rebuilds the copy's shader.
		s.paint.set(paint);
		s.setData(x0, y0, x1, y1, colors, positions, tileMode);
		return s;
	}

	@Override
	public void transform(Matrix matrix) {
		// Both handles go through the matrix together, so rotation, scale and translation all
		// reach the gradient before the shader is rebuilt.
		float[] pts = new float[] { x0, y0, x1, y1 };
		matrix.mapPoints(pts);
		x0 = pts[0];
		y0 = pts[1];
		x1 = pts[2];
		y1 = pts[3];
		updateShader();
	}

	@Override
	public int getColor() {
		// Only one colour can be reported, so the first stop stands for the whole gradient.
		return colors[0];
	}

	@Override
	protected int getType() {
		return GRADIENT;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		json.put(JSON_GRADIENT_TYPE, type);
		JSONArray points = new JSONArray();
		points.put(x0);
		points.put(y0);
		points.put(x1);
		points.put(y1);
		json.put(JSON_POINTS, points);
		JSONArray c = new JSONArray();
		JSONArray p = new JSONArray();
		for(int i = 0; i < colors.length; i++) {
			c.put(colors[i]);
			p.put(positions[i]);
		}
		json.put(JSON_COLORS, c);
		json.put(JSON_POSITIONS, p);
		// Tile mode is stored by enum ordinal, so loading depends on the order of Shader.TileMode.
		json.put(JSON_TILE, tileMode.ordinal());
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		type = json.getInt(JSON_GRADIENT_TYPE);
		JSONArray points = json.getJSONArray(JSON_POINTS);
		x0 = (float) points.getDouble(0);
		y0 = (float) points.getDouble(1);
		x1 = (float) points.getDouble(2);
		y1 = (float) points.getDouble(3);
		JSONArray c = json.getJSONArray(JSON_COLORS);
		JSONArray p = json.getJSONArray(JSON_POSITIONS);
		colors = new int[c.length()];
		// positions is sized by the colour count, so a positions array shorter than colors makes
		// getDouble throw a JSONException.
		positions = new float[c.length()];
		for(int i = 0; i < colors.length; i++) {
			colors[i] = c.getInt(i);
			positions[i] = (float) p.getDouble(i);
		}
		// A missing tile entry falls back to ordinal 0, which is CLAMP.
		tileMode = Shader.TileMode.values()[json.optInt(JSON_TILE, 0)];
		updateShader();
	}

	/**
	 * Adds a linearGradient or radialGradient definition in user space, one stop per colour, and
	 * fills with a reference to it. Identical gradients share one definition.
	 */
	@Override
	public String toSVG(Map<String, SVGDef> definitions) {
		StringBuilder stops = new StringBuilder();
		for(int i = 0; i < colors.length; i++) {
			// Stop opacity comes from each colour's top byte, e.g. 0x80FFFFFF gives 128/255, about
			// 0.502; the paint alpha is applied separately on the fill.
			stops.append("<stop offset=\"").append(format(positions[i]))
				.append("\" stop-color=\"#").append(getHexColor(colors[i]))
				.append("\" stop-opacity=\"").append(format(((colors[i] >>> 24) & 0xFF) / 255f))
				.append("\"/>\n");
		}
		// CLAMP, and any mode other than REPEAT or MIRROR, is exported as pad.
		String spread = tileMode == Shader.TileMode.REPEAT ? "repeat" : tileMode == Shader.TileMode.MIRROR ? "reflect" : "pad";
		String body;
		if(type == RADIAL) {
			body = " gradientUnits=\"userSpaceOnUse\" cx=\"" + format(x0) + "\" cy=\"" + format(y0)
					+ "\" r=\"" + format(Line.dist(x0, y0, x1, y1)) + "\" spreadMethod=\"" + spread + "\">\n"
					+ stops + "</radialGradient>";
		}else {
			body = " gradientUnits=\"userSpaceOnUse\" x1=\"" + format(x0) + "\" y1=\"" + format(y0)
					+ "\" x2=\"" + format(x1) + "\" y2=\"" + format(y1) + "\" spreadMethod=\"" + spread + "\">\n"
					+ stops + "</linearGradient>";
		}
		// The key is the whole definition without its id, so styles with identical geometry, stops
		// and spread reuse one entry.
		String key = (type == RADIAL ? "radial" : "linear") + body;
		SVGDef def = definitions.get(key);
		String id;
		if(def == null) {
			// The new id counts every definition in the shared map, not only gradients; with three
			// entries already present this one becomes gradient4.
			id = "gradient" + (definitions.size() + 1);
			def = new SVGDef();
			def.text = (type == RADIAL ? "<radialGradient id=\"" : "<linearGradient id=\"") + id + "\"" + body;
			definitions.put(key, def);
		}else {
			// On reuse the id is read back from the stored text, from just after the first id=" up
			// to the next quote.
			int start = def.text.indexOf("id=\"") + 4;
			id = def.text.substring(start, def.text.indexOf('"', start));
		}
		return getSVGStyle("url(#" + id + ")", paint.getAlpha() / 255f);
	}

	@Override
	public void initEdit() {
		adjust = -1;
	}

	@Override
	public void onDown(float x, float y) {
		// Handles are picked in screen distance, so the grab size does not change with zoom.
		float touch = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
		float d0 = Line.dist(x, y, x0, y0);
		float d1 = Line.dist(x, y, x1, y1);
		adjust = -1;
		// When both handles are in reach, the start wins if it is closer or tied; the end is taken
		// only if it is in reach and the start was not chosen.
		if(d0 < touch && d0 <= d1)
			adjust = 0;
		else if(d1 < touch)
			adjust = 1;
	}

	@Override
	public void onMove(float x, float y) {
		if(adjust == 0) {
			x0 = x;
			y0 = y;
		}else if(adjust == 1) {
			x1 = x;
			y1 = y;
		}else
			return;
		// A move with no handle held has already returned, so no shader is rebuilt for it.
		updateShader();
	}

	@Override
	public void onUp() {
		adjust = -1;
	}

	/**
	 * Handles are stored in document space and drawn on the screen canvas.
	 */
	@Override
	public void drawControls(Canvas canvas) {
		Matrix matrix = new Matrix();
		// The global matrix is applied first and the camera matrix after it, mapping document
		// points to screen points so the handles line up with the drawn shape.
		matrix.postConcat(Camera.globalMatrix);
		matrix.postConcat(Camera.getMatrix());
		Point a = new Point(x0, y0);
		Point b = new Point(x1, y1);
		a.transform(matrix);
		b.transform(matrix);
		RenderManager.drawLine(canvas, a.x, a.y, b.x, b.y, Colors.HOLO_BLUE, 2f);
		// The handle being dragged is drawn orange and the other blue.
		RenderManager.drawPoint(canvas, a.x, a.y, adjust == 0 ? Colors.HOLO_ORANGE : Colors.HOLO_BLUE, 8f);
		RenderManager.drawPoint(canvas, b.x, b.y, adjust == 1 ? Colors.HOLO_ORANGE : Colors.HOLO_BLUE, 8f);
	}
}
