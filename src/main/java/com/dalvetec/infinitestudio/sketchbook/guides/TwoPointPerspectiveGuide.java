/*
 * Provides a two-point perspective guide with two vanishing points kept in canvas coordinates,
 * which the user can drag or use to constrain strokes. onDown either grabs a vanishing point
 * inside the touch radius or starts snapping and records the angles from the touch to both points.
 * onMove then drags the grabbed point or, once the finger has moved past the touch radius, picks
 * one snap line. snap projects later points onto that line. draw maps the points to the screen to
 * render the horizon, a fan of lines from each point, the cursor hint and the drag handles, while
 * getJSON and load keep the two points under four keys.
 */
package com.dalvetec.infinitestudio.sketchbook.guides;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoPointPerspectiveGuide extends Guide {

	private Point leftVanishPoint = new Point(0,0);
	private Point rightVanishPoint = new Point(0,0);

	/**
	 * Reused anchor for the vertical snap case: onMove copies the touch-down point into it so snap
	 * can tell this case apart by identity.
	 */
	private Point vertical = new Point(0,0);

	/**
	 * Angles from the touch-down point to the left and right vanishing points, taken in onDown and
	 * used by onMove as snap directions.
	 */
	private float angleA, angleB;

	Paint horizon = new Paint(Paint.ANTI_ALIAS_FLAG);

	Interpolator interp = new AccelInterpolator(0.75F);

	public TwoPointPerspectiveGuide(){
		// Each point starts a quarter screen width beyond its side, vertically centred; with a
		// 1000x800 screen they are (-250,400) and (1250,400) before being mapped from screen to
		// canvas space.
		leftVanishPoint = new Point(-Camera.screen_w * 0.25F, Camera.screen_h / 2);
		rightVanishPoint = new Point((Camera.screen_w * 1.25F), Camera.screen_h / 2);

		leftVanishPoint.transform(Camera.getReverseMatrix());
		rightVanishPoint.transform(Camera.getReverseMatrix());

		horizon.set(cursorStroke);
		horizon.setColor(Color.RED);
	}

	@Override
	public boolean onDown(float x, float y) {
		perspectiveFactor = 0.0F;
		snapCase = null;
		adjust = null;
		move = false;
		if(lock == false){
			// The touch radius is divided by zoom so the grab area keeps the same on-screen size,
			// since x, y and the points are in canvas units.
			if(UsefulMethods.dist(x, y, leftVanishPoint.x, leftVanishPoint.y) < GuideLines.TOUCH_SIZE/2.0f/Camera.getZoom()){
				adjust = leftVanishPoint;
			}else if(UsefulMethods.dist(x, y, rightVanishPoint.x, rightVanishPoint.y) < GuideLines.TOUCH_SIZE/2.0f/Camera.getZoom()){
				adjust = rightVanishPoint;
			}
		}
		if(adjust == null){
			snapping = true;
		}
		downX = x;
		downY = y;
		snapX = x; snapY = y;

		Line left = new Line(new Point(x, y), leftVanishPoint);
		angleA = left.getAngle();
		Line right = new Line(new Point(x, y), rightVanishPoint);
		angleB = right.getAngle();
		setStartDistance(new Point(x,y));

		// Returning true only when a vanishing point was grabbed lets the caller treat the gesture
		// as guide editing rather than drawing.
		return adjust != null;
	}

	@Override
	public boolean onMove(float x, float y) {
		if(adjust != null){

			if(!move){
				move = true;
			}
			if(move){
				adjust.x = x;
				adjust.y = y;
			}

			return true;
		}else if(snapCase == null && UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE/2.0f/Camera.getZoom()){


			//snap to vanish point
			Line leftline = new Line(leftVanishPoint.x, leftVanishPoint.y,
					(float) (leftVanishPoint.x - 10000 * Math.cos(angleA)), (float) (leftVanishPoint.y - 10000 * Math.sin(angleA)));
			// The ray starts at the vanishing point and runs 10000 units back past the touch-down
			// point, because angleA points from the touch toward the vanishing point.
			Point leftpoint = leftline.getClosestPoint(new Point(x, y));

			Line rightline = new Line(rightVanishPoint.x, rightVanishPoint.y,
					(float) (rightVanishPoint.x - 10000 * Math.cos(angleB)), (float) (rightVanishPoint.y - 10000 * Math.sin(angleB)));
			Point rightpoint = rightline.getClosestPoint(new Point(x, y));

			Point left = new Point(leftVanishPoint.x, leftVanishPoint.y);
			Point right = new Point(rightVanishPoint.x, rightVanishPoint.y);
			Line middle = new Line(left, right);

			float tempAngle = (float) (middle.getAngle() + Math.toRadians(90));
			// A line through the touch-down point, perpendicular to the horizon through both
			// vanishing points.
			Line vertical = new Line((float) (downX - 10000 * Math.cos(tempAngle)), (float) (downY - 10000 * Math.sin(tempAngle)),
					(float) (downX + 10000 * Math.cos(tempAngle)), (float) (downY + 10000 * Math.sin(tempAngle)));
			Point verticalPoint = vertical.getClosestPoint(new Point(x, y));

			float leftDist = UsefulMethods.dist(x, y, leftpoint.x, leftpoint.y);
			float rightDist = UsefulMethods.dist(x, y, rightpoint.x, rightpoint.y);
			float middleDist = UsefulMethods.dist(x, y, verticalPoint.x, verticalPoint.y);


			// The nearest of the three candidate lines wins; when the left and right distances are
			// equal the right vanishing point is chosen.
			if(middleDist < rightDist && middleDist < leftDist){
				snapCase = this.vertical;
				snapCase.x = downX;
				snapCase.y = downY;
				snapAngle = tempAngle;

				// The smaller distance to a vanishing point, divided by half the camera width.
				perspectiveFactor = Math.min((float)UsefulMethods.dist(x, y, leftVanishPoint.x, leftVanishPoint.y), (float)UsefulMethods.dist(x, y, rightVanishPoint.x, rightVanishPoint.y)) / (Camera.w * 0.5f);

			}else if(leftDist < rightDist){
				snapCase = leftVanishPoint;
				snapAngle = angleA;
			}else{
				snapCase = rightVanishPoint;
				snapAngle = angleB;
			}

			return false;
		}else{
			return false;
		}
	}

	@Override
	public boolean onUp() {
		// onUp returns true only when a drag of a vanishing point ends.
		snapping = false;
		if(adjust != null){
			adjust = null;
			return true;
		}
		return false;
	}


	@Override
	public void draw(Canvas canvas) {
		Point a1p = new Point(leftVanishPoint.x, leftVanishPoint.y);
		a1p.transform(Camera.getMatrix());
		Point a2p = new Point(rightVanishPoint.x, rightVanishPoint.y);
		a2p.transform(Camera.getMatrix());

		// The grid is hidden only while snapping is on and a snap gesture is in progress.
		if(showGrid && ((snap && !snapping) || !snap)){
			Line line = new Line(a1p, a2p);

			float la = line.getAngle();
			float range = 1000;
			// The horizon is drawn through both screen points and extended 1000 pixels past each.
			canvas.drawLine((float) (a1p.x - range * Math.cos(la)), (float) (a1p.y - range * Math.sin(la)), (float) (a2p.x + range * Math.cos(la)), (float) (a2p.y + range * Math.sin(la)), horizon);

			float length = line.getLength();

			float count = 9;
			float smallest = (float)Math.PI/4.0f;
			// Nine steps spread the fan over at most a quarter turn, so each unreshaped step is
			// (PI/4)/9 radians before the interpolator reshapes the spacing.
			float granule = smallest / count;

			// Starting at i = 0 draws the horizon direction itself once; the matching loop for the
			// other side starts at 1 so that line is not drawn twice.
			for(int i = 0; i <= count; i++) {
				float t = i;
				t = interp.interpolate(count, t, count);
				canvas.drawLine(a1p.x, a1p.y, a1p.x + (float) Math.cos(la - granule * t) * length, a1p.y + (float) Math.sin(la - granule * t) * length, guideStroke);
			}
			for(int i = 1; i <= count; i++){
				float t = i;
				t = interp.interpolate(count, t, count);
				canvas.drawLine(a1p.x, a1p.y, a1p.x + (float) Math.cos(la + granule * t) * length, a1p.y + (float) Math.sin(la + granule * t) * length, guideStroke);
			}

			for(int i = 0; i <= count; i++) {
				float t = i;
				t = interp.interpolate(count, t, count);
				// Subtracting the offset makes the right point's fan open toward the left point,
				// mirroring the left fan.
				canvas.drawLine(a2p.x, a2p.y, a2p.x - (float) Math.cos(la - granule * t) * length, a2p.y - (float) Math.sin(la - granule * t) * length, guideStroke);
			}
			for(int i = 1; i <= count; i++){
				float t = i;
				t = interp.interpolate(count, t, count);
				canvas.drawLine(a2p.x, a2p.y, a2p.x - (float) Math.cos(la + granule * t) * length, a2p.y - (float) Math.sin(la + granule * t) * length, guideStroke);
			}

		}

		if(snap && snapping){
			Point pointP = new Point(snapX, snapY);
			pointP.transform(Camera.getMatrix());
			drawHint(canvas, pointP.x, pointP.y);
		}

		if(!snapping && !lock){
			// The last argument highlights the handle that is being dragged, by comparing object
			// identity with adjust.
			drawControl(canvas, null, a1p.x, a1p.y, 0.0F, adjust == leftVanishPoint);
			drawControl(canvas, null, a2p.x, a2p.y, 0.0F, adjust == rightVanishPoint);
		}
	}

	@Override
	public boolean snap(Point v) {
		if(snap && snapping){
			if(snapCase == null){
				v.x = downX;
				v.y = downY;
				return true;
			}else{
				// For an exactly upright vertical line only x is pinned to the anchor, so y passes
				// through unchanged.
				if(snapCase == vertical && (snapAngle == (float)Math.PI / 2.0f || snapAngle == (float)Math.PI * 3.0f / 2.0f)){
					v.x = vertical.x;
					updateSnapPoint(v);
					return true;
				}

				Point point1 = v;
				Point point2 = new Point(
						(float) (snapCase.x + 10000 * Math.cos(snapAngle)),
						(float) (snapCase.y + 10000 * Math.sin(snapAngle)));
				// The snap line starts at the snap anchor and runs 10000 units along snapAngle.
				Line line1 = new Line(snapCase, point2);

				closestPoint(line1, point1);
				Line line3 = new Line(point1.x, point1.y,
						(float) (point1.x + 10000 * Math.cos((float) (line1.getAngle() + Math.toRadians(90)))),
						(float) (point1.y + 10000 * Math.sin((float) (line1.getAngle() + Math.toRadians(90)))));

				// The foot of the perpendicular from v onto the snap line; v is moved there, and
				// left unchanged when no intersection is returned.
				Point perp = line1.intersectsAt(line3);
				if(perp != null){
					float dx = perp.x - v.x;
					float dy = perp.y - v.y;
					v.x += dx;
					v.y += dy;
				}
				updateSnapPoint(v);
				return true;
			}
		}else{
			return false;
		}
	}

	// Distance from the point to the infinite line through the line's end points.
	public static float closestPoint(Line line, Point point){
		float x1 = line.x1, y1 = line.y1;
		float x2 = line.x2, y2 = line.y2;
		// With P the vector from the first end to the point and d the line vector, a is |P|², b is
		// |d|² and c is P·d, so a - c²/b is the squared perpendicular length; for a line
		// (0,0)-(10,0) and point (3,4) this gives 25 - 900/100 = 16, so 4.
		float pt_x = point.x, pt_y = point.y;

		// Vector from P1 to P2.
		float dx = x2 - x1, dy = y2 - y1;

		float Px = pt_x - x1;
		float Py = pt_y - y1;

		float a = (float) (Math.pow(Px, 2) + Math.pow(Py, 2));
		float b = (float) (Math.pow(dx, 2) + Math.pow(dy, 2));

		float c = Px*dx + Py*dy;

		// If both end points coincide, b and c are zero and the result is not a number.
		double possibleDistance = a - (Math.pow(c, 2)/b);

		return (float) Math.sqrt(possibleDistance);
	}

	@Override
	public void transform(Matrix matrix) {
		// Both points are changed in place, so references held in adjust or snapCase stay valid.
		leftVanishPoint.transform(matrix);
		rightVanishPoint.transform(matrix);
	}

	@Override
	public void drawHint(Canvas canvas, float x, float y) {
		if(!showCursor) return;
		Point p1 = new Point(leftVanishPoint.x, leftVanishPoint.y);
		p1.transform(Camera.getMatrix());
		Point p2 = new Point(rightVanishPoint.x, rightVanishPoint.y);
		p2.transform(Camera.getMatrix());
		Point p = new Point(x, y);
		Line l = new Line(p1, p2);
		// Direction perpendicular to the horizon, used for the vertical hint line.
		float middle = (float) (l.getAngle() + Math.toRadians(90));

		Line left = new Line(p1, p);
		float a = left.getAngle();

		Line right = new Line(p2, p);
		float b = right.getAngle();

		canvas.drawLine((float) (p.x - 10000 * Math.cos(middle)), (float) (p.y - 10000 * Math.sin(middle)), (float) (p.x + 10000 * Math.cos(middle)), (float) (p.y + 10000 * Math.sin(middle)), cursorStroke);
		// The hint lines run 1000 pixels each way through p, toward each vanishing point.
		canvas.drawLine(p.x + -1000 * (float) Math.cos(a), p.y + -1000 * (float) Math.sin(a), p.x + 1000 * (float) Math.cos(a), p.y + 1000 * (float) Math.sin(a), cursorStroke);
		canvas.drawLine(p.x + -1000 * (float) Math.cos(b), p.y + -1000 * (float) Math.sin(b), p.x + 1000 * (float) Math.cos(b), p.y + 1000 * (float) Math.sin(b), cursorStroke);
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("x1", leftVanishPoint.x);
		result.put("y1", leftVanishPoint.y);
		result.put("x2", rightVanishPoint.x);
		result.put("y2", rightVanishPoint.y);
		return result;
	}

	@Override
	public void load(JSONObject json) throws JSONException {
		// Values are written into the existing Point objects rather than replacing them, keeping
		// the identity comparisons in draw and snap valid.
		leftVanishPoint.x = (float) json.getDouble("x1");
		leftVanishPoint.y = (float) json.getDouble("y1");
		rightVanishPoint.x = (float) json.getDouble("x2");
		rightVanishPoint.y = (float) json.getDouble("y2");
	}

	public void setStartDistance(Point point){
	}

	public float applyPerspectiveFactor(float factor, float x, float y){
		// The factor argument is not used; while snapping the result is the distance from (x, y)
		// to the left vanishing point, otherwise 1.
		if(snapping){
			return (float)UsefulMethods.dist(x, y, leftVanishPoint.x, leftVanishPoint.y);
		}else{
			return 1.0F;
		}
	}

}
