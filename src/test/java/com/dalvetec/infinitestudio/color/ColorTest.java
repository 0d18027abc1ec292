/*
 * Robolectric tests for the colour code: HSL conversion round trips, saving and reloading
 * swatches, gradients and colour history through FileManager, fetching palettes over HTTP from a
 * local server, and bitmap quantization. The file-backed tests call FileManager.init with their
 * own name before touching the static ColorBook or ColorHistory lists. The network tests point
 * ColourLovers at a local address through a system property. The fetch helper runs the main looper
 * until the asynchronous completion listener fires.
 */
package com.dalvetec.infinitestudio.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dalvetec.infinitestudio.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {

	@After
	public void clearServer() {
		// Runs after every test so that a base URL redirected by one network test does not reach
		// later tests in the same JVM.
		System.clearProperty(ColourLovers.BASE_URL_PROPERTY);
	}

	@Test
	public void hslRoundTripsPrimariesAndGreys() {
		float[] hsl = new float[3];
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };
		// Hues are fractions of a full turn, in the order of colors: red 0, green 1/3, blue 2/3,
		// yellow 1/6, cyan 1/2, magenta 5/6.
		float[] hues = { 0f, 1f / 3f, 2f / 3f, 1f / 6f, 1f / 2f, 5f / 6f };
		for (int i = 0; i < colors.length; i++) {
			HSLColor.fromRGB(colors[i], hsl);
			assertEquals(hues[i], hsl[0], 1e-4);
			assertEquals(1f, hsl[1], 1e-4);
			assertEquals(.5f, hsl[2], 1e-4);
			// The array form of toRGB is checked here and the three-float form in the grey loop,
			// so both overloads must round trip.
			assertEquals(colors[i], HSLColor.toRGB(hsl));
		}
		for (int v : new int[] { 0, 64, 128, 200, 255 }) {
			int grey = Color.rgb(v, v, v);
			HSLColor.fromRGB(grey, hsl);
			// Greys must get exactly zero saturation (delta 0) and lightness v/255, for example
			// 128 gives about 0.502.
			assertEquals(0f, hsl[1], 0);
			assertEquals(v / 255f, hsl[2], 1e-4);
			assertEquals(grey, HSLColor.toRGB(hsl[0], hsl[1], hsl[2]));
		}
		// A hue of 1 is the same as 0 (the last stop of ColorPickerView.getHueColors).
		assertEquals(Color.RED, HSLColor.toRGB(1f, 1f, .5f));
	}

	@Test
	public void colorBookSavesAndLoadsSwatchesAndGradients() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication(), "ColorTest");
		// 0x80123456 carries half alpha, so the round trip also checks that alpha survives save
		// and load.
		List<Integer> swatches = Arrays.asList(Color.RED, 0x80123456, Color.WHITE);
		// ColorBook.colors is static and shared by the tests, so it is emptied before the known
		// swatches are put in.
		ColorBook.colors.clear();
		ColorBook.colors.addAll(swatches);
		ColorBook.save();
		// Emptying the list before load means the assertion sees only what load read back.
		ColorBook.colors.clear();
		ColorBook.load();
		assertEquals(swatches, ColorBook.colors);

		// A gradient is stored as a ColourLovers.Palette, the same type the server fetch returns;
		// the first colour keeps 0x80 alpha and the widths .25 and .75 must come back unchanged.
		ColourLovers.Palette palette = new ColourLovers.Palette("");
		for (int color : new int[] { 0x80FF0000, Color.BLUE }) {
			ColourLovers.Colour colour = new ColourLovers.Colour("");
			colour.set(color);
			palette.addColor(colour);
		}
		palette.addWidth(.25f);
		palette.addWidth(.75f);
		ColorBook.saveGradient("Sunset", palette);
		// ActivityGradients lists the folder and loads each file by its name.
		String[] files = FileManager.getFiles(FileManager.getColorGradientsPath(), false);
		// The file is named from the title plus ".json", and the folder must hold only that file.
		assertEquals(Arrays.asList("Sunset.json"), Arrays.asList(files));
		ColourLovers.Palette loaded = ColorBook.loadGradient(files[0]);
		// The title comes back without the ".json" extension.
		assertEquals("Sunset", loaded.title);
		assertEquals(0x80FF0000, loaded.colors.get(0).color);
		assertEquals(Color.BLUE, loaded.colors.get(1).color);
		assertEquals(Arrays.asList(.25f, .75f), loaded.widths);
	}

	@Test
	public void colorHistoryLoadsSavedColorsInPlaceOfTheDefaults() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication(), "ColorHistoryTest");
		ColorHistory.init();
		ColorHistory.add(Color.rgb(1, 2, 3));
		ColorHistory.save();
		ColorHistory.load();
		// After load, the list still holds MAX_SIZE entries, and the colour added last sits at
		// index 0.
		assertEquals(ColorHistory.MAX_SIZE, ColorHistory.colors.size());
		assertEquals(Color.rgb(1, 2, 3), ColorHistory.getColor(0));
	}

	@Test
	public void colorBookWithoutSavedFileHasDefaultPalette() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication(), "ColorTestEmpty");
		ColorBook.populateDefaultPalette();
		// Copy the defaults, because the live list is then cleared and reused.
		List<Integer> defaults = new ArrayList<>(ColorBook.colors);
		assertTrue(defaults.size() > 0);
		ColorBook.colors.clear();
		// A stray entry that load must replace with the default palette when no saved colour book
		// exists.
		ColorBook.colors.add(Color.RED);
		ColorBook.load();
		assertEquals(defaults, ColorBook.colors);
	}

	@Test
	public void colourLoversReadsPalettesFromServer() throws Exception {
		final AtomicReference<String> query = new AtomicReference<>();
		// Port 0 lets the system pick a free port, which is read back when the base URL is set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the request path and query so the assertions can check what the client sent.
			query.set(exchange.getRequestURI().toString());
			// The hex strings mix upper and lower case, and the second palette has no colorWidths.
			byte[] body = ("[{\"title\":\"Dusk\",\"colors\":[\"FF0000\",\"0000ff\"],\"colorWidths\":[0.4,0.6]},"
					+ "{\"title\":\"Plain\",\"colors\":[\"00FF00\"]}]").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			// Requests go to the local server while the search URL still names the public host;
			// the assertions show that the path, including its double slash, is kept.
			System.setProperty(ColourLovers.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			// The search URL as ActivityGradients builds it.
			String url = ColourLovers.getPalettesSearchUrl("http://www.colourlovers.com/api//palettes/new", "sun set", 50, 0);
			List<ColourLovers.Palette> palettes = fetch(url);

			assertTrue(query.get(), query.get().startsWith("//palettes/new?"));
			// The space in "sun set" must be sent as '+'.
			assertTrue(query.get(), query.get().contains("keywords=sun+set") && query.get().contains("numResults=50"));
			assertEquals(2, palettes.size());
			ColourLovers.Palette dusk = palettes.get(0);
			assertEquals("Dusk", dusk.title);
			assertEquals(Color.RED, dusk.colors.get(0).color);
			assertEquals(Color.BLUE, dusk.colors.get(1).color);
			assertEquals(Arrays.asList(.4f, .6f), dusk.widths);
			// Without widths from the server, the colors share the strip equally.
			assertEquals(Arrays.asList(1f), palettes.get(1).widths);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void colourLoversReportsUnreachableServerWithEmptyList() throws Exception {
		// Nothing normally listens on port 1, so the connection fails, and the client must still
		// complete, with an empty list.
		System.setProperty(ColourLovers.BASE_URL_PROPERTY, "http://127.0.0.1:1");
		List<ColourLovers.Palette> palettes = fetch(ColourLovers.API_URL + "/palettes/top?format=json");
		assertTrue(palettes.isEmpty());
	}

	private static List<ColourLovers.Palette> fetch(String url) throws InterruptedException {
		final AtomicReference<List<ColourLovers.Palette>> result = new AtomicReference<>();
		ColourLovers.getPalettes(url, new ColourLovers.OnPalettesCompletionListener() {
			@Override
			public void onCompletion(List<ColourLovers.Palette> palettes) {
				result.set(palettes);
			}
		});
		// Waits up to 20 seconds, idling the main looper every 20 ms so that callbacks posted to
		// the main thread run under Robolectric.
		long end = System.currentTimeMillis() + 20000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the listener never ran, the test fails here rather than returning null.
		assertTrue("no completion", result.get() != null);
		return result.get();
	}

	@Test
	public void quantizerFindsTheTwoColorsOfABitmap() {
		// The bitmap is 10 by 10: 60 red pixels (x below 6) and 40 blue. With up to 16 colours
		// allowed, it must give exactly two swatches, ordered by count.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				bitmap.setPixel(x, y, x < 6 ? Color.rgb(200, 30, 40) : Color.rgb(20, 90, 230));
		List<ColorCutQuantizer.Swatch> swatches = ColorCutQuantizer.fromBitmap(bitmap, 16).getQuantizedColors();
		assertEquals(2, swatches.size());
		// Most frequent first.
		assertEquals(Color.rgb(200, 30, 40), swatches.get(0).getRgb());
		assertEquals(Color.rgb(20, 90, 230), swatches.get(1).getRgb());
	}

}
