package com.dalvetec.design.vectorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTracerTest {

	@Before
	public void setUp() {
		Main.res = RuntimeEnvironment.getApplication().getResources();
	}

	private static byte[][] palette(int... colors) {
		byte[][] pal = new byte[colors.length][4];
		for (int i = 0; i < colors.length; i++) {
			pal[i][0] = (byte) ImageTracerAndroid.bytetrans((byte) Color.red(colors[i]));
			pal[i][1] = (byte) ImageTracerAndroid.bytetrans((byte) Color.green(colors[i]));
			pal[i][2] = (byte) ImageTracerAndroid.bytetrans((byte) Color.blue(colors[i]));
			pal[i][3] = (byte) ImageTracerAndroid.bytetrans((byte) Color.alpha(colors[i]));
		}
		return pal;
	}

	@Test
	public void twoColourImageTracesEachRegion() {
		// White 20x20 with a black ring (x and y 4..15, 2 wide) around a white centre, and a
		// near-red pixel that the palette maps to white.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int y = 4; y < 16; y++)
			for (int x = 4; x < 16; x++)
				if (x < 6 || x >= 14 || y < 6 || y >= 14) bitmap.setPixel(x, y, Color.BLACK);
		bitmap.setPixel(1, 1, 0xfff0e0e0);
		ImageTracerAndroid.ImageData data = ImageTracerAndroid.loadImageData(bitmap);
		assertEquals(20, data.width);

		HashMap<String, Float> options = new HashMap<>();
		options.put("pathomit", 0f);
		options.put("scale", 1f);
		DesignGroup group = ImageTracerAndroid.imagedataToDesignGroup(data, options, palette(Color.WHITE, Color.BLACK));

		// Outer white, the ring, the white centre: enclosing shapes come first.
		assertEquals(3, group.objects.size());
		int[] colors = {Color.WHITE, Color.BLACK, Color.WHITE};
		RectF[] bounds = {new RectF(0, 0, 20, 20), new RectF(4, 4, 16, 16), new RectF(6, 6, 14, 14)};
		for (int i = 0; i < 3; i++) {
			DesignObject o = group.objects.get(i);
			assertEquals(colors[i], o.getPaintStyle().getColor());
			APath path = o.getPath(true);
			RectF b = new RectF();
			path.computeBounds(b, true);
			assertEquals(bounds[i].left, b.left, 0.01f);
			assertEquals(bounds[i].top, b.top, 0.01f);
			assertEquals(bounds[i].right, b.right, 0.01f);
			assertEquals(bounds[i].bottom, b.bottom, 0.01f);
		}
		// The ring's outline is its outer edge: its hole is the next shape.
		assertTrue(group.objects.get(1).getPath(true).contains(10, 10));
		assertFalse(group.objects.get(2).getPath(true).contains(5, 5));

		// Regions with fewer outline edges than pathomit are dropped: the centre has 32.
		options.put("pathomit", 40f);
		assertEquals(2, ImageTracerAndroid.imagedataToDesignGroup(data, options, palette(Color.WHITE, Color.BLACK)).objects.size());
	}

	@Test
	public void stairStepsAreStraightenedWithinTolerance() {
		// A black triangle on and below the diagonal of a 10x10 image; it is the larger region,
		// so it comes first.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x <= y; x++) bitmap.setPixel(x, y, Color.BLACK);
		ImageTracerAndroid.ImageData data = ImageTracerAndroid.loadImageData(bitmap);
		HashMap<String, Float> options = new HashMap<>();
		DesignGroup raw = ImageTracerAndroid.imagedataToDesignGroup(data, options, palette(Color.WHITE, Color.BLACK));
		options.put("ltres", 1f);
		DesignGroup straight = ImageTracerAndroid.imagedataToDesignGroup(data, options, palette(Color.WHITE, Color.BLACK));
		int rawPoints = raw.objects.get(0).getPath(true).getPoints().size();
		int straightPoints = straight.objects.get(0).getPath(true).getPoints().size();
		assertTrue(rawPoints > 15);
		assertTrue(straightPoints < 8);
	}
}
