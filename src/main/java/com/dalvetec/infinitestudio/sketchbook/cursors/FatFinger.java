/*
 * Shifts each touch point by an offset of fatMag units, pointed at ang plus angleOffset degrees,
 * so the stroke lands away from the finger, and hands the result down to LazyFinger. The angle is
 * fixed in onDown and reused by every onMove, so each stroke has to start with onDown. The float
 * overloads divide the offset by the camera zoom and forward points to LazyFinger, while the Point
 * overloads use the unscaled offset and rewrite the caller's brush in place. In MULTI mode the
 * offset point is only tracked for the cursor and is neither forwarded nor written back.
 */
package com.dalvetec.infinitestudio.sketchbook.cursors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class FatFinger {
	
	public static int fatMag, angleOffset = 0;
	public static boolean active = false;
	
	public static final int SINGLE = 0, MULTI = 1;
	public static int mode = SINGLE;
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static float prevX, prevY;
	public static float px, py;
	
	public static float ang;
	private static float angle;
	
	private static Line line = new Line(0, 0, 0, 0);
	
	public static int prevFatMag, prevAngleOffset;
	public static boolean prevActive;
	public static int prevMode;
	
	public static void init() {
		paint.setColor(Color.RED);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		paint.setShadowLayer(1, 1, 1, Color.DKGRAY);
	}

	public static void onDown( float rx, float ry) {
		px = rx;
		py = ry;
		
		if ( active) {
			line.init(rx, ry, Camera.screen_w / 2, Camera.screen_h / 2);
			
			// Direction for the whole stroke: ang in radians plus angleOffset converted from
			// degrees. onMove reuses this value without recomputing it.
			angle = (float) (ang + Math.toRadians(angleOffset));
			
			// Dividing by zoom keeps the offset the same size on screen. With fatMag 40, zoom 2
			// and an angle of π/2, magX is about 0 and magY is 20, so a touch at (100, 100)
			// becomes (100, 120).
			float magX = (float) (fatMag * ( 1f / Camera.getZoom()) * Math.cos(angle));
			float magY = (float) (fatMag * ( 1f / Camera.getZoom()) * Math.sin(angle));
			
			prevX = rx + magX;
			prevY = ry + magY;
			
			if ( mode == SINGLE)
				LazyFinger.onDown( prevX, prevY);
		} else {
			// When the offset is off, the raw point goes through, and prevX/prevY still track it
			// so drawCursor has a position.
			LazyFinger.onDown( rx, ry);
			prevX = rx;
			prevY = ry;
		}
		
		draw = true;
	}
	
	public static boolean draw = false;
	public static void onMove( float rx, float ry) {
		draw = true;
		px = rx;
		py = ry;
		
		if ( active) {
			
			float magX = (float) (( fatMag * ( 1f / Camera.getZoom())) * Math.cos(angle));
			float magY = (float) ((fatMag * ( 1f / Camera.getZoom())) * Math.sin(angle));
			
			prevX = rx + magX;
			prevY = ry + magY;
			
			if ( mode == SINGLE && active)
				LazyFinger.onMove( prevX, prevY);
		} else {
			LazyFinger.onMove( rx, ry);
			prevX = rx;
			prevY = ry;
		}
	}
	
	public static void onUp( Canvas canvas) {
		draw = false;
		// With the offset active in MULTI mode, LazyFinger saw no down or move, so it gets no up
		// either.
		if ( mode == SINGLE || !active)
			LazyFinger.onUp( canvas);
		
	}
	
	public static void onDown( Point brush) {
		px = brush.x;
		py = brush.y;
		
		if ( active) {
			line.init(brush.x, brush.y, Camera.screen_w / 2, Camera.screen_h / 2);
			
			angle = (float) (ang + Math.toRadians(angleOffset));
			
			// Unlike the float overload, the offset here is not scaled by the zoom.
			float magX = (float) (fatMag * Math.cos(angle));
			float magY = (float) (fatMag * Math.sin(angle));
			
			prevX = brush.x + magX;
			prevY = brush.y + magY;
			
			// SINGLE mode writes the offset point back into the caller's brush, while MULTI leaves
			// the brush untouched.
			if ( mode == SINGLE) {
				brush.x = prevX;
				brush.y = prevY;
			}
		} else {
			prevX = brush.x;
			prevY = brush.y;
		}
		
		draw = true;
	}
	
	public static void onMove( Point brush) {
		draw = true;
		px = brush.x;
		py = brush.y;
		
		if ( active) {
			float magX = (float) (fatMag * Math.cos(angle));
			float magY = (float) (fatMag * Math.sin(angle));
			
			prevX = brush.x + magX;
			prevY = brush.y + magY;
			
			if ( mode == SINGLE && active) {
				brush.x = prevX;
				brush.y = prevY;
			}
		} else {
			prevX = brush.x;
			prevY = brush.y;
		}
	}
	
	public static void onUp( Point brush) {
		draw = false;
	}

	public static void draw(Canvas canvas) {
		LazyFinger.draw( canvas);
	}
	
	public static void drawCursor( Canvas canvas) {
		if ( draw) {
			if ( active) {
				// A 10-unit cross marks the offset point.
				canvas.drawLine(prevX - 5, prevY, prevX + 5, prevY, paint);
				canvas.drawLine(prevX, prevY - 5, prevX, prevY + 5, paint);
			}
			LazyFinger.drawCursor(canvas, prevX, prevY);
		}
	}
	
	
}
