/*
 * Bends template paths along a stroke. Each template's x coordinate, taken as a fraction of the
 * stroke length, picks a point on the stroke, and its y coordinate, scaled by size and the
 * WidthProfile, pushes that point along the stroke's normal. setPathRef must run first to build
 * the PathMeasure list that getPath samples. getPath then either draws the warped samples as
 * closed polylines or collects them per template for the shared PathSimplifier.
 */
package com.dalvetec.design.pathstyles;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.view.ViewGroup;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathRef;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.ui.BrushPreviewView;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpPathStyle extends PathStyle {

	/**
	 * Default detail, and the divisor applied to both sampling figures when getPath is asked for a
	 * segment.
	 */
	public static final float DETAIL = 4;
	public static final float END_DETAIL = 4;

	private List<PathMeasure> pathMeasures = new ArrayList<PathMeasure>();
	private List<Integer> directions = new ArrayList<Integer>();
	private float detail = DETAIL;
	private float cornerCorrection = 180 / 2;
	private PathSimplifier pathSimplifier = new PathSimplifier();

	private boolean grow = false;

	@Override
	public void setPathRef(PathRef pathRef) {
		super.setPathRef(pathRef);
         List<APath> paths = pathRef.path.getPaths();
		pathMeasures.clear();
		directions.clear();
		for (APath pp : paths) {
			// Each subpath is measured as closed, and zero-length ones are left out so they are
			// never sampled.
			PathMeasure pathMeasure = new PathMeasure(pp, true);
			if (pathMeasure.getLength() > 0) {
				pathMeasures.add(pathMeasure);
			}
		}
	}

	@Override
	public APath getPath(Constructor constructor, WidthProfile widthProfile, boolean segment) {
		APath path = new APath();
		PathMeasure pathMeasure = new PathMeasure(constructor.getPath(true), false);
		float length = pathMeasure.getLength();

		float abstep = 0;
		if (length > 0) {
			abstep = 1000 / length;
		}
		// len is size * 4 / 100 but at least 1, so size 100 gives len 4 and len2 16.
		float len = size * DETAIL;
		len /= 100;
		if (len < 1) {
			len = 1;
		}
		float detail2 = detail * len;
		float len2 = len * DETAIL;
		if (segment) {
			detail2 /= END_DETAIL;
			len2 /= END_DETAIL;
		}
		if (abstep < detail2) {
			abstep = detail2;
		}
		// abstep is divided out and multiplied back, so step comes to length / len2; a 320-unit
		// stroke at size 100 gives 20.
		float step = length / abstep * (abstep / len2);
		// the sampling distance is shared by all source paths
		float step2 = 0;
		// step2 is the spacing on the templates, set so the longest one gets step samples; shorter
		// templates use the same spacing.
		for (PathMeasure pathMeasure2 : pathMeasures) {
			step2 = Math.max(step2, pathMeasure2.getLength() / step);
		}
		List<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
		float[] pos = new float[2];
		float[] tan = new float[2];
		for (PathMeasure pathMeasure2 : pathMeasures) {
			float length2 = pathMeasure2.getLength();
			// Templates shorter than three spacings are skipped.
			if (step2 * 3 > length2) {
				continue;
			}
			ArrayList<Point> points = null;
			if (segment && simplify > 0) {
				points = new ArrayList<Point>();
			}
			boolean start = true, draw = false;
			for (float k = 0; k <= length2; k += step2) {
				pathMeasure2.getPosTan(k, pos, null);
				// PathMeasure pins the distance x2 to the stroke's length, so template x values
				// outside 0..1 stick to the stroke's ends.
				float x2 = pos[0] * length;
				float lower = widthProfile.getWidth(x2 / length) * 10;
				float y2 = pos[1];
				y2 = y2 * lower;
				// With grow, the offset scales with stroke length divided by size instead of with
				// size.
				if (grow) {
					y2 = y2 * (length / size);
				}
				else {
					y2 = y2 * size;
				}
				pathMeasure.getPosTan(x2, pos, tan);
				float x = pos[0];
				float y = pos[1];
				float x3 = tan[0];
				float y3 = tan[1];
				float angle = (float) Math.atan2(y3, x3);
				float x4 = (float) (x + (y2 * Math.cos(angle + Math.PI / 2)));
				float y4 = (float) (y + (y2 * Math.sin(angle + Math.PI / 2)));
				if (segment && simplify > 0) {
					points.add(new Point(x4, y4));
				}
				else {
					// The first sample of each template starts a new subpath, which is closed only
					// if a line was drawn.
					if (start) {
						path.moveTo(x4, y4);
					}
					else {
						path.lineTo(x4, y4);
						draw = true;
					}
				}
				start = false;
			}
			if (segment && simplify > 0) {
				segments.add(points);
			}
			else if (draw) {
				path.close();
			}
		}
		// Any directly drawn content is discarded, and the path is rebuilt from each template's
		// simplified, closed subpath.
		if (segment && simplify > 0) {
			path.reset();
			for (ArrayList<Point> points : segments) {
				APath segmentPath = new APath();
				pathSimplifier.simplify(segmentPath, points, simplify);
				if (!segmentPath.isEmpty()) {
					segmentPath.close();
				}
				path.addPath(segmentPath);
			}
		}
		if (!path.isEmpty()) {
			path.close();
		}
		return path;
	}

	@Override
	public PathStyle copy() {
		WarpPathStyle style = new WarpPathStyle();
		// setPathRef rebuilds the copy's measures from the same PathRef.
		style.setPathRef(pathRef);
		style.size = size;
		style.detail = detail;
		style.simplify = simplify;
		return style;
	}

	@Override
	public void transform(Matrix t) {
		size = t.mapRadius(size);
		// detail is scaled like size, so the sampling density follows the transform.
		detail = t.mapRadius(detail);
	}

	@Override
	protected void populateJSON(JSONObject j) throws JSONException {
		// Only size and detail are saved here.
		j.put("size", size);
		j.put("detail", detail);
	}

	@Override
	protected void loadJSON(JSONObject j) throws JSONException {
		size = (float) j.getDouble("size");
		detail = (float) j.getDouble("detail");
	}

	@Override
	public void addBrushSettings(final Activity activity, final BrushPreviewView preview, ViewGroup def, ViewGroup va) {

	}

	@Override
	protected int getType() {
		// Type tag 1, against 0 for TaperedPathStyle.
		return 1;
	}

}
