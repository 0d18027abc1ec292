/*
 * Implements a lazy brush, where the drawn point trails the finger instead of following it
 * exactly. controls_0 holds the finger and controls_1 the trailing point. onDown sets both to the
 * touch, onMove drags controls_1 and writes it into the brush, and onUp settles the final point.
 * In fixed mode the trailing point moves only once the finger is farther away than radius divided
 * by the zoom, and it then stays that far behind. In elastic mode it closes a share of the gap on
 * each move. The float overloads wrap the coordinates in a Point and pass the resulting brush on
 * to TangentGuide.
 */
package com.dalvetec.infinitestudio.sketchbook.cursors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class LazyFinger {
	
	public static int radius = 50;
	public static int prevRadius;
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static Point controls_0 = new Point();
	private static Point controls_1 = new Point();
	
	public static boolean elastic = true; 

	public static void init() {
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth( 2);
		paint.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		dashPaint.setColor(Color.LTGRAY);
		dashPaint.setDither(true);
		
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] {5, 5, 5, 5}, 0);
		dashPaint.setPathEffect(dashPathEffect);
		
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(2);
	}
	
	public static void onDown(float x, float y) {
		Point brush = new Point(x, y);
		onDown(brush);
		TangentGuide.onDown(brush.x, brush.y);
	}
	
	public static void onMove(float x, float y) {
		Point brush = new Point(x, y);
		onMove(brush);
		// When active, brush now holds the trailing point, so TangentGuide follows the drawn line
		// rather than the finger.
		TangentGuide.onMove(brush.x, brush.y);
		
	}
	
	public static void onUp(Canvas canvas) {
		draw = false;
		TangentGuide.onUp(canvas);
	}
	
	public static void onDown( Point controls_0) {
		LazyFinger.controls_0.set( controls_0);
		LazyFinger.controls_1.set( controls_0);
		
		draw = true;
		
		if ( elastic)
			prevRadius = 0;
	}
	
	public static boolean active;
	public static boolean draw;
	public static boolean onMove( Point brush) {
		
		draw = true;
		
		if ( active) {
			draw = true;
			
			float zoomedRadius = radius / Camera.getZoom();
			
			controls_0.set( brush);
			
			// Distance from the finger to where the previous move left the trailing point.
			float dist = Line.dist(brush.x, brush.y, controls_1.x, controls_1.y);
			
			float tempRadius = zoomedRadius;
			
			// In fixed mode inside the radius, the brush snaps to the unchanged trailing point, so
			// small finger movements draw nothing new.
			if ( dist < zoomedRadius && !elastic) {
				brush.set(controls_1);
				return true;
			} else if ( elastic) {
				// elastic mode: trailing distance scales with the current distance
				float db = radius / 100f;
				// With radius 100, db is 1, x is 0.9 and y is 0.1, so tempRadius is 0.98 times
				// dist. The trailing point keeps 98% of its distance and closes 2% of the gap on
				// each move.
				float x = (float) ( 0.9f * Math.pow(db, 0.04f));
				float y = (float) ( 0.1 * Math.pow(db, 0.25f));
				tempRadius = 0.98f * ( x + y)  * dist;
				
			}
			
			float a = Line.angle(brush.x, brush.y, controls_1.x, controls_1.y);
			
			// Places the trailing point tempRadius away from the finger, along the angle
			// Line.angle gives from the brush to the old trailing point.
			controls_1.set((float) (brush.x + Math.cos( a) * tempRadius), 
					(float) (brush.y + Math.sin( a) * tempRadius));
			brush.set(controls_1);
			
			return true;
		} 
		
		// When inactive, brush is left as given, and false tells the caller nothing was changed.
		return false;
		
		
	}
	
	public static void onUp( Point brush) {
		draw = false;
		if ( !active)
			return;
		// Elastic strokes end at the finger, where onMove last found it. Fixed strokes end at the
		// trailing point.
		if ( elastic)
			controls_1.set( controls_0);
		brush.set(controls_1);
	}
	
	public static void draw( Canvas canvas) {		
		TangentGuide.draw( canvas);
	}
	
	public static void drawCursor( Canvas canvas, float x, float y) {
		
		if ( draw) {
			if ( active) {
				float controls_0Screen_x = controls_0.x;
				float controls_0Screen_y = controls_0.y;
				float controls_1Screen_x = controls_1.x;
				float controls_1Screen_y = controls_1.y;
				
				// The comparison uses radius without dividing by the zoom, unlike onMove. A
				// trailing point at least radius away gets a solid leash cut to radius length, and
				// a closer one gets a dashed line reaching it.
				if ( radius > 0) {
					float dist = Line.dist(controls_0.x, controls_0.y, controls_1.x, controls_1.y);
					if ( dist >= radius) {
						float a = Line.angle( controls_0.x, controls_0.y, controls_1.x, controls_1.y);
						canvas.drawLine(controls_0Screen_x, controls_0Screen_y, 
								(float) (controls_0Screen_x + Math.cos( a) * radius), 
								(float) (controls_0Screen_y + Math.sin( a) * radius), 
								paint);
					} else {
						canvas.drawLine(controls_0Screen_x, controls_0Screen_y, controls_1Screen_x, controls_1Screen_y, dashPaint);
					}
					
					// Only fixed mode draws the dead-zone circle and a 5-unit dot at the finger.
					if ( !elastic) {
						canvas.drawCircle(controls_0Screen_x, controls_0Screen_y, (float) radius, paint);
						canvas.drawCircle(controls_0Screen_x, controls_0Screen_y, 5f, paint);	
					}
					
					
				}
				
			}
		}	
		
		// The tangent guide's crosshairs centre on the trailing point when the lazy brush is on,
		// and otherwise on the point passed in.
		if ( active)
			TangentGuide.drawCursor(canvas, controls_1.x, controls_1.y);
		else
			TangentGuide.drawCursor(canvas, x, y);
		
	}
	
}
