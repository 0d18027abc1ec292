/*
 * Draws an optional long tangent line along the direction of the latest stroke movement and
 * optional crosshairs through the cursor, passing each touch event on to GuideLines.
 */
package com.dalvetec.infinitestudio.sketchbook.cursors;

import android.graphics.Canvas;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;

public class TangentGuide {

	public static boolean active = false, prevActive = false;
	
	public static boolean crosshairs = false;
	
	private static Line line= new Line( 0, 0, 0, 0);
	private static float prevX, prevY;
	
	private static float r;
	
	public static void onDown( float x, float y) {
		// Half-length of the tangent line, at least the larger screen side, so the line reaches
		// past the screen edges from any on-screen point.
		r = Math.max( Camera.screen_w, Camera.screen_h);
		prevX = x;
		prevY = y;
		GuideLines.onDown(x, y);
	}
	
	public static boolean draw = false;
	public static void onMove(float x, float y) {
		
		if ( active) {
			// Keeps the previous line's angle as a fallback, because a zero-length move gives no
			// direction and the guide then holds its last heading.
			float a = line.getAngle();
			line.init(prevX, prevY, x, y);
			
			if ( line.getLength() > 0) {
				a = line.getAngle();
				prevX = x;
				prevY = y;
				
				draw = true;
			}
			
			// Rebuilds the line as a segment 2r long centred on the current point.
			line.init((float) (x - r * Math.cos(a)), (float) (y - r * Math.sin(a)), 
					(float) (x + r * Math.cos(a)), (float) (y + r * Math.sin(a)));
			
			GuideLines.onMove( x, y);
		} else {
			GuideLines.onMove( x, y);
			prevX = x;
			prevY = y;
		}
		
	}

	public static void onUp(Canvas canvas) {
		draw = false;
		GuideLines.onUp(canvas);
	}
	
	public static void draw( Canvas canvas) {
		
	}
	
	public static void drawCursor(Canvas canvas, float x, float y) {
		if ( crosshairs) {
			canvas.drawLine(x, 0, x, Camera.screen_h, GuideLines.paint);
			canvas.drawLine(0, y, Camera.screen_w, y, GuideLines.paint);	
		}
		
		// draw becomes true only after a move of non-zero length, so no line shows before the
		// stroke has a direction.
		if ( draw) {
			if ( active) {
				canvas.drawLine(line.x1, line.y1, line.x2, line.y2, GuideLines.paint);
			}	
		}
	}
	
}
