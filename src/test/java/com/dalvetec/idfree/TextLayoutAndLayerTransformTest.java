package com.dalvetec.idfree;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SaveManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignText;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.text.formats.Format;
import com.dalvetec.design.tools.ToolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The text tool's layouts, picked with their buttons, and the layers chosen in the layers panel
 * for a transform, each from the app's start with a new project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TextLayoutAndLayerTransformTest {

	private ActivityMain activity;

	/** A new process aligns text at the start; earlier tests may leave another alignment. */
	@Before
	public void newProject() throws Exception {
		TextManager.align = 0;
		activity = Start.newProject(Start.launch());
		Start.owned().add(PurchaseManager.SKU_MASTER);
	}

	@After
	public void unpaid() throws Exception {
		Start.owned().clear();
	}

	@Test
	public void verticalTextIsSetOneGlyphUnderAnother() throws Exception {
		RectF bounds = layOut(R.id.text_format_vertical_button, Format.VERTICAL).getBounds();
		assertTrue(bounds.height() > 4 * bounds.width());
	}

	@Test
	public void circleTextLiesRoundACircleAboutItsOrigin() throws Exception {
		DesignText text = layOut(R.id.text_format_circle_button, Format.CIRCLE);
		float[] centre = new float[2];
		text.format.matrix.mapPoints(centre);
		float near = Float.MAX_VALUE, far = 0, angle = 0;
		for(DesignObject glyph : text.objects) {
			RectF b = glyph.getBounds();
			float d = (float) Math.hypot(b.centerX() - centre[0], b.centerY() - centre[1]);
			near = Math.min(near, d);
			far = Math.max(far, d);
			angle = (float) Math.toDegrees(Math.atan2(b.centerY() - centre[1], b.centerX() - centre[0]));
		}
		// The glyphs' middles stay near one circle, and the last lies past a quarter turn from the
		// top, where the text starts.
		assertTrue(near > 0.8f * far);
		assertTrue(angle > 0);
	}

	@Test
	public void pathTextRisesAndFallsAlongItsCurve() throws Exception {
		List<DesignObject> glyphs = layOut(R.id.text_format_path_button, Format.PATH).objects;
		// The curve runs above the baseline under the "a" and below it under the "u": the "a"
		// lies wholly above the middle of the "u".
		assertTrue(glyphs.get(1).getBounds().bottom < glyphs.get(4).getBounds().centerY());
	}

	/**
	 * Writes "Layout" with the text tool in the layout of the given button and accepts it. The
	 * project is saved and loaded again, and the text keeps its layout.
	 */
	private DesignText layOut(int button, int type) throws Exception {
		click(activity.findViewById(R.id.more_button));
		click(activity.findViewById(R.id.hover_container).findViewById(R.id.text_button));
		((EditText) activity.findViewById(R.id.text_edit)).setText("Layout");
		click(activity.findViewById(button));
		click(activity.findViewById(R.id.accept_image));
		DesignText text = (DesignText) LayersManager.getSelected().objects.get(0);
		assertEquals(type, text.format.getType());

		SaveManager.saveLayers(LayersManager.layers);
		LayersManager.loadProject(activity);
		Start.idle();
		DesignText loaded = (DesignText) LayersManager.getSelected().objects.get(0);
		assertEquals(type, loaded.format.getType());
		assertEquals(text.getBounds().toShortString(), loaded.getBounds().toShortString());
		return loaded;
	}

	@Test
	public void transformMovesTheLayersChosenInThePanelInOneUndoStep() throws Exception {
		// A stroke on each of three layers; the last layer stays selected.
		Start.drag(activity, Start.line(300, 200, 600, 200));
		click(activity.findViewById(R.id.layers_add_button));
		Start.drag(activity, Start.line(300, 300, 600, 300));
		click(activity.findViewById(R.id.layers_add_button));
		Start.drag(activity, Start.line(300, 400, 600, 400));
		List<Layer> layers = LayersManager.layers;
		RectF[] before = new RectF[3];
		for(int i = 0; i < 3; i++) before[i] = layers.get(i).objects.get(0).getBounds();

		// Select the top layer's stroke and transform it; the layers panel lists the layers top
		// down, so rows 1 and 2 are the other two layers.
		click(activity.findViewById(R.id.more_button));
		click(activity.findViewById(R.id.hover_container).findViewById(R.id.select_button));
		Start.drag(activity, Start.line(450, 400, 450, 400)); // a tap on the stroke
		click(activity.findViewById(R.id.select_transform_button));
		click(activity.findViewById(R.id.layer_button));
		ListView rows = (ListView) activity.findViewById(R.id.container);
		tap(rows.getChildAt(1).findViewById(R.id.drag_handle));
		tap(rows.getChildAt(2).findViewById(R.id.drag_handle));
		Start.drag(activity, Start.line(450, 400, 550, 450));
		click(activity.findViewById(R.id.accept_image));

		assertTrue(ToolManager.transformTool.transformLayers.isEmpty());
		for(int i = 0; i < 3; i++) assertMovedBy(100, 50, before[i], layers.get(i));
		click(activity.findViewById(R.id.bottom_undo));
		for(int i = 0; i < 3; i++) assertMovedBy(0, 0, before[i], layers.get(i));
	}

	@Test
	public void swipeOnTheBackgroundTrayAfterALayerWentActsOnNoRow() throws Exception {
		click(activity.findViewById(R.id.layers_add_button));
		click(activity.findViewById(R.id.layer_button));
		ListView rows = (ListView) activity.findViewById(R.id.container);
		tap(rows.getChildAt(1).findViewById(R.id.drag_handle));
		LayersManager.delete(LayersManager.layers.get(1));
		Start.idle();

		// A swipe to the right on the background tray folds the panel away.
		View tray = activity.findViewById(R.id.background_tray_container);
		float[] swipe = Start.line(5, 5, 300, 5);
		long down = SystemClock.uptimeMillis();
		for(int i = 0; i < swipe.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 < swipe.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			tray.dispatchTouchEvent(MotionEvent.obtain(down, down + 8 * i, action, swipe[i], swipe[i + 1], 0));
		}
		Start.idle();
		assertEquals(1, LayersManager.layers.size());
	}

	@Test
	public void quarterTurnStandsAFlatStrokeUpright() throws Exception {
		Start.drag(activity, Start.line(300, 300, 600, 300));
		click(activity.findViewById(R.id.more_button));
		click(activity.findViewById(R.id.hover_container).findViewById(R.id.select_button));
		Start.drag(activity, Start.line(450, 300, 450, 300)); // a tap on the stroke
		click(activity.findViewById(R.id.select_transform_button));
		click(activity.findViewById(R.id.transform_options_button));
		click(activity.findViewById(R.id.hover_container).findViewById(R.id.transform_rotate_cw_button));
		click(activity.findViewById(R.id.accept_image));

		RectF turned = LayersManager.getSelected().objects.get(0).getBounds();
		assertTrue(turned.height() > 4 * turned.width());
	}

	private static void assertMovedBy(float dx, float dy, RectF before, Layer layer) {
		RectF now = layer.objects.get(0).getBounds();
		assertEquals(before.left + dx, now.left, 0.01f);
		assertEquals(before.top + dy, now.top, 0.01f);
	}

	private void tap(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		Start.idle();
	}

	private static void click(View view) throws Exception {
		view.performClick();
		Start.idle();
	}
}
