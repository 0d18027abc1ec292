package com.dalvetec.infinitestudio.image.filters;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces an image to k colours by k-means clustering in RGB. Each pixel is replaced by the colour
 * of its cluster; getClusters() then gives the colours found and how many pixels each holds.
 */
public class KMeansFilter {

	private static final int MAX_ITERATIONS = 30;

	private final int k;
	private List<Cluster> clusters = new ArrayList<Cluster>();

	public KMeansFilter(int k) {
		this.k = k;
	}

	/** Clusters the bitmap's pixels; a mutable bitmap also gets the reduced colours. */
	public void apply(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		apply(pixels, w, h, null);
		if (bitmap.isMutable()) bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Clusters the w*h pixels, starting from the seed colours (may be null or fewer than k; the
	 * rest are picked from the pixels), and writes each pixel's cluster colour back into pixels.
	 */
	public void apply(int[] pixels, int w, int h, int[] seeds) {
		int n = w * h;
		clusters = new ArrayList<Cluster>();
		if (n == 0 || k <= 0) return;

		List<float[]> centers = new ArrayList<float[]>();
		if (seeds != null) {
			for (int i = 0; i < seeds.length && centers.size() < k; i++) {
				centers.add(rgb(seeds[i]));
			}
		}
		// further centres: each time the pixel farthest from all centres so far
		if (centers.isEmpty()) centers.add(rgb(pixels[0]));
		while (centers.size() < k) {
			int far = -1;
			float farDist = 0;
			for (int i = 0; i < n; i++) {
				float d = nearestDistance(centers, pixels[i]);
				if (d > farDist) {
					farDist = d;
					far = i;
				}
			}
			// every pixel already sits on a centre: fewer colours than k
			if (far < 0) break;
			centers.add(rgb(pixels[far]));
		}

		int c = centers.size();
		int[] assignment = new int[n];
		for (int i = 0; i < n; i++) assignment[i] = -1;
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			boolean changed = false;
			double[][] sums = new double[c][3];
			int[] counts = new int[c];
			for (int i = 0; i < n; i++) {
				int best = nearest(centers, pixels[i]);
				if (best != assignment[i]) {
					assignment[i] = best;
					changed = true;
				}
				int p = pixels[i];
				sums[best][0] += Color.red(p);
				sums[best][1] += Color.green(p);
				sums[best][2] += Color.blue(p);
				counts[best]++;
			}
			for (int j = 0; j < c; j++) {
				if (counts[j] > 0) {
					float[] center = centers.get(j);
					center[0] = (float) (sums[j][0] / counts[j]);
					center[1] = (float) (sums[j][1] / counts[j]);
					center[2] = (float) (sums[j][2] / counts[j]);
				}
			}
			if (!changed) break;
		}

		Cluster[] found = new Cluster[c];
		for (int j = 0; j < c; j++) {
			float[] center = centers.get(j);
			found[j] = new Cluster(Color.rgb(Math.round(center[0]), Math.round(center[1]), Math.round(center[2])));
		}
		for (int i = 0; i < n; i++) {
			Cluster cluster = found[assignment[i]];
			cluster.pixelCount++;
			pixels[i] = cluster.rgb;
		}
		for (Cluster cluster : found) {
			if (cluster.pixelCount > 0) clusters.add(cluster);
		}
	}

	/** The colours found by the last apply, one per non-empty cluster. */
	public List<Cluster> getClusters() {
		return clusters;
	}

	private static float[] rgb(int color) {
		return new float[] { Color.red(color), Color.green(color), Color.blue(color) };
	}

	private static float distance(float[] center, int color) {
		float dr = center[0] - Color.red(color);
		float dg = center[1] - Color.green(color);
		float db = center[2] - Color.blue(color);
		return dr * dr + dg * dg + db * db;
	}

	private static int nearest(List<float[]> centers, int color) {
		int best = 0;
		float bestDist = Float.MAX_VALUE;
		for (int j = 0; j < centers.size(); j++) {
			float d = distance(centers.get(j), color);
			if (d < bestDist) {
				bestDist = d;
				best = j;
			}
		}
		return best;
	}

	private static float nearestDistance(List<float[]> centers, int color) {
		return distance(centers.get(nearest(centers, color)), color);
	}

	public static class Cluster {

		public int pixelCount;
		private final int rgb;

		Cluster(int rgb) {
			this.rgb = rgb;
		}

		/** The cluster's mean colour, opaque. */
		public int getRGB() {
			return rgb;
		}

	}

}
