/*
 * Tests drawing tools, shape constructors, path editing, boolean operations, cropping, offsetting,
 * edit history, ungrouping and erasing under Robolectric with native graphics. setUp resets the
 * shared static state so each test begins with one empty, selected layer, an empty selection and
 * history, and tool type 0. The rect helper builds closed square paths as input. The nodes helper
 * reduces a path to its distinct end points, so corners can be checked without caring how segments
 * are split. Several tests pick a tool with setToolType, then call apply or cancel and check
 * layer.objects and CorrectionManager undo.
 */
package com.dalvetec.design.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.dalvetec.design.BooleanOp;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.editors.PathEdit;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathIterator;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.shapes.RectangleConstructor;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

	private Layer layer;

	@Before
	public void setUp() {
		Main.res = RuntimeEnvironment.getApplication().getResources();
		Main.handler = new Handler(Looper.getMainLooper());
		Camera.globalMatrix.reset();
		Camera.matrix.reset();
		CorrectionManager.destroy();
		SelectionManager.selection.clear();
		Tool.editObject = null;
		layer = new Layer();
		LayersManager.layers.clear();
		LayersManager.layers.add(layer);
		LayersManager.selected = 0;
		ToolManager.setToolType(0);
	}

	/**
	 * Builds a clockwise closed rectangle from its edges.
	 */
	private static APath rect(float l, float t, float r, float b) {
		APath p = new APath();
		p.addRect(l, t, r, b, Path.Direction.CW);
		return p;
	}

	/** End points of the segments of a path, as "x,y" rounded to whole units. */
	private static List<String> nodes(APath path) {
		List<String> nodes = new ArrayList<>();
		// Walks the Path2D form of the path; null is passed as the transform, as in every call
		// here.
		PathIterator it = path.getPath2D().getPathIterator(null);
		float[] c = new float[6];
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type != PathIterator.SEG_CLOSE) {
				// A moveto keeps its point in c[0] and c[1]. For any other segment of type t, the
				// end point is read at index 2 × (t − 1), so a type numbered 3 reads c[4] and
				// c[5].
				int i = type == PathIterator.SEG_MOVETO ? 0 : 2 * (type - 1);
				String node = Math.round(c[i]) + "," + Math.round(c[i + 1]);
				// Duplicates are skipped, so a closed rectangle whose last segment returns to its
				// start still gives four corners, in order of first appearance.
				if (!nodes.contains(node)) nodes.add(node);
			}
			it.next();
		}
		return nodes;
	}

	@Test
	public void everyToolTypeBecomesCurrent() {
		// Indexed by tool type. Types 16 and 17 are null here because they are checked separately
		// below, as each selection of them creates a new tool.
		Tool[] expected = {ToolManager.paintTool, ToolManager.transformTool, ToolManager.moveTool,
				ToolManager.objectPickerTool, ToolManager.selectionTool, ToolManager.paintEditTool,
				ToolManager.idleTool, ToolManager.duplicateTool, ToolManager.offsetTool,
				ToolManager.removeSegmentsTool, ToolManager.objectEraserTool, ToolManager.fillBooleanTool,
				ToolManager.gradientTool, ToolManager.patternTool, ToolManager.transferTool,
				ToolManager.cropTool, null, null, ToolManager.booleanTool, ToolManager.textTool,
				ToolManager.idleTool, ToolManager.simplifyTool, ToolManager.idleTool};
		// Types 0 to 22 inclusive are 23 entries, one for each element of expected.
		for (int type = 0; type <= 22; type++) {
			ToolManager.setToolType(type);
			assertEquals(type, ToolManager.getToolType());
			if (expected[type] != null) assertSame("type " + type, expected[type], ToolManager.tool);
		}
		// Align and spacing keep copies of the selection they started with, so every session
		// gets a tool of its own.
		ToolManager.setToolType(17);
		Tool first = ToolManager.tool;
		assertTrue(first instanceof SpacingTool);
		// Selecting type 17 again must give a different instance from first.
		ToolManager.setToolType(17);
		assertNotSame(first, ToolManager.tool);
		ToolManager.setToolType(16);
		assertTrue(ToolManager.tool instanceof SpacingTool);
		// Accept returns to drawing.
		ToolManager.apply();
		assertEquals(0, ToolManager.getToolType());
		assertSame(ToolManager.paintTool, ToolManager.tool);
	}

	@Test
	public void rectangleDragGivesClosedFourCornerPath() throws Exception {
		RectangleConstructor rc = new RectangleConstructor();
		// Press and down at (10, 20), then moves ending at (110, 80), give a 100 × 60 rectangle;
		// the midway move must not affect the result.
		rc.onShowPressed(10, 20);
		rc.onDown(10, 20);
		rc.onMove(60, 50);
		rc.onMove(110, 80);
		rc.onUp();
		APath path = rc.getPath(true);
		assertTrue(path.isClosed());
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		assertEquals(10, bounds.left, 0.01f);
		assertEquals(20, bounds.top, 0.01f);
		assertEquals(100, bounds.width(), 0.01f);
		assertEquals(60, bounds.height(), 0.01f);
		List<String> corners = nodes(path);
		assertEquals(4, corners.size());
		assertTrue(corners.containsAll(java.util.Arrays.asList("10,20", "110,20", "110,80", "10,80")));

		// Saved and loaded through the shape factory it is the same rectangle.
		Constructor loaded = Constructor.fromJSON(rc.getJSON());
		assertTrue(loaded instanceof RectangleConstructor);
		assertEquals(corners, nodes(loaded.getPath(true)));

		// Dragged from the centre out, the rectangle spans twice the drag.
		RectangleConstructor centred = new RectangleConstructor();
		// With the centre anchor, a drag from (50, 50) to (60, 55) extends 10 and 5 on each side,
		// giving 40..60 by 45..55.
		centred.anchor = Constructor.ANCHOR_CENTER;
		centred.onDown(50, 50);
		centred.onMove(60, 55);
		centred.onUp();
		centred.getPath(true).computeBounds(bounds, true);
		assertEquals(40, bounds.left, 0.01f);
		assertEquals(45, bounds.top, 0.01f);
		assertEquals(60, bounds.right, 0.01f);
		assertEquals(55, bounds.bottom, 0.01f);
	}

	@Test
	public void pathEditMovesOnlyTheDraggedNode() {
		PathEdit editor = new PathEdit();
		editor.set(rect(0, 0, 100, 100));
		// Grabbing the top-right corner and moving it in two steps to (120, 10) must leave the
		// other three corners where they were.
		editor.onDown(100, 0);
		editor.onMove(110, 5);
		editor.onMove(120, 10);
		editor.onUp();
		List<String> result = nodes(editor.getPath(true));
		assertEquals(4, result.size());
		assertTrue(result.contains("120,10"));
		assertFalse(result.contains("100,0"));
		assertTrue(result.containsAll(java.util.Arrays.asList("0,0", "100,100", "0,100")));
	}

	@Test
	public void pathEditKeepsCurveAfterKnotWithoutHandle() {
		APath curve = new APath();
		curve.moveTo(0, 0);
		// The first control point equals the start knot, so the knot has no outgoing handle; the
		// editor must still keep the segment as this exact cubic.
		curve.cubicTo(0, 0, 50, 100, 100, 0);
		PathEdit editor = new PathEdit();
		editor.set(curve);
		PathIterator it = editor.getPath(true).getPath2D().getPathIterator(null);
		// Steps past the moveto to reach the cubic.
		it.next();
		float[] c = new float[6];
		assertEquals(PathIterator.SEG_CUBICTO, it.currentSegment(c));
		assertArrayEquals(new float[] {0, 0, 50, 100, 100, 0}, c, 0.01f);
	}

	@Test
	public void booleanIntersectOfApartShapesIsEmpty() {
		// Two squares 40 units apart share no area.
		SelectionManager.selection.add(new BlobStroke(rect(0, 0, 10, 10), Color.RED));
		SelectionManager.selection.add(new BlobStroke(rect(50, 50, 60, 60), Color.BLUE));
		// reset comes before type is set.
		BooleanOp.reset();
		BooleanOp.type = BooleanOp.INTERSECT;
		assertTrue(BooleanOp.getPath().isEmpty());
	}

	@Test
	public void cropEdgeDraggedPastTheOppositeEdgeKeepsThatEdge() {
		CropTool crop = new CropTool();
		// Frame from (0, 0) to (200, 100). Pressing at (100, 0) grabs the top edge, and dragging
		// it to y = 160 moves it past the bottom at 100. The old bottom becomes the top, and the
		// dragged edge becomes the bottom.
		crop.createFrame(new Point(0, 0), null, new Point(200, 100), null);
		crop.onDown(100, 0);
		crop.onMove(100, 150);
		crop.onMove(100, 160);
		crop.onUp(100, 160);
		assertEquals(100, crop.top, 0.01f);
		assertEquals(160, crop.bottom, 0.01f);
	}

	@Test
	public void offsetTapAddsNoObject() {
		layer.objects.add(new BlobStroke(rect(0, 0, 100, 100), Color.RED));
		OffsetTool offset = new OffsetTool();
		// A press and release at one point, with no move, inside the square.
		offset.onDown(50, 50);
		offset.onUp(50, 50);
		assertEquals(1, layer.objects.size());
	}

	@Test
	public void booleanUnionLeavesOneObject() {
		// Squares 0..100 and 50..150 overlap, and both are in the layer and the selection.
		DesignObject a = new BlobStroke(rect(0, 0, 100, 100), Color.RED);
		DesignObject b = new BlobStroke(rect(50, 50, 150, 150), Color.BLUE);
		layer.objects.add(a);
		layer.objects.add(b);
		SelectionManager.selection.add(a);
		SelectionManager.selection.add(b);

		// Cancel keeps both objects.
		ToolManager.setToolType(18);
		// Cancel right after choosing tool 18 must leave both objects.
		ToolManager.cancel();
		assertEquals(2, layer.objects.size());

		ToolManager.setToolType(18);
		BooleanOp.type = BooleanOp.UNION;
		ToolManager.apply();
		assertEquals(0, ToolManager.getToolType());
		// Union leaves one object spanning 0..150, within 0.5 for curve and rounding error.
		assertEquals(1, layer.objects.size());
		RectF bounds = layer.objects.get(0).getBounds();
		assertEquals(0, bounds.left, 0.5f);
		assertEquals(150, bounds.right, 0.5f);
		// One outline: the union has one contour, and the old corners inside it are gone.
		APath union = layer.objects.get(0).getPath(true);
		assertEquals(1, union.getPaths().size());
		// (125, 125) lies only in the second square and (125, 25) in neither, so the outline must
		// follow the union, not the bounding box.
		assertFalse(union.contains(-1, -1));
		assertTrue(union.contains(125, 125));
		assertFalse(union.contains(125, 25));

		// One undo restores both originals.
		CorrectionManager.undo();
		assertEquals(2, layer.objects.size());
	}

	@Test
	public void editObjectHistoryAndCancelRestore() {
		DesignObject a = new BlobStroke(rect(0, 0, 10, 10), Color.RED);
		layer.objects.add(a);
		ToolManager.setToolType(3);
		ToolManager.objectPickerTool.edit(a);
		assertSame(a, Tool.editObject);
		Matrix move = new Matrix();
		move.setTranslate(30, 0);
		// Moves the object 30 right while it is being edited.
		a.transform(move);
		// Cancel puts the object back as it was before the edit and ends the edit.
		ToolManager.cancel();
		assertEquals(null, Tool.editObject);
		assertEquals(0, a.getBounds().left, 0.01f);
		assertEquals(0, ToolManager.getToolType());

		// Accept keeps the change as one step of the global history.
		ToolManager.setToolType(3);
		ToolManager.objectPickerTool.edit(a);
		a.transform(move);
		ToolManager.apply();
		// After accept, the current tool is type 0's, and the test expects it to report the edit
		// as a step it can undo.
		assertEquals(30, a.getBounds().left, 0.01f);
		assertTrue(ToolManager.tool.hasUndos());
		ToolManager.tool.undo();
		assertEquals(0, a.getBounds().left, 0.01f);
	}

	@Test
	public void undoingAnUngroupKeepsTheGroupsOrder() {
		DesignObject a = new BlobStroke(rect(0, 0, 10, 10), Color.RED);
		DesignObject b = new BlobStroke(rect(5, 5, 15, 15), Color.BLUE);
		DesignGroup group = new DesignGroup();
		group.objects.add(a);
		group.objects.add(b);
		layer.objects.add(group);
		// Ungrouping puts a then b into the layer; undo must put them back into the group in that
		// same order.
		layer.ungroup(group);
		assertEquals(java.util.Arrays.asList(a, b), layer.objects);
		CorrectionManager.undo();
		assertEquals(java.util.Arrays.asList(a, b), group.objects);
	}

	@Test
	public void aSecondEraseDuringTheFirstErasesToo() throws Exception {
		layer.objects.add(new BlobStroke(rect(0, 0, 100, 100), Color.RED));
		// Two erase squares each cover one corner of the red square, (0, 0) and (100, 100); the
		// second is added right after the first.
		for (APath p : new APath[] {rect(-10, -10, 20, 20), rect(80, 80, 110, 110)}) {
			DesignObject erase = new BlobStroke(p, Color.BLACK);
			erase.erase = true;
			layer.add(erase);
		}
		// Erasing completes through the main looper, so the test idles it every 20 ms, for at most
		// 500 rounds (about 10 s), until the point near the second corner is no longer filled.
		for (int i = 0; i < 500 && layer.objects.get(0).getPath(true).contains(95, 95); i++) {
			Thread.sleep(20);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		APath left = layer.objects.get(0).getPath(true);
		// The centre must remain while both corners are gone, so neither erase may cancel the
		// other.
		assertTrue(left.contains(50, 50));
		assertFalse(left.contains(5, 5));
		assertFalse(left.contains(95, 95));
	}
}
