/*
 * Robolectric tests, with native graphics, for the drawing model: strokes in every paint and path
 * style, erasing, groups, gradient SVG output and splines. Before each test, setUp fills the
 * static state these classes read: Main.res, Main.handler, a reset global camera matrix,
 * PathManager and the ImageManager content resolver. Static fields carry over between tests in one
 * process, so without this a test could see another test's leftovers. Most checks render an object
 * into a 260×120 white bitmap and compare pixel arrays. A style that draws nothing is recognised
 * by matching the render of an empty group, and a save and load is judged by equal pixels rather
 * than equal fields.
 */
package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.paintstyles.GradientPaintStyle;
import com.dalvetec.design.paintstyles.MaskPaintStyle;
import com.dalvetec.design.paintstyles.NoPaintStyle;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.PatternPaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.pathstyles.NoPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.pathstyles.WarpPathStyle;
import com.dalvetec.design.pathstyles.presets.WritingPenStyle;
import com.dalvetec.design.shapes.FreeConstructor;
import com.dalvetec.design.splines.CatmullRomSpline;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTest {

	@Before
	public void setUp() {
		Main.res = RuntimeEnvironment.getApplication().getResources();
		Main.handler = new Handler(Looper.getMainLooper());
		// Camera.globalMatrix is static; resetting it keeps a transform left by another test out
		// of the renders.
		Camera.globalMatrix.reset();
		PathManager.init(RuntimeEnvironment.getApplication());
		ImageManager.contentResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A freehand stroke drawn through the stroke's own touch handlers, with pen pressure. */
	private DesignStroke drawStroke() {
		DesignStroke stroke = new DesignStroke();
		stroke.constructor = new FreeConstructor();
		stroke.erase = false;
		// Each point goes to DynamicsTracker before the stroke's own handler. The third argument
		// rises from 0.3 by 1/60 per step to about 0.97 at i = 40, and the step number is passed
		// as the fourth.
		DynamicsTracker.down(20, 60, 0.3f, 0);
		stroke.onDown(20, 60);
		for(int i = 1; i <= 40; i++) {
			// x runs from 25 to 220 in steps of 5, and y swings 25 either side of 60, between 35
			// and 85, so the whole stroke lies inside the 260×120 render.
			float x = 20 + i * 5, y = (float) (60 + 25 * Math.sin(i / 6.0));
			DynamicsTracker.move(x, y, 0.3f + i / 60f, i);
			stroke.onMove(x, y);
		}
		stroke.onUp();
		return stroke;
	}

	private int[] render(DesignObject object) {
		// Every render has the same size and white fill, so pixel arrays from different objects
		// compare directly.
		Bitmap bitmap = Bitmap.createBitmap(260, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		object.redraw(new Canvas(bitmap));
		int[] pixels = new int[260 * 120];
		bitmap.getPixels(pixels, 0, 260, 0, 0, 260, 120);
		return pixels;
	}

	private Uri patternUri() throws Exception {
		Bitmap tile = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.GREEN);
		// An 8×8 green tile whose top-left 4×4 quarter is drawn with a default Paint, which is
		// opaque black.
		new Canvas(tile).drawRect(0, 0, 4, 4, new Paint());
		// The tile is written as a PNG into the app's cache directory and handed over as a file
		// Uri, which is what PatternPaintStyle.setData takes below.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tile.png");
		FileOutputStream out = new FileOutputStream(file);
		tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void strokeWithEachPaintAndPathStyleLoadsBackToSamePixels() throws Exception {
		DesignStroke stroke = drawStroke();

		List<PaintStyle> paints = new ArrayList<PaintStyle>();
		SolidPaintStyle solid = new SolidPaintStyle();
		// Alpha 0xC0 makes the red partly transparent, so the render depends on blending with the
		// white background.
		solid.paint.setColor(0xC0FF0000);
		paints.add(solid);
		GradientPaintStyle gradient = new GradientPaintStyle(GradientPaintStyle.RADIAL);
		gradient.setData(130, 60, 220, 60, new int[] { Color.RED, Color.BLUE, Color.YELLOW }, new float[] { 0, .4f, 1 }, Shader.TileMode.MIRROR);
		paints.add(gradient);
		PatternPaintStyle pattern = new PatternPaintStyle();
		pattern.setData(null, patternUri(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The HSB shift and the 3× scale change the pattern's pixels, so a load that lost either
		// one would fail the pixel comparison.
		pattern.setHSB(40, -30, 10);
		Matrix scale = new Matrix();
		scale.setScale(3, 3);
		pattern.transform(scale);
		paints.add(pattern);
		Paint erase = new Paint();
		erase.setColor(Color.BLACK);
		paints.add(new MaskPaintStyle(erase));
		paints.add(new NoPaintStyle());

		List<PathStyle> paths = new ArrayList<PathStyle>();
		paths.add(new TaperedPathStyle());
		paths.add(new WritingPenStyle());
		paths.add(new StrokePathStyle());
		WarpPathStyle warp = new WarpPathStyle();
		warp.setPathRef(PathManager.getShapeFromAsset("brush_3.svg"));
		paths.add(warp);
		paths.add(new FillPathStyle());
		paths.add(new NoPathStyle());

		// The render of an empty group is the plain white bitmap, the reference for a style that
		// draws nothing.
		int[] blank = render(new DesignGroup());
		for(PaintStyle paint : paints) {
			for(PathStyle path : paths) {
				String name = paint.getClass().getSimpleName() + "/" + path.getClass().getSimpleName();
				// Each pair gets fresh copies of both styles, so one combination's changes stay
				// out of the next. Size 12 is set on the copy, and resetCachedPath is called after
				// both styles change and before rendering.
				stroke.paintStyle = paint.copy();
				stroke.pathStyle = path.copy();
				stroke.pathStyle.size = 12;
				stroke.resetCachedPath();
				int[] before = render(stroke);
				// Only pairs without NoPaintStyle or NoPathStyle must change pixels: 4 × 5 = 20 of
				// the 5 × 6 = 30 combinations.
				boolean draws = !(paint instanceof NoPaintStyle) && !(path instanceof NoPathStyle);
				assertEquals(name + " draws", draws, !Arrays.equals(blank, before));

				// The JSON goes through its text form and is parsed again, so the string that
				// would be stored is what gets loaded.
				String saved = stroke.getJSON().toString();
				DesignObject loaded = DesignObject.getObjectFromJSON(new JSONObject(saved));
				assertTrue(name, Arrays.equals(before, render(loaded)));
			}
		}
	}

	private BlobStroke square(float left, float top) {
		APath path = new APath();
		path.addRect(left, top, left + 20, top + 20, android.graphics.Path.Direction.CW);
		return new BlobStroke(path, Color.BLUE);
	}

	@Test
	public void erasingAHoleInsideAShapeChangesIt() {
		BlobStroke shape = square(0, 0);
		APath eraser = new APath();
		eraser.addCircle(10, 10, 4, android.graphics.Path.Direction.CW);
		// The circle of radius 4 at (10, 10) lies wholly inside the 20×20 square, so subtract must
		// report a change even though the square's outline does not move. Afterwards the centre is
		// a hole, while (3, 3), about 9.9 from the centre, is still inside.
		assertTrue(shape.subtract(eraser.convertToArea(), eraser));
		assertFalse(shape.contains(10, 10));
		assertTrue(shape.contains(3, 3));
	}

	@Test
	public void transformedGroupMovesAllMembersAndLoadsAsGroup() throws Exception {
		DesignGroup group = new DesignGroup();
		group.objects.add(square(0, 0));
		group.objects.add(square(100, 50));
		Matrix move = new Matrix();
		// A move of (30, -10) takes the first square from 0..20 to 30..50 across and -10..10 down,
		// and the second from (100, 50) to (130, 40). The group's bounds are the union of the two.
		move.setTranslate(30, -10);
		group.transform(move);

		assertEquals(new RectF(30, -10, 50, 10), group.objects.get(0).getBounds());
		assertEquals(new RectF(130, 40, 150, 60), group.objects.get(1).getBounds());
		assertEquals(new RectF(30, -10, 150, 60), group.getBounds());

		DesignObject loaded = DesignObject.getObjectFromJSON(new JSONObject(group.getJSON().toString()));
		assertTrue(loaded instanceof DesignGroup);
		assertEquals(2, ((DesignGroup) loaded).objects.size());
		RectF bounds = loaded.getBounds();
		// After loading, the bounds are compared with a 0.01 tolerance rather than RectF equality,
		// allowing for float rounding.
		assertEquals(30, bounds.left, 0.01f);
		assertEquals(-10, bounds.top, 0.01f);
		assertEquals(150, bounds.right, 0.01f);
		assertEquals(60, bounds.bottom, 0.01f);
	}

	@Test
	public void gradientSvgNamesItsStopsAndSharesOneDefinition() {
		GradientPaintStyle style = new GradientPaintStyle(GradientPaintStyle.LINEAR);
		// The middle stop has alpha 0x80 = 128, which the SVG must give as stop-color without
		// alpha and stop-opacity 128/255 ≈ 0.502.
		style.setData(0, 0, 100, 0, new int[] { 0xFFFF0000, 0x8000FF00, 0xFF0000FF }, new float[] { 0, .25f, 1 }, Shader.TileMode.CLAMP);
		Map<String, SVGDef> defs = new HashMap<String, SVGDef>();

		String fill = style.toSVG(defs);
		// Definition ids are numbered from 1 within the defs map passed in.
		assertTrue(fill, fill.startsWith("fill:url(#gradient1)"));
		assertEquals(1, defs.size());
		String def = defs.values().iterator().next().text;
		assertTrue(def, def.startsWith("<linearGradient id=\"gradient1\""));
		assertTrue(def, def.contains("<stop offset=\"0\" stop-color=\"#ff0000\" stop-opacity=\"1\"/>"));
		assertTrue(def, def.contains("<stop offset=\"0.25\" stop-color=\"#00ff00\" stop-opacity=\"0.502\"/>"));
		assertTrue(def, def.contains("<stop offset=\"1\" stop-color=\"#0000ff\" stop-opacity=\"1\"/>"));

		// The same gradient again reuses the definition; a radial one adds its own.
		assertEquals(fill, style.copy().toSVG(defs));
		// Changing only the type must give a separate definition, gradient2, so the type counts in
		// deciding whether a definition can be reused.
		style.setType(GradientPaintStyle.RADIAL);
		assertTrue(style.toSVG(defs).startsWith("fill:url(#gradient2)"));
		assertEquals(2, defs.size());
	}

	/**
	 * Approximates the distance from p to the path by sampling each contour every 0.05 units, so
	 * the result can be up to 0.025 above the true distance, well inside the 0.1 tolerance used
	 * below.
	 */
	private float distanceTo(android.graphics.Path path, Point p) {
		PathMeasure measure = new PathMeasure(path, false);
		float best = Float.MAX_VALUE;
		float[] pos = new float[2];
		// do/while measures the first contour before nextContour moves on to the next.
		do {
			float length = measure.getLength();
			for(float d = 0; d <= length; d += 0.05f) {
				measure.getPosTan(d, pos, null);
				best = Math.min(best, (float) Math.hypot(pos[0] - p.x, pos[1] - p.y));
			}
		} while(measure.nextContour());
		return best;
	}

	@Test
	public void catmullRomSplinePassesThroughItsPoints() {
		List<Point> points = Arrays.asList(new Point(0, 0), new Point(40, 80), new Point(45, 82), new Point(150, -20), new Point(200, 0));
		// Every spline type 0 to 2 is tried open and closed. The points include (40, 80) and (45,
		// 82), only about 5.4 apart.
		for(int type = 0; type <= 2; type++) {
			for(boolean closed : new boolean[] { false, true }) {
				APath path = new CatmullRomSpline(type).getPath(points, closed, false);
				for(Point p : points)
					assertTrue("type " + type + " closed " + closed + " at " + p.x, distanceTo(path, p) < 0.1f);
			}
		}
	}
}
