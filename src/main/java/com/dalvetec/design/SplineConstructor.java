package com.dalvetec.design;

import android.graphics.Matrix;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.splines.CatmullRomSpline;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects touch samples and gives a smooth open path through them. getPath(true) is a centripetal
 * Catmull-Rom spline through every sample; getPath(false) is the cheaper form used while drawing,
 * quadratic curves through the midpoints between samples. Type -1.
 */
public class SplineConstructor extends Constructor {

	public static final int TYPE = -1;

	private List<Point> points = new ArrayList<Point>();

	public SplineConstructor() {
	}

	public void reset() {
		points.clear();
	}

	public void add(Point point) {
		points.add(point);
	}

	/**
	 * The last sample, or null with none.
	 */
	public Point getTail() {
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	@Override
	public void onShowPressed(float x, float y) {
	}

	@Override
	public void onDown(float x, float y) {
		reset();
		add(new Point(x, y));
	}

	@Override
	public void onMove(float x, float y) {
		add(new Point(x, y));
	}

	@Override
	public void onUp() {
	}

	@Override
	public APath getPath(boolean smooth) {
		if(smooth)
			return new CatmullRomSpline(CatmullRomSpline.CENTRIPETAL).getPath(points, false, false);
		APath path = new APath();
		int n = points.size();
		if(n == 0)
			return path;
		Point p0 = points.get(0);
		path.moveTo(p0.x, p0.y);
		if(n < 3) {
			for(int i = 1; i < n; i++)
				path.lineTo(points.get(i).x, points.get(i).y);
			return path;
		}
		for(int i = 1; i < n - 1; i++) {
			Point p = points.get(i), next = points.get(i + 1);
			path.quadTo(p.x, p.y, (p.x + next.x) / 2f, (p.y + next.y) / 2f);
		}
		Point last = points.get(n - 1);
		path.lineTo(last.x, last.y);
		return path;
	}

	@Override
	public List<Point> getControlPoints() {
		return points;
	}

	@Override
	public Constructor copy() {
		SplineConstructor c = new SplineConstructor();
		for(Point p : points)
			c.points.add(p.copy());
		return c;
	}

	@Override
	public boolean isRigid() {
		return false;
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public void transform(Matrix matrix) {
		for(Point p : points)
			p.transform(matrix);
	}

	@Override
	protected void populateJSON(JSONObject holder) throws JSONException {
		JSONArray array = new JSONArray();
		for(Point p : points) {
			array.put(p.x);
			array.put(p.y);
		}
		holder.put(JSON_DATA, array);
	}

	@Override
	protected void loadJSON(JSONObject holder) throws JSONException {
		points.clear();
		JSONArray array = holder.getJSONArray(JSON_DATA);
		for(int i = 0; i + 1 < array.length(); i += 2)
			points.add(new Point((float) array.getDouble(i), (float) array.getDouble(i + 1)));
	}
}
