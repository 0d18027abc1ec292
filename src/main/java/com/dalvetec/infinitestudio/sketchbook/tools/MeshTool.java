/*
 * Warps a square region of the current stroke bitmap by dragging a grid mesh under the finger. On
 * press, onDown sizes the square from the brush radius, rebuilds the mesh when that size changes,
 * and collects weighted mesh vertices around the square's center. Each move bloats, swirls,
 * ripples and shifts those vertices, and redraws the square around the previous touch through the
 * warped mesh. It then pastes that square back and resets the mesh for the next step. All state is
 * static and shared, so init(RectF, Matrix, Matrix) must run first, because onDown and onMove use
 * reverseMatrix.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Pressure;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

/**Warps the current stroke bitmap with a mesh.<br>
 * The mesh size follows the brush radius, so a bigger brush gives a coarser mesh.<br>
 * On each move the affected mesh points are bloated, swirled, rippled or moved,<br>
 * and the warped area is painted back onto the stroke bitmap.
 */
public class MeshTool {
	/**
	 * Passed as both grid counts of the mesh; SIZE is also rounded down to a multiple of it.
	 */
	public static final int QUALITY = 20;
	/**
	 * Side in layer pixels of the square being warped; onDown recomputes it from radius.
	 */
	public static int SIZE = 512;
	
	public static boolean
		mix = true,
		move = true,
		bloat = true,
		ripple = true,
		swirl = true,
		pressureEffectsSize = true,
		pressureEffectsIntensity = true;
	
	/**
	 * For bloat and swirl, 0.5 is neutral: the factor used is intensity minus 0.5, so values below
	 * it reverse the direction.
	 */
	public static float 
		rippleIntensity = 0,
		moveIntensity = 1, 
		bloatIntensity = 0.5f, 
		radius = 50, 
		curve = 1.5f,
		swirlIntensity = 0.5f;
	
	/**
	 * Mesh in its own SIZE by SIZE coordinates, centered at SIZE/2, not in layer coordinates.
	 */
	private static Mesh mesh;
	/**
	 * Weighted references to vertices near the mesh center, rebuilt after each reset.
	 */
	private static List<MagneticPoint> activePoints;
	/**
	 * Previous touch in layer coordinates; the warped square is centered here.
	 */
	private static float downX, downY;
	
	private static Matrix matrix, reverseMatrix;
	static RectF maxRect = new RectF();
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	static List<Point> vertices = new ArrayList<Point>();
	
	static boolean set = true;//should refactor this name
	
	private static Paint filter = new Paint();
	
	//Initializes the MeshTool
	public static void init(RectF originalMaxRect, Matrix matrix, Matrix reverseMatrix){
		filter.setFilterBitmap(true);
		maxRect.set(originalMaxRect);
		init();
		
		cursor.setColor(0xffcccccc);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		stroke.setAlpha(200);
		
		set = true;
		
		MeshTool.matrix = matrix;
		MeshTool.reverseMatrix = reverseMatrix;
		
		// Starts the stroke bitmap as a copy of the layer, so warps edit a working copy until
		// apply.
		BitmapManager.getCurrentStrokeBitmap().eraseColor(0);
		BitmapManager.getCurrentStrokeCanvas().drawBitmap(BitmapManager.getCurrentLayerBitmap(), 0, 0, null);
	}
	
	//Create the mesh
	private static void init(){
		mesh = new Mesh(SIZE, SIZE, QUALITY, QUALITY);
		vertices = mesh.getPoints();
	}
	
	//Draw the stroke bitmap and its bounds
	public static void draw(Canvas c){
		// The stroke bitmap is in layer space, so it goes through the view matrix, while maxRect
		// is drawn as given.
		c.drawBitmap(BitmapManager.getCurrentStrokeBitmap(), matrix, null);
		
		c.drawRect(maxRect, stroke);
	}
	
	//set active points for first touch
	public static void onDown(float x, float y){
		
		// Rounds 4 × radius down to a multiple of QUALITY, at least QUALITY: radius 50 gives 200,
		// and radius 52 gives 208, then 10 × 20 = 200.
		int tempSize = SIZE;
		SIZE = (int) (radius * 4);
		if(SIZE < QUALITY) SIZE = QUALITY;
		SIZE /= QUALITY;
		SIZE *= QUALITY;
		if(SIZE < 5) SIZE = 5;
		if(tempSize != SIZE) init();
		
		Point point = new Point(x, y);
		point.transform(reverseMatrix);
		// Vertices are gathered around the mesh center, not the touch, since the mesh covers only
		// the square around the touch.
		activePoints = getNeighboringPoints(SIZE/2, SIZE/2);
		
		new Point(x, y).transform(reverseMatrix);
		downX = point.x;
		downY = point.y;
	}
	
	//Do stuff based on movement
	public static void onMove(float x, float y){
		Point point = new Point(x, y);
		point.transform(reverseMatrix);
		
		float dist = Math.max(Math.abs(point.x - downX) / (SIZE / 2), Math.abs(point.y - downY) / (SIZE / 2));
		
		
		for(int j = 0; j < 1; j++){
			// Offset of this touch from the previous one, in layer coordinates.
			float currentX = point.x - downX * (1 / 1);
			float currentY = point.y - downY * (1 / 1);
			
			if(bloat) bloat(SIZE/2, SIZE/2);
			if(swirl) swirl(SIZE/2, SIZE/2);
			if(ripple) ripple(SIZE/2, SIZE/2);
			if(move) move(currentX * (pressureEffectsIntensity ? Pressure.pressure : 1) * moveIntensity, currentY * (pressureEffectsIntensity ? Pressure.pressure : 1) * moveIntensity);
			
			// Area of the stroke bitmap being replaced, centered on the previous touch.
			RectF bounds = new RectF(downX - SIZE/2, downY - SIZE/2, downX + SIZE/2, downY + SIZE/2);
			
			
			Bitmap mask = Bitmap.createBitmap(SIZE, SIZE, Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(mask);
			Bitmap meshTexture = Bitmap.createBitmap(SIZE, SIZE, Config.ARGB_8888);
			Canvas canvas = new Canvas(meshTexture);
			
			mesh.setFromPoints(vertices);
			
			Paint clearPaint = new Paint();
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
			mask.eraseColor(0);
			// Shifts the stroke bitmap so the square around the previous touch lands at the
			// texture's origin.
			canvas.drawBitmap(BitmapManager.getCurrentStrokeBitmap(), -downX + SIZE /2, -downY + SIZE / 2, filter);
			
			mesh.draw(maskCanvas, meshTexture, mix ? filter : null);
			
			
			// Clears the square first, so transparent parts of the warped result don't leave old
			// pixels showing through.
			BitmapManager.getCurrentStrokeCanvas().drawRect(bounds, clearPaint);
			BitmapManager.getCurrentStrokeCanvas().drawBitmap(mask, downX - SIZE / 2, downY - SIZE / 2, null);
			
			// The next step warps around this touch with a fresh, unwarped mesh, so each call
			// applies only one step's worth of distortion.
			downX = point.x;
			downY = point.y;
			
			mesh.reset();
			vertices = mesh.getPoints();
			
			activePoints = getNeighboringPoints(SIZE/2, SIZE/2);
		}
	}
	
	//warp mesh using ripple effect
	private static void ripple(float x, float y){
		Point point = new Point(x, y);
		point.transform(reverseMatrix);
		for(MagneticPoint mpoint : activePoints){
			Line line = new Line(point, mpoint.point);
			float offset = (int)(SIZE / 4);
			// Each vertex moves a random direction; at SIZE 200, intensity 1 and pressure 1, the
			// step is 50 × 0.1 = 5 pixels before influence.
			mpoint.move(
					(float)((pressureEffectsIntensity ? Pressure.pressure : 1) * offset * rippleIntensity * 0.1f * Math.cos(Math.random() * 2 * Math.PI * 2.0)), 
					(float)((pressureEffectsIntensity ? Pressure.pressure : 1) * offset * rippleIntensity * 0.1f * Math.sin(Math.random() * 2 * Math.PI * 2.0)));
		}
	}
	
	//warps so that points are pushed outward from the center
	private static void bloat(float x, float y){
		Point point = new Point(x, y);
		for(MagneticPoint mpoint : activePoints){
			Line line = new Line(point, mpoint.point);
			float angle = line.getAngle();
			float offset = (int)(SIZE / 2);
			// Moves each vertex along the angle of the line from the center to it; at SIZE 200,
			// bloatIntensity 1 and pressure 1, that is 100 × 0.5 × 0.1 = 5 pixels before
			// influence.
			mpoint.move(
					(float)((pressureEffectsIntensity ? Pressure.pressure : 1) * offset * (bloatIntensity - 0.5f) * 0.1f * Math.cos(angle)), 
					(float)((pressureEffectsIntensity ? Pressure.pressure : 1) * offset * (bloatIntensity - 0.5f) * 0.1f * Math.sin(angle)));
		}
	}
	
	//translate all points by a fixed amount
	private static void move(float dx, float dy){
		for(MagneticPoint point : activePoints){
			point.move(dx, dy);
		}
	}
	
	//swirl the points in a circular fashion
	private static void swirl(float x, float y){
		Point point = new Point(x, y);
		for(MagneticPoint mpoint : activePoints){
			float offset = 10;
			float angle = (float)new Line(point, mpoint.point).getAngle();
			// Adding 1.5π turns the radial angle a quarter turn, so vertices move around the
			// center; swirlIntensity 1 gives 10 × 0.5 = 5 pixels before influence.
			mpoint.move((float)((pressureEffectsIntensity ? Pressure.pressure : 1) * offset * (swirlIntensity - 0.5f) * Math.cos((Math.PI * 1.5) + angle)), offset * (float)((pressureEffectsIntensity ? Pressure.pressure : 1) * (swirlIntensity - 0.5f) * Math.sin((Math.PI * 1.5) + angle)));
		}
	}
	
	//TODO I'm not sure I need this
	private static Point getClosestPoint(float x, float y){
		// Linear scan for the nearest vertex; returns null when vertices is empty.
		Point closestPoint = null;
		float closestDist = 0;
		for(int i = 0; i < vertices.size(); i++){
			Point p = vertices.get(i);
			float d = (float)Math.sqrt(Math.pow(x - p.x, 2) + Math.pow(y - p.y, 2));
			if(closestPoint == null || d < closestDist) {
				closestPoint = p;
				closestDist = d;
			}
		}
		return closestPoint;
	}
	
	//get all mesh points within a certain radius and stores as magnetic points
	//magnetic points have influence and hold a reference to the mesh point
	private static List<MagneticPoint> getNeighboringPoints(float x, float y){
		List<MagneticPoint> neighbors = new ArrayList<MagneticPoint>();
		// Radius of effect is half the square, scaled by pressure when enabled; this local shadows
		// the static radius field.
		float radius = (SIZE / 2) * (pressureEffectsSize ? Pressure.pressure : 1);
		RectF area = new RectF(x - radius, y - radius, x + radius, y + radius);
		for(Point p : vertices){
			if(area.contains(p.x, p.y)) {
				// Normalized distance, 0 at the center and 1 at the radius; the square prefilter
				// above only skips the square root for far points.
				float dist = (float) UsefulMethods.dist(x, y, p.x, p.y) / radius;
				if(dist < 1){
					// Weight is one minus the curve value at that distance, so the shape of the
					// falloff follows curve.
					float invluence = getCurve().interpolate(1, dist, 1);
					MagneticPoint mpoint = new MagneticPoint(p, 1 - invluence);
					neighbors.add(mpoint);
				}
			}
		}
		return neighbors;
	}
	
	//MagneticPoints have influence on how it moves
	private static class MagneticPoint{
		Point point;
		private float influence;
		
		public MagneticPoint(Point point, float influence){
			this.point = point;
			this.influence = influence;
		}
		
		public void move(float x, float y){
			point.x += x * influence;
			point.y += y * influence;
		}
	}
	
	//apply changes to the layer
	public static void apply(Matrix matrix){
		// Bakes the warped stroke bitmap into a new bitmap of the layer's size, which then
		// replaces the current layer.
		Bitmap b = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		c.drawBitmap(BitmapManager.getCurrentStrokeBitmap(), 0, 0, null);
		
		BitmapManager.setCurrentLayerBitmap(b);
	}
	
	public static Interpolator getCurve(){
		// The sign of curve picks the interpolator and its absolute value is passed as the
		// strength.
		if(curve == 0) return new LinearInterpolator();
		else if(curve < 0) return new DecelInterpolator(Math.abs(curve));//flat at the end
		else return new AccelInterpolator(curve);//flat at the beginning
	}
	
	public static Interpolator getReverseCurve(){
		if(curve == 0) return new LinearInterpolator();
		else if(curve < 0) return new AccelInterpolator(Math.abs(curve));//flat at the beginning
		else return new DecelInterpolator(curve);//flat at the end
	}
	
	public static void onUp(){
	}

}
