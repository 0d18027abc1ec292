/*
 * Keeps a straight ruler between two endpoints in canvas coordinates, and touches can place it,
 * drag one endpoint, or slide a stroke along it. In placement mode (set), a touch down fixes p1
 * and the drag moves p2. Otherwise onDown hit-tests the endpoints. On a miss it turns on snapping
 * and records the touch's offset from the line, and snap() adds that offset back to each point so
 * the stroke runs parallel to the guide.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class LinearGuide extends Guide {

	/**
	 * Each LinearGuide instance keeps its own endpoints, set by its constructor or by load().
	 */
	Point p1;
	Point p2;

	/**
	 * Offset of the first touch from the guide, written by setStartDistance and added in snap().
	 * For a vertical or horizontal guide only the axis that matters is written.
	 */
	private float startDistanceX;
	private float startDistanceY;

	public LinearGuide() {
		// Starts as a horizontal segment across the middle half of the screen, e.g. a 1080x1920
		// screen gives (270,960) to (810,960).
		p1 = new Point(Camera.screen_w / 4, Camera.screen_h / 2);
		p2 = new Point(3 * Camera.screen_w / 4, Camera.screen_h / 2);
	}

	@Override
	public boolean onDown(float x, float y) {
		adjust = null;
		// In placement mode the first touch becomes p1, and onMove then drags p2 away from it.
		if(set) {
			p1.x = x;
			p1.y = y;
			setting = true;
			return true;
		}
		// The hit radius is divided by zoom so it stays the same size on screen. p1 is tested
		// first, so it wins when both endpoints are in range.
		if(UsefulMethods.dist(x, y, p1.x, p1.y) < GuideLines.TOUCH_SIZE / Camera.getZoom()) {
			adjust = p1;
		} else if(UsefulMethods.dist(x, y, p2.x, p2.y) < GuideLines.TOUCH_SIZE/ Camera.getZoom()) {
			adjust = p2;
		}
		if(adjust == null) {
			snapping = true;
		}
		// Recorded on every touch outside placement mode, so each snapped stroke keeps its own
		// distance from the guide.
		setStartDistance(new Point(x, y));
		return adjust != null;
	}

	@Override
	public boolean onMove(float x, float y) {
		if(set) {
			p2.x = x;
			p2.y = y;
			return true;
		}
		if(adjust != null) {
			adjust.x = x;
			adjust.y = y;
			return true;
		}
		return false;
	}

	@Override
	public boolean onUp() {
		snapping = false;
		set = false;
		setting = false;
		if(adjust != null) {
			adjust = null;
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		// Hidden while placement waits for its first touch, and during a snapped stroke.
		if(set && !setting) return;
		if(snapping) return;
		// getA/getB return copies, so moving them into screen space leaves the stored endpoints
		// unchanged.
		Point a = getA();
		Point b = getB();
		a.transform(Camera.getMatrix());
		b.transform(Camera.getMatrix());
		canvas.drawLine(a.x, a.y, b.x, b.y, GuideLines.shadowPaint);
		canvas.drawLine(a.x, a.y, b.x, b.y, GuideLines.paint);
		drawControl(canvas, null, a.x, a.y, 0, adjust == p1);
		drawControl(canvas, null, b.x, b.y, 0, adjust == p2);
	}

	@Override
	public boolean snap(Point point) {
		if(snapping) {
			// Vertical guide: x becomes p1.x + startDistanceX. With the guide at x=100 and a touch
			// down at x=130, every later point stays at x=130.
			if(p1.x == p2.x) {
				float dx = (p1.x - point.x);
				point.x = point.x + dx + startDistanceX;
			} else if(p1.y == p2.y) {
				float dy = (p1.y - point.y);
				point.y = point.y + dy + startDistanceY;
			} else {
				// General case: drop a perpendicular from the point to the guide, move the point
				// to its foot, then add the start offset back.
				Line line = new Line(p1, p2);
				closestPoint(line, point);
				float angle = (float)(line.getAngle() + Math.PI / 2);
				float x2 = (float)(point.x + Math.cos(angle) * 1000000);
				float y2 = (float)(point.y + Math.sin(angle) * 1000000);
				Line temp = new Line(point.x, point.y, x2, y2);
				Point result = line.intersectsAt(temp);
				float dx = result.x - point.x + startDistanceX;
				float dy = result.y - point.y + startDistanceY;
				if(result != null) {
					point.x += dx;
					point.y += dy;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Gets the perpendicular distance by Pythagoras: the squared length of c minus l1.start, less
	 * the squared projection of that vector onto the segment. For line (0,0)-(10,0) and c=(3,4):
	 * 25 - 30²/100 = 16, which gives 4.
	 */
	public static float closestPoint(Line l1, Point c)
	{
		float ox1 = l1.x1;
		float oy1 = l1.y1;
		float ox2 = l1.x2;
		float oy2 = l1.y2;
		float x3 = c.x;
		float y3 = c.y;
		float px = ox2-ox1;
		float py = oy2-oy1;
		float dx = x3 - ox1;
		float dy = y3 - oy1;
		float distSq = (float)(Math.pow(dx, 2) + Math.pow(dy, 2));
		float som = (float)(Math.pow(px, 2) + Math.pow(py, 2));
		// distance from the point to the infinite line through l1
		float dist = (float)Math.sqrt(distSq - Math.pow(px * dx + py * dy, 2) / som);
		return dist;
	}

	/**
	 * Stores the touch minus its foot on the guide, following the same three cases as snap(),
	 * which adds the value back.
	 */
	public void setStartDistance(Point p) {
		if(p1.x == p2.x) {
			float dx = (p1.x - p.x);
			startDistanceX = -dx;
		} else if(p1.y == p2.y) {
			float dy = (p1.y - p.y);
			startDistanceY = -dy;
		} else {
			Line line = new Line(p1, p2);
			closestPoint(line, p);
			float angle = (float)(line.getAngle() + Math.PI / 2);
			float x2 = (float)(p.x + Math.cos(angle) * 10);
			float y2 = (float)(p.y + Math.sin(angle) * 10);
			Line temp = new Line(p.x, p.y, x2, y2);
			Point result = line.intersectsAt(temp);
			startDistanceX = -(result.x - p.x);
			startDistanceY = -(result.y - p.y);
		}
	}

	private Point getA() {
		return new Point(p1.x, p1.y);
	}

	private Point getB() {
		return new Point(p2.x, p2.y);
	}

	@Override
	public void transform(Matrix matrix) {
		p1.transform(matrix);
		p2.transform(matrix);
	}

	@Override
	public void drawHint(Canvas canvas, float x, float y) {
		if(set) return;
		// The guide's canvas angle plus the camera's rotation of a horizontal axis gives its
		// direction on screen. A flipped camera mirrors that, so the angle is negated first. The
		// hint is a 20000-pixel line through the cursor.
		float lineAngle = (new Line(p1, p2)).getAngle();
		Point origin = new Point(-10000, 0);
		Point ex = new Point(10000, 0);
		origin.transform(Camera.getMatrix());
		ex.transform(Camera.getMatrix());
		float offset = (new Line(origin, ex)).getAngle();
		if(Camera.isFlipped()) lineAngle = -lineAngle;
		lineAngle += offset;
		Point start = new Point((float)(x - Math.cos(lineAngle) * 10000), (float)(y - Math.sin(lineAngle) * 10000));
		Point end = new Point((float)(x + Math.cos(lineAngle) * 10000), (float)(y + Math.sin(lineAngle) * 10000));
		canvas.drawLine(start.x, start.y, end.x, end.y, cursorStroke);
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("x1", p1.x);
		json.put("y1", p1.y);
		json.put("x2", p2.x);
		json.put("y2", p2.y);
		return json;
	}

	@Override
	public void load(JSONObject json) throws JSONException {
		Point p1 = this.p1;
		// Writes into the existing Point objects instead of replacing them; the locals only alias
		// the fields.
		p1.x = (float)json.getDouble("x1");
		p1.y = (float)json.getDouble("y1");
		Point p2 = this.p2;
		p2.x = (float)json.getDouble("x2");
		p2.y = (float)json.getDouble("y2");
	}

}
