package com.dalvetec.infinitestudio.image.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.sketchbook.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SVGParserTest {

	private static final String DRAWING = "<?xml version=\"1.0\"?>\n"
			+ "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"300\">\n"
			+ "<rect x=\"10\" y=\"20\" width=\"30\" height=\"40\" fill=\"#f00\"/>\n"
			+ "<path d=\"M100 100 Q150 50 200 100 c0 50-50 50-100 0z\" style=\"fill:none;stroke:blue;stroke-width:4\""
			+ " stroke-linecap=\"round\"/>\n"
			+ "<g transform=\"translate(50,60) scale(2)\" fill=\"rgb(0,128,0)\" opacity=\"0.5\">\n"
			+ "  <defs><rect width=\"999\" height=\"999\"/></defs>\n"
			+ "  <circle cx=\"10\" cy=\"10\" r=\"5\"/>\n"
			+ "  <g transform=\"rotate(90 10 10)\"><line x1=\"10\" y1=\"5\" x2=\"10\" y2=\"10\" stroke=\"#000\"/></g>\n"
			+ "</g>\n"
			+ "</svg>";

	private static SVG parse(String text, boolean layered) throws IOException {
		return SVGParser.getSVGFromInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")), layered);
	}

	// the bounds of the points along the path, curves included
	private static RectF bounds(Stroke stroke) {
		float[] a = stroke.path.approximate(0.05f);
		RectF r = new RectF(a[1], a[2], a[1], a[2]);
		for (int i = 0; i < a.length; i += 3) r.union(a[i + 1], a[i + 2]);
		return r;
	}

	private static void assertBounds(float l, float t, float r, float b, RectF bounds) {
		assertEquals(l, bounds.left, 0.5f);
		assertEquals(t, bounds.top, 0.5f);
		assertEquals(r, bounds.right, 0.5f);
		assertEquals(b, bounds.bottom, 0.5f);
	}

	@Test
	public void shapesLandAtTheirPlacesWithTheirColours() throws IOException {
		SVG svg = parse(DRAWING, false);
		assertEquals(1, svg.layers.size());
		List<Stroke> strokes = svg.layers.get(0).getStrokes();
		assertEquals(4, strokes.size());

		Stroke rect = strokes.get(0);
		assertBounds(10, 20, 40, 60, bounds(rect));
		assertEquals(Color.RED, rect.fill.getColor());
		assertNull(rect.stroke);

		// quadratic top at y 75, relative cubic bottom at y 137.5
		Stroke curve = strokes.get(1);
		assertBounds(100, 75, 200, 137.5f, bounds(curve));
		assertNull(curve.fill);
		assertEquals(Color.BLUE, curve.stroke.getColor());
		assertEquals(4, curve.stroke.getStrokeWidth(), 0.001f);
		assertEquals(1, curve.stroke.cap);

		// circle at 10,10 r 5, scaled by 2 and moved by 50,60; half transparent green
		Stroke circle = strokes.get(2);
		assertBounds(60, 70, 80, 90, bounds(circle));
		assertEquals(Color.argb(128, 0, 128, 0), circle.fill.getColor());

		// the line from the circle's top to its centre turns a quarter about the centre, so it
		// runs from the right edge to the centre; its width doubles with the group's scale
		Stroke line = strokes.get(3);
		assertBounds(70, 80, 80, 80, bounds(line));
		assertEquals(2, line.stroke.getStrokeWidth(), 0.001f);
	}

	@Test
	public void layeredImportGivesTopLevelGroupsTheirOwnLayers() throws IOException {
		List<Layer> layers = parse(DRAWING, true).layers;
		assertEquals(2, layers.size());
		assertEquals(2, layers.get(0).getStrokes().size());
		assertEquals(2, layers.get(1).getStrokes().size());
	}

	@Test
	public void arcsAndShorthandCurves() throws IOException {
		// a half circle of radius 50 above the chord from (0,100) to (100,100), written with
		// compact arc flags, then a smooth cubic continuing it
		SVG svg = parse("<svg><path d=\"M0,100a50,50 0 01100,0S150,150 200,100\" stroke=\"#00ff00\" fill=\"none\"/></svg>", false);
		Stroke s = svg.layers.get(0).getStrokes().get(0);
		RectF b = bounds(s);
		assertEquals(50, b.top, 0.5f);
		assertEquals(200, b.right, 0.5f);
		assertEquals(Color.GREEN, s.stroke.getColor());
	}

	@Test
	public void brokenInputIsRefused() throws IOException {
		String[] broken = {
				"<svg><rect width=\"10\" height=\"10\"></svg>", // not well formed
				"<html><body/></html>", // not an SVG
				"<svg><path d=\"10 10 L 20 20\"/></svg>", // no command first
				"<svg><path d=\"M10 10 X 20 20\"/></svg>", // unknown command
				"<svg><g transform=\"turn(3)\"><rect width=\"1\" height=\"1\"/></g></svg>", // bad transform
				"" };
		for (String text : broken) {
			try {
				parse(text, false);
				fail("parsed: " + text);
			} catch (SVGParseException expected) {
			}
		}
	}

}
