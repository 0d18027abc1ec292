/*
 * Robolectric tests, run with native graphics, that drive brushes through their own touch handlers
 * and check the outlines they produce. Each outline is rasterized into a Region, and the covered
 * pixels are counted along columns or scanned along a row. setUp resets the static state that
 * brushes and the paint globals share before every test, because the tests change it, for example
 * the global width. Other tests check that the ids in BrushTypes match the brushes built from them
 * and from the brush folders, and that saved brush settings load back.
 */
package com.dalvetec.design.brushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;

import com.dalvetec.design.DynamicsTracker;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.brushes.brushfolders.ArtisticFolder;
import com.dalvetec.design.brushes.brushfolders.Brush;
import com.dalvetec.design.brushes.brushfolders.BrushFolder;
import com.dalvetec.design.brushes.brushfolders.DashFolder;
import com.dalvetec.design.brushes.brushfolders.InkFolder;
import com.dalvetec.design.brushes.brushfolders.SketchFolder;
import com.dalvetec.design.brushes.brushfolders.TechnoFolder;
import com.dalvetec.design.brushes.dash.LongDashPen;
import com.dalvetec.design.brushes.pens.SharpTapered;
import com.dalvetec.design.brushes.warp.Brush1;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.shapes.FreeConstructor;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushesTest {

	@Before
	public void setUp() {
		// The save test leaves PaintManager.width at 33 and the alpha at 102, so every shared
		// static is set again here; otherwise a test's result would depend on which tests ran
		// before it.
		Main.res = RuntimeEnvironment.getApplication().getResources();
		Main.handler = new Handler(Looper.getMainLooper());
		Camera.globalMatrix.reset();
		PathManager.init(RuntimeEnvironment.getApplication());
		FileManager.init(RuntimeEnvironment.getApplication(), "BrushesTest");
		GraphicsRenderer.erase = false;
		PaintManager.width = 10;
		PaintManager.alpha = 255;
		PaintManager.color = Color.BLACK;
		BrushTypes.brushName = "brush_1.svg";
	}

	@Test
	public void everyBrushTypeIdGivesBrushOfThatIdAndFoldersAgree() throws Exception {
		int count = 0;
		// Only the static int fields count as brush ids; any other public field is skipped.
		for(Field field : BrushTypes.class.getFields()) {
			if(field.getType() != int.class || !Modifier.isStatic(field.getModifiers()))
				continue;
			int id = field.getInt(null);
			DesignBrush brush = GraphicsRenderer.brushTypes.getBrush(id, 0);
			assertEquals(field.getName(), id, brush.getBrushId());
			count++;
		}
		// Pins the number of id constants at 43, so adding or removing an id in BrushTypes
		// requires changing this number.
		assertEquals(43, count);

		// The folders are built with a real Activity as their context.
		Activity activity = Robolectric.setupActivity(Activity.class);
		BrushFolder[] folders = { new InkFolder(activity), new DashFolder(activity), new ArtisticFolder(activity),
				new SketchFolder(activity), new TechnoFolder(activity) };
		for(BrushFolder folder : folders) {
			for(Brush entry : folder.getBrushes()) {
				DesignBrush brush = entry.getBrush();
				assertEquals(entry.getName(), entry.getId(), brush.getBrushId());
				assertEquals(entry.getName(), brush.getName());
				// Each brush built from a folder entry must also be recognized by that folder's
				// own membership check.
				assertTrue(folder.has(brush));
			}
		}
	}

	/** Draws a stroke through the brush's own touch handlers at full pressure. */
	private APath draw(DesignBrush brush, float[] xy) {
		// The brush gets a fresh free-hand constructor before onDown, so points from an earlier
		// stroke are not carried over.
		brush.constructor = new FreeConstructor();
		// DynamicsTracker receives each point before the brush does; its last argument is 0 on
		// down and then the array index (2, 4, …), so it grows with every move.
		DynamicsTracker.down(xy[0], xy[1], 1, 0);
		brush.onDown(xy[0], xy[1]);
		for(int i = 2; i < xy.length; i += 2) {
			DynamicsTracker.move(xy[i], xy[i + 1], 1, i);
			brush.onMove(xy[i], xy[i + 1]);
		}
		brush.onUp();
		return brush.getPath();
	}

	private float[] line(float x0, float y0, float x1, float y1, int steps) {
		// Gives steps + 1 evenly spaced points, both ends included; for example, line(50, 100,
		// 450, 100, 80) gives 81 points 5 units apart. A steps value of 0 makes 0/0 and fills the
		// array with NaN.
		float[] xy = new float[(steps + 1) * 2];
		for(int i = 0; i <= steps; i++) {
			xy[i * 2] = x0 + (x1 - x0) * i / steps;
			xy[i * 2 + 1] = y0 + (y1 - y0) * i / steps;
		}
		return xy;
	}

	private int thickness(Region region, int x) {
		// Counts the covered pixels in column x over rows 0 to 199 only; a horizontal stroke at y
		// = 100 and width 10 gives about 10.
		int n = 0;
		for(int y = 0; y < 200; y++)
			if(region.contains(x, y))
				n++;
		return n;
	}

	private Region region(APath path) {
		Region region = new Region();
		// The 600 × 400 clip covers every stroke drawn here, including the bent stroke that
		// reaches y = 300.
		region.setPath(path, new Region(0, 0, 600, 400));
		return region;
	}

	@Test
	public void taperedPenIsNarrowerAtItsEnds() {
		Region outline = region(draw(new SharpTapered(), line(50, 100, 450, 100, 80)));
		// Columns 56 and 444 lie 6 units inside the stroke's ends, and column 250 is its middle.
		int start = thickness(outline, 56), middle = thickness(outline, 250), end = thickness(outline, 444);
		assertTrue("middle " + middle, middle >= 10);
		assertTrue("start " + start + " middle " + middle, start < middle / 2);
		assertTrue("end " + end + " middle " + middle, end < middle / 2);
	}

	@Test
	public void dashedPenDrawsGaps() {
		Region outline = region(draw(new LongDashPen(), line(50, 100, 450, 100, 80)));
		int changes = 0, gaps = 0;
		// The first state is taken at x = 60, so the loop counts only real changes. Each change
		// from inside to outside counts as one gap.
		boolean inside = outline.contains(60, 100);
		for(int x = 60; x <= 440; x++) {
			boolean now = outline.contains(x, 100);
			if(now != inside) {
				changes++;
				if(!now)
					gaps++;
			}
			inside = now;
		}
		// Dashes of 40 with gaps of 20 at size 10: several gaps along 380 units.
		assertTrue("gaps " + gaps, gaps >= 5);
		assertTrue(changes >= 10);
	}

	@Test
	public void warpBrushPlacesItsShapeAlongTheStroke() {
		Brush1 brush = new Brush1();
		RectF bounds = new RectF();
		APath straight = draw(brush, line(50, 100, 450, 100, 80));
		straight.computeBounds(bounds, true);
		assertEquals(50, bounds.left, 3);
		assertEquals(450, bounds.right, 3);
		// The leaf is about as high as the brush size, full in the middle and thin at the ends.
		assertTrue("height " + bounds.height(), bounds.height() > 5 && bounds.height() < 15);
		Region leaf = region(straight);
		// The leaf shape must be more than twice as thick in the middle (x = 250) as near its
		// start (x = 60).
		assertTrue(thickness(leaf, 250) > 2 * thickness(leaf, 60));

		// Bent along an L: the shape follows both legs.
		float[] a = line(50, 100, 250, 100, 40), b = line(250, 100, 250, 300, 40);
		// The first point of the second leg repeats the corner (250, 100) at the end of the first
		// leg, so that point is dropped; the array is therefore 2 shorter.
		float[] xy = new float[a.length + b.length - 2];
		System.arraycopy(a, 0, xy, 0, a.length);
		System.arraycopy(b, 2, xy, a.length, b.length - 2);
		APath bent = draw(new Brush1(), xy);
		bent.computeBounds(bounds, true);
		assertEquals(50, bounds.left, 3);
		assertEquals(300, bounds.bottom, 3);
		Region l = region(bent);
		assertTrue(l.contains(150, 100));
		assertTrue(l.contains(250, 200));
		// Both legs are inside the shape, while (150, 200), inside the corner of the L, is not.
		assertTrue(!l.contains(150, 200));
	}

	@Test
	public void brushSettingsSavedAndLoadedComeBack() throws Exception {
		DesignBrush brush = GraphicsRenderer.brushTypes.getBrush(BrushTypes.PEN_TAPERED, 0);
		((TaperedPathStyle) brush.pathStyle).profile.invert();
		brush.pathStyle.simplify = 0.5f;
		brush.opacity = 0.4f;
		PaintManager.width = 33;
		// The profile is inverted and the simplify, opacity and width (33) values are changed
		// before saving, so a load that ignored the saved settings could not match them.
		brush.save();
		String saved = brush.pathStyle.getJSON().toString();

		PaintManager.width = 20;
		// Getting the same id again returns a brush whose opacity is the saved 0.4.
		DesignBrush loaded = GraphicsRenderer.brushTypes.getBrush(BrushTypes.PEN_TAPERED, 0);
		assertEquals(0.4f, loaded.opacity, 0.0001f);
		// The loaded brush keeps the current global width as its size; the rest is as saved.
		assertEquals(20, loaded.pathStyle.size, 0.0001f);
		// The size is copied across so that comparing the JSON checks only the other saved
		// settings.
		loaded.pathStyle.size = brush.pathStyle.size;
		assertEquals(saved, loaded.pathStyle.getJSON().toString());

		// Loading with the globals brings back the width and opacity the brush was saved with.
		loaded.load(true);
		assertEquals(33, PaintManager.width, 0.0001f);
		// 0.4 × 255 = 102, so the saved opacity also sets the global alpha.
		assertEquals(102, PaintManager.alpha);
		assertEquals(33, loaded.pathStyle.size, 0.0001f);
	}
}
