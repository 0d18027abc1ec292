/*
 * Fetches palette and pattern lists as JSON over HTTP and turns them into Palette and Pattern
 * objects whose colors are Colour values. Each populate method builds a fixed list URL and passes
 * it to getPalettes or getPatterns, which start a thread that calls read and then parses the
 * answer. The result is posted to the main looper; there the populate callback replaces one of the
 * four static lists and calls done. Search URLs from getPalettesSearchUrl and getPatternsSearchUrl
 * can be passed to getPalettes and getPatterns directly.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the COLOURlovers API: palettes and patterns as JSON lists. Requests run on a
 * background thread and the listener is called on the main thread. A request that fails (no
 * network, a server error, bad JSON) is logged and completes with an empty list.
 *
 * The system property "colourlovers.url" replaces the API base URL below, for example with a
 * local stand-in server (stubs/colourlovers_stub.py).
 */
public class ColourLovers {

	private static final String TAG = "ColourLovers";

	public static final String API_URL = "http://www.colourlovers.com/api";
	public static final String BASE_URL_PROPERTY = "colourlovers.url";

	/**
	 * In milliseconds. read uses it for both the connect and the read timeout; the read timeout
	 * applies to each blocking read, not to the whole body.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * These lists are shared and written only in main-thread callbacks. Each is cleared before it
	 * is refilled, so a failed reload leaves the list empty rather than stale.
	 */
	public static ArrayList<Palette> newestPalettes = new ArrayList<>();
	public static ArrayList<Palette> popularPalettes = new ArrayList<>();
	public static ArrayList<Pattern> newestPatterns = new ArrayList<>();
	public static ArrayList<Pattern> popularPatterns = new ArrayList<>();

	public interface OnPalettesCompletionListener {
		public void onCompletion(List<Palette> palettes);
	}

	public interface OnPatternsCompletionListener {
		public void onCompletion(List<Pattern> patterns);
	}

	public static class Colour {

		public int color;

		/**
		 * Hex as the API sends it, RRGGBB, or AARRGGBB; an optional leading # is skipped. Text that
		 * is no color, such as "", gives transparent black.
		 */
		public Colour(String hex) {
			if (hex.startsWith("#")) hex = hex.substring(1);
			try {
				// Long is used because eight hex digits above 7FFFFFFF do not fit a signed int
				// parse. Example: "80336699" gives 0x80336699 and keeps alpha 0x80 after the cast.
				// "336699" gets 0xFF000000 ORed in and becomes opaque. "FFF" becomes 0xFF000FFF
				// and is not read as a shorthand.
				long value = Long.parseLong(hex, 16);
				color = hex.length() <= 6 ? (int) value | 0xFF000000 : (int) value;
			} catch (NumberFormatException e) {
				color = Color.TRANSPARENT;
			}
		}

		public void set(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}

	}

	public static class Palette {

		public String title;
		public ArrayList<Colour> colors = new ArrayList<>();
		/** One width per color; together they make up the palette's strip. */
		public ArrayList<Float> widths = new ArrayList<>();

		public Palette(String title) {
			this.title = title;
		}

		public void addColor(Colour colour) {
			colors.add(colour);
		}

		public void addWidth(float width) {
			widths.add(width);
		}

	}

	public static class Pattern {

		public String title;
		public String imageUrl;
		public ArrayList<Colour> colors = new ArrayList<>();

		public Pattern(String title) {
			this.title = title;
		}

	}

	public static void populateNewestPalettes(final View.OnClickListener done) {
		getPalettes(API_URL + "/palettes/new?format=json&numResults=50&showPaletteWidths=1", new OnPalettesCompletionListener() {
			@Override
			public void onCompletion(List<Palette> palettes) {
				newestPalettes.clear();
				newestPalettes.addAll(palettes);
				// done gets a null view. It is called on failure too, after the list has been
				// emptied.
				done.onClick(null);
			}
		});
	}

	public static void populatePopularPalettes(final View.OnClickListener done) {
		getPalettes(API_URL + "/palettes/top?format=json&numResults=50&showPaletteWidths=1", new OnPalettesCompletionListener() {
			@Override
			public void onCompletion(List<Palette> palettes) {
				popularPalettes.clear();
				popularPalettes.addAll(palettes);
				done.onClick(null);
			}
		});
	}

	public static void populateNewestPatterns(final View.OnClickListener done) {
		getPatterns(API_URL + "/patterns/new?format=json&numResults=50", new OnPatternsCompletionListener() {
			@Override
			public void onCompletion(List<Pattern> patterns) {
				newestPatterns.clear();
				newestPatterns.addAll(patterns);
				done.onClick(null);
			}
		});
	}

	public static void populatePopularPatterns(final View.OnClickListener done) {
		getPatterns(API_URL + "/patterns/top?format=json&numResults=50", new OnPatternsCompletionListener() {
			@Override
			public void onCompletion(List<Pattern> patterns) {
				popularPatterns.clear();
				popularPatterns.addAll(patterns);
				done.onClick(null);
			}
		});
	}

	/**
	 * base is a list URL such as API_URL + "/palettes/new". Palette searches also ask for the
	 * color widths.
	 */
	public static String getPalettesSearchUrl(String base, String keywords, int count, int offset) {
		// Example: base "B", keywords "blue sky", count 20, offset 40 gives
		// "B?format=json&keywords=blue+sky&numResults=20&resultOffset=40&showPaletteWidths=1".
		return getSearchUrl(base, keywords, count, offset) + "&showPaletteWidths=1";
	}

	public static String getPatternsSearchUrl(String base, String keywords, int count, int offset) {
		return getSearchUrl(base, keywords, count, offset);
	}

	private static String getSearchUrl(String base, String keywords, int count, int offset) {
		try {
			return base + "?format=json&keywords=" + URLEncoder.encode(keywords, "UTF-8")
					+ "&numResults=" + count + "&resultOffset=" + offset;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this path is not expected to run. Wrapping it
			// keeps the method free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	public static void getPalettes(final String url, final OnPalettesCompletionListener listener) {
		// The handler is bound to the main looper rather than to the calling thread, so these
		// methods can be called from any thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Palette> palettes = new ArrayList<>();
				try {
					JSONArray array = new JSONArray(read(url));
					for (int i = 0; i < array.length(); i++) {
						palettes.add(parsePalette(array.getJSONObject(i)));
					}
				} catch (IOException | JSONException e) {
					Log.w(TAG, "Palettes not loaded from " + url + ": " + e);
					// Drops any palettes parsed before the failure, so the listener gets either
					// the whole list or none of it.
					palettes.clear();
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompletion(palettes);
					}
				});
			}
		}).start();
	}

	public static void getPatterns(final String url, final OnPatternsCompletionListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Pattern> patterns = new ArrayList<>();
				try {
					JSONArray array = new JSONArray(read(url));
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Pattern pattern = new Pattern(object.optString("title"));
						pattern.imageUrl = object.optString("imageUrl");
						JSONArray colors = object.optJSONArray("colors");
						if (colors != null)
							for (int c = 0; c < colors.length(); c++)
								pattern.colors.add(new Colour(colors.getString(c)));
						patterns.add(pattern);
					}
				} catch (IOException | JSONException e) {
					Log.w(TAG, "Patterns not loaded from " + url + ": " + e);
					patterns.clear();
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompletion(patterns);
					}
				});
			}
		}).start();
	}

	/**
	 * Widths missing from the answer (when showPaletteWidths was not asked for) are made equal.
	 */
	private static Palette parsePalette(JSONObject object) throws JSONException {
		Palette palette = new Palette(object.optString("title"));
		JSONArray colors = object.optJSONArray("colors");
		// Widths are matched to colors by index. Any color past the end of colorWidths gets 1/n.
		// With four colors and no widths, each gets 0.25. With no colors, n is 0 and the loop does
		// not run.
		JSONArray widths = object.optJSONArray("colorWidths");
		int n = colors == null ? 0 : colors.length();
		for (int c = 0; c < n; c++) {
			palette.addColor(new Colour(colors.getString(c)));
			if (widths != null && c < widths.length())
				palette.addWidth((float) widths.getDouble(c));
			else
				palette.addWidth(1f / n);
		}
		return palette;
	}

	private static String read(String url) throws IOException {
		// The property is read on every request, so it can change at run time. With base "B", the
		// URL API_URL + "/patterns/top?..." becomes "B/patterns/top?...". URLs that do not start
		// with API_URL are used unchanged.
		String base = System.getProperty(BASE_URL_PROPERTY);
		if (base != null && url.startsWith(API_URL))
			url = base + url.substring(API_URL.length());
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// This call sends the request. Any status other than 200, including other 2xx codes,
			// becomes an IOException, which the callers turn into an empty list.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			InputStream in = connection.getInputStream();
			// The whole body is collected as bytes and decoded once at the end. A multi-byte UTF-8
			// character split across two buffer reads therefore still decodes correctly.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs also when the status check or the read throws, so the connection is released on
			// every path.
			connection.disconnect();
		}
	}

}
