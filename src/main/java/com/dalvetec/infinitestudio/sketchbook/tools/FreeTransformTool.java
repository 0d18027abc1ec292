/*
 * A static, single-instance free-transform tool that keeps the four corners of a quad and warps
 * the current layer bitmap onto it. onDown hit-tests the touch through getClosestCase to pick a
 * mode: a corner, an edge, move or rotate. It also freezes the center and the angle of each
 * corner. onMove then rebuilds the corners from that snapshot. draw previews the warped layer with
 * the quad outline, and apply writes the warp back into the layer. init must run first because it
 * sets the corners and the matrices that draw uses, and onDown must come before onMove, which
 * reads downCenter.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

public class FreeTransformTool {

	/**
	 * Mode chosen by getClosestCase in onDown; every onMove until the next down reads it.
	 */
	private static int	editCase;

	private static final int	TOP_LEFT	= 0;
	private static final int	TOP_RIGHT	= 1;
	private static final int	BOTTOM_RIGHT= 2;
	private static final int	BOTTOM_LEFT	= 3;
	private static final int	LEFT		= 4;
	private static final int	TOP			= 5;
	private static final int	RIGHT		= 6;
	private static final int	BOTTOM		= 7;
	private static final int	MOVE		= 8;
	private static final int	ROTATE		= 9;

	static boolean						set			= true;
	/**
	 * Set by init; draw maps the corners through reverseMatrix before warping and then paints the
	 * warped image through matrix.
	 */
	private static Matrix				matrix;
	private static Matrix				reverseMatrix;
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Corners of the quad in the coordinates the canvas is drawn in; draw's outline and all hit
	 * tests use them directly, and onMove edits them in place.
	 */
	static com.dalvetec.infinitestudio.geometry.Point topLeft = new com.dalvetec.infinitestudio.geometry.Point(0, 0);
	static com.dalvetec.infinitestudio.geometry.Point topRight = new com.dalvetec.infinitestudio.geometry.Point(0, 0);
	static com.dalvetec.infinitestudio.geometry.Point bottomRight = new com.dalvetec.infinitestudio.geometry.Point(0, 0);
	static com.dalvetec.infinitestudio.geometry.Point bottomLeft = new com.dalvetec.infinitestudio.geometry.Point(0, 0);
	
	/**
	 * Given bitmap filtering in init so the warped image is smoothed when drawn.
	 */
	static Paint filter = new Paint();
		
	public static void init(RectF rect, Matrix matrix, Matrix reverseMatrix){
		filter.setFilterBitmap(true);
		
		// The starting bounds are kept so draw can outline them behind the edited quad.
		maxRect.set(rect);
		
		// New Point objects replace the old corners, so nothing else holding the previous corners
		// sees later edits.
		topLeft = new com.dalvetec.infinitestudio.geometry.Point(rect.left, rect.top);
		bottomRight = new com.dalvetec.infinitestudio.geometry.Point(rect.right, rect.bottom);
		topRight = new com.dalvetec.infinitestudio.geometry.Point(rect.right, rect.top);
		bottomLeft = new com.dalvetec.infinitestudio.geometry.Point(rect.left, rect.bottom);
		
		cursor.setColor(Color.LTGRAY);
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
		
		FreeTransformTool.matrix = matrix;
		FreeTransformTool.reverseMatrix = reverseMatrix;
	}
	
	static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);

	static RectF maxRect = new RectF();
	
	public static void draw(Canvas canvas) {
		// Copies, so that mapping through reverseMatrix leaves the stored corners untouched.
		com.dalvetec.infinitestudio.geometry.Point topLeft = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.topLeft.x, FreeTransformTool.topLeft.y);
		com.dalvetec.infinitestudio.geometry.Point topRight = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.topRight.x, FreeTransformTool.topRight.y);
		com.dalvetec.infinitestudio.geometry.Point bottomRight = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.bottomRight.x, FreeTransformTool.bottomRight.y);
		com.dalvetec.infinitestudio.geometry.Point bottomLeft = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.bottomLeft.x, FreeTransformTool.bottomLeft.y);
		
		topLeft.transform(reverseMatrix);
		topRight.transform(reverseMatrix);
		bottomRight.transform(reverseMatrix);
		bottomLeft.transform(reverseMatrix);
		
		int width = BitmapManager.getCurrentLayerBitmap().getWidth();
		int height = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix poly = new Matrix();
		// Four point pairs give a perspective mapping from the layer's full rectangle onto the
		// quad; for a 100×50 layer whose mapped corners are (0,0),(100,0),(100,50),(0,50), it is
		// the identity.
		poly.setPolyToPoly(new float[]{
				 0, 0,
				 width, 0,
				 width, height,
				 0, height }, 0,
				new float[]{
				topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, 4);
		// The temporary bitmap is the size of the layer, so any part of the warped quad outside
		// 0..width and 0..height is cut off; a new bitmap is allocated on every call.
		Bitmap temp = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas t = new Canvas(temp);
		t.drawBitmap(BitmapManager.getCurrentLayerBitmap(), poly, filter);
		canvas.drawBitmap(temp, matrix, filter);
		
		// The outline uses the stored corners without any matrix, because the quad already lives
		// in the canvas's coordinates.
		Path path = new Path();
		path.moveTo(FreeTransformTool.topLeft.x, FreeTransformTool.topLeft.y);
		path.lineTo(FreeTransformTool.topRight.x, FreeTransformTool.topRight.y);
		path.lineTo(FreeTransformTool.bottomRight.x, FreeTransformTool.bottomRight.y);
		path.lineTo(FreeTransformTool.bottomLeft.x, FreeTransformTool.bottomLeft.y);
		path.close();
		
		canvas.drawPath(path, cursor);
		canvas.drawRect(maxRect, stroke);
	}

	/**
	 * Snapshot taken by onDown; onMove rewrites downX and downY after each event, so deltas are
	 * per event, and ROTATE advances the corner angles in place.
	 */
	private static float			downX;
	private static float			downY;
	private static com.dalvetec.infinitestudio.geometry.Point	downCenter;
	private static float			downR;
	private static float			downAngle;
	private static float			downTLAngle;
	private static float			downTRAngle;
	private static float			downBRAngle;
	private static float			downBLAngle;
	
	public static void onDown(float x, float y) {
		editCase = getClosestCase(x, y);
		
		// The pivot for scaling and rotating is the center of the topLeft–bottomRight line, frozen
		// in downCenter until the next down.
		com.dalvetec.infinitestudio.geometry.Line l = new com.dalvetec.infinitestudio.geometry.Line(topLeft, bottomRight);
		com.dalvetec.infinitestudio.geometry.Point center = l.getCenter();
		com.dalvetec.infinitestudio.geometry.Line l1 = new com.dalvetec.infinitestudio.geometry.Line(center, topLeft);
		com.dalvetec.infinitestudio.geometry.Line l2 = new com.dalvetec.infinitestudio.geometry.Line(center, topRight);
		com.dalvetec.infinitestudio.geometry.Line l3 = new com.dalvetec.infinitestudio.geometry.Line(center, bottomRight);
		com.dalvetec.infinitestudio.geometry.Line l4 = new com.dalvetec.infinitestudio.geometry.Line(center, bottomLeft);
		
		downR = UsefulMethods.dist(center.x, center.y, x, y);
		downAngle = (float) Math.toDegrees(l.getAngle());
		downCenter = center;
		// Direction of each corner from the center in degrees; onMove rebuilds the corners from
		// these angles, so their arrangement around the center is kept.
		downTLAngle = (float) Math.toDegrees(l1.getAngle());
		downTRAngle = (float) Math.toDegrees(l2.getAngle());
		downBRAngle = (float) Math.toDegrees(l3.getAngle());
		downBLAngle = (float) Math.toDegrees(l4.getAngle());
		
		if (editCase == ROTATE) {
			// During rotation all four corners are placed at the center-to-topLeft distance
			// captured here.
			downR = l1.getLength();
			
			com.dalvetec.infinitestudio.geometry.Point c = new com.dalvetec.infinitestudio.geometry.Point(x,y);
			com.dalvetec.infinitestudio.geometry.Line d = new com.dalvetec.infinitestudio.geometry.Line(downCenter, c);
			// For ROTATE, downAngle is the touch direction, so the first move yields the angle
			// turned since the down.
			downAngle = (float) Math.toDegrees(d.getAngle());
		}
		
		downX = x;
		downY = y;
	}

	public static void onUp() {
	}
	
	/**
	 * Writes the current quad into the layer: the same warp as draw, but the corners go through
	 * the given matrix (which shadows the field), and the result replaces the layer bitmap.
	 */
	public static void apply(Matrix matrix){
		com.dalvetec.infinitestudio.geometry.Point topLeft = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.topLeft.x, FreeTransformTool.topLeft.y);
		com.dalvetec.infinitestudio.geometry.Point topRight = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.topRight.x, FreeTransformTool.topRight.y);
		com.dalvetec.infinitestudio.geometry.Point bottomRight = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.bottomRight.x, FreeTransformTool.bottomRight.y);
		com.dalvetec.infinitestudio.geometry.Point bottomLeft = new com.dalvetec.infinitestudio.geometry.Point(FreeTransformTool.bottomLeft.x, FreeTransformTool.bottomLeft.y);
		
		topLeft.transform(matrix);
		topRight.transform(matrix);
		bottomRight.transform(matrix);
		bottomLeft.transform(matrix);
		
		int width = BitmapManager.getCurrentLayerBitmap().getWidth();
		int height = BitmapManager.getCurrentLayerBitmap().getHeight();
		Matrix poly = new Matrix();
		poly.setPolyToPoly(new float[]{
				 0, 0,
				 width, 0,
				 width, height,
				 0, height }, 0,
				new float[]{
				topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, 4);
		Bitmap temp = Bitmap.createBitmap(BitmapManager.getCurrentLayerBitmap().getWidth(), BitmapManager.getCurrentLayerBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas t = new Canvas(temp);
		t.drawBitmap(BitmapManager.getCurrentLayerBitmap(), poly, filter);
		
		// The new layer starts transparent, so anything outside the warped quad is empty.
		BitmapManager.setCurrentLayerBitmap(temp);
		
	}
	
	public static void onMove(float x, float y) {
		// The deltas are measured from the previous event, not from the first touch, because downX
		// and downY are reset at the end.
		float dx = x - downX;
		float dy = y - downY;
		
		float r = UsefulMethods.dist(downCenter.x, downCenter.y, x, y);
		
		switch(editCase) {
		// Every corner is set at distance r from the center along its down angle. A 200×100
		// rectangle centered on (100,50) has its corners about 111.8 away, so a finger 223.6 away
		// doubles both sides. Because r is absolute, corners that were at unequal distances all
		// move to the same distance.
		case TOP_LEFT:
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
		case BOTTOM_LEFT:
			topLeft.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downTLAngle)) * r));
			topLeft.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downTLAngle)) * r));
			topRight.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downTRAngle)) * r));
			topRight.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downTRAngle)) * r));
			bottomRight.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downBRAngle)) * r));
			bottomRight.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downBRAngle)) * r));
			bottomLeft.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downBLAngle)) * r));
			bottomLeft.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downBLAngle)) * r));
			break;
		case MOVE://all
			topLeft.x += dx;
			topLeft.y += dy;
			topRight.x += dx;
			topRight.y += dy;
			bottomRight.x += dx;
			bottomRight.y += dy;
			bottomLeft.x += dx;
			bottomLeft.y += dy;
			break;
		// Opposite sides move in opposite directions along the canvas x axis, keeping the quad
		// centered. Dragging 10 to the left lowers the left x values by 10 and raises the right
		// ones by 10, widening the quad by 20 whatever its rotation.
		case LEFT:
			topLeft.x += dx;
			bottomLeft.x += dx;
			topRight.x -= dx;
			bottomRight.x -= dx;
			break;
		// Same symmetric resize, along the canvas y axis.
		case TOP:
			topLeft.y += dy;
			topRight.y += dy;
			bottomLeft.y -= dy;
			bottomRight.y -= dy;
			break;
		case RIGHT:
			topRight.x += dx;
			bottomRight.x += dx;
			topLeft.x -= dx;
			bottomLeft.x -= dx;
			break;
		case BOTTOM:
			bottomRight.y += dy;
			bottomLeft.y += dy;
			topRight.y -= dy;
			topLeft.y -= dy;
			break;
		// The change in touch direction since the last event is added to all corner angles; a
		// touch going from 30° to 45° turns the quad 15° about the frozen center.
		case ROTATE:
			com.dalvetec.infinitestudio.geometry.Point c = new com.dalvetec.infinitestudio.geometry.Point(x,y);
			com.dalvetec.infinitestudio.geometry.Line d = new com.dalvetec.infinitestudio.geometry.Line(downCenter, c);
			float angle = (float) Math.toDegrees(d.getAngle());
			
			float dangle = angle-downAngle;
			downTLAngle += dangle;
			downTRAngle += dangle;
			downBRAngle += dangle;
			downBLAngle += dangle;
			
			//reset these values on the new angle
			downAngle = angle;
			
			r = downR;//same length
			
			topLeft.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downTLAngle)) * r));
			topLeft.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downTLAngle)) * r));
			topRight.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downTRAngle)) * r));
			topRight.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downTRAngle)) * r));
			bottomRight.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downBRAngle)) * r));
			bottomRight.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downBRAngle)) * r));
			bottomLeft.x = (float) (downCenter.x + (Math.cos(Math.toRadians(downBLAngle)) * r));
			bottomLeft.y = (float) (downCenter.y + (Math.sin(Math.toRadians(downBLAngle)) * r));
			break;
		}
		
		downX = x;
		downY = y;
	}

	/**
	 * Determines which corner, edge or area is closest to the cursor
	 */
	private static int getClosestCase(float x, float y) {
		List<com.dalvetec.infinitestudio.geometry.Point> points = new ArrayList<com.dalvetec.infinitestudio.geometry.Point>();
		
		// This order must match TOP_LEFT..BOTTOM_LEFT (0..3), because the loop index is returned
		// directly as the case.
		points.add(topLeft);
		points.add(topRight);
		points.add(bottomRight);
		points.add(bottomLeft);
		
		com.dalvetec.infinitestudio.geometry.Line top = new com.dalvetec.infinitestudio.geometry.Line(topLeft, topRight);
		com.dalvetec.infinitestudio.geometry.Line right = new com.dalvetec.infinitestudio.geometry.Line(topRight, bottomRight);
		com.dalvetec.infinitestudio.geometry.Line bottom = new com.dalvetec.infinitestudio.geometry.Line(bottomRight, bottomLeft);
		com.dalvetec.infinitestudio.geometry.Line left = new com.dalvetec.infinitestudio.geometry.Line(bottomLeft, topLeft);
		
		// compute AND compare each distance

		com.dalvetec.infinitestudio.geometry.Point minPoint = null;
		float minDistance = 0;
		int minCase = -1;
		
		// Nearest corner by straight distance; a strict less-than means ties keep the earlier
		// corner.
		for (int i=0;i<points.size();i++) {
			com.dalvetec.infinitestudio.geometry.Point point = points.get(i);
			float distance = (float) Math.sqrt(Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));

			if (minPoint == null || distance < minDistance) {
				minPoint = point;
				minDistance = distance;
				minCase = i;
			}
		}
	
		// A corner within 40 units wins outright, even if the touch is also on an edge; only
		// beyond that are edges and then the inside tested.
		if(minDistance > 40){
			points.clear();
			com.dalvetec.infinitestudio.geometry.Point touchPoint = new com.dalvetec.infinitestudio.geometry.Point(x,y);
			// getClosestPoint may return null here; those edges are left out of the comparison.
			com.dalvetec.infinitestudio.geometry.Point topPoint = top.getClosestPoint(touchPoint, 5);
			com.dalvetec.infinitestudio.geometry.Point rightPoint = right.getClosestPoint(touchPoint, 5);
			com.dalvetec.infinitestudio.geometry.Point bottomPoint = bottom.getClosestPoint(touchPoint, 5);
			com.dalvetec.infinitestudio.geometry.Point leftPoint = left.getClosestPoint(touchPoint, 5);
		
			// Adding in left, top, right, bottom order means that order decides ties.
			if(leftPoint!=null)points.add(leftPoint);
			if(topPoint!=null)points.add(topPoint);
			if(rightPoint!=null)points.add(rightPoint);
			if(bottomPoint!=null)points.add(bottomPoint);
						
			minPoint = null;
			minDistance = 0;
			
			for (int i=0;i<points.size();i++) {
				com.dalvetec.infinitestudio.geometry.Point point = points.get(i);
				float distance = (float) Math.sqrt(Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));

				if (minPoint == null || distance < minDistance) {
					minPoint = point;
					minDistance = distance;
				}
			}
			
			// An edge point within 20 units selects that edge; matching by reference tells which
			// line produced it.
			if(minPoint!=null && minDistance < 20){
				if(minPoint == leftPoint)return LEFT;
				if(minPoint == topPoint)return TOP;
				if(minPoint == rightPoint)return RIGHT;
				if(minPoint == bottomPoint)return BOTTOM;
			}
			
			//check if inside
			Path mPath = new Path();//outline of the transformed quad
	        mPath.moveTo(topLeft.x, topLeft.y);
	        mPath.lineTo(topRight.x,topRight.y);
	        mPath.lineTo(bottomRight.x, bottomRight.y);
	        mPath.lineTo(bottomLeft.x,bottomLeft.y);
	        Region dirty = new Region();//instantiate a contains region
	        // The region is clipped to 0..Camera.w by 0..Camera.h, so any part of the quad outside
	        // that rectangle counts as outside and leads to ROTATE.
	        Region fullClip = new Region(new Rect(0,0,Camera.w,Camera.h));//instantiate the clip region
	        dirty.setPath(mPath,fullClip);//create and set the region with clip
	        
	        // Region works in whole units, so the touch is truncated to int; filling the region
	        // closes the open path implicitly.
	        if(dirty.contains((int)x, (int)y)){
	        	return MOVE;
	        }else{
	        	return ROTATE;
	        }
		}
		
		// Reached only when a corner was within 40 units; its index is the corner case.
		return minCase;
	}
	
}
