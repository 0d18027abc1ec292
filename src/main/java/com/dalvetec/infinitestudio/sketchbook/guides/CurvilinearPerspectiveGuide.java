/*
 * Provides a curvilinear-perspective drawing guide: a circle whose span is `radius`, centred on
 * `center` in canvas coordinates, drawn as two families of ellipses. onDown decides whether a
 * touch drags the centre, resizes the circle or starts a stroke. For a stroke it fits a vertical
 * and a horizontal circle through the touch and the guide's top/bottom or left/right points. Once
 * the drag leaves the touch slop, onMove picks the closest of those two curves or the radial line
 * from the centre, and snap projects each later point onto that choice. draw and drawHint map
 * stored coordinates through Camera's matrix, and getJSON and load persist only the centre and
 * radius.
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

public class CurvilinearPerspectiveGuide extends Guide {

	private Point center = new Point(0, 0);
	/**
	 * Acts only as a marker: onDown stores it in adjust and onMove tests it by identity, and its
	 * coordinates are never read.
	 */
	private Point resize = new Point(0, 0);
	/**
	 * Holds the full span, not the radius: top, bottom, left and right sit radius/2 from the
	 * centre.
	 */
	float radius = 1000;
	Point vertical = new Point(0, 0);// in snap case, we make two vertical /
										// horizontal lines that are stored here
	Point horizontal = new Point(0, 0);// these are only used if there is no
										// other snap point
	Point relativeVertical = new Point(0, 0);// the radial line through the
												// center point
	Point vPoint;
	/**
	 * Distance from vPoint to the down point, or 0 when vPoint is null; hRadius works the same way
	 * for hPoint.
	 */
	float vRadius;
	Point hPoint;
	float hRadius;
	/**
	 * Copied from vRadius or hRadius when a curve is chosen; snap keeps points this far from
	 * snapCase.
	 */
	private float snapRadius;

	public CurvilinearPerspectiveGuide() {
		super();
		// The screen centre is scaled down by hardwareScale, then the reverse camera matrix turns
		// it into canvas coordinates, so the guide starts in the middle of the view.
		center = new Point(Camera.screen_w / 2f / Camera.hardwareScale,
				Camera.screen_h / 2 / Camera.hardwareScale);
		radius = Math.max(Camera.w, Camera.h) * 2;
		center.transform(Camera.getReverseMatrix());
	}

	@Override
	public boolean onDown(float x, float y) {
		this.perspectiveFactor = 0;
		snapCase = null;
		adjust = null;
		move = false;

		if (!lock) {
			// Touches outside the circle grab the resize handle, and touches within half a
			// zoom-scaled touch size of the centre grab the centre; when locked, neither is
			// possible.
			if (UsefulMethods.dist(x, y, center.x, center.y) > radius / 2f)
			{
				adjust = resize;
			}
			else
			if (UsefulMethods.dist(x, y, center.x, center.y) < GuideLines.TOUCH_SIZE / 2f
					/  Camera.getZoom()
					)
				adjust = center;
		}

		if (adjust == null)
			snapping = true;
		downX = x;
		downY = y;
		snapX = x;
		snapY = y;
		Point touch = new Point(x,y);
		{
			// A touch on the vertical axis is collinear with top and bottom, so no circle fits; a
			// null vPoint makes onMove and snap fall back to a straight vertical line.
			if(x==center.x)
			{
				vPoint =null;
				vRadius =0;
			}
			else
			{
				// Example: with centre (0,0) and radius 200, top is (0,-100) and bottom is
				// (0,100); a touch at (50,0) gives a circle centre of (-75,0) and vRadius 125.
				vPoint = getCenterOfCircle(
						getTop(),
						touch, 
						getBottom()
						);
				Line circle = new Line(touch,vPoint);
				vRadius =circle.getLength();
			}
		}
		
		{
			if(y==center.y)
			{
				hPoint = null;
				hRadius =0;
			}
			else
			{
				hPoint = getCenterOfCircle(
						getLeft(),
						touch, 
						getRight()
						);
				Line circle = new Line(touch,hPoint);
				hRadius =circle.getLength();
			}
		}
		setStartDistance(new Point(x,y));

		// True only when the touch grabbed the centre or the resize handle.
		return adjust != null ? true : false;
	}
	
	public void setStartDistance(Point touch) {
		
	}


	private Point getTop() {
		return new Point(center.x,center.y-radius/2f);
	}
	private Point getBottom() {
		return new Point(center.x,center.y+radius/2f);
	}
	private Point getLeft() {
		return new Point(center.x-radius/2f,center.y);
	}
	private Point getRight() {
		return new Point(center.x+radius/2f,center.y);
	}

	/**
	 * Get the center of the circle given 3 points on it
	 * @param p0 top/left point
	 * @param p1 point on the circle between them
	 * @param p2 bottom/right point
	 */
	private Point getCenterOfCircle(Point p0, Point p1, Point p2) {

		// The circle's centre is where the perpendicular bisectors of p0–p1 and p1–p2 meet; each
		// bisector is built from a chord midpoint, 100000 units along the perpendicular angle.
		Line l0 = new Line(p0,p1);
		Line l1 = new Line(p1,p2);
		
		Point cc0 = l0.getCenter();
		float a0 = l0.getAngle();
		double perp0 = a0+Math.PI/2f;
		Line l0r = new Line(
				cc0.x, cc0.y,
				cc0.x + (float)Math.cos(perp0)*100000,
				cc0.y + (float)Math.sin(perp0)*100000
				);
		
		Point cc1 = l1.getCenter();
		float a1 = l1.getAngle();
		double perp1 = a1+Math.PI/2f;
		Line l1r = new Line(
				cc1.x, cc1.y,
				cc1.x + (float)Math.cos(perp1)*100000,
				cc1.y + 100000*(float)Math.sin(perp1)
				);
		
		return l0r.intersectsAt(l1r);
	}

	@Override
	public boolean onMove(float x, float y) {
		if (adjust != null) {
			if (adjust == resize) {
				// Doubling the distance puts the circle's edge under the finger.
				radius = UsefulMethods.dist(center.x, center.y, x, y) * 2;
			} else {
				if (!move)
					move = true;
				if (move) {
					adjust.x = x;
					adjust.y = y;
				}
			}
			return true;
		} else {
			// The snap case is chosen once per stroke, and only after the drag leaves the
			// zoom-scaled touch size around the down point.
			if(snapCase != null || UsefulMethods.dist(downX, downY, x, y)<=GuideLines.TOUCH_SIZE / Camera.getZoom())
				return false;
			/**
			 * First we measure the distance from the touch to the vertical
			 *    and to the horizontal curve through the down point
			 * Then we measure the distance to the line from the center
			 *    through the down point:
			 *    we take the angle to the center point
			 *    then take the perpendicular angle
			 *    then make a line from (x,y) with that angle
			 *    then find the point where it intersects the line
			 * The closest of the three becomes the snap case
			 */
			
			Point touch = new Point(x,y);
			float v, h;
			if(vPoint == null)
			{
				// Without a vertical circle, the distance to the vertical line through the down
				// point is just the horizontal offset.
				v = Math.abs(downX-x);
			}
			else
			{
				Line v0 = new Line(vPoint,touch);
				float a0 = v0.getAngle();
				// Distance from the touch to the nearest point of the vertical circle, found by
				// moving along the ray from vPoint to vRadius.
				v = UsefulMethods.dist(
					x,y,
					(float)(vPoint.x+vRadius*Math.cos(a0)),
					(float)(vPoint.y+vRadius*Math.sin(a0))
					);
			}
			if(hPoint == null)
			{
				h = Math.abs(downY-y);
			}
			else
			{
				Line h0 = new Line(hPoint,touch);
				float a1 = h0.getAngle();
				h = UsefulMethods.dist(
					x,y,
					(float)(hPoint.x+hRadius*Math.cos(a1)),
					(float)(hPoint.y+hRadius*Math.sin(a1))
					);
			}
			// The radial line from the centre through the down point, extended 10000 units in that
			// direction.
			Line line = new Line(center.x,center.y,downX,downY);
			float angle = line.getAngle();
			
			Point p1 = new Point(
					(float)(center.x + 10000*Math.cos(angle)),
					(float)(center.y + 10000*Math.sin(angle))
					);
			Line relative = new Line(center,p1);
			
			{
				Point p2 = new Point(x,y);
				closestPoint(relative, p2);
				float a1 = (float) (relative.getAngle()+Math.PI/2d);

				Line perpendicular = new Line(
					p2.x,p2.y,
					(float)(p2.x+10000*Math.cos(a1)),
					(float)(p2.y+10000*Math.sin(a1))
				);
				
				// The foot of the perpendicular from the touch onto the radial line.
				Point p3 = relative.intersectsAt(perpendicular);

				float pxd = p3.x-p2.x;
				float pyd = p3.y-p2.y;
				// Uses the larger axis offset, not the Euclidean length: offsets of 3 and 4 give r
				// = 4.
				float r =  Math.max(Math.abs(pxd),Math.abs(pyd));
				// The radial line wins only when it is strictly closer than both curves; a tie
				// between v and h goes to the horizontal case.
				if(r < v && r < h)
				{
					snapCase = relativeVertical;
					relativeVertical.x = center.x;
					relativeVertical.y = center.y;
					snapAngle = angle;
				}
				else
				if(v<h)
				{
					if(vPoint == null)
					{
						snapCase = vertical;
						vertical.x = downX;
						vertical.y = downY;
					}
					else
					{
						snapCase = vPoint;
					}
					// Set even when vPoint is null, where it is 0; the straight-line snap cases do
					// not read it.
					snapRadius = vRadius;
				}
				else
				{
					if(hPoint == null)
					{
						snapCase = horizontal;
						horizontal.x = downX;
						horizontal.y = downY;
					}
					else
					{
						snapCase = hPoint;
					}
					snapRadius = hRadius;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onUp() {
		snapping = false;
		if (adjust != null) {
			adjust = null;
			return true;
		}
		return false;
	}
	
	@Override
	public void draw(Canvas c) {
		Point center = new Point(this.center.x,this.center.y);
		center.transform(Camera.getMatrix());
		
		// The grid is hidden while a snapped stroke is in progress.
		if (showGrid && (snap && !snapping || !snap)) {
			float rad0, rad1;
			rad0 = Camera.getMatrix().mapRadius(radius/2f);
			rad1 = Camera.getMatrix().mapRadius(radius/2f);
			
			float top = center.y - rad0;
			float bottom = center.y + rad0;
			float left = center.x - rad1;
			float right = center.x + rad1;
			
			// A horizontal canvas line mapped to the screen gives the camera's rotation, which is
			// applied so the ellipses stay aligned with the canvas axes.
			Point p0 = new Point(-10000,0);
			Point p1 = new Point(10000,0);
			p0.transform(Camera.getMatrix());
			p1.transform(Camera.getMatrix());
			Line l = new Line(p0,p1);
			
			c.save();
			c.rotate((float) Math.toDegrees(l.getAngle()),center.x,center.y);
			
			
			for(int i=0;i<=10;i++)
			{
				float r = ((float)i/10f);
				// The 0.8 power spreads the inner ellipses outward: at i=5, r becomes about 0.574
				// rather than 0.5.
				r = (float) Math.pow(r,0.8f);
				// This family shares top and bottom and varies only the width; at i=0 it collapses
				// to a vertical line through the centre.
				float rw = rad1 * r;
				c.drawOval(new RectF(
						center.x-rw, top,
						center.x+rw, bottom
					), guideStroke);
			}
			for(int i=0;i<=10;i++)
			{
				float r = ((float)i/10f);
				r = (float) Math.pow(r,0.8f);
				float rw = rad0 * r;
				c.drawOval(new RectF(
						left, center.y-rw, 
						right, center.y+rw
					), guideStroke);
			}
			c.restore();
		}
		
		if(snap && snapping)
		{
			Point snap = new Point(snapX,snapY);
			snap.transform(Camera.getMatrix());
			drawHint(c,snap.x,snap.y);
		}
	
		
		// The move control is hidden while snapping or when locked, and is highlighted while the
		// centre is being dragged.
		if(!snapping && !lock)
		{
			drawControl(c, moveDrawable, center.x, center.y, 0, 
					adjust == this.center ? true : false
					);
		}
	}

		
	/**
	 * This lets us snap the point to this guide according to the guide's rules
	 */
	@Override
	public boolean snap(Point p) {
		if (!snap || !snapping)
			return false;

		// Until onMove picks a case, the stroke is pinned to the down point.
		if (snapCase == null) {
			p.x = downX;
			p.y = downY;
			return true;
		} else if (snapCase == vertical) {
			p.x = snapCase.x;
			updateSnapPoint(p);
			return true;
		} else if (snapCase == horizontal) {
			p.y = snapCase.y;
			updateSnapPoint(p);
			return true;
		}
		else if (snapCase == relativeVertical) {
			
			{
				Point v0 = snapCase;

				Point p1 = new Point(
						(float)(v0.x + 10000*Math.cos(snapAngle)),
						(float)(v0.y + 10000*Math.sin(snapAngle))
						);
				Line relative = new Line(v0,p1);
				
				Point p2 = p;
				closestPoint(relative, p2);
				float a1 = (float) (relative.getAngle()+Math.PI/2d);
	
				Line perpendicular = new Line(
					p2.x,p2.y,
					(float)(p2.x+10000*Math.cos(a1)),
					(float)(p2.y+10000*Math.sin(a1))
				);
				
				// p is shifted by its offset to the foot on the radial line; if no intersection
				// comes back, p is left as it was.
				Point p3 = relative.intersectsAt(perpendicular);
	
				if(p3!=null)
				{
					float pxd = p3.x-p2.x;
					float pyd = p3.y-p2.y;
					p.x += pxd;
					p.y += pyd;
				}
			}
			updateSnapPoint(p);
			return true;
		}
		else {
			
	
			{
				Point v0 = snapCase;
	
				Point p1 = p;
				Line l = new Line(v0,p1);
				float a = l.getAngle();
				// Moves p along the ray from the circle centre out to snapRadius; example: centre
				// (-75,0), snapRadius 125 and p (-75,200) give p = (-75,125).
				p.x = (float)(v0.x+snapRadius*Math.cos(a));
				p.y = (float)(v0.y+snapRadius*Math.sin(a));
			}
			updateSnapPoint(p);
			return true;
		}
	}

	/** 
	 * Distance from the point to the infinite line through lineInfo
	 */
	public static float closestPoint(Line lineInfo, Point point) {
		float x1 = lineInfo.x1, y1 = lineInfo.y1;
		float x2 = lineInfo.x2, y2 = lineInfo.y2;
		float x3 = point.x, y3 = point.y;
		float px = x2-x1, py = y2-y1;
		float dx = x3-x1, dy = y3-y1;
		float distSq = (float) (Math.pow(dx, 2) + Math.pow(dy, 2));
		float lengthSq = (float) (Math.pow(px, 2) + Math.pow(py, 2));
		// Pythagoras: the squared distance minus the squared projection onto the line; line
		// (0,0)-(10,0) and point (3,4) give sqrt(25 - 900/100) = 4. A zero-length line divides by
		// zero.
		float dist = (float) Math.sqrt(distSq - Math.pow(px*dx + py*dy, 2) / lengthSq);
		return dist;
	}
	
	@Override
	public void transform(Matrix matrix) {

		// Both the centre and the span go through the matrix, so the guide follows canvas-wide
		// transforms.
		center.transform(matrix);
		radius = matrix.mapRadius(radius);

	}
	@Override
	public void drawHint(Canvas c, float x, float y) {
		if (!showCursor)
			return;
		// x and y here are screen coordinates, so getTop and the other edge points are mapped to
		// the screen before the circles are fitted.
		Point touch = new Point(x,y);
		Point center = new Point(this.center.x,this.center.y);
		center.transform(Camera.getMatrix());
		
		Point top = getTop();
		Point bottom = getBottom();
		Point left = getLeft();
		Point right = getRight();
		top.transform(Camera.getMatrix());
		bottom.transform(Camera.getMatrix());
		left.transform(Camera.getMatrix());
		right.transform(Camera.getMatrix());
		
		{
			// The test uses the mapped centre; a touch on the screen's vertical axis draws a
			// straight line because no circle fits.
			if(x==center.x)
			{
				Point p0 = new Point(x,y-10000);
				Point p1 = new Point(x,y+10000);

				c.drawLine(p0.x, p0.y, p1.x, p1.y, cursorStroke);
			}
			else
			{
				Point cc = getCenterOfCircle(
						top,
						touch, 
						bottom
						);
				Line circle = new Line(touch,cc);
				float radius = circle.getLength();

				c.drawCircle(cc.x, cc.y, radius, cursorStroke);

			}
		}
		
		{
			if(y==center.y)
			{
				Point p0 = new Point(x-10000,y);
				Point p1 = new Point(x+10000,y);

				c.drawLine(p0.x, p0.y, p1.x, p1.y, cursorStroke);
			}
			else
			{
				Point cc = getCenterOfCircle(
						left,
						touch, 
						right
						);
				Line circle = new Line(touch,cc);
				float radius = circle.getLength();

				c.drawCircle(cc.x, cc.y, radius, cursorStroke);

			}
		}

		Point p0 = new Point(this.center.x,this.center.y);
		Point p1 = new Point(x,y);
		p0.transform(Camera.getMatrix());
		Line normal = new Line(p0,p1);
		float angle = normal.getAngle();
		
		// Draws a 2000-pixel segment of the radial line, centred on the touch.
		p0.x = p1.x - (float)Math.cos(angle)*1000;
		p0.y = p1.y - (float)Math.sin(angle)*1000;
		p1.x = p1.x + (float)Math.cos(angle)*1000;
		p1.y = p1.y + (float)Math.sin(angle)*1000;
		
		c.drawLine(p0.x,p0.y,p1.x,p1.y, cursorStroke);
}

	public void drawMarker(Canvas c, float x, float y, float scale) {
		
	}

	@Override
	public JSONObject getJSON() throws JSONException {
		JSONObject output = new JSONObject();
		// load reads these same keys, so the key names must stay in step with it.
		output.put("x1", center.x);
		output.put("y1", center.y);
		output.put("radius", radius);
		return output;
	}

	@Override
	public void load(JSONObject input) throws JSONException {
		center.x = (float) input.getDouble("x1");
		center.y = (float) input.getDouble("y1");
		radius = (float) input.getDouble("radius");
	}
}
