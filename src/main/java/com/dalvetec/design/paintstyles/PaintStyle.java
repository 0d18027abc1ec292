package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.infinitestudio.image.svg.SVGDef;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an object's outline is filled. Every style keeps its colour and alpha in paint; subclasses
 * add a shader, a filter or a transfer mode. getJSON writes the type id, the colour and the paint
 * style (fill or stroke), then the subclass data, and fromJSON builds the matching class again.
 */
public abstract class PaintStyle {

	public static final String JSON_TYPE = "type";
	public static final String JSON_COLOR = "color";
	public static final String JSON_STROKE = "stroke";

	/**
	 * Type ids written under JSON_TYPE. The Blur, Contour and Emboss styles report 0 and load back
	 * as solid paint.
	 */
	public static final int SOLID = 0;
	public static final int NONE = 1;
	public static final int MASK = 2;
	public static final int GRADIENT = 3;
	public static final int IMAGE = 4;
	public static final int PATTERN = 5;

	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected Constructor constructor;

	public PaintStyle() {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
	}

	public abstract void drawPath(Canvas canvas, Path path);

	public abstract PaintStyle copy();

	/**
	 * The base style holds no geometry. Styles with shaders or handles map them here.
	 */
	public void transform(Matrix matrix) {
	}

	protected abstract int getType();

	protected abstract void populateJSON(JSONObject json) throws JSONException;

	protected abstract void loadJSON(JSONObject json) throws JSONException;

	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_TYPE, getType());
		json.put(JSON_COLOR, paint.getColor());
		if(paint.getStyle() == Paint.Style.STROKE)
			json.put(JSON_STROKE, true);
		populateJSON(json);
		return json;
	}

	/**
	 * An unknown type id loads as solid paint, so the colour survives.
	 */
	public static PaintStyle fromJSON(JSONObject json) throws JSONException {
		PaintStyle style;
		switch(json.optInt(JSON_TYPE, SOLID)) {
		case NONE: style = new NoPaintStyle(); break;
		case MASK: style = new MaskPaintStyle(new Paint(Paint.ANTI_ALIAS_FLAG)); break;
		case GRADIENT: style = new GradientPaintStyle(GradientPaintStyle.LINEAR); break;
		case IMAGE: style = new ImagePaintStyle(); break;
		case PATTERN: style = new PatternPaintStyle(); break;
		default: style = new SolidPaintStyle(); break;
		}
		if(json.has(JSON_COLOR))
			style.paint.setColor(json.getInt(JSON_COLOR));
		if(json.optBoolean(JSON_STROKE, false))
			style.paint.setStyle(Paint.Style.STROKE);
		style.loadJSON(json);
		return style;
	}

	public int getColor() {
		return paint.getColor();
	}

	/**
	 * Takes the RGB of color and keeps the style's own alpha.
	 */
	public void recolor(int color) {
		int alpha = paint.getAlpha();
		paint.setColor(color);
		paint.setAlpha(alpha);
	}

	public void setConstructor(Constructor constructor) {
		this.constructor = constructor;
	}

	/**
	 * Styles whose look depends on the drawing scale (mask filters such as blur and emboss) are
	 * drawn through the canvas matrix instead of as a transformed copy.
	 */
	public boolean needsSoftwareRenderer() {
		return paint.getMaskFilter() != null;
	}

	/**
	 * Returns the body of an SVG style attribute. A stroke paint writes stroke properties and no
	 * fill; a fill paint writes its fill colour and opacity.
	 */
	public String toSVG(Map<String, SVGDef> definitions) {
		return getSVGStyle("#" + getHexColor(paint.getColor()), paint.getAlpha() / 255f);
	}

	protected String getSVGStyle(String value, float opacity) {
		StringBuilder b = new StringBuilder();
		if(paint.getStyle() == Paint.Style.STROKE) {
			b.append("fill:none;stroke:").append(value);
			b.append(";stroke-opacity:").append(format(opacity));
			b.append(";stroke-width:").append(format(paint.getStrokeWidth()));
			Paint.Cap cap = paint.getStrokeCap();
			b.append(";stroke-linecap:").append(cap == Paint.Cap.ROUND ? "round" : cap == Paint.Cap.SQUARE ? "square" : "butt");
			Paint.Join join = paint.getStrokeJoin();
			b.append(";stroke-linejoin:").append(join == Paint.Join.ROUND ? "round" : join == Paint.Join.BEVEL ? "bevel" : "miter");
		}else {
			b.append("fill:").append(value);
			b.append(";fill-opacity:").append(format(opacity));
			b.append(";stroke:none");
		}
		return b.toString();
	}

	protected static String getHexColor(int color) {
		return String.format(Locale.US, "%06x", color & 0xFFFFFF);
	}

	protected static String format(float value) {
		return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/**
	 * In-canvas editing. Styles without handles ignore these.
	 */
	public void initEdit() {
	}

	public void onDown(float x, float y) {
	}

	public void onMove(float x, float y) {
	}

	public void onUp() {
	}

	public void drawControls(Canvas canvas) {
	}
}
