/*
 * Tests the gradients and patterns screens against a local HTTP server that answers every path
 * with the same two-entry list. The setup clears the four static palette and pattern caches, so
 * every list has to be fetched again, and starts the server on a free loopback port. The system
 * property named by ColourLovers.BASE_URL_PROPERTY then points list fetches at that server. Each
 * search test opens a screen from its tool, waits until the three tabs show 1, 2 and 2 entries,
 * runs an empty search and checks that the counts are unchanged. The teardown stops the server,
 * clears the property and removes the "master" grant.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColourLovers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gradients and patterns screens, opened from their tools, with the palettes server stand-in:
 * clearing a search brings back each tab's own list, and a picked saved gradient reaches the tool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EmptySearchTest {

	/**
	 * Two entries, "Sun" with two colours and "Sky" with one, so each tab filled from the server
	 * shows 2.
	 */
	private static final String LIST = "[{\"title\":\"Sun\",\"colors\":[\"FFCC00\",\"FF6600\"]},{\"title\":\"Sky\",\"colors\":[\"3399FF\"]}]";

	private HttpServer server;
	private ActivityMain activity;

	/** A new process has no layers or lists fetched; the server answers every list with two entries. */
	@Before
	public void start() throws Exception {
		// These caches are static and outlive a test, so clearing them forces a fresh fetch.
		ColourLovers.newestPalettes.clear();
		ColourLovers.popularPalettes.clear();
		ColourLovers.newestPatterns.clear();
		ColourLovers.popularPatterns.clear();
		byte[] list = LIST.getBytes("UTF-8");
		// Port 0 makes the system choose a free port, and a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length is the body's exact byte length; closing the exchange ends the
			// response.
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		// The port the system chose is read back to build the address.
		System.setProperty(ColourLovers.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		activity = Start.newProject(Start.launch());
		Start.owned().add("master");
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		System.clearProperty(ColourLovers.BASE_URL_PROPERTY);
		Start.owned().remove("master");
	}

	@Test
	public void gradientsKeepEachTabsPalettes() throws Exception {
		// One saved gradient with one colour and one width gives the saved tab its single entry.
		ColourLovers.Palette saved = new ColourLovers.Palette("Sea");
		saved.addColor(new ColourLovers.Colour("0000FF"));
		saved.addWidth(1f);
		ColorBook.saveGradient("Sea", saved);
		// The gradient fill's options: Search.
		ViewGroup bar = tool(R.id.fill_gradient_button);
		// The adjustment image of the bar's last child opens the options dialog, where Search is
		// then picked.
		bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.adjustment_image).performClick();
		Start.idle();
		ImportExportTest.option(R.string.search);
		assertEmptySearchKeeps(ActivityGradients.class, f -> ((ActivityGradients.PalettesFragment) f).palettes.size());
	}

	@Test
	public void patternsKeepEachTabsPatterns() throws Exception {
		// An empty file in the patterns folder gives the saved tab its single entry.
		new File(FileManager.getPatternsPath(), "dots.png").createNewFile();
		// The pattern fill's bar opens the patterns.
		tool(R.id.fill_pattern_button).getChildAt(0).performClick();
		assertEmptySearchKeeps(ActivityPatternsOld.class, f -> ((ActivityPatternsOld.PatternsFragment) f).patterns.size());
	}

	@Test
	public void pickingASavedOneColourGradientSetsItsStopAtZero() throws Exception {
		ColourLovers.Palette saved = new ColourLovers.Palette("Sea");
		saved.addColor(new ColourLovers.Colour("0000FF"));
		saved.addWidth(1f);
		ColorBook.saveGradient("Sea", saved);
		// Opens the gradients screen directly, already set up and visible.
		ActivityGradients screen = Robolectric.buildActivity(ActivityGradients.class).setup().visible().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		pager.setCurrentItem(0);
		Start.idle();
		GridView grid = (GridView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.grid);
		// Clicks the last item of tab 0, the saved tab.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		// For a gradient with a single colour, the first stop must sit at position 0.
		assertEquals(0f, ToolManager.gradientTool.getColors().get(0).f, 0f);
	}

	/** The tool from "more": its bar of options. */
	private ViewGroup tool(int button) throws Exception {
		activity.findViewById(R.id.more_button).performClick();
		Start.idle();
		activity.findViewById(button).performClick();
		Start.idle();
		return (ViewGroup) activity.findViewById(R.id.adjustment_options_bar);
	}

	/**
	 * Opens the screen the tool started, shows the last tab so all three are loaded (one saved
	 * entry, two from the server), then the search button and Enter with nothing typed.
	 */
	private void assertEmptySearchKeeps(Class<? extends Activity> type, ToIntFunction<Fragment> count) throws Exception {
		// Builds the screen from the intent the tool started, so it gets the same extras.
		Activity screen = Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		pager.setCurrentItem(2);
		// One saved entry followed by the server's two in each of the other tabs.
		List<Integer> counts = Arrays.asList(1, 2, 2);
		long end = System.currentTimeMillis() + 10000;
		while(!counts.equals(counts(pager, count)) && System.currentTimeMillis() < end) Start.idle();
		assertEquals(counts, counts(pager, count));

		ViewGroup title = (ViewGroup) screen.findViewById(R.id.title_bar_content);
		// The title bar's first child opens the search, and the second then receives an Enter key
		// with nothing typed.
		title.getChildAt(0).performClick();
		title.getChildAt(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Start.idle();
		// An empty search must leave every tab's count as it was.
		assertEquals(counts, counts(pager, count));
	}

	/**
	 * Reads the count of every tab through the adapter, in tab order, using the given function.
	 */
	private static List<Integer> counts(ViewPager pager, ToIntFunction<Fragment> count) {
		List<Integer> counts = new ArrayList<>();
		for(int i = 0; i < pager.getAdapter().getCount(); i++)
			counts.add(count.applyAsInt(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i)));
		return counts;
	}
}
