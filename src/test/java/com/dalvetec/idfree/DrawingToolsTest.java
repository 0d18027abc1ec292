package com.dalvetec.idfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.color.PaintManager;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The canvas jobs of the bucket, the shape buttons, the lazy finger and the brush panel, each
 * driven from the start of the app through its controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DrawingToolsTest {

	private ActivityMain activity;
	private View canvas;

	/** A new project in a fresh process, with the essentials (the More menu) paid by the test. */
	@Before
	public void newProject() throws Exception {
		LayersManager.layers.clear();
		owned().add("essentials");
		activity = Start.launch();
		activity.findViewById(R.id.gallery_new).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		canvas = activity.findViewById(R.id.inkingCanvas);
	}

	/** The tools, modes and background are process-wide; the next test starts as a new user. */
	@After
	public void reset() throws Exception {
		owned().remove("essentials");
		ToolManager.setToolType(0);
		ShapeManager.type = 0;
		LazyFinger.active = false;
		GraphicsRenderer.background = -1;
	}

	@Test
	public void bucketFillsTheAreaInsideAClosedStroke() throws Exception {
		float[] loop = new float[46];
		for(int i = 0; i < loop.length; i += 2) {
			loop[i] = (float) (640 + 150 * Math.cos(i * Math.PI / 20));
			loop[i + 1] = (float) (400 + 150 * Math.sin(i * Math.PI / 20));
		}
		drag(loop);
		key(KeyEvent.KEYCODE_F);
		assertEquals(11, ToolManager.getToolType());

		drag(640, 400, 640, 400);
		List<DesignObject> objects = LayersManager.getSelected().objects;
		assertEquals(2, objects.size());
		RectF filled = objects.get(1).getBounds();
		assertTrue(filled.width() > 200 && objects.get(0).getBounds().contains(filled));
		assertFalse("no progress dialog is left", ShadowDialog.getLatestDialog().isShowing());

		// Both undone: the areas follow the layer, so the middle is empty canvas again.
		activity.findViewById(R.id.bottom_undo).performClick();
		activity.findViewById(R.id.bottom_undo).performClick();
		frame();
		drag(640, 400, 640, 400);
		assertTrue(objects.isEmpty());
	}

	@Test
	public void bucketOnEmptyCanvasTurnsTheBackgroundToTheColour() throws Exception {
		key(KeyEvent.KEYCODE_F);
		drag(640, 400, 640, 400);
		for(int i = 0; i < 3; i++) idle();
		assertEquals(PaintManager.color, GraphicsRenderer.background);
		assertTrue(LayersManager.getSelected().objects.isEmpty());
	}

	@Test
	public void switchingShapesAddsNoObject() throws Exception {
		more(R.id.mode_circle_button);
		drag(500, 300, 550, 350, 600, 400);
		assertEquals(1, CorrectionManager.numberOfUndos());
		more(R.id.mode_rect_button);
		more(R.id.mode_arc_button);
		assertEquals(1, CorrectionManager.numberOfUndos());
		assertEquals(1, LayersManager.getSelected().objects.size());
	}

	@Test
	public void aLazyStrokeEndsAtTheFinger() throws Exception {
		more(R.id.guide_lazy_button);
		assertTrue(LazyFinger.active);
		float[] line = new float[42];
		for(int i = 0; i < line.length; i += 2) {
			line[i] = 300 + i * 7.5f;
			line[i + 1] = 300;
		}
		drag(line);
		RectF path = new RectF();
		((DesignStroke) LayersManager.getSelected().objects.get(0)).getConstructorPath().computeBounds(path, true);
		assertEquals(600, path.right, 1);
	}

	@Test
	public void theBrushPanelListsSeveralBrushes() throws Exception {
		activity.findViewById(R.id.tool_button).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.brush_list);
		assertTrue(list.isShown());
		assertTrue(list.getChildCount() > 3);
	}

	/** A button of the More menu, then a frame drawn, as the display would. */
	private void more(int button) throws Exception {
		activity.findViewById(R.id.more_button).performClick();
		idle();
		activity.findViewById(button).performClick();
		idle();
		frame();
	}

	private void frame() throws Exception {
		Bitmap frame = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		Start.frame(activity.getWindow().getDecorView(), new Canvas(frame));
		idle();
	}

	private void key(int code) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** A finger put down at the first point, moved through the others a frame apart, lifted at the last. */
	private void drag(float... xy) throws Exception {
		long down = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for(int i = 2; i < xy.length; i += 2) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			int action = i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	/** The billing stand-in's owned products: only a test may mark one paid. */
	@SuppressWarnings("unchecked")
	private static Set<String> owned() throws Exception {
		Field f = billing.StoreBilling.class.getDeclaredField("owned");
		f.setAccessible(true);
		return (Set<String>) f.get(null);
	}

	private static void idle() throws Exception {
		for(int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
