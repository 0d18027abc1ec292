/*
 * Acts as an eyedropper-style fill picker: while pressed, it samples the current layer's color at
 * the touch point. It previews that color in a ring drawn at the touch. On release it passes the
 * last point to listener.onFill. Touch coordinates are taken in layer space, and draw maps them to
 * the screen with the camera matrix. tolerance and opacity are kept in the app's shared
 * preferences through load and save.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

/**Picks the color under the touch and reports the fill point to a listener on release.
 *
 */
public class PaintBucket {
	
	public static final String PREF_PAINTBUCKET_TOLERENCE = "PREF_PAINTBUCKET_TOLERENCE";
	public static final String PREF_PAINTBUCKET_OPACITY = "PREF_PAINTBUCKET_OPACITY";
	
	public static OnFillListener listener;
	public static int color = Color.BLACK;
	public static int tolerance = 60;
	public static int opacity = 255;
	public static float smooth = 0.5f;
	private static int prevX, prevY;
	/**
	 * Preview ring size in screen pixels, set by init.
	 */
	private static int w = 100;
	
	private static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static boolean down;
	private static boolean filling;
	
	public static void init(){
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		newFullPaint.setStyle(Paint.Style.FILL);
		
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		w = Camera.screen_w;
		if(w > 854) w = 854;
		if(w > 480) w = 480;
		if(w > Camera.screen_h) w = Camera.screen_h;
		// These clamps together give the smallest of screen width, screen height and 460: a 1080 ×
		// 1920 screen ends at 460, and a 320 × 480 screen keeps 320.
		if(w > 460) w = 460;
	}
	
	public static void onDown(int x, int y){
		Point p = new Point(x, y);
		prevX = (int) p.x;
		prevY = (int) p.y;
		// Samples only the layer, with no background, so transparent areas give color 0.
		color = getColor(x, y, BitmapManager.getCurrentLayerBitmap(), null);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		down = true;
	}
	
	public static void onMove(int x, int y){
		Point p = new Point(x, y);
		prevX = (int) p.x;
		prevY = (int) p.y;
		color = getColor(x, y, BitmapManager.getCurrentLayerBitmap(), null);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
	}
	
	public static void onUp(){
		// The down flag keeps a repeated release, or one after cancel, from firing the listener;
		// listener must be set before a press ends.
		if(!down) return; down = false;
		listener.onFill(prevX, prevY);
	}
	
	public static void draw(Canvas c){
		if(!down) return;
		
		Point p = new Point(prevX, prevY);
		p.transform(Camera.getMatrix());
		int x = (int) p.x;
		int y = (int) p.y;
		
		Path path = new Path();
		// Two circles wound in opposite directions, so under the default winding fill rule the
		// inner one is a hole and the fill is a ring from w/8 to w/4.
		path.addCircle(x, y, w/8, Path.Direction.CCW);
		path.addCircle(x, y, w/4, Path.Direction.CW);
		c.save();
		c.drawPath(path, newFullPaint);
		c.drawPath(path, stroke);
		c.restore();
	}
	
	public static Point getPoint(){
		return new Point(prevX, prevY);
	}
	
	/**
	 * Draws the bitmaps shifted by -x, -y into a 1 × 1 bitmap so the pixel at (x, y) lands at (0,
	 * 0). bgbmp, when given, goes underneath so the result is the composite. Points outside the
	 * bitmap return transparent.
	 */
	public static int getColor(int x, int y, Bitmap bitmap, Bitmap bgbmp){
		Bitmap b = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
		Canvas c = new Canvas(b);
			if(bgbmp != null)
				c.drawBitmap(bgbmp, -x, -y, null);
		c.drawBitmap(bitmap, -x, -y, null);
		return b.getPixel(0, 0);
	}
	
	public static interface OnFillListener{
		public void onFill(int x, int y);
	}

	public static void cancel(){
		down = false;
	}
	
	public static void load(){
		tolerance = Main.prefs.getInt(PREF_PAINTBUCKET_TOLERENCE, 60);
		opacity = Main.prefs.getInt(PREF_PAINTBUCKET_OPACITY, 255);
	}
	
	public static void save(){
		SharedPreferences.Editor e = Main.prefs.edit();
		e.putInt(PREF_PAINTBUCKET_TOLERENCE, tolerance);
		e.putInt(PREF_PAINTBUCKET_OPACITY, opacity);
		// commit writes synchronously, before this method returns.
		e.commit();
	}
	
}
