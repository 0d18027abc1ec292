/*
 * Keeps a four-corner quad in canvas coordinates that the user resizes, moves or rotates by touch,
 * previews the current layer warped into that quad, and writes the warped result back as the layer
 * bitmap. init places the corners on maxRect and stores the two matrices. onDown picks an edit
 * mode from where the touch lands and records the centre, radius and corner angles, and onMove
 * rebuilds the corners from those records. draw and apply share one warp: both map the layer's
 * full rectangle onto the quad with setPolyToPoly. draw goes through reverseMatrix and then
 * matrix, and apply goes through the caller's matrix. All state is static, so there is one crop
 * session at a time, and onDown must run before onMove.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class CropTool {

	/**
	 * Edit modes returned by getClosestCase. Corner values 0 to 3 match each corner's index in
	 * that method's list, and edge values 4 to 7 match its edge returns. MOVE is for a touch
	 * inside the quad and ROTATE for one outside it.
	 */
	private static final int LEFT = 4;
	private static final int RIGHT = 6;
	private static final int TOP = 5;
	private static final int BOTTOM = 7;
	private static final int TOP_LEFT = 0;
	private static final int BOTTOM_LEFT = 3;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_RIGHT = 2;
	private static final int MOVE = 8;
	private static final int ROTATE = 9;
	
	static boolean set = true;
	
	/**
	 * Bitmap filtering is switched on in init, and every warped bitmap draw here uses this paint,
	 * so scaled pixels are smoothed.
	 */
	static Paint filter = new Paint();
	static RectF maxRect = new RectF();
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Chosen in onDown and kept for the whole drag.
	 */
	private static int editCase;
	/**
	 * Values recorded in onDown: the centre of the topLeft to bottomRight diagonal, a radius, and
	 * each corner's angle from that centre in degrees. ROTATE keeps advancing the angles and
	 * downAngle on every move.
	 */
	private static float downR;
	private static float downX;
	private static float downY;
	private static float downAngle;
	private static Point downCenter;
	private static float downTLAngle;
	private static float downTRAngle;
	private static float downBRAngle;
	private static float downBLAngle;
	
	/**
	 * Quad corners in the coordinates of draw's canvas. init replaces them with new objects
	 * instead of moving the old ones.
	 */
	static Point topLeft = new Point(0, 0);
	static Point topRight = new Point(0, 0);
	static Point bottomRight = new Point(0, 0);
	static Point bottomLeft = new Point(0, 0);
	
	/**
	 * draw uses reverseMatrix to take canvas corners into layer space and matrix to put the
	 * layer-space bitmap back onto the canvas.
	 */
	private static Matrix matrix, reverseMatrix;
	
	/**
	 * Resets the quad to maxRect's corners and styles the outline paints. It has to run before
	 * draw, which reads both matrices set here.
	 */
	public static void init(RectF pMaxRect, Matrix pMatrix, Matrix pReverse){
		filter.setFilterBitmap(true);
		maxRect.set(pMaxRect);
		
		topLeft = new Point(maxRect.left, maxRect.top);
		bottomRight = new Point(maxRect.right, maxRect.bottom);
		topRight = new Point(maxRect.right, maxRect.top);
		bottomLeft = new Point(maxRect.left, maxRect.bottom);
		
		cursor.setColor(Color.LTGRAY);
		cursor.setStyle(Style.STROKE);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		stroke.setStyle(Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		stroke.setAlpha(200);
		
		set = true;
		
		matrix = pMatrix;
		reverseMatrix = pReverse;
	}
	
	public static void draw(Canvas canvas){

		// Copies, so the transform below leaves the canvas-space corners untouched.
		Point tl = new Point(topLeft.x, topLeft.y);
		Point tr = new Point(topRight.x, topRight.y);
		Point br = new Point(bottomRight.x, bottomRight.y);
		Point bl = new Point(bottomLeft.x, bottomLeft.y);
		tl.transform(reverseMatrix);
		tr.transform(reverseMatrix);
		br.transform(reverseMatrix);
		bl.transform(reverseMatrix);

		int w = BitmapManager.getCurrentLayerBitmap().getWidth();
		int h = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix m = new Matrix();
		// Sends the layer corners (0,0), (w,0), (w,h), (0,h) to tl, tr, br, bl in the same
		// clockwise order, so the whole layer is stretched into the quad. For example, a quad
		// equal to the layer bounds in layer space gives the identity.
		m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, 
				new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0, 4);
		
		// A new ARGB_8888 bitmap starts transparent, so the area outside the quad stays clear. It
		// is rebuilt on each draw.
		Bitmap crop = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		new Canvas(crop).drawBitmap(BitmapManager.getCurrentLayerBitmap(), m, filter);
		
		canvas.drawBitmap(crop, matrix, filter);

		Path selection = new Path();
		selection.moveTo(topLeft.x, topLeft.y);
		selection.lineTo(topRight.x, topRight.y);
		selection.lineTo(bottomRight.x, bottomRight.y);
		selection.lineTo(bottomLeft.x, bottomLeft.y);
		selection.close();
		canvas.drawPath(selection, cursor);

		canvas.drawRect(maxRect, stroke);
		
	}
	
	/**
	 * Every onMove case reads downCenter and the other values set here, so a move before the first
	 * down has no centre to work from.
	 */
	public static void onDown(float x, float y){
		editCase = getClosestCase(x,y);
		
		Line diagonal = new Line(topLeft, bottomRight);
		Line tl = new Line(diagonal.getCenter(), topLeft);
		Line tr = new Line(diagonal.getCenter(), topRight);
		Line br = new Line(diagonal.getCenter(), bottomRight);
		Line bl = new Line(diagonal.getCenter(), bottomLeft);
		downR = UsefulMethods.dist(diagonal.getCenter().x, diagonal.getCenter().y, x, y);
		downAngle = (float) Math.toDegrees(diagonal.getAngle());
		downCenter = diagonal.getCenter();
		downTLAngle = (float) Math.toDegrees(tl.getAngle());
		downTRAngle = (float) Math.toDegrees(tr.getAngle());
		downBRAngle = (float) Math.toDegrees(br.getAngle());
		downBLAngle = (float) Math.toDegrees(bl.getAngle());
		// Rotation keeps the quad's size. The radius is therefore the centre-to-topLeft length,
		// and downAngle follows the touch direction instead of the diagonal.
		if(editCase == ROTATE){
			downR = tl.getLength();
			Line line = new Line(downCenter, new Point(x,y));
			downAngle = (float) Math.toDegrees(line.getAngle());
		}
		
		downX = x;
		downY = y;
	}
	
	public static void onMove(float x, float y){

		// These deltas run from the previous move, not from the down point, because downX and
		// downY are advanced at the end of each call.
		float diffX = x - downX;
		float diffY = y - downY;

		float r = UsefulMethods.dist(downCenter.x, downCenter.y, x, y);
		switch (editCase) {
		// Edge drags are mirrored about the centre. Moving the left edge 10 to the right also
		// moves the right edge 10 to the left, so the quad narrows by 20 on x only.
		case LEFT:
			topLeft.x += diffX;
			bottomLeft.x += diffX;
			topRight.x -= diffX;
			bottomRight.x -= diffX;
			break;
		case TOP:
			topLeft.y += diffY;
			topRight.y += diffY;
			bottomLeft.y -= diffY;
			bottomRight.y -= diffY;
			break;
		case RIGHT:
			topRight.x += diffX;
			bottomRight.x += diffX;
			topLeft.x -= diffX;
			bottomLeft.x -= diffX;
			break;
		case BOTTOM:
			bottomRight.y += diffY;
			bottomLeft.y += diffY;
			topRight.y -= diffY;
			topLeft.y -= diffY;
			break;
		// Corner drags scale about the fixed downCenter. Each corner is placed at the touch's
		// current distance r along its angle from onDown. For example, a corner 100 from the
		// centre dragged out to 150 puts all four corners 150 away in their original directions.
		case TOP_LEFT:
		case BOTTOM_LEFT:
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
			topLeft.x = (float) (downCenter.x + r * cos(toRadians(downTLAngle)));
			topLeft.y = (float) (downCenter.y + r * sin(toRadians(downTLAngle)));
			topRight.x = (float) (downCenter.x + r * cos(toRadians(downTRAngle)));
			topRight.y = (float) (downCenter.y + r * sin(toRadians(downTRAngle)));
			bottomRight.x = (float) (downCenter.x + r * cos(toRadians(downBRAngle)));
			bottomRight.y = (float) (downCenter.y + r * sin(toRadians(downBRAngle)));
			bottomLeft.x = (float) (downCenter.x + r * cos(toRadians(downBLAngle)));
			bottomLeft.y = (float) (downCenter.y + r * sin(toRadians(downBLAngle)));
			break;
		case MOVE:
			topLeft.x += diffX;
			topLeft.y += diffY;
			topRight.x += diffX;
			topRight.y += diffY;
			bottomRight.x += diffX;
			bottomRight.y += diffY;
			bottomLeft.x += diffX;
			bottomLeft.y += diffY;
			break;
		// Rotation is incremental: the change in touch angle since the last move is added to every
		// corner angle. For example, going from 30 to 40 degrees turns all corners by 10. A jump
		// of 360 in the difference leaves sin and cos, and so the corners, unchanged.
		case ROTATE:
			Line line = new Line(downCenter, new Point(x,y));
			float angle = (float) Math.toDegrees(line.getAngle());
			downTLAngle += angle-downAngle;
			downTRAngle += angle-downAngle;
			downBRAngle += angle-downAngle;
			downBLAngle += angle-downAngle;
			downAngle = angle;
			
			// The radius stays at downR, so rotating never resizes the quad.
			r = downR;
			topLeft.x = (float) (downCenter.x + r * cos(toRadians(downTLAngle)));
			topLeft.y = (float) (downCenter.y + r * sin(toRadians(downTLAngle)));
			topRight.x = (float) (downCenter.x + r * cos(toRadians(downTRAngle)));
			topRight.y = (float) (downCenter.y + r * sin(toRadians(downTRAngle)));
			bottomRight.x = (float) (downCenter.x + r * cos(toRadians(downBRAngle)));
			bottomRight.y = (float) (downCenter.y + r * sin(toRadians(downBRAngle)));
			bottomLeft.x = (float) (downCenter.x + r * cos(toRadians(downBLAngle)));
			bottomLeft.y = (float) (downCenter.y + r * sin(toRadians(downBLAngle)));
			break;
		}
		downX = x;
		downY = y;
	}
	
	/**
	 * Tests in the order corners, edges, interior. A corner within 40 wins. Failing that, an edge
	 * point within 20 wins. Otherwise the result is MOVE for a touch inside the quad and ROTATE
	 * for one outside.
	 */
	private static int getClosestCase(float x, float y){
		int minCase = -1;
		float minRadius = 0;
		
		//test relative to corners
		List<Point> points = new ArrayList<Point>();
		points.add(topLeft);
		points.add(topRight);
		points.add(bottomRight);
		points.add(bottomLeft);
		Line tl = new Line(topLeft, topRight);
		Line tr = new Line(topRight, bottomRight);
		Line br = new Line(bottomRight, bottomLeft);
		Line bl = new Line(bottomLeft, topLeft);
		// The -1 sentinel admits the first corner, and strict < keeps the earlier corner on a tie.
		// For example, a touch 30 from topRight and farther from the rest gives 1, TOP_RIGHT.
		for(int a = 0; a < points.size(); a++){
			Point p1 = points.get(a);
			float radius = (float) Math.sqrt(Math.pow(x - p1.x, 2) + Math.pow(y - p1.y, 2));
			if(minCase == -1 || radius < minRadius){
				minRadius = radius;
				minCase = a;
			}
		}
		// A distance of exactly 40 still counts as a corner hit.
		if(minRadius > 40){
			//test edges, then movement and rotation
			Point touch = new Point(x,y);
			// getClosestPoint can return null, and any edge that does is left out of the
			// comparison below.
			Point tlClosest = tl.getClosestPoint(touch, 5);
			Point trClosest = tr.getClosestPoint(touch, 5);
			Point brClosest = br.getClosestPoint(touch, 5);
			Point blClosest = bl.getClosestPoint(touch, 5);
			points.clear();
			// This list order decides ties. The edges map to LEFT (bottomLeft to topLeft), TOP
			// (topLeft to topRight), RIGHT (topRight to bottomRight) and BOTTOM (bottomRight to
			// bottomLeft).
			if(blClosest != null) points.add(blClosest);
			if(tlClosest != null) points.add(tlClosest);
			if(trClosest != null) points.add(trClosest);
			if(brClosest != null) points.add(brClosest);
			Point closest = null;
			minRadius = 0;
			for(int a = 0; a < points.size(); a++){
				Point p1 = points.get(a);
				float radius = (float) Math.sqrt(Math.pow(x - p1.x, 2) + Math.pow(y - p1.y, 2));
				if(closest == null || radius < minRadius){
					minRadius = radius;
					closest = p1;
				}
			}
			if(closest != null && minRadius < 20){
				// The identity comparison works because the list holds the same objects returned
				// above.
				if(closest == blClosest){
					return 4;
				} else if(closest == tlClosest){
					return 5;
				} else if(closest == trClosest){
					return 6;
				} else if(closest == brClosest){
					return 7;
				}
			} 
			// The contour is left open, but Region.setPath fills it, and filling treats it as
			// closed.
			Path selection = new Path();
			selection.moveTo(topLeft.x, topLeft.y);
			selection.lineTo(topRight.x, topRight.y);
			selection.lineTo(bottomRight.x, bottomRight.y);
			selection.lineTo(bottomLeft.x, bottomLeft.y);
			Region r = new Region();
			// Clipped to the rectangle (0,0,Camera.w,Camera.h), so a touch inside the quad but
			// outside that rectangle counts as ROTATE.
			r.setPath(selection, new Region(new Rect(0,0,Camera.w,Camera.h)));
			if(r.contains((int) x, (int) y)) return 8;
			return 9;
		}
		return minCase;
	}
	
	public static void onUp(){
		
	}

	/**
	 * Builds the same warp as draw, but maps the corners with the caller's matrix instead of
	 * reverseMatrix. The result replaces the current layer bitmap, and the quad keeps its corners.
	 */
	public static void apply(Matrix matrix) {
		
		Point tl = new Point(topLeft.x, topLeft.y);
		Point tr = new Point(topRight.x, topRight.y);
		Point br = new Point(bottomRight.x, bottomRight.y);
		Point bl = new Point(bottomLeft.x, bottomLeft.y);
		tl.transform(matrix);
		tr.transform(matrix);
		br.transform(matrix);
		bl.transform(matrix);

		int w = BitmapManager.getCurrentLayerBitmap().getWidth();
		int h = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix m = new Matrix();
		m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, 
				new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0, 4);
		
		Bitmap crop = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Config.ARGB_8888);
		new Canvas(crop).drawBitmap(BitmapManager.getCurrentLayerBitmap(), m, filter);
		
		BitmapManager.setCurrentLayerBitmap(crop);
		
	}
	
}
