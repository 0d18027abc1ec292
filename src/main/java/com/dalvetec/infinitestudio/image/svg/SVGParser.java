/*
 * Reads SVG XML as a stream of tags and turns each drawable shape into a Stroke, a PathTracer plus
 * fill and stroke paints, added to the current Layer of an SVG. Each drawn element's start tag
 * pushes one transform matrix and one Style onto parallel stacks, and its end tag pops them, so
 * children inherit the parent's state; a counter skips the whole subtree of an element that is not
 * drawn. Outline maps each user-space point through the element's matrix into the path. PathData
 * parses path data and number lists, and addStroke starts layers only when a shape actually has a
 * paint.
 */
package com.dalvetec.infinitestudio.image.svg;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.sketchbook.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an SVG document into layers of Strokes: paths and the basic shapes (rect, circle, ellipse,
 * line, polyline, polygon), inside groups with transforms, with their fill and stroke attributes
 * (also from style=""). Transforms are applied to the coordinates, so the Strokes' paths are in the
 * document's user space. Definitions (defs, clip paths, gradients, symbols ...) and text are
 * skipped.
 */
public class SVGParser {

	/**
	 * Parses the SVG. With layered, every group directly under the root becomes a layer of its own
	 * (shapes between them go to layers of their own too); otherwise all shapes share one layer.
	 * Layers are only made for shapes, so an SVG without shapes has none.
	 */
	public static SVG getSVGFromInputStream(InputStream inputStream, boolean layered) throws IOException {
		// Float.parseFloat and Integer.parseInt failures anywhere in the parse surface as
		// NumberFormatException and are wrapped below, so callers only see IOException types.
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, names keep their prefix (for example "svg:path"), which
			// localName strips everywhere a name is compared.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			return new SVGParser(layered).parse(parser);
		} catch (XmlPullParserException e) {
			throw new SVGParseException("Not readable XML: " + e.getMessage(), e);
		} catch (NumberFormatException e) {
			throw new SVGParseException("Bad number: " + e.getMessage(), e);
		}
	}

	// the properties that pass from a group to its children
	private static class Style {
		Integer fill = Color.BLACK;
		Integer stroke = null;
		float strokeWidth = 1;
		float fillOpacity = 1, strokeOpacity = 1, opacity = 1;
		int cap = 0, join = 0;
		float miter = 4;
		boolean evenOdd = false;

		Style copy() {
			Style s = new Style();
			s.fill = fill;
			s.stroke = stroke;
			s.strokeWidth = strokeWidth;
			s.fillOpacity = fillOpacity;
			s.strokeOpacity = strokeOpacity;
			s.opacity = opacity;
			s.cap = cap;
			s.join = join;
			s.miter = miter;
			s.evenOdd = evenOdd;
			return s;
		}
	}

	private final boolean layered;
	private final SVG svg = new SVG();
	private Layer layer;
	private final List<Matrix> matrices = new ArrayList<Matrix>();
	private final List<Style> styles = new ArrayList<Style>();

	private SVGParser(boolean layered) {
		this.layered = layered;
	}

	private SVG parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		int event = parser.getEventType();
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next();
		// The first element must be svg, with or without a prefix; a document without any element
		// also fails here.
		if (event != XmlPullParser.START_TAG || !"svg".equals(localName(parser.getName())))
			throw new SVGParseException("The document is not an SVG");
		// Bottom entries: identity matrix and default Style. They are never popped, so the top of
		// each stack always exists.
		matrices.add(new Matrix());
		styles.add(new Style());
		// skipping > 0 means inside an element whose content is not drawn
		int skipping = 0;
		// The event still points at the root svg start tag, so the loop's first pass handles it
		// through startElement like any nested container.
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if (skipping > 0) {
					// Counts nesting inside the skipped element. For
					// <defs><linearGradient/></defs> the count goes 1, 2, 1, 0, so only the end
					// tag of defs brings it back to zero.
					skipping++;
				} else if (!startElement(parser)) {
					// startElement pushed nothing when it returned false, so neither this tag nor
					// any tag inside it may reach endElement.
					skipping = 1;
				}
			} else if (event == XmlPullParser.END_TAG) {
				if (skipping > 0) {
					skipping--;
				} else {
					// Only elements whose start pushed a matrix and a style get here, which keeps
					// both stacks in step.
					endElement(localName(parser.getName()));
				}
			}
			event = parser.next();
		}
		return svg;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	/** Handles an opening tag; false when the element and its content are not drawn. */
	private boolean startElement(XmlPullParser parser) throws SVGParseException {
		String name = localName(parser.getName());
		Map<String, String> attrs = attributes(parser);
		// Returning before any push means display="none" hides the element and all of its content.
		if ("none".equals(attrs.get("display"))) return false;

		// An "a" element is treated like a group, so a link's shapes are drawn.
		boolean container = name.equals("svg") || name.equals("g") || name.equals("a");
		boolean shape = name.equals("path") || name.equals("rect") || name.equals("circle") || name.equals("ellipse")
				|| name.equals("line") || name.equals("polyline") || name.equals("polygon");
		// Any other name, such as defs, text or clipPath, is skipped together with its content.
		if (!container && !shape) return false;

		// A copy, so this element's transform cannot change the parent's matrix still on the
		// stack.
		Matrix matrix = new Matrix(matrices.get(matrices.size() - 1));
		// Only the base matrix is on the stack while the root svg starts, so x and y apply only to
		// nested svg elements.
		if (name.equals("svg") && matrices.size() > 1) {
			// a nested svg is placed at its x, y
			matrix.preTranslate(length(attrs.get("x"), 0), length(attrs.get("y"), 0));
		}
		String transform = attrs.get("transform");
		if (transform != null) applyTransform(matrix, transform);
		// Copied before applying this element's attributes; attributes it lacks keep the inherited
		// values.
		Style style = styles.get(styles.size() - 1).copy();
		applyStyle(style, attrs);

		if (container) {
			// matrices holds the base and the root svg's when a top-level element starts
			if (layered && name.equals("g") && matrices.size() == 2) {
				// a top-level group: its shapes start a new layer
				layer = null;
			}
			// The layer stays null until a shape with a paint is added, so a group without drawn
			// shapes makes no layer.
			matrices.add(matrix);
			styles.add(style);
			return true;
		}

		Outline outline = new Outline(matrix);
		if (name.equals("path")) {
			String d = attrs.get("d");
			// A path without d leaves the outline empty, and no Stroke is made.
			if (d != null) new PathData(d, outline).read();
		} else if (name.equals("rect")) {
			rect(outline, attrs);
		} else if (name.equals("circle")) {
			// A missing r gives 0, and ellipse then draws nothing.
			float r = length(attrs.get("r"), 0);
			ellipse(outline, length(attrs.get("cx"), 0), length(attrs.get("cy"), 0), r, r);
		} else if (name.equals("ellipse")) {
			ellipse(outline, length(attrs.get("cx"), 0), length(attrs.get("cy"), 0), length(attrs.get("rx"), 0), length(attrs.get("ry"), 0));
		} else if (name.equals("line")) {
			outline.moveTo(length(attrs.get("x1"), 0), length(attrs.get("y1"), 0));
			outline.lineTo(length(attrs.get("x2"), 0), length(attrs.get("y2"), 0));
		} else {
			// An odd trailing number is dropped by the i + 1 test: "0 0 10 0 10" gives two points.
			float[] points = numbers(attrs.get("points"));
			for (int i = 0; i + 1 < points.length; i += 2) {
				if (i == 0) outline.moveTo(points[i], points[i + 1]);
				else outline.lineTo(points[i], points[i + 1]);
			}
			// A polygon closes only when it has at least one point.
			if (name.equals("polygon") && points.length >= 2) outline.close();
		}
		// empty clears only on a drawn segment, so an outline with only moves or closes is
		// dropped.
		if (!outline.empty) addStroke(outline, style, matrix);
		// shapes have no drawn children, but their end tag is still seen
		matrices.add(matrix);
		styles.add(style);
		return true;
	}

	private void endElement(String name) {
		// Pops exactly the pair that the matching start tag pushed.
		matrices.remove(matrices.size() - 1);
		styles.remove(styles.size() - 1);
		// After a top-level group's pop the size is back to 2; shapes that follow the group start
		// a new layer.
		if (layered && name.equals("g") && matrices.size() == 2) layer = null;
	}

	private void startLayer() {
		// Passes the count plus one, so the first layer created gets 1.
		layer = new Layer(svg.layers.size() + 1);
		svg.layers.add(layer);
	}

	private void addStroke(Outline outline, Style style, Matrix matrix) {
		Stroke.StrokePaint fill = null;
		Stroke.StrokePaint stroke = null;
		if (style.fill != null) {
			fill = new Stroke.StrokePaint();
			fill.setStyle(Paint.Style.FILL);
			// Alpha is the product of the two opacities: fill-opacity 0.5 inside opacity 0.5 gives
			// 0.25, and round(63.75) = 64.
			fill.setColor(withAlpha(style.fill, style.fillOpacity * style.opacity));
		}
		if (style.stroke != null && style.strokeWidth > 0) {
			stroke = new Stroke.StrokePaint();
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(withAlpha(style.stroke, style.strokeOpacity * style.opacity));
			// widths follow the transform's scale (its mean for uneven scales)
			float[] v = new float[9];
			matrix.getValues(v);
			// Square root of the absolute determinant of the linear part. scale(2, 8) gives
			// sqrt(16) = 4, so width 1 becomes 4; a pure rotation keeps the width.
			float scale = (float) Math.sqrt(Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]));
			stroke.setStrokeWidth(style.strokeWidth * scale);
			stroke.setStrokeMiter(style.miter);
			// Codes follow applyStyle: cap 0 butt, 1 round, 2 square; join 0 miter, 1 round, 2
			// bevel.
			stroke.cap = style.cap;
			stroke.join = style.join;
			stroke.setStrokeCap(style.cap == 1 ? Paint.Cap.ROUND : style.cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
			stroke.setStrokeJoin(style.join == 1 ? Paint.Join.ROUND : style.join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
		}
		// A shape with neither paint is dropped before any layer is started.
		if (fill == null && stroke == null) return;
		if (style.evenOdd) outline.path.setFillType(Path.FillType.EVEN_ODD);
		// Layers are created lazily here, which is why an SVG without painted shapes has none.
		if (layer == null) startLayer();
		layer.strokes.add(new Stroke(outline.path, fill, stroke));
	}

	private static int withAlpha(int color, float alpha) {
		if (alpha < 0) alpha = 0;
		if (alpha > 1) alpha = 1;
		// The colour's own alpha is replaced; alpha is clamped to 0..1 and then scaled to 0..255.
		return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	private static Map<String, String> attributes(XmlPullParser parser) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// Attribute names lose any prefix, and values are trimmed before any parsing.
			attrs.put(localName(parser.getAttributeName(i)), parser.getAttributeValue(i).trim());
		}
		// style="a:b;c:d" wins over the attributes of the same names
		String style = attrs.get("style");
		if (style != null) {
			for (String declaration : style.split(";")) {
				int colon = declaration.indexOf(':');
				// A colon at position 0 (empty name) is ignored; later declarations of the same
				// name overwrite earlier ones.
				if (colon > 0) attrs.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
			}
		}
		return attrs;
	}

	private static void applyStyle(Style style, Map<String, String> attrs) {
		String value;
		if ((value = attrs.get("fill")) != null) style.fill = paint(value, style.fill);
		if ((value = attrs.get("stroke")) != null) style.stroke = paint(value, style.stroke);
		if ((value = attrs.get("stroke-width")) != null) style.strokeWidth = length(value, style.strokeWidth);
		if ((value = attrs.get("fill-opacity")) != null) style.fillOpacity = Float.parseFloat(value);
		if ((value = attrs.get("stroke-opacity")) != null) style.strokeOpacity = Float.parseFloat(value);
		// opacity is not inherited as such, but a group's opacity fades everything in it
		if ((value = attrs.get("opacity")) != null) style.opacity *= Float.parseFloat(value);
		if ((value = attrs.get("stroke-miterlimit")) != null) style.miter = Float.parseFloat(value);
		if ((value = attrs.get("stroke-linecap")) != null)
			style.cap = value.equals("round") ? 1 : value.equals("square") ? 2 : 0;
		if ((value = attrs.get("stroke-linejoin")) != null)
			style.join = value.equals("round") ? 1 : value.equals("bevel") ? 2 : 0;
		// Any value other than evenodd means the nonzero rule.
		if ((value = attrs.get("fill-rule")) != null) style.evenOdd = value.equals("evenodd");
	}

	/**
	 * NAMES[i] pairs with NAMED[i] by index, so both arrays must grow together; a repeated colour
	 * lets aliases share a value.
	 */
	private static final String[] NAMES = { "black", "silver", "gray", "grey", "white", "maroon", "red", "purple",
			"fuchsia", "magenta", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "cyan", "orange" };
	private static final int[] NAMED = { 0x000000, 0xC0C0C0, 0x808080, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080,
			0xFF00FF, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0x00FFFF, 0xFFA500 };

	/** An SVG paint: null for none; a colour it cannot read leaves the inherited one. */
	private static Integer paint(String value, Integer inherited) {
		// Lowercased, so "#ABC" and "Red" match the lowercase forms checked below.
		value = value.trim().toLowerCase();
		if (value.equals("none") || value.equals("transparent")) return null;
		if (value.startsWith("#")) {
			String hex = value.substring(1);
			if (hex.length() == 3) {
				// A three-digit shorthand doubles each digit: "abc" becomes "aabbcc".
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			// Any other digit count, for example eight, keeps the inherited paint.
			if (hex.length() != 6) return inherited;
			// The top byte is forced, so hex colours are always opaque; a non-hex digit makes
			// parseInt throw, and that is wrapped as an SVGParseException.
			return 0xFF000000 | Integer.parseInt(hex, 16);
		}
		if (value.startsWith("rgb(") && value.endsWith(")")) {
			String[] parts = value.substring(4, value.length() - 1).split(",");
			if (parts.length != 3) return inherited;
			int[] c = new int[3];
			for (int i = 0; i < 3; i++) {
				String part = parts[i].trim();
				// Percentages scale by 2.55: "50%" gives 127.5, rounded to 128, then clamped to
				// 0..255.
				float f = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
				c[i] = Math.max(0, Math.min(255, Math.round(f)));
			}
			return Color.rgb(c[0], c[1], c[2]);
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(value)) return 0xFF000000 | NAMED[i];
		}
		return inherited;
	}

	/** A length in user units; units and percentages are read as plain numbers. */
	private static float length(String value, float otherwise) {
		if (value == null || value.length() == 0) return otherwise;
		int end = 0;
		// Takes the leading numeric part: "12px" gives 12, "1e2" gives 100, "2em" stops at the e
		// and gives 2, "50%" gives 50.
		while (end < value.length() && "+-.0123456789eE".indexOf(value.charAt(end)) >= 0) {
			// an e that starts a unit (em, ex) is not an exponent
			if ((value.charAt(end) == 'e' || value.charAt(end) == 'E')
					&& (end + 1 >= value.length() || "+-0123456789".indexOf(value.charAt(end + 1)) < 0)) break;
			end++;
		}
		// Without a numeric prefix (for example "auto") the substring is empty and parseFloat
		// throws, which getSVGFromInputStream wraps.
		return Float.parseFloat(value.substring(0, end));
	}

	private static float[] numbers(String value) throws SVGParseException {
		if (value == null) return new float[0];
		// A null Outline is safe here because hasNumber and number never touch it.
		PathData scanner = new PathData(value, null);
		List<Float> list = new ArrayList<Float>();
		while (scanner.hasNumber()) list.add(scanner.number());
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i);
		return result;
	}

	/** Applies an SVG transform list, left to right, onto matrix. */
	private static void applyTransform(Matrix matrix, String transform) throws SVGParseException {
		int i = 0;
		while (i < transform.length()) {
			int open = transform.indexOf('(', i);
			if (open < 0) break;
			int close = transform.indexOf(')', open);
			if (close < 0) throw new SVGParseException("Unclosed transform: " + transform);
			// The function name is the text since the previous ')', with list commas removed: in
			// "translate(10,20), scale(2)" the second name is "scale".
			String function = transform.substring(i, open).replace(",", " ").trim();
			float[] a = numbers(transform.substring(open + 1, close));
			Matrix m = new Matrix();
			if (function.equals("matrix") && a.length == 6) {
				// SVG's matrix(a b c d e f) is the column form; Android wants rows, giving [a c e;
				// b d f; 0 0 1].
				m.setValues(new float[] { a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1 });
			} else if (function.equals("translate") && a.length >= 1) {
				m.setTranslate(a[0], a.length > 1 ? a[1] : 0);
			} else if (function.equals("scale") && a.length >= 1) {
				// A single scale argument scales both axes equally.
				m.setScale(a[0], a.length > 1 ? a[1] : a[0]);
			} else if (function.equals("rotate") && a.length >= 1) {
				// With three arguments the rotation is about (cx, cy) instead of the origin.
				if (a.length >= 3) m.setRotate(a[0], a[1], a[2]);
				else m.setRotate(a[0]);
			} else if (function.equals("skewX") && a.length == 1) {
				m.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
			} else if (function.equals("skewY") && a.length == 1) {
				m.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
			} else {
				// Unknown functions and wrong argument counts abort the whole parse.
				throw new SVGParseException("Bad transform: " + transform);
			}
			// preConcat makes each later function act on points first: "translate(10,0) scale(2)"
			// maps (1,0) to (2,0) and then to (12,0).
			matrix.preConcat(m);
			i = close + 1;
		}
	}

	private static void rect(Outline o, Map<String, String> attrs) {
		float x = length(attrs.get("x"), 0), y = length(attrs.get("y"), 0);
		float w = length(attrs.get("width"), 0), h = length(attrs.get("height"), 0);
		if (w <= 0 || h <= 0) return;
		String rxs = attrs.get("rx"), rys = attrs.get("ry");
		// A missing rx takes ry's value, and a missing ry takes rx's; both default to 0.
		float rx = length(rxs, rys != null ? length(rys, 0) : 0);
		float ry = length(rys, rxs != null ? rx : 0);
		rx = Math.min(rx, w / 2);
		ry = Math.min(ry, h / 2);
		// A zero radius on either axis gives square corners.
		if (rx <= 0 || ry <= 0) {
			o.moveTo(x, y);
			o.lineTo(x + w, y);
			o.lineTo(x + w, y + h);
			o.lineTo(x, y + h);
			o.close();
			return;
		}
		// A rounded rectangle runs clockwise from the top edge, with one quarter-arc per corner.
		o.moveTo(x + rx, y);
		o.lineTo(x + w - rx, y);
		o.arcTo(rx, ry, 0, false, true, x + w, y + ry);
		o.lineTo(x + w, y + h - ry);
		o.arcTo(rx, ry, 0, false, true, x + w - rx, y + h);
		o.lineTo(x + rx, y + h);
		o.arcTo(rx, ry, 0, false, true, x, y + h - ry);
		o.lineTo(x, y + ry);
		o.arcTo(rx, ry, 0, false, true, x + rx, y);
		o.close();
	}

	private static void ellipse(Outline o, float cx, float cy, float rx, float ry) {
		if (rx <= 0 || ry <= 0) return;
		// Starts at the rightmost point and draws four clockwise quarter arcs back to it.
		o.moveTo(cx + rx, cy);
		o.arcTo(rx, ry, 0, false, true, cx, cy + ry);
		o.arcTo(rx, ry, 0, false, true, cx - rx, cy);
		o.arcTo(rx, ry, 0, false, true, cx, cy - ry);
		o.arcTo(rx, ry, 0, false, true, cx + rx, cy);
		o.close();
	}

	/**
	 * Builds a PathTracer from user-space segments, mapping every point through the element's
	 * transform. It keeps the current point (user space) that relative commands and arcs need.
	 */
	private static class Outline {
		final PathTracer path = new PathTracer();
		final Matrix matrix;
		final float[] pts = new float[6];
		/**
		 * x, y and the subpath start stay in untransformed user space, since relative commands and
		 * arcs add to them.
		 */
		float x, y, startX, startY;
		boolean empty = true;

		Outline(Matrix matrix) {
			this.matrix = matrix;
		}

		private void map(int count) {
			// Maps count x,y pairs of pts in place through the element's matrix.
			matrix.mapPoints(pts, 0, pts, 0, count);
		}

		void moveTo(float x, float y) {
			pts[0] = x;
			pts[1] = y;
			map(1);
			path.moveTo(pts[0], pts[1]);
			// Sets the subpath start that close returns to, and leaves empty as it was.
			this.x = startX = x;
			this.y = startY = y;
		}

		void lineTo(float x, float y) {
			pts[0] = x;
			pts[1] = y;
			map(1);
			path.lineTo(pts[0], pts[1]);
			this.x = x;
			this.y = y;
			empty = false;
		}

		void quadTo(float x1, float y1, float x2, float y2) {
			pts[0] = x1;
			pts[1] = y1;
			pts[2] = x2;
			pts[3] = y2;
			map(2);
			path.quadTo(pts[0], pts[1], pts[2], pts[3]);
			x = x2;
			y = y2;
			empty = false;
		}

		void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
			pts[0] = x1;
			pts[1] = y1;
			pts[2] = x2;
			pts[3] = y2;
			pts[4] = x3;
			pts[5] = y3;
			map(3);
			path.cubicTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
			x = x3;
			y = y3;
			empty = false;
		}

		void close() {
			path.close();
			// After close, the current point is the subpath start, so a following relative command
			// starts from there.
			x = startX;
			y = startY;
		}

		/**
		 * An SVG elliptical arc from the current point to (x2, y2), as cubics of at most a quarter
		 * turn each.
		 */
		void arcTo(float rx, float ry, float rotation, boolean largeArc, boolean sweep, float x2, float y2) {
			float x1 = x, y1 = y;
			// An arc ending where it starts draws nothing.
			if (x1 == x2 && y1 == y2) return;
			rx = Math.abs(rx);
			ry = Math.abs(ry);
			// A zero radius turns the arc into a straight line.
			if (rx == 0 || ry == 0) {
				lineTo(x2, y2);
				return;
			}
			double phi = Math.toRadians(rotation);
			double cos = Math.cos(phi), sin = Math.sin(phi);
			// the end points in the ellipse's own axes, about the chord's middle
			double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
			// Rotates the half-chord by -rotation into the ellipse's own axes.
			double px = cos * dx + sin * dy;
			double py = -sin * dx + cos * dy;
			// radii too small to reach are scaled up just enough
			double grow = (px * px) / (rx * rx) + (py * py) / (ry * ry);
			double a = rx, b = ry;
			if (grow > 1) {
				// Scaling by sqrt(grow) makes the ellipse just fit: radii 1 from (0,0) to (4,0)
				// give px = -2, grow = 4, so a = b = 2.
				a *= Math.sqrt(grow);
				b *= Math.sqrt(grow);
			}
			double num = a * a * b * b - a * a * py * py - b * b * px * px;
			double den = a * a * py * py + b * b * px * px;
			// In the fitted case num is 0, so the centre is the chord's middle, (2,0) in that
			// example; max guards small negatives from rounding.
			double factor = Math.sqrt(Math.max(0, num / den));
			// Of the two possible centres, the flags pick the one that gives the requested arc
			// size and direction.
			if (largeArc == sweep) factor = -factor;
			double cxp = factor * a * py / b;
			double cyp = -factor * b * px / a;
			double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
			double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
			double start = Math.atan2((py - cyp) / b, (px - cxp) / a);
			double end = Math.atan2((-py - cyp) / b, (-px - cxp) / a);
			double extent = end - start;
			// Sweep true forces a positive (increasing-angle) extent, sweep false a negative one.
			if (sweep && extent < 0) extent += 2 * Math.PI;
			if (!sweep && extent > 0) extent -= 2 * Math.PI;

			// One piece per quarter turn, rounded up; the small epsilon keeps an exact quarter at
			// 1 piece, and a half circle gives 2.
			int pieces = (int) Math.ceil(Math.abs(extent) / (Math.PI / 2) - 1e-9);
			double step = extent / pieces;
			// control distance of a cubic that follows a circle through step radians
			double k = 4.0 / 3.0 * Math.tan(step / 4);
			double t = start;
			for (int i = 0; i < pieces; i++) {
				double t2 = t + step;
				// Control points are unit-circle tangent offsets, then scaled by a and b, rotated
				// and moved to the centre below.
				double c1x = Math.cos(t) - k * Math.sin(t), c1y = Math.sin(t) + k * Math.cos(t);
				double c2x = Math.cos(t2) + k * Math.sin(t2), c2y = Math.sin(t2) - k * Math.cos(t2);
				float ex = (float) (cx + a * cos * Math.cos(t2) - b * sin * Math.sin(t2));
				float ey = (float) (cy + a * sin * Math.cos(t2) + b * cos * Math.sin(t2));
				if (i == pieces - 1) {
					// The last end point is the exact target, so rounding cannot shift where the
					// next command starts.
					ex = x2;
					ey = y2;
				}
				cubicTo((float) (cx + a * cos * c1x - b * sin * c1y), (float) (cy + a * sin * c1x + b * cos * c1y),
						(float) (cx + a * cos * c2x - b * sin * c2y), (float) (cy + a * sin * c2x + b * cos * c2y),
						ex, ey);
				t = t2;
			}
		}
	}

	/** Reads path data ("M10 10 l5-5z ...") into an Outline; also scans plain number lists. */
	private static class PathData {
		final String s;
		/**
		 * null when the scanner only reads number lists.
		 */
		final Outline o;
		int i = 0;

		PathData(String s, Outline o) {
			this.s = s;
			this.o = o;
		}

		private void skipSeparators() {
			while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
		}

		boolean hasNumber() {
			skipSeparators();
			if (i >= s.length()) return false;
			char c = s.charAt(i);
			// Letters never start a number, so a command letter ends a run of numbers.
			return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
		}

		float number() throws SVGParseException {
			skipSeparators();
			int start = i;
			if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
			// Only one dot per number, so "0.5.5" reads as 0.5 and then .5.
			boolean dot = false;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c >= '0' && c <= '9') {
					i++;
				} else if (c == '.' && !dot) {
					dot = true;
					i++;
				} else if ((c == 'e' || c == 'E') && i + 1 < s.length() && "+-0123456789".indexOf(s.charAt(i + 1)) >= 0) {
					i += 2;
					while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
					break;
				} else {
					break;
				}
			}
			// An empty token, such as a stray letter where a number belongs, is an error.
			if (start == i) throw new SVGParseException("Number expected at " + start + " in \"" + s + "\"");
			return Float.parseFloat(s.substring(start, i));
		}

		// arc flags may be written without separators ("a1 1 0 01 5 5")
		boolean flag() throws SVGParseException {
			skipSeparators();
			// A flag is one character, so "01" reads as large arc false and sweep true.
			if (i < s.length() && (s.charAt(i) == '0' || s.charAt(i) == '1')) return s.charAt(i++) == '1';
			throw new SVGParseException("Arc flag expected at " + i + " in \"" + s + "\"");
		}

		void read() throws SVGParseException {
			char command = 0;
			// the control point a following S or T mirrors
			float lastCx = 0, lastCy = 0;
			char previous = 0;
			skipSeparators();
			while (i < s.length()) {
				char c = s.charAt(i);
				// Without a new letter the previous command repeats with new arguments: "L1 1 2 2"
				// draws two lines.
				if (Character.isLetter(c) && c != 'e' && c != 'E') {
					command = c;
					i++;
				} else if (command == 0) {
					throw new SVGParseException("Path data must start with a command: \"" + s + "\"");
				}
				boolean relative = Character.isLowerCase(command);
				// Every coordinate of a relative segment is offset from the current point as it
				// was before the segment.
				float ox = relative ? o.x : 0, oy = relative ? o.y : 0;
				switch (Character.toUpperCase(command)) {
					case 'M':
						o.moveTo(ox + number(), oy + number());
						// further pairs are lines
						command = relative ? 'l' : 'L';
						break;
					case 'L':
						o.lineTo(ox + number(), oy + number());
						break;
					case 'H':
						// H changes only x, keeping the current y.
						o.lineTo(ox + number(), o.y);
						break;
					case 'V':
						o.lineTo(o.x, oy + number());
						break;
					case 'C': {
						float x1 = ox + number(), y1 = oy + number(), x2 = ox + number(), y2 = oy + number();
						o.cubicTo(x1, y1, x2, y2, ox + number(), oy + number());
						// Stored in absolute user space so that a later S can mirror it about the
						// new current point.
						lastCx = x2;
						lastCy = y2;
						break;
					}
					case 'S': {
						boolean follows = previous == 'C' || previous == 'S';
						// Mirrors only after C or S: previous control (8,2) with current point
						// (10,0) gives (12,-2); otherwise the current point is used.
						float x1 = follows ? 2 * o.x - lastCx : o.x, y1 = follows ? 2 * o.y - lastCy : o.y;
						float x2 = ox + number(), y2 = oy + number();
						o.cubicTo(x1, y1, x2, y2, ox + number(), oy + number());
						lastCx = x2;
						lastCy = y2;
						break;
					}
					case 'Q': {
						float x1 = ox + number(), y1 = oy + number();
						o.quadTo(x1, y1, ox + number(), oy + number());
						lastCx = x1;
						lastCy = y1;
						break;
					}
					case 'T': {
						boolean follows = previous == 'Q' || previous == 'T';
						float x1 = follows ? 2 * o.x - lastCx : o.x, y1 = follows ? 2 * o.y - lastCy : o.y;
						o.quadTo(x1, y1, ox + number(), oy + number());
						lastCx = x1;
						lastCy = y1;
						break;
					}
					case 'A': {
						float rx = number(), ry = number(), rotation = number();
						boolean large = flag(), sweep = flag();
						// Radii and rotation are not offsets; only the end point is relative.
						o.arcTo(rx, ry, rotation, large, sweep, ox + number(), oy + number());
						break;
					}
					case 'Z':
						o.close();
						break;
					default:
						throw new SVGParseException("Unknown path command '" + command + "' in \"" + s + "\"");
				}
				// Stored uppercase, and after M the command has already become L, so previous is
				// 'L' then.
				previous = Character.toUpperCase(command);
				skipSeparators();
				// Numbers directly after Z cannot belong to any command.
				if (previous == 'Z' && i < s.length() && !Character.isLetter(s.charAt(i)))
					throw new SVGParseException("Numbers after Z in \"" + s + "\"");
			}
		}
	}

}
