/*
 * Keeps the drawing guides in static state: reference paths drawn with a shared paint, one active
 * Guide chosen by a type code, touch snapping toward points sampled along those paths, and guide
 * settings saved as JSON. init must run before anything else, because it sizes the paints from
 * display metrics, builds one instance per guide kind and then loads saved settings into them.
 * Touch handlers first offer each event to the active guide; onDown and onMove then snap only when
 * the guide did not take the event. Snapping reads snapMap, so buildSnapMap has to run again after
 * paths change.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.TypedValue;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;
import com.dalvetec.infinitestudio.sketchbook.guides.CurvilinearPerspectiveGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.EllipticalGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.FocalGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.Guide;
import com.dalvetec.infinitestudio.sketchbook.guides.IsometricGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.LinearGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.OnePointPerspectiveGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.PenGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.ThreePointPerspectiveGuide;
import com.dalvetec.infinitestudio.sketchbook.guides.TwoPointPerspectiveGuide;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuideLines {

	/**
	 * Keys for guide entries in the JSON object that getJSON builds and load reads.
	 */
	public static final String JSON_FOCAL_GUIDE = "focal-guide";
	public static final String JSON_LINEAR_GUIDE = "linear-guide";
	public static final String JSON_ELLIPTICAL_GUIDE = "elliptical-guide";
	public static final String JSON_QUICK_CURVE_GUIDE = "quick curve-guide";
	public static final String JSON_ONE_POINT_PERSPECTIVE_GUIDE = "1 point perspective-guide";
	public static final String JSON_TWO_POINT_PERSPECTIVE_GUIDE = "2 point perspective-guide";
	public static final String JSON_THREE_POINT_PERSPECTIVE_GUIDE = "3 point perspective-guide";
	public static final String JSON_CURVILINEAR_PERSPECTIVE_GUIDE = "curvilinear perspective-guide";

	/**
	 * Type codes read by setGuide and isPerspectiveGuide; TYPE_NONE clears the active guide, and
	 * codes 5 through 9 count as perspective guides.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_LINEAR = 1;
	public static final int TYPE_ELLIPTICAL = 2;
	public static final int TYPE_FOCAL = 3;
	public static final int TYPE_QUICK_CURVE = 4;
	public static final int TYPE_ONE_POINT_PERSPECTIVE = 5;
	public static final int TYPE_TWO_POINT_PERSPECTIVE = 6;
	public static final int TYPE_THREE_POINT_PERSPECTIVE = 7;
	public static final int TYPE_CURVILINEAR_PERSPECTIVE = 8;
	public static final int TYPE_ISOMETRIC_PERSPECTIVE = 9;

	public static boolean snap = true;

	/**
	 * Active guide, or null when none is selected; draw, transform, snap and the touch handlers
	 * all check for null before using it.
	 */
	public static Guide guide;
	public static int type;
	/**
	 * Overwritten in init with 20dp converted to pixels.
	 */
	public static float TOUCH_SIZE = 40;
	/**
	 * Half-width of the square searched around a point when snapping, and also the distance limit
	 * for a match.
	 */
	public static int RANGE = 50;
	public static int SNAP_DISTANCE = 50;

	/**
	 * init creates these instances, and setGuide reuses them, so their settings survive switching
	 * types; getJSON and load also work on these.
	 */
	public static FocalGuide focalGuide;
	public static LinearGuide linearGuide;
	public static EllipticalGuide ellipticalGuide;
	public static PenGuide quickCurveGuide;
	public static OnePointPerspectiveGuide onePointPerspectiveGuide;
    public static TwoPointPerspectiveGuide twoPointPerspectiveGuide;
	public static ThreePointPerspectiveGuide threePointPerspectiveGuide;
	public static CurvilinearPerspectiveGuide curvilinearPerspectiveGuide;

	/**
	 * Reference paths drawn by draw and sampled by buildSnapMap; null entries are skipped in both
	 * places.
	 */
	public static List<Path> paths = new ArrayList<>();

	/**
	 * Points sampled every 5 length units along paths by buildSnapMap.
	 */
	private static List<Point> snapMap = new ArrayList<>();
	/**
	 * Read by snapToCurrentMap, which ignores its last 10 entries.
	 */
	private static List<Point> currentMap = new ArrayList<>();

	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static Paint snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * setGravity replaces interp, while snap and snapToCurrentMap use gravitator for the pull
	 * toward a snap point.
	 */
	public static Interpolator interp = new AccelInterpolator(0.2f);
	public static Interpolator gravitator = new AccelInterpolator(0.5f);

	boolean showGrid = false;

	/**
	 * Needs Main.res to be ready. Errors from load are printed rather than thrown, so a bad file
	 * leaves the guides at their defaults.
	 */
	public static void init() {
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				Main.res.getDisplayMetrics());
		TOUCH_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				Main.res.getDisplayMetrics());

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setAlpha(100);

        // Shadow is a copy of the main stroke, drawn 1.5 times wider, in a darker colour and more
        // opaque.
        shadowPaint.set(paint);
        shadowPaint.setColor(Colors.DARK);
        shadowPaint.setStrokeWidth(strokeWidth * 1.5f);
        shadowPaint.setAlpha(200);

		fill.setStyle(Paint.Style.FILL);
		fill.setColor(paint.getColor());

		clear();

		// snapPaint copies paint after paint is configured, then adds a dash pattern.
		snapPaint.set(paint);
		DashPathEffect e = new DashPathEffect(new float[] { 5, 10, 5, 10 }, 0);
		snapPaint.setPathEffect(e);

		linearGuide = new LinearGuide();
		ellipticalGuide = new EllipticalGuide();
		focalGuide = new FocalGuide();
		quickCurveGuide = new PenGuide();
		onePointPerspectiveGuide = new OnePointPerspectiveGuide();
        twoPointPerspectiveGuide = new TwoPointPerspectiveGuide();
		threePointPerspectiveGuide = new ThreePointPerspectiveGuide();
		curvilinearPerspectiveGuide = new CurvilinearPerspectiveGuide();

		try {
			load();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Synchronized with clear and the snap methods, so the guide cannot change in the middle of a
	 * draw. fill takes the current paint colour on every draw.
	 */
	public synchronized static void draw(Canvas canvas) {
		fill.setColor(paint.getColor());

		for(Path path : paths) {
			if(path != null) {
				canvas.drawPath(path, paint);
			}
		}

		if(guide != null) guide.draw(canvas);
	}

	public static void transform(Matrix matrix) {
		if(guide != null) guide.transform(matrix);
	}

	public synchronized static void clear() {
		guide = null;
	}

	/**
	 * Returns the closest snapMap point inside the square around p, or null if none lies there.
	 * Because of the snap == null test, the first point found is accepted even at a corner of the
	 * square: with RANGE 50, an offset of (40, 40) is about 56.6 away and can still be returned.
	 * The returned point is the list's own object.
	 */
	public static Point getSnap(Point p) {
		RectF area = new RectF(p.x - RANGE, p.y - RANGE, p.x + RANGE, p.y + RANGE);
		float closest = RANGE;
		Point snap = null;
		for(Point x : snapMap) {
			if(area.contains(x.x, x.y)) {
				float distance = UsefulMethods.dist(p.x, p.y, x.x, x.y);
				if(distance < closest || snap == null) {
					closest = distance;
					snap = x;
				}
			}
		}
		return snap;
	}

	/**
	 * Moves p in place. Because the test is a strict less-than against RANGE, only points closer
	 * than RANGE count, so the search is really a circle inside the square.
	 */
	public synchronized static void snap(Point p) {
		Point snap = null;

		RectF area = new RectF(p.x - RANGE, p.y - RANGE, p.x + RANGE, p.y + RANGE);

		float closest = RANGE;



		for(Point x : snapMap) {
			if(area.contains(x.x, x.y)) {
				float distance = UsefulMethods.dist(p.x, p.y, x.x, x.y);
				if(distance < closest) {
					closest = distance;
					snap = x;
				}
			}
		}

		if(snap != null) {
			// Sets the direction of the pull from p toward the chosen point; gravitator works out
			// how far to move from the distance and the range left over.
			Line idealLine = new Line(p.x, p.y, snap.x, snap.y);
			float length = idealLine.getLength();
			float angle = idealLine.getAngle();
			float newLength = gravitator.interpolate(length, RANGE - length, RANGE);
			p.x = (float) (p.x + newLength * Math.cos(angle));
			p.y = (float) (p.y + newLength * Math.sin(angle));
		}

		// The guide constrains the point last, after the pull toward a path point.
		if(guide != null) {
			guide.snap(p);
		}
	}

	/**
	 * Same pull as snap, but over currentMap and without applying the guide. When the map holds 10
	 * or fewer points, the loop does not run and p is left unchanged.
	 */
	public synchronized static void snapToCurrentMap(Point p) {
		Point snap = null;

		RectF area = new RectF(p.x - RANGE, p.y - RANGE, p.x + RANGE, p.y + RANGE);

		float closest = RANGE;

		for(int i = 0; i < currentMap.size() - 10; i++) {
			Point x = currentMap.get(i);
			if(area.contains(x.x, x.y)) {
				float distance = UsefulMethods.dist(p.x, p.y, x.x, x.y);
				if(distance < closest) {
					closest = distance;
					snap = x;
				}
			}
		}

		if(snap != null) {
			Line idealLine = new Line(p.x, p.y, snap.x, snap.y);
			float length = idealLine.getLength();
			float angle = idealLine.getAngle();
			float newLength = gravitator.interpolate(length, RANGE - length, RANGE);
			p.x = (float) (p.x + newLength * Math.cos(angle));
			p.y = (float) (p.y + newLength * Math.sin(angle));
		}
	}

	/**
	 * Set only in onDown, when the guide did not take the touch; onMove snaps only while it is
	 * true.
	 */
	public static boolean forceSnap = false;


	/**
	 * A guide returns true from onDown when it handles the touch itself. In that case there is no
	 * snapping, and forceSnap stays false for the rest of the stroke.
	 */
	public static void onDown(float x, float y) {
		forceSnap = false;
		boolean snap = true;

		if(guide != null) {
			snap = !guide.onDown(x, y);
		}

		if(snap) {
			Point p = new Point(x, y);
			snap(p);
			forceSnap = true;
		}
	}


	public static void onMove(float x, float y) {
		boolean snap = true;

		if(guide != null) {
			snap = !guide.onMove(x, y);
		}

		if(snap && forceSnap) {
			Point p = new Point(x, y);
			snap(p);
		}
	}

	/**
	 * value is a percentage. For example, 20 gives 0.2 and AccelInterpolator(3), 50 gives exactly
	 * 0.5 and a linear interpolator, and 80 gives DecelInterpolator(3).
	 */
	public static void setGravity(int value) {
		float newValue = (float) value / 100f;
		if(newValue < 0.5f) {
			interp = new AccelInterpolator(10f * (0.5f - newValue));
		} else if(newValue == 0.5f) {
			interp = new LinearInterpolator();
		} else {
			interp = new DecelInterpolator(10f * (newValue - 0.5f));
		}
	}

	public static void onUp(Canvas canvas) {
		if(guide != null) {
			if(guide.onUp()) return;
		}
	}

	/**
	 * Samples at whole-number distances 0, 5, 10 and so on while below the path length, so a path
	 * 12 long gives three points. Only the first contour of each path is measured, because
	 * nextContour is never called.
	 */
	public static void buildSnapMap() {
		snapMap.clear();
		for(Path p : paths) {
			if(p != null) {
				PathMeasure pm = new PathMeasure(p, false);
				float length = pm.getLength();
				float[] aCoordinates = new float[2];
				for (int i = 0; i < length; i += 5) {
					pm.getPosTan(i, aCoordinates, null);
					snapMap.add(new Point(aCoordinates[0], aCoordinates[1]));
				}
			}
		}
	}

	/**
	 * An unknown type leaves the current guide as it was. The isometric and quick curve choices
	 * build a new instance each time, so their state is not kept between selections and is not
	 * part of getJSON.
	 */
	public static void setGuide() {
		switch(type) {
			case TYPE_NONE:
				guide = null;
				break;
			case TYPE_FOCAL:
				guide = focalGuide;
				break;
			case TYPE_LINEAR:
				guide = linearGuide;
				break;
			case TYPE_ELLIPTICAL:
				guide = ellipticalGuide;
				break;
			case TYPE_ONE_POINT_PERSPECTIVE:
				guide = onePointPerspectiveGuide;
				break;
			case TYPE_TWO_POINT_PERSPECTIVE:
				guide = twoPointPerspectiveGuide;
				break;
			case TYPE_THREE_POINT_PERSPECTIVE:
				guide = threePointPerspectiveGuide;
				break;
			case TYPE_CURVILINEAR_PERSPECTIVE:
				guide = curvilinearPerspectiveGuide;
				break;
			case TYPE_ISOMETRIC_PERSPECTIVE:
				guide = new IsometricGuide();
				break;
			case TYPE_QUICK_CURVE:
				guide = new PenGuide();
				break;
		}
	}

	/**
	 * Storing the type and reselecting the guide together keeps type and guide consistent.
	 */
	public static void setType(int i) {
		type = i;
		setGuide();
	}

	/**
	 * Writes getJSON's output to guides.json in the temp project folder and closes the writer even
	 * on failure; exceptions reach the caller.
	 */
	public static void save() throws JSONException, IOException {
		JSONObject data = getJSON();

		OutputStreamWriter outputStreamWriter = null;
		try {
			FileOutputStream fos = FileManager.getFileOutputStream(FileManager.getTempProjectPath(), "guides.json");
			outputStreamWriter = new OutputStreamWriter(fos);
			outputStreamWriter.write(data.toString());
		} finally {
			if(outputStreamWriter != null) outputStreamWriter.close();
		}
	}

	/**
	 * Guides that are still null, for example before init, are left out.
	 */
	public static JSONObject getJSON() throws JSONException {
		JSONObject data = new JSONObject();

		if(linearGuide != null) data.put(JSON_LINEAR_GUIDE, linearGuide.getJSON());
		if(ellipticalGuide != null) data.put(JSON_ELLIPTICAL_GUIDE, ellipticalGuide.getJSON());
		if(focalGuide != null) data.put(JSON_FOCAL_GUIDE, focalGuide.getJSON());
		if(onePointPerspectiveGuide != null) data.put(JSON_ONE_POINT_PERSPECTIVE_GUIDE, onePointPerspectiveGuide.getJSON());
		if(twoPointPerspectiveGuide != null) data.put(JSON_TWO_POINT_PERSPECTIVE_GUIDE, twoPointPerspectiveGuide.getJSON());
		if(threePointPerspectiveGuide != null) data.put(JSON_THREE_POINT_PERSPECTIVE_GUIDE, threePointPerspectiveGuide.getJSON());
		if(curvilinearPerspectiveGuide != null) data.put(JSON_CURVILINEAR_PERSPECTIVE_GUIDE, curvilinearPerspectiveGuide.getJSON());

		return data;
	}

	/**
	 * Returns quietly when there is no file, either because getFile returns null or because it
	 * throws FileNotFoundException. Lines are joined without newlines, which JSON parsing does not
	 * need.
	 */
	public static void load() throws IOException, JSONException {
		BufferedReader reader = null;
		try {
			FileInputStream inputStream = FileManager.getFile(FileManager.getTempProjectPath(), "guides.json");
			if(inputStream == null) return;
			reader = new BufferedReader(new InputStreamReader(inputStream));
			// Read the whole file into one string
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}

			String json = sb.toString();

			JSONObject data = (JSONObject) new JSONTokener(json).nextValue();

			// getJSONObject throws when a key is missing, so the guides before the missing key are
			// loaded and the ones after it keep their old settings.
			linearGuide.load(data.getJSONObject(JSON_LINEAR_GUIDE));
			ellipticalGuide.load(data.getJSONObject(JSON_ELLIPTICAL_GUIDE));
			focalGuide.load(data.getJSONObject(JSON_FOCAL_GUIDE));
			onePointPerspectiveGuide.load(data.getJSONObject(JSON_ONE_POINT_PERSPECTIVE_GUIDE));
			twoPointPerspectiveGuide.load(data.getJSONObject(JSON_TWO_POINT_PERSPECTIVE_GUIDE));
			threePointPerspectiveGuide.load(data.getJSONObject(JSON_THREE_POINT_PERSPECTIVE_GUIDE));
			curvilinearPerspectiveGuide.load(data.getJSONObject(JSON_CURVILINEAR_PERSPECTIVE_GUIDE));

		} catch (FileNotFoundException e) {
			// No saved guides yet
		} finally {
			if(reader != null) reader.close();
		}
	}

	/**
	 * True for the one-, two- and three-point, curvilinear and isometric types.
	 */
	public static boolean isPerspectiveGuide() {
		return (type == TYPE_ONE_POINT_PERSPECTIVE ||
				type == TYPE_TWO_POINT_PERSPECTIVE ||
				type == TYPE_THREE_POINT_PERSPECTIVE ||
				type == TYPE_CURVILINEAR_PERSPECTIVE ||
				type == TYPE_ISOMETRIC_PERSPECTIVE);
	}

	public static float applyPerspectiveFactor(float y, float maxY, float minY) {
		return 1;
	}
}
