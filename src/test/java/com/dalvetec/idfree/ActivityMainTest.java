/*
 * Drives the main activity on a landscape tablet screen and checks the user-visible results: the
 * layout bound over the canvas, the paid gate on the layers panel, drawing and undoing a stroke,
 * the clear-layer confirm, and the back key. Each test starts the app through Start.launch, and
 * most then open a blank project with Start.newProject. After every click or key, Start.idle runs
 * the work the app posted, so the asserts see its effect. Purchases are granted through the
 * mutable set that Start.owned returns and taken away again in a finally block, so one test's
 * grant does not carry over into later tests.
 */
package com.dalvetec.idfree;

import android.app.Dialog;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.tools.ToolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * At mdpi one dp is one pixel, so the window is 1280 by 800 px and in landscape, which the tablet
 * tool-bar check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ActivityMainTest {

	@Test
	public void startsWithTheInterfaceBoundOverTheCanvas() throws Exception {
		ActivityMain activity = Start.launch();
		// These are the display sizes that each canvas layer view must match exactly.
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;

		// A null result means the splash view has been removed from the hierarchy, not merely
		// hidden.
		assertNull("the splash is gone", activity.findViewById(R.id.splash_screen));
		// The canvas stack fills the window.
		for(int id : new int[]{R.id.inkingCanvas, R.id.canvasView, R.id.image_layer, R.id.bottom_layers,
				R.id.top_layers, R.id.bottom_edit_stack, R.id.grid_view}) {
			View v = activity.findViewById(id);
			assertEquals(w, v.getWidth());
			assertEquals(h, v.getHeight());
		}
		// The tool bar sits at the top on a tablet, with its controls laid out and wired.
		ViewGroup topToolBar = (ViewGroup) activity.findViewById(R.id.top_tool_bar);
		// The tool bar holds one child, the inflated set of controls that the next lookups search.
		assertEquals(1, topToolBar.getChildCount());
		View tool = topToolBar.findViewById(R.id.tool_button);
		// isShown needs every ancestor to be visible, a width above zero shows the button was
		// measured, and hasOnClickListeners shows its click is wired.
		assertTrue(tool.isShown() && tool.getWidth() > 0 && tool.hasOnClickListeners());
		assertTrue(topToolBar.findViewById(R.id.color_button).getWidth() > 0);
		// The layers list is bound to the layers.
		ListView layers = (ListView) activity.findViewById(R.id.container);
		assertNotNull(layers.getAdapter());
		// The adapter has one row for each layer in LayersManager.layers.
		assertEquals(LayersManager.layers.size(), layers.getAdapter().getCount());
		// Nothing to undo yet.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_undo).getVisibility());

		// The menu button hides the bars and brings them back.
		View topBar = activity.findViewById(R.id.top_bar);
		assertTrue(topBar.isShown());
		// The first press hides the top bar and the tool bar (GONE), while the menu button stays
		// shown so it can be pressed again.
		activity.findViewById(R.id.bottom_menu).performClick();
		Start.idle();
		assertEquals(View.GONE, topBar.getVisibility());
		assertEquals(View.GONE, topToolBar.getVisibility());
		assertTrue(activity.findViewById(R.id.bottom_menu).isShown());
		activity.findViewById(R.id.bottom_menu).performClick();
		Start.idle();
		// The second press shows both bars again.
		assertTrue(topBar.isShown() && topToolBar.isShown());
	}

	@Test
	public void layersPanelOpensOnlyWithTheEssentialsPurchase() throws Exception {
		ActivityMain activity = Start.launch();
		View layersBar = activity.findViewById(R.id.layers_bar);
		View layersButton = activity.findViewById(R.id.layer_button);

		layersButton.performClick();
		Start.idle();
		assertEquals("unpaid: the panel stays shut", View.GONE, layersBar.getVisibility());
		// A button left at half alpha marks the locked feature.
		assertEquals(0.5f, layersButton.getAlpha(), 0);

		// Granting "master" in the set returned by Start.owned is what opens the panel; the
		// finally block removes it even when an assert fails.
		Set<String> owned = Start.owned();
		owned.add("master");
		try {
			layersButton.performClick();
			Start.idle();
			assertEquals(View.VISIBLE, layersBar.getVisibility());
			ListView list = (ListView) layersBar.findViewById(R.id.container);
			// A list height above zero shows it was laid out, and one child view per layer shows
			// that every row was drawn.
			assertTrue(list.getHeight() > 0);
			assertEquals(LayersManager.layers.size(), list.getChildCount());
		} finally {
			owned.remove("master");
		}
	}

	@Test
	public void aStrokeOnTheCanvasIsDrawnAndUndone() throws Exception {
		ActivityMain activity = Start.newProject(Start.launch());
		// A 300 px horizontal drag across the canvas.
		Start.drag(activity, Start.line(300, 300, 600, 300));

		List<DesignObject> objects = LayersManager.getSelected().objects;
		assertEquals(1, objects.size());
		RectF bounds = objects.get(0).getBounds();
		// A width more than three times the height shows a horizontal stroke rather than a dot.
		assertTrue(bounds.width() > 3 * bounds.height());
		// The undo button becomes visible only once there is something to undo.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_undo).getVisibility());

		activity.findViewById(R.id.bottom_undo).performClick();
		Start.idle();
		// objects is the layer's own list, so its becoming empty shows the undo removed the stroke
		// from that list.
		assertTrue(objects.isEmpty());
	}

	@Test
	public void theClearLayerConfirmClosesOnEitherAnswer() throws Exception {
		ActivityMain activity = Start.newProject(Start.launch());
		Start.drag(activity, Start.line(300, 300, 600, 300));
		List<DesignObject> objects = LayersManager.getSelected().objects;

		// A long press on undo asks whether to clear the layer.
		activity.findViewById(R.id.bottom_undo).performLongClick();
		Start.idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.dialog_negative).performClick();
		Start.idle();
		// The confirm must close on No as well as on Yes.
		assertFalse("No closes the confirm", confirm.isShowing());
		assertEquals("and keeps the layer", 1, objects.size());

		activity.findViewById(R.id.bottom_undo).performLongClick();
		Start.idle();
		// A new dialog is shown for each long press, so the latest one is fetched again.
		confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_positive).performClick();
		Start.idle();
		assertFalse(confirm.isShowing());
		assertTrue("Yes clears the layer", objects.isEmpty());
	}

	@Test
	public void theFirstBackAfterTheStartCancelsTheActiveTool() throws Exception {
		ActivityMain activity = Start.newProject(Start.launch());
		// The V key picks a tool, so the tool type moves away from 0.
		Start.key(activity, KeyEvent.KEYCODE_V);
		assertTrue(ToolManager.getToolType() != 0);

		Start.key(activity, KeyEvent.KEYCODE_BACK);
		// A tool type of 0 means no tool is active.
		assertEquals(0, ToolManager.getToolType());
	}
}
