package com.dalvetec.infinitestudio.color;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Finds the dominant colors of a bitmap by median cut. Pixels are counted in a histogram of
 * 5-bit channels; the box of colors with the widest channel range is split at its population
 * median until there are as many boxes as colors asked for, or no box can be split further. Each
 * box gives one swatch: the population-weighted mean of its pixels. Fully transparent pixels
 * are ignored.
 */
public class ColorCutQuantizer {

	private static final int BITS = 5;
	private static final int SIZE = 1 << (3 * BITS);

	private final int[] histogram = new int[SIZE];
	private final long[] sumR = new long[SIZE], sumG = new long[SIZE], sumB = new long[SIZE];
	/** The histogram indices that hold pixels; boxes are ranges of this array. */
	private final int[] used;

	private final List<Swatch> swatches = new ArrayList<>();

	public static ColorCutQuantizer fromBitmap(Bitmap bitmap, int maxColors) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new ColorCutQuantizer(pixels, maxColors);
	}

	private ColorCutQuantizer(int[] pixels, int maxColors) {
		for (int pixel : pixels) {
			if (Color.alpha(pixel) == 0) continue;
			int index = quantize(pixel);
			histogram[index]++;
			sumR[index] += Color.red(pixel);
			sumG[index] += Color.green(pixel);
			sumB[index] += Color.blue(pixel);
		}
		int count = 0;
		for (int i = 0; i < SIZE; i++) if (histogram[i] > 0) count++;
		used = new int[count];
		count = 0;
		for (int i = 0; i < SIZE; i++) if (histogram[i] > 0) used[count++] = i;

		if (count == 0) return;

		PriorityQueue<Box> queue = new PriorityQueue<>(16, new Comparator<Box>() {
			@Override
			public int compare(Box a, Box b) {
				return b.range() - a.range();
			}
		});
		queue.add(new Box(0, count - 1));
		// Boxes of a single color have range 0 and sit at the end of the queue; once the widest
		// box cannot be split, none can.
		while (queue.size() < maxColors) {
			Box box = queue.poll();
			if (box == null) break;
			if (!box.canSplit()) {
				queue.add(box);
				break;
			}
			queue.add(box.split());
			queue.add(box);
		}

		for (Box box : queue) swatches.add(box.getSwatch());
		Collections.sort(swatches, new Comparator<Swatch>() {
			@Override
			public int compare(Swatch a, Swatch b) {
				return b.population - a.population;
			}
		});
	}

	/**
	 * The swatches, most frequent first.
	 */
	public List<Swatch> getQuantizedColors() {
		return swatches;
	}

	private static int quantize(int color) {
		int r = Color.red(color) >> (8 - BITS);
		int g = Color.green(color) >> (8 - BITS);
		int b = Color.blue(color) >> (8 - BITS);
		return (r << (2 * BITS)) | (g << BITS) | b;
	}

	private static int component(int index, int channel) {
		return (index >> ((2 - channel) * BITS)) & ((1 << BITS) - 1);
	}

	/**
	 * A range [lower, upper] of the used array, with the bounds of its colors.
	 */
	private class Box {
		int lower, upper;
		int[] min = new int[3], max = new int[3];

		Box(int lower, int upper) {
			this.lower = lower;
			this.upper = upper;
			fitBounds();
		}

		void fitBounds() {
			for (int c = 0; c < 3; c++) {
				min[c] = Integer.MAX_VALUE;
				max[c] = Integer.MIN_VALUE;
			}
			for (int i = lower; i <= upper; i++) {
				for (int c = 0; c < 3; c++) {
					int v = component(used[i], c);
					if (v < min[c]) min[c] = v;
					if (v > max[c]) max[c] = v;
				}
			}
		}

		int widestChannel() {
			int widest = 0;
			for (int c = 1; c < 3; c++)
				if (max[c] - min[c] > max[widest] - min[widest]) widest = c;
			return widest;
		}

		int range() {
			int c = widestChannel();
			return max[c] - min[c];
		}

		boolean canSplit() {
			return upper > lower;
		}

		/**
		 * Sorts the box by its widest channel and cuts it where half of its pixels lie on
		 * either side. This box keeps the lower part; the upper part is returned.
		 */
		Box split() {
			final int channel = widestChannel();
			List<Integer> sorted = new ArrayList<>();
			for (int i = lower; i <= upper; i++) sorted.add(used[i]);
			Collections.sort(sorted, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					int d = component(a, channel) - component(b, channel);
					return d != 0 ? d : a - b;
				}
			});
			long total = 0;
			for (int i = lower; i <= upper; i++) {
				used[i] = sorted.get(i - lower);
				total += histogram[used[i]];
			}
			long running = 0;
			int cut = lower;
			for (int i = lower; i < upper; i++) {
				running += histogram[used[i]];
				cut = i;
				if (running >= total / 2) break;
			}
			Box upperBox = new Box(cut + 1, upper);
			upper = cut;
			fitBounds();
			return upperBox;
		}

		Swatch getSwatch() {
			long r = 0, g = 0, b = 0;
			int population = 0;
			for (int i = lower; i <= upper; i++) {
				int index = used[i];
				r += sumR[index];
				g += sumG[index];
				b += sumB[index];
				population += histogram[index];
			}
			return new Swatch(Color.rgb(
					Math.round((float) r / population),
					Math.round((float) g / population),
					Math.round((float) b / population)), population);
		}
	}

	public static class Swatch {

		private final int rgb;
		private final int population;

		Swatch(int rgb, int population) {
			this.rgb = rgb;
			this.population = population;
		}

		public int getRgb() {
			return rgb;
		}

	}

}
