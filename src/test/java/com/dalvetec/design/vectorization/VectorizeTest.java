/*
 * Runs the image vectorizer from start to finish inside a started editor and reads the traced
 * result from the selected layer. The setup builds the main activity, empties the layers and lets
 * the main looper settle, so each test starts from an empty layer. The tests set the static fields
 * Vectorizer.addPalette and ImageVectorizer.colors, which live for the whole process, so the
 * teardown puts them back after every test. Each test calls vectorize and then idles the main
 * looper, because the traced group is only added to the layer by work posted there.
 */
package com.dalvetec.design.vectorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.idfree.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorizeTest {

	/** The editor is up with an empty layer, and a trace runs as soon as it is started. */
	@Before
	public void start() {
		// Background work of async tasks now runs straight away on the calling thread, but
		// anything they post back to the main thread still waits in the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(ActivityMain.class).create();
		LayersManager.clear();
		// Flushes the messages queued by create and clear, so the tests start with nothing
		// pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void restoreSettings() {
		// Both fields are static, so without this a value set by one test would still be in force
		// for the next test in the same process.
		Vectorizer.addPalette = true;
		ImageVectorizer.colors = 8;
	}

	@Test
	public void twoColourImageBecomesAGroupOfFilledShapesOverEachRegion() {
		Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		// The clip limits the red fill to the left half, x 0 to 50, over the full 100 px height,
		// and the right half stays white.
		canvas.clipRect(0, 0, 50, 100);
		canvas.drawColor(Color.RED);
		Vectorizer.addPalette = false;
		// With no palette added and only two colours, the group should hold just the traced
		// regions of those two colours.
		ImageVectorizer.colors = 2;
		new ImageVectorizer3(false).vectorize(image, new Matrix());
		// The traced group only reaches the layer once this idle runs the work posted to the main
		// thread.
		shadowOf(Looper.getMainLooper()).idle();

		DesignObject result = LayersManager.getSelected().objects.get(0);
		assertTrue(result instanceof DesignGroup);
		RectF red = null, white = null;
		for(DesignObject o : ((DesignGroup) result).objects) {
			int color = o.getPaintStyle().getColor();
			// Colours are matched by ranges rather than by exact values: red needs a high red
			// channel and a low green one, and white needs both channels high.
			if(Color.red(color) > 200 && Color.green(color) < 60) red = o.getBounds();
			if(Color.red(color) > 200 && Color.green(color) > 200) white = o.getBounds();
		}
		// The red region's bounds must lie within 3 px of 0 to 50 across and span the full height
		// of 100.
		assertEquals(0, red.left, 3);
		assertEquals(50, red.right, 3);
		assertEquals(100, red.height(), 3);
		// The white region is only checked loosely: it reaches the right edge and starts left of x
		// 55.
		assertTrue(white.right > 95 && white.left < 55);
	}

	@Test
	public void decodedImageAtTheTargetSizeIsTracedAndKeptAsItWas() {
		// A decoded image is immutable; its longer side is the default target of 400.
		Bitmap drawn = Bitmap.createBitmap(ImageVectorizer.targetSize, 300, Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.RED);
		// The copy is made with isMutable false, so the image passed in cannot be changed, as with
		// a decoded image.
		Bitmap image = drawn.copy(Bitmap.Config.ARGB_8888, false);
		Vectorizer.addPalette = false;
		new ImageVectorizer3(false).vectorize(image, new Matrix());
		shadowOf(Looper.getMainLooper()).idle();

		// A single-colour image with no palette leaves exactly one object in the layer.
		assertEquals(1, LayersManager.getSelected().objects.size());
		// The source pixel is still red, so tracing left the image it was given as it was.
		assertEquals(Color.RED, image.getPixel(10, 10));
	}
}
