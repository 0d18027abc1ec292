/*
 * Keeps one shared current shape in the static path field and builds it from built-in shapes,
 * regular polygons or SVG assets. Circles come from sampled points passed to smoothPath. Asset
 * shapes are parsed once, merged into one path, fitted by normalizePath and cached by filename.
 * init must run before any asset lookup because the asset manager is held statically.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.svg.SVGParseException;
import com.dalvetec.infinitestudio.image.svg.SVGParser;
import com.dalvetec.infinitestudio.image.svg.Stroke;
import com.dalvetec.infinitestudio.sketchbook.Layer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PathManager {
	/**
	 * Shape codes for constructAndSetPath; any other code leaves path as a new empty APath, as
	 * CREATE_NEW does.
	 */
	public static final int CREATE_NEW = 0;
	public static final int CIRCLE = 1;
	public static final int RECT = 2;
	
	public static final int CENTER = 0;
	public static final int TOP_LEFT = 1;

	/**
	 * Set only by init; getShapeFromAsset and listAssetFiles read it without a null check.
	 */
	private static AssetManager assetManager;

	public static float round = 0.5f;
	
	/**
	 * constructAndSetPath and the showAssets dialog replace this object, while
	 * constructAndSetPolygon writes into the existing one, so only the latter reaches code holding
	 * an older reference.
	 */
	public static APath path = new APath();
	
	/**
	 * Maps an asset filename to its normalized shape; callers only ever receive new paths set from
	 * these entries.
	 */
	private static ArrayMap<String, APath> pathCache = new ArrayMap<String, APath>();
	
	public static void init(Context context){
		assetManager = context.getAssets();
	}

	public static void constructAndSetPath(int shape) {
		path = new APath();
		switch (shape) {
		case CREATE_NEW:
			break;
		case CIRCLE:
			float radius = 100;
			APath circle = new APath();
			int points = 4;
			float div = (float) (2 * Math.PI / points);
			float angle = div / 2f;
			List<Point> circlePoints = new ArrayList<Point>();
			// Gives eight points on a radius-100 circle, 45 degrees apart: odd i gives pi/4,
			// 3pi/4, 5pi/4, 7pi/4 and even i gives pi/2, pi, 3pi/2, 2pi. Truncating to int makes
			// the first point (70, 70) rather than (70.7, 70.7).
			for (int i = 1; i < (points * 2) + 1; i++) {
				if((i % 2 ) != 0){
					double radians = (angle + (i / 2 * div));
					int x = (int) (radius * Math.cos(radians));
					int y = (int) (radius * Math.sin(radians));
					circlePoints.add(new Point(x, y));
				}else{
					double radians = (i / 2 * div);
					int x = (int) (radius * Math.cos(radians));
					int y = (int) (radius * Math.sin(radians));
					circlePoints.add(new Point(x, y));
				}
			}
			smoothPath(circlePoints, circle);
			PathManager.path.set(circle);
			break;
		case RECT:
			APath rect = new APath();
			rect.moveTo(-1, -1); 
			rect.lineTo(1, -1);
			rect.lineTo(1, 1); 
			rect.lineTo(-1, 1);
			rect.lineTo(-1, -1);
			rect.close();
			PathManager.path.set(rect);
			break;
		}
	}
	
	/**
	 * Uses each input point as a quadratic control point and ends each segment at the center Line
	 * gives for that point and the next, wrapping from the last point to the first.
	 */
	public static void smoothPath(List<Point> circlePoints, APath circle) {
		List<Point> curve = new ArrayList<Point>();
		int size = circlePoints.size();
		// With fewer than 3 points the target path is left unchanged.
		if(size < 3){ return; }
		
		Point start = circlePoints.get(0);
		Point end = circlePoints.get(size - 1);
		Point last = new Line(end, start).getCenter();
		curve.add(last);
		
		for (int i = 0; i < size; i++) {
			curve.add(circlePoints.get(i));
			if(i < size - 1){
				Point point = circlePoints.get(i);
				Point next = circlePoints.get(i + 1);
				curve.add(new Line(point, next).getCenter());
			}else{
				curve.add(last);
			}
		}
		APath smoothed = new APath();
		smoothed.moveTo(last.x, last.y);
		// curve holds the wrap center, then alternating point and center, so 8 points give 17
		// entries and pairs (1,2) through (15,16).
		for (int i = 1; i < curve.size(); i+=2) {
			Point left = curve.get(i);
			Point right = curve.get(i + 1);
			smoothed.quadTo(left.x, left.y, right.x, right.y);
		}
		smoothed.close();
		circle.set(smoothed);
	}

	/**
	 * ScaleToFit.CENTER scales uniformly so the larger side fits; if the result is narrower than
	 * tall, the path is enlarged so its width fills the box. Example: a 1-wide, 2-tall path into a
	 * 1 by 1 box gets rx 0.5, ry 1, prescale 2, ending 1 wide and 2 tall.
	 */
	public static void normalizePath(APath path, float left, float top, float right, float bottom) {
		RectF rect1 = new RectF();
		path.computeBounds(rect1, false);

		Matrix matrix = new Matrix();
		RectF rect2 = new RectF(left, top, right, bottom);
		matrix.setRectToRect(rect1, rect2, Matrix.ScaleToFit.CENTER);
		float rx = matrix.mapRadius(rect1.width());
		float ry = matrix.mapRadius(rect1.height());
		if(rx < ry){
			float scale = ry / rx;
			matrix.preScale(scale, scale, rect1.centerX(), rect1.centerY());
		}
		path.transform(matrix);
	}

	/**
	 * Puts vertices on a radius-2 circle from angle 0, then centers the bounding box on the
	 * origin. For 3 sides, vertices (2, 0) and (-1, ±1.73) have bounds center x 0.5, so all shift
	 * left by 0.5.
	 */
	public static void constructAndSetPolygon(int sides) {
		if (path == null)
			path = new APath();

		APath floatpath = new APath();
		float radius = 2;
		float angle = (float) (2 * Math.PI / sides);
		for (int i = 0; i < sides; i++) {
			float x = (float) (radius * Math.cos(angle * i));
			float y = (float) (radius * Math.sin(angle * i));
			if (i == 0) {
				floatpath.moveTo(x, y);
			} else {
				floatpath.lineTo(x, y);
			}
		}
		floatpath.close();

		RectF bounds = new RectF();
		floatpath.computeBounds(bounds, false);
		floatpath.offset(-bounds.centerX(), -bounds.centerY());
		path.set(floatpath);
	}

	/**
	 * All stroke paths from every layer are merged and fitted into x 0..1, y -0.5..0.5. A parse or
	 * read failure is only printed, so the empty path is still fitted and cached, and later calls
	 * return it without reading the asset again.
	 */
	public static PathRef getShapeFromAsset(String filename) {
		APath temp = new APath();
		APath path = pathCache.get(filename);
		if(path != null){
			temp.set(path);
			return new PathRef(filename, temp);
		}
		APath floatpath = new APath();
		try {
			List<Layer> layers = SVGParser.getSVGFromInputStream(assetManager.open(filename), false).layers;
			APath total = new APath();
			for (Layer layer : layers) {
				for (Stroke stroke : layer.getStrokes()) {
					APath addPath = APath.fromPathTracer(stroke.path);
					total.addPath(addPath);
				}
			}
			floatpath.set(total);
		} catch (SVGParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		normalizePath(floatpath, 0, -0.5f, 1, 0.5f);
		// The cache keeps its own copy, so changes to the returned floatpath do not reach it.
		APath p = new APath();
		p.set(floatpath);
		pathCache.put(filename, p);
		return new PathRef(filename, floatpath);
	}

	/** Loads the PNG asset with the given name, or null if it can't be read. */
	public static Bitmap loadHead(Context context, String string) {
		AssetManager assetManager = context.getAssets();
		InputStream ims;
		Bitmap imageBitmap = null;
		try {
			// The .png extension is appended to the given name.
			ims = assetManager.open(string + ".png");
			imageBitmap = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageBitmap;
	}

	public static void showAssets(Activity activity) {
		ArrayList<String> allFiles = new ArrayList<String>();

		String apath = "shapes/Military";
		listAssetFiles(apath, allFiles);

		final CharSequence[] items = new CharSequence[allFiles.size()];

		for (int i = 0; i < items.length; i++) {
			items[i] = allFiles.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select Brush");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item label is the full asset path built by listAssetFiles, so it also serves
				// as the cache key.
				path = getShapeFromAsset(items[item].toString()).path;
				normalizePath(path, 0, -0.5f, 1, 0.5f);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Adds only direct entries ending in .svg, prefixed with path and a slash so they open
	 * directly; returns false when the listing fails or is null, leaving list unchanged.
	 */
	private static boolean listAssetFiles(String path, List<String> list) {
		String currentPath = path;
		if (path.length() > 0) {
			currentPath = path + "/";
		}
		String[] files;
		try {
			files = assetManager.list(path);
			if (files == null)
				return false;
		} catch (IOException e) {
			return false;
		}
		for (String file : files)
			if (file.endsWith(".svg")){
				list.add(currentPath + file);
			}
		return true;
	}
	
	public static final String CIRCLE_NAME = "CIRCLE";
	public static final String RECT_NAME = "RECTANGLE";
	public static final String ROUND_RECT_NAME = "ROUNDED RECTANGLE";
	public static final String LINE_NAME = "LINE";
	public static final String POLY_NAME = "POLYGON";
	
	public static final String PREF_ROUND = "PREF_ROUND";
	public static final String PREF_PATH_TYPE = "PREF_PATH_TYPE";
	
}
