/*
 * Tests KMeansFilter in two ways: clustering a bitmap into k colours and then repainting each
 * pixel with its cluster's colour, and clustering a raw pixel array from given seed colours. In
 * the second case, clusters that end with no pixels are left out of getClusters.
 */
package com.dalvetec.infinitestudio.image.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMeansFilterTest {

	@Test
	public void twoColourImageGivesBothColours() {
		// left quarter dark red, the rest a slightly noisy light blue
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// The red block is 2 columns by 8 rows, 16 pixels. The other 48 have a red channel
				// of 100, 101 or 102, chosen by (x+y)%3, so their mean is about 101.
				bitmap.setPixel(x, y, x < 2 ? Color.rgb(150, 10, 10) : Color.rgb(100 + (x + y) % 3, 180, 250));
			}
		}
		KMeansFilter filter = new KMeansFilter(2);
		filter.apply(bitmap);
		List<KMeansFilter.Cluster> clusters = filter.getClusters();
		assertEquals(2, clusters.size());
		// The order of clusters is not fixed, so the red one is picked by its pixel count of 16.
		KMeansFilter.Cluster red = clusters.get(0).pixelCount == 16 ? clusters.get(0) : clusters.get(1);
		KMeansFilter.Cluster blue = red == clusters.get(0) ? clusters.get(1) : clusters.get(0);
		assertEquals(16, red.pixelCount);
		assertEquals(48, blue.pixelCount);
		assertEquals(Color.rgb(150, 10, 10), red.getRGB());
		assertEquals(101, Color.red(blue.getRGB()), 1);
		assertEquals(180, Color.green(blue.getRGB()));
		// the filtered image holds only the cluster colours
		assertEquals(red.getRGB(), bitmap.getPixel(1, 5));
		assertEquals(blue.getRGB(), bitmap.getPixel(6, 2));
	}

	@Test
	public void seedsAreRefinedAndEmptyClustersDropped() {
		int[] pixels = { Color.BLACK, Color.BLACK, Color.rgb(250, 250, 250), Color.WHITE };
		KMeansFilter filter = new KMeansFilter(3);
		// a far-off seed attracts no pixel; the grey seed moves onto the light pixels
		filter.apply(pixels, 2, 2, new int[] { Color.rgb(20, 20, 20), Color.rgb(200, 200, 200), Color.rgb(0, 0, 255) });
		List<KMeansFilter.Cluster> clusters = filter.getClusters();
		assertEquals(2, clusters.size());
		assertEquals(Color.BLACK, clusters.get(0).getRGB());
		assertEquals(2, clusters.get(1).pixelCount);
		assertEquals(253, Color.red(clusters.get(1).getRGB()), 1);
		assertEquals(clusters.get(1).getRGB(), pixels[3]);
	}

}
