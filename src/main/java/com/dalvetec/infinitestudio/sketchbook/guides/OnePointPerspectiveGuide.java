/*
 * Provides a one-point perspective guide: a movable vanishing point, a grid of concentric squares
 * and radial lines around it, and stroke snapping to vertical, horizontal or vanishing-point
 * directions. onDown either grabs the vanishing point, when unlocked, or starts snapping. onMove
 * then drags the vanishing point or, once the finger leaves the grab radius, picks one direction
 * for the gesture and stores it in snapCase. snap() pins every stroke point to that direction, and
 * the horizontal and vertical points act both as markers compared by identity and as stores for
 * the down position.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class OnePointPerspectiveGuide extends Guide {

	private Point vanishingPoint = new Point(0, 0);
	/**
	 * Angle of the line from the touch-down point to the vanishing point, used as the direction
	 * for vanishing-point snapping.
	 */
	private float angleA;
	/**
	 * Compared by identity against snapCase to tell which direction was chosen; their coordinates
	 * hold that gesture's down position.
	 */
	private Point horizontal = new Point(0, 0);
	private Point vertical = new Point(0, 0);

	public OnePointPerspectiveGuide() {
		// The screen centre is mapped back through the inverse camera matrix, so the vanishing
		// point is stored in canvas coordinates.
		vanishingPoint = new Point(Camera.screen_w * 0.5f, Camera.screen_h / 2);
		vanishingPoint.transform(Camera.getReverseMatrix());
	}

	@Override
	public boolean onDown(float x, float y) {
		// Clears the previous gesture's direction, which stays chosen after onUp until this next
		// down.
		perspectiveFactor = 0;
		snapCase = null;
		adjust = null;
		move = false;
		if(!lock) {
			// The grab radius is half the touch size, divided by zoom so it stays fixed on screen.
			if(UsefulMethods.dist(x, y, vanishingPoint.x, vanishingPoint.y) < GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
				adjust = vanishingPoint;
				downX = x;
				downY = y;
			}
		}
		if(adjust == null) {
			snapping = true;
		}
		downX = x;
		downY = y;
		snapX = x;
		snapY = y;
		angleA = (new Line(new Point(x, y), vanishingPoint)).getAngle();
		setStartDistance(new Point(x, y));
		return adjust != null;
	}

	@Override
	public boolean onMove(float x, float y) {
		if(adjust != null) {
			if(!move) {
				move = true;
			}
			if(move) {
				adjust.x = x;
				adjust.y = y;
			}
			return true;
		} else {
			if(snapCase == null) {
				// A direction is chosen only after the finger moves beyond the grab radius, and
				// only once per gesture.
				if(UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE / 2f / Camera.getZoom()) {
					// Builds a long segment from the vanishing point back past the down point, so
					// lineDist is how far the finger strays from the line toward the vanishing
					// point.
					Point angle1 = new Point((float) (vanishingPoint.x - Math.cos(angleA) * 10000),
							(float) (vanishingPoint.y - Math.sin(angleA) * 10000));
					Line angle1Line = new Line(vanishingPoint.x, vanishingPoint.y, angle1.x, angle1.y);
					Point temp = angle1Line.getClosestPoint(new Point(x, y));
					float lineDist = UsefulMethods.dist(x, y, temp.x, temp.y);
					float distX = Math.abs(x - downX);
					float distY = Math.abs(y - downY);
					float vertDistance = UsefulMethods.dist(x, y, vanishingPoint.x, vanishingPoint.y);
					// The smallest deviation wins. dx=2, dy=30, lineDist=10 picks vertical; dx=30,
					// dy=3, lineDist=10 picks horizontal; dx=30, dy=25, lineDist=4 keeps the
					// vanishing-point line.
					if (distX < distY && distX < lineDist) {
						snapCase = vertical;
						vertical.x = downX;
						vertical.y = downY;
						snapAngle = (float)Math.PI / 2;
						// The pointer's distance to the vanishing point over half the camera
						// width, e.g. 250 with w=1000 gives 0.5.
						perspectiveFactor = vertDistance / (Camera.w * 0.5f);
					
					}  else if(distY < lineDist) {
						snapCase = horizontal;
						horizontal.x = downX;
						horizontal.y = downY;
						snapAngle = 0f;
						perspectiveFactor = vertDistance / (Camera.w * 0.5f);
					}else {
						snapCase = vanishingPoint;
						snapAngle = angleA;
					}
				}
			}
		}
		// Snap gestures never consume the move; only dragging the vanishing point does.
		return false;
	}

	@Override
	public boolean onUp() {
		snapping = false;
		if(adjust != null) {
			adjust = null;
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		Point vp = new Point(vanishingPoint.x, vanishingPoint.y);
		vp.transform(Camera.getMatrix());
		// The grid shows when snapping is off, or when it is on but no snapped stroke is active.
		if(showGrid && ((snap && !snapping) || !snap)) {
			Point origin = new Point(-10000, 0);
			Point ex = new Point(10000, 0);
			origin.transform(Camera.getMatrix());
			ex.transform(Camera.getMatrix());
			float offset = (new Line(origin, ex)).getAngle();
			canvas.save();
			// Rotating about the vanishing point by the camera's rotation keeps the squares lined
			// up with the canvas axes.
			canvas.rotate((float) Math.toDegrees(offset), vp.x, vp.y);
			// Each pass grows the step by 20% and insets outward by it, so the squares spread
			// faster further out. At zoom 1 the half-size goes 10, 22, 36.4, and so on.
			float start = 10 / Camera.getZoom();
			RectF rect = new RectF(vp.x - start, vp.y - start, vp.x + start, vp.y + start);
			for(int i = 0; i < 20 * Camera.getZoom(); i++) {
				start += 0.2f * start;
				rect.inset(-start, -start);
				canvas.drawRect(rect, guideStroke);
			}
			// The cast binds to getZoom() before the multiply, so zoom 1.5 gives 8 + 8 = 16 rays.
			// The π/4 term starts them on a diagonal.
			int count = 8 + (int)Camera.getZoom() * 8;
			for(int i = 0; i < count; i++) {
				float angle = (float)(2 * i * Math.PI / count + Math.PI / 4);
				canvas.drawLine(vp.x, vp.y, vp.x + (float) Math.cos(angle) * 10000,
						vp.y + (float) Math.sin(angle) * 10000, guideStroke);
			}
			canvas.restore();
		}
		if(snap && snapping) {
			Point p = new Point(snapX, snapY);
			p.transform(Camera.getMatrix());
			drawHint(canvas, p.x, p.y);
		}
		// The handle is hidden during a snapped stroke and while the guide is locked.
		if(!snapping && !lock) drawControl(canvas, moveDrawable, vp.x, vp.y, 0, adjust == vanishingPoint);
	}

	@Override
	public boolean snap(Point point) {
		if(snap && snapping) {
			// Until a direction is chosen, every point is pinned to the down position.
			if(snapCase == null) {
				point.x = downX;
				point.y = downY;
				return true;
			}
			// Vertical keeps the down x and horizontal keeps the down y; the other coordinate
			// follows the finger.
			if(snapCase == vertical) {
				point.x = vertical.x;
				updateSnapPoint(point);
				return true;
			}
			if(snapCase == horizontal) {
				point.y = horizontal.y;
				updateSnapPoint(point);
				return true;
			}
			// Vanishing-point case: snapCase is the vanishing point itself and snapAngle is
			// angleA. A perpendicular through the point meets that line at its foot, and the point
			// is moved there.
			Point snapy = new Point((float)(snapCase.x + Math.cos(snapAngle) * 10000),
					(float)(snapCase.y + Math.sin(snapAngle) * 10000));
			Line snapLine = new Line(snapCase, snapy);
			closestPoint(snapLine, point);
			float angle = (float)(snapLine.getAngle() + Math.PI / 2);
			float x2 = (float)(point.x + Math.cos(angle) * 10000);
			float y2 = (float)(point.y + Math.sin(angle) * 10000);
			Line temp = new Line(point.x, point.y, x2, y2);
			Point result = snapLine.intersectsAt(temp);
			float dx = result.x - point.x;
			float dy = result.y - point.y;
			if(result != null) {
				point.x += dx;
				point.y += dy;
			}
			updateSnapPoint(point);
			return true;
		}
		return false;
	}

	/**
	 * Same perpendicular-distance computation as LinearGuide.closestPoint.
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
	 * Keeps no start offset: unlike in LinearGuide, snap() here places points on the guide lines
	 * themselves.
	 */
	public void setStartDistance(Point p) {
	}

	@Override
	public void transform(Matrix matrix) {
		// Only the vanishing point is moved; the direction markers are rewritten from the next
		// gesture's down position.
		vanishingPoint.transform(matrix);
	}

	@Override
	public void drawHint(Canvas canvas, float x, float y) {
		if(!showCursor) return;
		Point vp = new Point(vanishingPoint.x, vanishingPoint.y);
		vp.transform(Camera.getMatrix());

		Point start;
		Point end;

		// Center line
		Point vanishingPointLineCenter = new Point(x, y);
		// Drawn through the vanishing point toward the cursor, reaching 1000 pixels on either side
		// of the vanishing point.
		float centerLineAngle = (new Line(vp, vanishingPointLineCenter)).getAngle();
		start = new Point((float)(vp.x - Math.cos(centerLineAngle) * 1000), (float)(vp.y - Math.sin(centerLineAngle) * 1000));
		end = new Point((float)(vp.x + Math.cos(centerLineAngle) * 1000), (float)(vp.y + Math.sin(centerLineAngle) * 1000));
		canvas.drawLine(start.x, start.y, end.x, end.y, cursorStroke);

		Point origin = new Point(-10000, 0);
		Point ex = new Point(10000, 0);
		// The negated angle of the canvas x-axis under the inverse matrix gives the screen
		// rotation, and a flipped camera mirrors it.
		origin.transform(Camera.getReverseMatrix());
		ex.transform(Camera.getReverseMatrix());
		float offset = -(new Line(origin, ex)).getAngle();
		if(Camera.isFlipped()) offset = -offset;

		// Vertical line
		double verticalAngle = Math.PI / 2;
		verticalAngle += offset;
		start = new Point((float)(x - Math.cos(verticalAngle) * 1000), (float)(y - Math.sin(verticalAngle) * 1000));
		end = new Point((float)(x + Math.cos(verticalAngle) * 1000), (float)(y + Math.sin(verticalAngle) * 1000));
		canvas.drawLine(start.x, start.y, end.x, end.y, cursorStroke);

		// Horizontal line
		float horizontalAngle = 0;
		horizontalAngle += offset;
		start = new Point((float)(x - Math.cos(horizontalAngle) * 1000), (float)(y - Math.sin(horizontalAngle) * 1000));
		end = new Point((float)(x + Math.cos(horizontalAngle) * 1000), (float)(y + Math.sin(horizontalAngle) * 1000));
		canvas.drawLine(start.x, start.y, end.x, end.y, cursorStroke);
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// Only the vanishing point is saved, under the same x1/y1 keys that LinearGuide uses for
		// its first endpoint.
		json.put("x1", vanishingPoint.x);
		json.put("y1", vanishingPoint.y);
		return json;
	}

	@Override
	public void load(JSONObject json) throws JSONException {
		vanishingPoint.x = (float)json.getDouble("x1");
		vanishingPoint.y = (float)json.getDouble("y1");
	}

	/**
	 * While snapping, returns the given point's distance to the vanishing point over half the
	 * camera width, as onMove computes it; otherwise returns 1.
	 */
	public float applyPerspectiveFactor(float x, float pointX, float pointY) {
		if(snapping) {
			float dist = UsefulMethods.dist(pointX, pointY, vanishingPoint.x, vanishingPoint.y);
			return dist / (Camera.w * 0.5f);
		}
		return 1;
	}
	
}
