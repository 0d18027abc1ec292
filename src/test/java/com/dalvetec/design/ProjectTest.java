/*
 * Robolectric tests that start the app's main activity and check project-level behaviour: saving
 * and loading layers, deleting the last layer with undo, history scrubbing, purchase gating and
 * grid snapping. setUp makes AsyncTask work run inline, creates the activity, clears the layers
 * and idles the main looper, so anything posted during start-up has run before a test begins.
 * LayersManager, the owned purchases and the grid flags are static, so the purchase and grid tests
 * put back the values they turned on.
 */
package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.ui.GridView;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {

	private ActivityMain activity;

	@Before
	public void setUp() {
		// AsyncTask work now runs on the calling thread, so saving and loading finish before the
		// next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(ActivityMain.class).create().get();
		LayersManager.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DesignObject square(float x, int color) {
		APath path = new APath();
		path.addRect(x, 0, x + 10, 10, android.graphics.Path.Direction.CW);
		return new BlobStroke(path, color);
	}

	@Test
	public void savedProjectLoadsBackWithItsLayersAndObjects() {
		LayersManager.getSelected().add(square(0, Color.RED));
		LayersManager.addLayer();
		LayersManager.getSelected().add(square(20, Color.BLUE));
		LayersManager.getSelected().add(square(40, Color.GREEN));
		// The copy is saved and the layers are cleared, so the counts checked below can only come
		// from what loadProject read back.
		SaveManager.saveLayers(LayersManager.getLayersCopy());

		LayersManager.clear();
		LayersManager.loadProject(activity);
		// Idles the main looper so that anything loadProject posts to the main thread has run
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		List<Layer> layers = LayersManager.layers;
		assertEquals(2, layers.size());
		assertEquals(1, layers.get(0).objects.size());
		assertEquals(2, layers.get(1).objects.size());
		assertEquals(Color.BLUE, layers.get(1).objects.get(0).getPaintStyle().getColor());
		// The second object of the second layer is the square built at x = 40; its left edge may
		// differ by up to 0.5.
		assertEquals(40, layers.get(1).objects.get(1).getBounds().left, 0.5f);
	}

	@Test
	public void deletingTheOnlyLayerEmptiesItAndUndoBringsItBack() {
		LayersManager.getSelected().add(square(0, Color.RED));
		// Deleting the only layer leaves one empty layer rather than none, and a single undo
		// restores its one object.
		LayersManager.getSelected().promptDelete(activity);
		assertEquals(1, LayersManager.layers.size());
		assertTrue(LayersManager.getSelected().objects.isEmpty());
		CorrectionManager.undo();
		assertEquals(1, LayersManager.getSelected().objects.size());
	}

	@Test
	public void historyScrubShowsTheDrawingAsItWasAndComesBack() {
		ToolManager.setToolType(0);
		Layer layer = LayersManager.getSelected();
		for(int i = 0; i < 3; i++) layer.add(square(i * 20, Color.BLACK));

		// Rewinder is reset with the current tool's undo count; update(1) then shows the layer
		// with one of its three squares, and update(3) with all three again.
		Rewinder.reset(ToolManager.tool.numberOfUndos());
		Rewinder.update(1);
		Rewinder.apply();
		assertEquals(1, layer.objects.size());

		Rewinder.update(3);
		Rewinder.apply();
		assertEquals(3, layer.objects.size());
	}

	@Test
	public void unpaidStoreKeepsEveryPaidFeatureBehindItsDialog() {
		// With nothing bought, none of the six paid features is on.
		assertFalse(PurchaseManager.hasText() || PurchaseManager.hasGradientFills() || PurchaseManager.hasPatternTools()
				|| PurchaseManager.hasPerspectiveGuides() || PurchaseManager.hasVectorizeImage() || PurchaseManager.hasEssentials());
		PurchaseManager.launchTextDialog(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.dalvetec.idfree.R.string.store_text), shadowOf(dialog).getTitle().toString());
		// Buying reaches the store, which is not available: still unpaid.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(PurchaseManager.hasText());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void masterPurchaseOpensEveryFeature() throws Exception {
		// The private static owned set of StoreBilling is reached by reflection and given the
		// master SKU, so the checks answer as they would after that purchase. The finally block
		// empties the whole set so later tests start unpaid.
		java.lang.reflect.Field owned = billing.StoreBilling.class.getDeclaredField("owned");
		owned.setAccessible(true);
		((Set<String>) owned.get(null)).add(PurchaseManager.SKU_MASTER);
		try {
			assertTrue(PurchaseManager.hasText() && PurchaseManager.hasGradientFills() && PurchaseManager.hasPatternTools()
					&& PurchaseManager.hasPerspectiveGuides() && PurchaseManager.hasVectorizeImage() && PurchaseManager.hasEssentials());
			assertFalse(PurchaseManager.inTrial());
		} finally {
			((Set<String>) owned.get(null)).clear();
		}
	}

	@Test
	public void gridSnapsToTheNearestNodeOnlyWhenOn() {
		// Identity camera matrices make screen and canvas coordinates the same. With grid type 0,
		// (74, 26) snaps to the node at (50, 50).
		Camera.setMatrix(new Matrix());
		Camera.globalMatrix = new Matrix();
		GridView.grid = true;
		GridView.snap = true;
		GridView.type = 0;
		Point point = new Point(74, 26);
		GridView.snap(point);
		assertEquals(50, point.x, 0.01f);
		assertEquals(50, point.y, 0.01f);

		// With snap off the point stays where it is, even though the grid is still on.
		GridView.snap = false;
		point = new Point(74, 26);
		GridView.snap(point);
		assertEquals(74, point.x, 0.01f);
		// grid is turned back off; snap stays false.
		GridView.grid = false;
	}
}
