/*
 * Records a freehand lasso outline as a list of points plus a matching path, both in the
 * coordinates that Camera.getMatrix maps to the screen. A press near the last point continues the
 * outline, and a press elsewhere pans the view by passing screen coordinates to Hand. Releasing
 * with the outline's end back near its start clears it. draw strokes the dashed outline in screen
 * space and marks its start and end with touch circles, and destroy empties it.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import com.dalvetec.infinitestudio.color.PaintTracer;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class SelectionLassoTool {

	private static List<Point> points = new ArrayList<>();

	private static PathTracer path = new PathTracer();
	private static PaintTracer cursor = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
	/**
	 * down hides the end ring while a finger is pressed; moving marks a press that pans instead of
	 * drawing.
	 */
	private static boolean down, moving;

	public static void init() {
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(0xFF444444);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1f, 1, 1, 0xFFcccccc);
		PathEffect pe = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
		cursor.setPathEffect(pe);
	}

	/**
	 * Offset from the finger to the last point, added to every new point so a continued stroke
	 * joins the outline exactly instead of jumping to the finger.
	 */
	private static float dx, dy;

	public static void onDown(float x, float y) {
		down = true;
		moving = false;

		if(points.isEmpty()) {
			dx = 0;
			dy = 0;
			points.add(new Point(x, y));
			path.moveTo(x, y);
		} else {
			Point lastPoint = points.get(points.size() - 1);

			float d = UsefulMethods.dist(x, y, lastPoint.x, lastPoint.y);
			// The touch radius is divided by the zoom before comparing it with distances in these
			// coordinates.
			if(d < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
				dx = lastPoint.x - x;
				dy = lastPoint.y - y;
			} else {
				moving = true;
				Point p = new Point(x, y);
				p.transform(Camera.getMatrix());
				Hand.onDown(p.x, p.y);
			}
		}
	}

	public static void onMove(float x, float y) {
		if(moving) {
			Point p = new Point(x, y);
			p.transform(Camera.getMatrix());
			Hand.onMove(p.x, p.y);
		} else {
			points.add(new Point(x + dx, y + dy));
			path.lineTo(x + dx, y + dy);
		}
	}

	public static void onUp() {
		down = false;

		if(moving) Hand.onUp();
		else if(!points.isEmpty()) {
			Point firstPoint = points.get(0);
			Point lastPoint = points.get(points.size() - 1);

			// A single tap adds one point and ends on that same spot, so it also clears the
			// outline.
			if(UsefulMethods.dist(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
				points.clear();
				path.rewind();
			}
		}
	}

	public static void draw(Canvas canvas) {
		// A copy is transformed so the stored path stays in its own coordinates.
		PathTracer cameraPath = new PathTracer();
		cameraPath.set(path);
		cameraPath.transform(Camera.getMatrix());

		canvas.drawPath(cameraPath, cursor);

		if(!points.isEmpty()) {
			Point firstPoint = points.get(0);
			Point lastPoint = points.get(points.size() - 1);

			Point p1 = new Point(firstPoint.x, firstPoint.y);
			Point p2 = new Point(lastPoint.x, lastPoint.y);

			p1.transform(Camera.getMatrix());
			p2.transform(Camera.getMatrix());
			canvas.drawCircle(p1.x, p1.y, 5, GuideLines.paint);
			canvas.drawCircle(p1.x, p1.y, GuideLines.TOUCH_SIZE, GuideLines.paint);

			// The ring at the end marks where a new press will continue the outline and is shown
			// only between strokes.
			if(!down) canvas.drawCircle(p2.x, p2.y, GuideLines.TOUCH_SIZE, GuideLines.paint);
			canvas.drawCircle(p2.x, p2.y, 5, GuideLines.paint);

		}

	}

	public static void destroy() {
		points.clear();
		path.rewind();
	}
}
