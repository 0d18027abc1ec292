package com.dalvetec.infinitestudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.idfree.ActivityGradients;
import com.dalvetec.idfree.ActivityHelp;
import com.dalvetec.idfree.ActivityPatternsOld;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.ui.KeyCommand;
import com.dalvetec.infinitestudio.ui.KeyCommandGroup;
import com.dalvetec.infinitestudio.ui.SlideshowView;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The library screens: each opens and shows its content; the online ones read a small local
 * server (never the internet) and show an error when it cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Fixed bytes returned for every /files/ request; saved picks are compared against them byte
	 * for byte.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};

	/**
	 * Created by serve and stopped in tearDown; null in tests that serve nothing.
	 */
	private HttpServer server;
	/**
	 * The raw query string of each request an answer() handler receives, in arrival order.
	 */
	private final List<String> queries = new ArrayList<>();

	@Before
	public void setUp() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		FileManager.init(context, "Design");
		Strings.init(context);
		// No hover container, content id 0, no shortcut actions and no popup, so screens that
		// reach UIManager.ui find an answer for each call.
		UIManager.ui = new UI() {
			public ViewGroup getHoverContainer() { return null; }
			public int getContentId() { return 0; }
			protected KeyCommand.Action getShortcutAction(Activity activity, int id) { return null; }
			public boolean isPopupShowing() { return false; }
			public void bind(Activity activity) {}
			public void update(Activity activity) {}
			public List<KeyCommandGroup> getDefaultKeyCommandGroups(Activity activity) { return new ArrayList<>(); }
		};
	}

	@After
	public void tearDown() {
		// System properties last for the whole JVM, so a property left set would send later tests
		// to a server that has stopped.
		if (server != null) server.stop(0);
		for (String p : new String[]{"imagesearch.url", "gallery.url", "showcase.url", "patterns.url", "colourlovers.url"})
			System.clearProperty(p);
	}

	/** Starts a local server answering /files/* with IMAGE; its address. */
	private String serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back from getAddress for the
		// returned base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context ending in /files/ matches any path below it, so any file name gets the same
		// bytes.
		server.createContext("/files/", exchange -> {
			// The exact length is sent, so the client reads IMAGE.length bytes and then the end of
			// the body.
			exchange.sendResponseHeaders(200, IMAGE.length);
			exchange.getResponseBody().write(IMAGE);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Lets the server answer path with the JSON, noting each query. */
	private void answer(String path, String json) {
		// Needs serve to have run first, since it adds a context to the existing server beside
		// /files/.
		server.createContext(path, exchange -> {
			// Recorded before the reply is sent, so by the time a screen has the results the query
			// is already listed.
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] body = json.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static String closedAddress() throws IOException {
		// Binds a free port and closes it at once, so a connection to that address is refused and
		// the screens take their error path.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A ten-second budget; fail throws, which is the only way out of the loop besides success.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass first runs whatever background work has posted to the main looper, then
			// checks the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(10);
		}
	}

	private static <T extends Activity> T open(Class<T> type) {
		// visible() also shows the window, so the screen's views are attached as they would be on
		// a device.
		return Robolectric.buildActivity(type).setup().visible().get();
	}

	/**
	 * results("u1", "u2") gives two entries with ids "1" and "2", thumbnail and url both set to u1
	 * or u2, sources "artist1" and "artist2", names "n1" and "n2", and two loves each; the tests
	 * check artist1, the two loves and n1.
	 */
	private static String results(String... urls) {
		StringBuilder b = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = 0; i < urls.length; i++) {
			if (i > 0) b.append(',');
			b.append("{\"id\":\"").append(i + 1).append("\",\"tbUrl\":\"").append(urls[i]).append("\",\"url\":\"")
					.append(urls[i]).append("\",\"source\":\"artist").append(i + 1).append("\",\"name\":\"n")
					.append(i + 1).append("\",\"loves\":[{\"user\":\"bob\"},{\"user\":\"cy\"}]}");
		}
		// Closes the results array, then the responseData and outer objects.
		return b.append("]}}").toString();
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void classroomOpensLessonInWebAndBasicsInHelp() throws InterruptedException {
		com.dalvetec.idfree.ActivityClassroom classroom = open(com.dalvetec.idfree.ActivityClassroom.class);
		assertEquals("Classroom", ((TextView) classroom.findViewById(R.id.title_text)).getText().toString());
		RecyclerView grid = (RecyclerView) classroom.findViewById(R.id.grid);
		// A count above 5 means the lessons have arrived after the leading blank items.
		waitFor(() -> grid.getAdapter().getItemCount() > 5);
		// The count minus the five lessons is the number of blank items before them, used as the
		// column count; with 3 columns the count is 8 and the first lesson is at position 3.
		int columns = grid.getAdapter().getItemCount() - 5;

		// The second lesson, "Getting Started", opens its page inside the app.
		grid.findViewHolderForAdapterPosition(columns + 1).itemView.performClick();
		// The shadow records the intent the click started, without running that screen.
		Intent web = shadowOf(classroom).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra(ActivityWeb.WEBSITE_KEY);
		assertTrue(url, url.endsWith("/design/help/interface/interface.html"));
		// The web screen is built from the same intent, to check that its WebView loads the url
		// the intent carries.
		ActivityWeb page = Robolectric.buildActivity(ActivityWeb.class, web).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		// "The Basics" opens the help pager, which shows the six pages and the closing blank one.
		grid.findViewHolderForAdapterPosition(columns).itemView.performClick();
		Intent help = shadowOf(classroom).getNextStartedActivity();
		assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
		ActivityHelp pages = Robolectric.buildActivity(ActivityHelp.class, help).setup().get();
		assertEquals(7, ((ViewPager) pages.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void exportListsExportsNewestFirstAndPickReachesListener() throws IOException {
		File older = new File(FileManager.getExportPath(), "a.png");
		File newer = new File(FileManager.getExportPath(), "b.svg");
		write(older, "x");
		write(newer, "<svg/>");
		// The times give the order: b.svg is newer and lists first, so position 1 is a.png.
		older.setLastModified(1000000);
		newer.setLastModified(2000000);
		final List<String> shared = new ArrayList<>();
		// A static listener, called with the picked file's path.
		ActivityExport.listener = (activity, path) -> shared.add(path);

		ActivityExport screen = open(ActivityExport.class);
		GridView grid = (GridView) screen.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.empty_text).getVisibility());
		grid.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList(older.getPath()), shared);
		// A pick hands the path on and leaves the screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void exportWithoutFilesSaysSo() {
		ActivityExport screen = open(ActivityExport.class);
		TextView empty = (TextView) screen.findViewById(R.id.empty_text);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(screen.getString(R.string.exports_empty), empty.getText().toString());
	}

	@Test
	public void imageSearchListsResultsWithoutVectorsAndSavesPick() throws Exception {
		String base = serve();
		// One vector and one bitmap result; with handlesVectorImages false the vector is dropped,
		// leaving a count of 1.
		answer("/ajax/services/search/images", results(base + "/files/cat.svg", base + "/files/cat.png"));
		System.setProperty("imagesearch.url", base + "/ajax/services/search/images");
		ActivityImageSearch.handlesVectorImages = false;
		// The screen saves the pick to the path stored in FILE_PATH, which the final check reads.
		File target = new File(FileManager.getNewExtraPath(null));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("FILE_PATH", target.getPath()).commit();

		ActivityImageSearch screen = open(ActivityImageSearch.class);
		EditText text = (EditText) ((ViewGroup) screen.findViewById(R.id.title_bar_content)).getChildAt(0);
		text.setText("red cat");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GridView grid = (GridView) screen.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		assertEquals(1, grid.getAdapter().getCount());
		// The space in "red cat" goes out as a plus in the query.
		assertTrue(queries.get(0), queries.get(0).endsWith("&q=red+cat"));

		grid.performItemClick(null, 0, 0);
		// The screen finishes only after the download has been written.
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(Arrays.equals(IMAGE, Files.readAllBytes(target.toPath())));
	}

	@Test
	public void onlineGalleryAndShowcaseReadTheirServer() throws Exception {
		String base = serve();
		// Both endpoints answer with the same two-result JSON.
		String json = results(base + "/files/1.png", base + "/files/2.png");
		answer("/users/getgallery.php", json);
		answer("/users/getshowcase_design.php", json);
		System.setProperty("gallery.url", base + "/users/getgallery.php");
		System.setProperty("showcase.url", base + "/users/getshowcase_design.php");

		ActivityOnlineGallery screen = open(ActivityOnlineGallery.class);
		GridView grid = (GridView) screen.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		ActivityOnlineGallery.PainterBean first = (ActivityOnlineGallery.PainterBean) grid.getAdapter().getItem(0);
		assertEquals("artist1", first.artist);
		assertEquals(2, first.loves.size());
		// Not owned, since the JSON has no field that would set it.
		assertFalse(first.owned);
		TextView name = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.name);
		assertTrue(name.getText().toString(), name.getText().toString().contains("artist1"));
		// A pick opens the full image; back closes it, and the screen stays open.
		grid.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.full_image).getVisibility());
		screen.onBackPressed();
		assertEquals(View.GONE, screen.findViewById(R.id.full_image).getVisibility());
		assertFalse(screen.isFinishing());

		// The slideshow shows the first showcased artist once its image arrives.
		TextView artist = new TextView(screen);
		// The view starts its own showcase request; no other call is made before waiting for the
		// name.
		SlideshowView slideshow = new SlideshowView(screen, null);
		slideshow.setNameView(artist);
		waitFor(() -> artist.getText().length() > 0);
		assertEquals("artist1", artist.getText().toString());
	}

	@Test
	public void showcaseWithAnItemMissingItsUrlDoesNotCrash() throws Exception {
		String base = serve();
		// The one entry has a source but no url fields.
		answer("/users/getshowcase_design.php", "{\"responseData\":{\"results\":[{\"source\":\"artist1\"}]}}");
		System.setProperty("showcase.url", base + "/users/getshowcase_design.php");

		new SlideshowView(Robolectric.buildActivity(Activity.class).setup().get(), null);
		// The task pool AsyncTask uses; waiting until one query has arrived and no pool thread is
		// busy means the load is over.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> queries.size() == 1 && pool.getActiveCount() == 0);
		// Runs anything the load posted back, so a crash in that handling would fail the test
		// here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unreachableServersShowErrors() throws Exception {
		// Both screens point at a port where nothing listens.
		String closed = closedAddress();
		System.setProperty("imagesearch.url", closed + "/search");
		System.setProperty("gallery.url", closed + "/gallery");

		ActivityOnlineGallery gallery = open(ActivityOnlineGallery.class);
		TextView galleryError = (TextView) gallery.findViewById(R.id.empty_text);
		// The error text appears only once the failed request has been handled on the main thread.
		waitFor(() -> galleryError.getVisibility() == View.VISIBLE);
		assertEquals(gallery.getString(R.string.gallery_failed), galleryError.getText().toString());

		ActivityImageSearch search = open(ActivityImageSearch.class);
		EditText text = (EditText) ((ViewGroup) search.findViewById(R.id.title_bar_content)).getChildAt(0);
		text.setText("cat");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView searchError = (TextView) search.findViewById(R.id.empty_text);
		waitFor(() -> searchError.getVisibility() == View.VISIBLE);
		assertEquals(search.getString(R.string.search_failed), searchError.getText().toString());
		// A failed search leaves the screen open.
		assertFalse(search.isFinishing());
	}

	@Test
	public void palettesAndClipboardHandBackThePick() throws IOException {
		// The two ints are 0xff0000ff and 0xff00ff00 written as signed decimals, the values the
		// pick has to put in ColorBook.colors.
		write(new File(FileManager.getColorPalettesPath(), "Sea.json"), "{\"colors\":[-16776961,-16711936]}");
		// A file cut off mid-JSON, which the count of 1 shows is left out of the grid.
		write(new File(FileManager.getColorPalettesPath(), "Broken.json"), "{\"colors\":");
		final int[] calls = {0};
		ActivityPalettes.listener = v -> calls[0]++;
		ActivityPalettes palettes = open(ActivityPalettes.class);
		GridView grid = (GridView) palettes.findViewById(R.id.grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(0xff0000ff, 0xff00ff00), ColorBook.colors);
		assertEquals(1, calls[0]);
		// A palette pick calls the listener once and closes the screen.
		assertTrue(palettes.isFinishing());

		// Before any file exists the clipboard folder yields no clippings.
		assertTrue(ActivityClipboard.getClippings().isEmpty());
		File clip = new File(FileManager.getExtraPath("Clipboard"), "clip1.png");
		write(clip, "x");
		assertEquals(Arrays.asList(clip.getPath()), ActivityClipboard.getClippings());
		ActivityClipboard clipboard = open(ActivityClipboard.class);
		((GridView) clipboard.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(clipboard).getResultCode());
		// A clipping pick returns RESULT_OK and stores the clipping's path in FILE_PATH.
		assertEquals(clip.getPath(), PreferenceManager.getDefaultSharedPreferences(clipboard).getString("FILE_PATH", null));
	}

	@Test
	public void patternAndGradientScreensOpenWithTheirTabs() throws Exception {
		String closed = closedAddress();
		// The ColourLovers address points at a closed port; the screens still have to open with
		// their tabs.
		System.setProperty("colourlovers.url", closed);
		String base = serve();
		answer("/users/listPatterns.php", results(base + "/files/1.png"));
		System.setProperty("patterns.url", base + "/users/listPatterns.php");

		ActivityGradients gradients = open(ActivityGradients.class);
		assertEquals(3, ((ViewPager) gradients.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, gradients.getTitleStrip().getVisibility());

		ActivityPatternsOld old = open(ActivityPatternsOld.class);
		assertEquals(3, ((ViewPager) old.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertNotNull(old.getTitleBar());

		ActivityPatterns patterns = open(ActivityPatterns.class);
		// Waits for the one pattern and for grid items past the leading blank row.
		waitFor(() -> patterns.patterns.size() == 1 && patterns.grid.getAdapter().getCount() > 1);
		// The first row is blank under the title bar; the card after it shows the pattern's name.
		int columns = patterns.grid.getAdapter().getCount() - 1;
		View card = patterns.grid.getAdapter().getView(columns, null, patterns.grid);
		assertEquals("n1", ((TextView) card.findViewById(R.id.name)).getText().toString());
	}
}
