/*
 * Parses a small SVG with SVGParser and turns each stroke of each layer into a DesignObject, in
 * document order. It checks that fills, stroke outlines and group translations land at the right
 * colour and bounds. A plain fill or a plain stroke gives a BlobStroke; a shape that is both
 * filled and stroked gives a DesignGroup of the fill and then the outline.
 */
package com.dalvetec.infinitestudio.image.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** SVG import as ImageRetriever does it: parsed strokes become design objects. */
@RunWith(RobolectricTestRunner.class)
// paint styles are copied with Paint.set, which only the native graphics copy in full
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGImportTest {

	/**
	 * Runs before each test so the static resources are set before parsing starts.
	 */
	@Before
	public void setUp() {
		// what Main.onCreate sets before anything is drawn
		Main.res = RuntimeEnvironment.getApplication().getResources();
	}

	@Test
	public void importedShapesBecomeObjectsInPlaceAndColour() throws Exception {
		// Expected bounds follow from the markup. The rect gives 10,20 to 40,60. The group moves
		// by 100 on x, so the path spans 100 to 150 at y 0. The circle is centred at 110,100 with
		// radius 5.
		String text = "<svg xmlns=\"http://www.w3.org/2000/svg\">"
				+ "<rect x=\"10\" y=\"20\" width=\"30\" height=\"40\" fill=\"#f00\"/>"
				+ "<g transform=\"translate(100 0)\"><path d=\"M0 0 L50 0\" stroke=\"blue\" stroke-width=\"4\" fill=\"none\"/>"
				+ "<circle cx=\"10\" cy=\"100\" r=\"5\" fill=\"lime\" stroke=\"black\" stroke-width=\"2\"/></g>"
				+ "</svg>";
		SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")), true);
		List<DesignObject> objects = new ArrayList<DesignObject>();
		for (com.dalvetec.infinitestudio.sketchbook.Layer l : svg.layers) {
			// Layers and strokes are read in order, so the list index follows document order.
			for (Stroke s : l.getStrokes()) objects.add(DesignObject.fromStroke(s));
		}
		assertEquals(3, objects.size());

		BlobStroke rect = (BlobStroke) objects.get(0);
		assertEquals(Color.RED, rect.getPaintStyle().getColor());
		assertBounds(10, 20, 40, 60, rect.getBounds(), 0.5f);

		// a stroked line becomes the filled outline of the stroke, 4 wide
		BlobStroke line = (BlobStroke) objects.get(1);
		assertEquals(Color.BLUE, line.getPaintStyle().getColor());
		// A stroke width of 4 gives an outline reaching 2 above and 2 below y 0.
		assertBounds(100, -2, 150, 2, line.getBounds(), 0.5f);

		// filled and stroked: a group of the fill and the stroke's outline
		DesignGroup circle = (DesignGroup) objects.get(2);
		assertEquals(Color.GREEN, circle.objects.get(0).getPaintStyle().getColor());
		assertEquals(Color.BLACK, circle.objects.get(1).getPaintStyle().getColor());
		assertBounds(105, 95, 115, 105, circle.objects.get(0).getBounds(), 0.5f);
		// The outline of the 2-wide stroke reaches 1 beyond the radius-5 fill on each side, from
		// 104 to 116.
		assertBounds(104, 94, 116, 106, circle.objects.get(1).getBounds(), 0.5f);
	}

	/**
	 * Passes only if all four edges are within delta; on failure the message shows the actual
	 * bounds.
	 */
	private static void assertBounds(float l, float t, float r, float b, RectF bounds, float delta) {
		assertTrue(bounds.toString(), Math.abs(bounds.left - l) <= delta && Math.abs(bounds.top - t) <= delta
				&& Math.abs(bounds.right - r) <= delta && Math.abs(bounds.bottom - b) <= delta);
	}

}
