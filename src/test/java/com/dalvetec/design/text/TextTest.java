/*
 * Tests text layout and the text tool under Robolectric with native graphics. Every test starts
 * from a fresh set of shared static state, because the managers are static and one test's
 * leftovers would change the next one's results. Most tests drive the tool through TextManager:
 * pick tool type 19, call updateFormat, set text or align, then call getDesignText again to read
 * the new layout. ToolManager.apply moves the result into the only layer. Other tests call formats
 * directly with a plain paint, or check JSON round trips, edit and undo, dragging, and camera
 * zoom.
 */
package com.dalvetec.design.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignText;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.text.formats.CircleFormat;
import com.dalvetec.design.text.formats.Format;
import com.dalvetec.design.text.formats.HorizontalFormat;
import com.dalvetec.design.text.formats.PathFormat;
import com.dalvetec.design.text.formats.VerticalFormat;
import com.dalvetec.design.tools.Tool;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

	private Layer layer;

	@Before
	public void setUp() {
		// Static application globals are replaced on every run; TextManager.init below is given
		// the same application.
		Main.res = RuntimeEnvironment.getApplication().getResources();
		Main.handler = new Handler(Looper.getMainLooper());
		// Both camera matrices go back to identity so screen and canvas coordinates match; the
		// drag test depends on this when it expects a screen move of (30, 20) to move the text by
		// exactly (30, 20).
		Camera.globalMatrix.reset();
		Camera.matrix.reset();
		// History is cleared so CorrectionManager.undo in the edit test can only undo that test's
		// own step.
		CorrectionManager.destroy();
		SelectionManager.selection.clear();
		Tool.editObject = null;
		// A new layer is the only one and is selected; apply adds text to it, and the tests count
		// its objects.
		layer = new Layer();
		LayersManager.layers.clear();
		LayersManager.layers.add(layer);
		LayersManager.selected = 0;
		TextManager.init(RuntimeEnvironment.getApplication());
		TextManager.reset();
		// A fixed size and start alignment make widths comparable between runs; the zoom test
		// expects this 100 to become 200.
		TextManager.textSize = 100;
		TextManager.align = 0;
		ToolManager.setToolType(0);
	}

	/**
	 * Compares all four edges within 0.01, since a layout rebuilt from parsed JSON can differ from
	 * the original by float rounding.
	 */
	private static void assertSameBounds(RectF expected, RectF actual) {
		assertEquals(expected.left, actual.left, 0.01f);
		assertEquals(expected.top, actual.top, 0.01f);
		assertEquals(expected.right, actual.right, 0.01f);
		assertEquals(expected.bottom, actual.bottom, 0.01f);
	}

	@Test
	public void horizontalTextBecomesObjectThatWidensWithText() {
		// Type 19 is the text tool, as the tool table in ToolsTest lists. Each test here calls
		// updateFormat after choosing the tool and before reading any layout.
		ToolManager.setToolType(19);
		TextManager.updateFormat();
		TextManager.text = "Ab";
		float shortWidth = TextManager.getDesignText().getBounds().width();
		TextManager.text = "Ab Cd";
		DesignText longer = TextManager.getDesignText();
		assertTrue(shortWidth > 0);
		// "Ab Cd" has five characters against two, so the line should be more than twice as wide.
		assertTrue(longer.getBounds().width() > shortWidth * 2);
		// One shape per visible glyph; the space has none.
		assertEquals(4, longer.objects.size());

		// End alignment shifts the line left by its width, centre alignment by half of it.
		RectF start = longer.getBounds();
		TextManager.align = 2;
		RectF end = TextManager.getDesignText().getBounds();
		TextManager.align = 1;
		RectF centred = TextManager.getDesignText().getBounds();
		// End alignment should move the line left by about its own width; the 0.9 factor gives
		// slack instead of requiring an exact shift.
		assertTrue(end.left < start.left - start.width() * 0.9f);
		// Centre lies halfway: if start.left is 0 and end.left is -400, the centred left must be
		// -200.
		assertEquals((start.left + end.left) / 2, centred.left, 0.01f);
		// Alignment here is horizontal only, so the top stays put.
		assertEquals(start.top, end.top, 0.01f);

		// Accept adds the text to the layer and returns to drawing.
		ToolManager.apply();
		// After accept, the tool is back to type 0, the layer holds the text, and TextManager.text
		// is empty for the next entry.
		assertEquals(0, ToolManager.getToolType());
		assertEquals(1, layer.objects.size());
		assertEquals("Ab Cd", ((DesignText) layer.objects.get(0)).text);
		assertEquals("", TextManager.text);
	}

	@Test
	public void verticalPathAndCircleLayoutsFollowTheAlignment() {
		// Formats are called directly with a plain paint, so these layouts do not use TextManager
		// settings.
		SolidPaintStyle paint = new SolidPaintStyle();
		// End alignment moves a column up by its height and a curve left by its width; centre
		// alignment by half of that.
		for (Format format : new Format[]{new VerticalFormat(), new PathFormat()}) {
			RectF start = format.getDesignObject("Ab", paint).getBounds();
			format.align = 2;
			RectF end = format.getDesignObject("Ab", paint).getBounds();
			format.align = 1;
			RectF centred = format.getDesignObject("Ab", paint).getBounds();
			// A column shifts up and a curve shifts left, so adding the two shifts checks both
			// formats with one condition.
			assertTrue(start.left - end.left + start.top - end.top > start.width());
			assertEquals((start.left + end.left) / 2, centred.left, 0.01f);
			assertEquals((start.top + end.top) / 2, centred.top, 0.01f);
		}
		// Round a circle a line starts at the top and runs clockwise, or ends there.
		CircleFormat circle = new CircleFormat();
		// With start alignment every glyph lies right of x = 0; with end alignment every glyph
		// lies left of it.
		assertTrue(circle.getDesignObject("Ab", paint).getBounds().left > 0);
		circle.align = 2;
		assertTrue(circle.getDesignObject("Ab", paint).getBounds().right < 0);
	}

	@Test
	public void emptyTextAddsNothing() {
		// Text is never set here, so it keeps the value reset gave it, and accepting must add no
		// object.
		ToolManager.setToolType(19);
		TextManager.updateFormat();
		ToolManager.apply();
		assertEquals(0, layer.objects.size());
	}

	@Test
	public void textWithoutGlyphsIsSavedAndLoaded() throws Exception {
		ToolManager.setToolType(19);
		TextManager.updateFormat();
		// A single space yields no glyph shapes, yet the text object must still be created, saved
		// and loaded.
		TextManager.text = " ";
		ToolManager.apply();
		DesignText copy = new DesignText();
		// The JSON is turned into a string and parsed again, so the copy receives only what
		// survives serialisation.
		copy.load(new JSONObject(layer.objects.get(0).getJSON().toString()));
		assertEquals(" ", copy.text);
	}

	@Test
	public void formatSavedAndLoadedLaysOutTheSame() throws Exception {
		// Size, end alignment, a 30° rotation and a translation all have to survive
		// Format.fromJSON.
		HorizontalFormat format = new HorizontalFormat();
		format.size = 40;
		format.align = 2;
		format.matrix.setRotate(30);
		format.matrix.postTranslate(200, 100);
		Format loaded = Format.fromJSON(new JSONObject(format.getJSON().toString()));
		SolidPaintStyle paint = new SolidPaintStyle();
		// Two lines are used so line spacing is compared as well.
		RectF expected = format.getDesignObject("Text\nlines", paint).getBounds();
		assertSameBounds(expected, loaded.getDesignObject("Text\nlines", paint).getBounds());

		// A text object saved and loaded keeps its text, font and layout.
		TextManager.updateFormat();
		TextManager.text = "Saved";
		DesignText text = TextManager.getDesignText();
		DesignText copy = new DesignText();
		copy.load(new JSONObject(text.getJSON().toString()));
		assertEquals("Saved", copy.text);
		assertEquals(TextManager.asset, copy.typeface);
		assertSameBounds(text.getBounds(), copy.getBounds());
	}

	@Test
	public void editedTextIsReplacedAndUndoable() {
		ToolManager.setToolType(19);
		TextManager.updateFormat();
		TextManager.text = "Old";
		ToolManager.apply();
		DesignObject text = layer.objects.get(0);

		// Editing a text object opens the text tool on it.
		ToolManager.setToolType(3);
		// Editing from the object picker (type 3) must switch to the text tool, keep the same
		// instance as editObject, and load its text back into TextManager.
		ToolManager.objectPickerTool.edit(text);
		assertEquals(19, ToolManager.getToolType());
		assertSame(text, Tool.editObject);
		assertEquals("Old", TextManager.text);
		TextManager.text = "Newer";
		// Accepting an edit changes the object in place: the layer still holds one object, and
		// "Newer" has five glyph shapes.
		ToolManager.apply();
		assertEquals(1, layer.objects.size());
		assertEquals("Newer", ((DesignText) text).text);
		assertEquals(5, ((DesignText) text).objects.size());

		// Undo brings back "Old" and its three shapes in that same instance.
		CorrectionManager.undo();
		assertEquals("Old", ((DesignText) text).text);
		assertEquals(3, ((DesignText) text).objects.size());
	}

	@Test
	public void dragMovesTextAndZoomKeepsItsCanvasSize() {
		ToolManager.setToolType(19);
		TextManager.updateFormat();
		TextManager.text = "Move";
		RectF before = TextManager.getDesignText().getBounds();
		// Dragging from (10, 10) to (40, 30) is a move of (30, 20); with identity cameras the
		// canvas bounds move by the same amount.
		ToolManager.tool.onDown(10, 10);
		ToolManager.tool.onMove(40, 30);
		ToolManager.tool.onUp(40, 30);
		RectF after = TextManager.getDesignText().getBounds();
		assertEquals(before.left + 30, after.left, 0.01f);
		assertEquals(before.top + 20, after.top, 0.01f);

		// Folding a 2x camera zoom into the global matrix doubles the screen size, not the
		// canvas size.
		Matrix zoom = new Matrix();
		zoom.setScale(2, 2);
		// The zoom goes into the global matrix and also to TextManager.transform. textSize becomes
		// 200, while the width of the laid-out text stays what it was after the drag.
		Camera.globalMatrix.postConcat(zoom);
		TextManager.transform(zoom);
		assertEquals(200, TextManager.textSize, 0.01f);
		assertEquals(after.width(), TextManager.getDesignText().getBounds().width(), 0.01f);
	}
}
