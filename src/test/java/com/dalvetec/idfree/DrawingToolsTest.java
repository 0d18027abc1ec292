/*
 * Runs each canvas tool as a user would, through keys, canvas drags and the More menu, and checks
 * its effect on the selected layer, the undo count or the background. Each test starts from a new
 * project with "essentials" owned. Tool, mode, background and camera state is held in static
 * fields, so the teardown puts it back for the next test. more() and frame() draw a full frame
 * after a button press, so work that depends on drawing runs before the asserts.
 */
package com.dalvetec.idfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.ListView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.MainView;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.shapes.PathConstructor;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The canvas jobs of the bucket, the shape buttons, the lazy finger and the brush panel, each
 * driven from the start of the app through its controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DrawingToolsTest {

	/**
	 * Set fresh by the setup before each test and used by the helpers below.
	 */
	private ActivityMain activity;

	/** A new project in a fresh process, with the essentials (the More menu) paid by the test. */
	@Before
	public void newProject() throws Exception {
		// The grant is made before launch, so the app starts with the More menu already available.
		Start.owned().add("essentials");
		activity = Start.newProject(Start.launch());
	}

	/** The tools, modes and background are process-wide; the next test starts as a new user. */
	@After
	public void reset() throws Exception {
		Start.owned().remove("essentials");
		ShapeManager.type = 0;
		LazyFinger.active = false;
		GraphicsRenderer.background = -1;
		MainView.snapToPaths = false;
		Camera.globalMatrix.reset();
		Camera.matrix.reset();
	}

	@Test
	public void bucketFillsTheAreaInsideAClosedStroke() throws Exception {
		// The 23 points lie on a circle of radius 150 centred on 640, 400, 18° apart (i * π / 20
		// with i stepping by 2), from 0 to 2.2π. The last point therefore overlaps past the first
		// by 36°, which closes the loop.
		float[] loop = new float[46];
		for(int i = 0; i < loop.length; i += 2) {
			loop[i] = (float) (640 + 150 * Math.cos(i * Math.PI / 20));
			loop[i + 1] = (float) (400 + 150 * Math.sin(i * Math.PI / 20));
		}
		Start.drag(activity, loop);
		Start.key(activity, KeyEvent.KEYCODE_F);
		// The F key selects the bucket, tool type 11.
		assertEquals(11, ToolManager.getToolType());

		// A drag that starts and ends at the centre acts as a tap inside the loop.
		Start.drag(activity, 640, 400, 640, 400);
		List<DesignObject> objects = LayersManager.getSelected().objects;
		// The loop stroke comes first and the fill second; the fill sits inside the stroke's
		// bounds and is more than 200 px wide, since the circle is 300 across.
		assertEquals(2, objects.size());
		RectF filled = objects.get(1).getBounds();
		assertTrue(filled.width() > 200 && objects.get(0).getBounds().contains(filled));
		// Once the fill is done, the progress dialog the fill used must have closed.
		assertFalse("no progress dialog is left", ShadowDialog.getLatestDialog().isShowing());

		// Both undone: the areas follow the layer, so the middle is empty canvas again.
		activity.findViewById(R.id.bottom_undo).performClick();
		activity.findViewById(R.id.bottom_undo).performClick();
		frame();
		Start.drag(activity, 640, 400, 640, 400);
		// Tapping the centre again must add no object, so the bucket no longer finds the undone
		// stroke's closed area.
		assertTrue(objects.isEmpty());
	}

	@Test
	public void bucketOnEmptyCanvasTurnsTheBackgroundToTheColour() throws Exception {
		Start.key(activity, KeyEvent.KEYCODE_F);
		Start.drag(activity, 640, 400, 640, 400);
		for(int i = 0; i < 3; i++) Start.idle();
		// With no closed area under the tap, the bucket sets the background to the current paint
		// colour and adds nothing to the layer.
		assertEquals(PaintManager.color, GraphicsRenderer.background);
		assertTrue(LayersManager.getSelected().objects.isEmpty());
	}

	@Test
	public void switchingShapesAddsNoObject() throws Exception {
		more(R.id.mode_circle_button);
		// A three-point drag with the circle mode draws one circle, which is one undo entry.
		Start.drag(activity, 500, 300, 550, 350, 600, 400);
		assertEquals(1, CorrectionManager.numberOfUndos());
		more(R.id.mode_rect_button);
		more(R.id.mode_arc_button);
		// Changing the shape mode twice afterwards adds neither an undo entry nor an object.
		assertEquals(1, CorrectionManager.numberOfUndos());
		assertEquals(1, LayersManager.getSelected().objects.size());
	}

	@Test
	public void aLineSnapsToAPathWhileTheCanvasIsZoomedAndPanned() throws Exception {
		more(R.id.mode_line_button);
		// The first line lies on canvas y 400, from x 400 to 880.
		Start.drag(activity, Start.line(400, 400, 880, 400));
		// An earlier zoom folded into the global matrix, then a pan still on the camera.
		Camera.globalMatrix.setScale(2, 2, 640, 400);
		Camera.matrix.setTranslate(0, 80);
		MainView.snapToPaths = true;
		// The first line shows at y 480; this one ends 10 px below it.
		Start.drag(activity, Start.line(640, 700, 700, 490));
		RectF path = new RectF();
		((DesignStroke) LayersManager.getSelected().objects.get(1)).getConstructorPath().computeBounds(path, true);
		assertEquals(400, path.top, 1);
	}

	@Test
	public void aLazyStrokeEndsAtTheFinger() throws Exception {
		more(R.id.guide_lazy_button);
		// The lazy-finger button turns on the static flag that the teardown clears.
		assertTrue(LazyFinger.active);
		// 21 points along y 300, from x 300 to 300 + 40 * 7.5 = 600.
		float[] line = new float[42];
		for(int i = 0; i < line.length; i += 2) {
			line[i] = 300 + i * 7.5f;
			line[i + 1] = 300;
		}
		Start.drag(activity, line);
		RectF path = new RectF();
		((DesignStroke) LayersManager.getSelected().objects.get(0)).getConstructorPath().computeBounds(path, true);
		// However far the lazy cursor trails, the stroke's right edge must end at the finger's
		// last x of 600.
		assertEquals(600, path.right, 1);
	}

	@Test
	public void simplifiedStrokesKeepTheirLengthAndStayStrokes() throws Exception {
		// Seventeen points forming a shallow bend: from 300, 350 down to a shared apex at 500,
		// 370, then up to 800, 350. The first loop's last point and the second loop's first point
		// are both 500, 370.
		float[] bent = new float[34];
		for(int i = 0; i <= 8; i++) {
			bent[2 * i] = 300 + 25 * i;
			bent[2 * i + 1] = 350 + 2.5f * i;
			bent[16 + 2 * i] = 500 + 37.5f * i;
			bent[17 + 2 * i] = 370 - 2.5f * i;
		}
		Start.drag(activity, bent);
		// A straight stroke from x 200 to 800 as the second object.
		Start.drag(activity, Start.line(200, 500, 800, 500));
		List<DesignObject> objects = LayersManager.getSelected().objects;
		// Polls for up to 20 s until both strokes' constructors are PathConstructor; if that time
		// runs out, the asserts below fail.
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end && !(((DesignStroke) objects.get(0)).constructor instanceof PathConstructor
				&& ((DesignStroke) objects.get(1)).constructor instanceof PathConstructor)) Start.idle();

		// The undo and redo repaint the strokes from their simplified form.
		activity.findViewById(R.id.bottom_undo).performClick();
		activity.findViewById(R.id.bottom_redo).performClick();
		frame();
		// The expected left and right x of each stroke, checked within 5 px.
		float[][] spans = { { 300, 800 }, { 200, 800 } };
		for(int i = 0; i < 2; i++) {
			DesignStroke stroke = (DesignStroke) objects.get(i);
			assertTrue(stroke.constructor instanceof PathConstructor);
			// Simplifying must keep a stroke a stroke, so its path style must not be a fill.
			assertFalse(stroke.pathStyle instanceof FillPathStyle);
			RectF outline = new RectF();
			stroke.getPath().computeBounds(outline, true);
			assertEquals(spans[i][0], outline.left, 5);
			assertEquals(spans[i][1], outline.right, 5);
		}
	}

	@Test
	public void theBrushPanelListsSeveralBrushes() throws Exception {
		// The tool button opens the brush panel, whose list must show more than three rows.
		activity.findViewById(R.id.tool_button).performClick();
		Start.idle();
		ListView list = (ListView) activity.findViewById(R.id.brush_list);
		assertTrue(list.isShown());
		assertTrue(list.getChildCount() > 3);
	}

	/** A button of the More menu, then a frame drawn, as the display would. */
	private void more(int button) throws Exception {
		// Opens the More menu, then presses the button inside it.
		activity.findViewById(R.id.more_button).performClick();
		Start.idle();
		activity.findViewById(button).performClick();
		Start.idle();
		frame();
	}

	private void frame() throws Exception {
		// The bitmap is the window's size, 1280 by 800 px at mdpi.
		Bitmap frame = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		// Draws the whole decor view into the bitmap, as a display frame would.
		Start.frame(activity.getWindow().getDecorView(), new Canvas(frame));
		Start.idle();
	}
}
