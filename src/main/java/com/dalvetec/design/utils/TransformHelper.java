/*
 * Builds a transform frame around a set of points by fitting the smallest-area rectangle to their
 * convex hull. The rectangle's four corners are mapped through Camera.globalMatrix and handed to
 * TransformFrame.createFrame in top-left, top-right, bottom-right, bottom-left order. Fewer than
 * two points produce no frame.
 */
package com.dalvetec.design.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.tools.TransformFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TransformHelper {
	
	public static void createFrame(List<Point> points){
		if(points.size() > 1){
			//convex hull as points
			ShapeDetector.Point2D[] p2 = new ShapeDetector.Point2D[points.size()];
			for(int i=0;i<p2.length;i++){
				Point p = points.get(i);
				p2[i] = new ShapeDetector.Point2D(p.x,p.y);
			}
			ShapeDetector.GrahamScan scan = new ShapeDetector.GrahamScan(p2);
			Stack<ShapeDetector.Point2D> hull = scan.hull;
			
			// A hull of two or fewer points, such as collinear or repeated points, falls back to
			// the axis-aligned bounds of all the input points.
			if(hull.size() <= 2){
				//we dont have a polygon, so do a rectangular shape instead
				RectF bounds = new RectF();
				boolean firstPoint = true;
				for(Point p : points){
					if(firstPoint){
						bounds.set(p.x,p.y,p.x,p.y);
						firstPoint = false;
					} else {
						bounds.union(p.x,p.y);
					}
				}
				Point tl = new Point(bounds.left,bounds.top);
				Point tr = new Point(bounds.right,bounds.top);
				Point br = new Point(bounds.right,bounds.bottom);
				Point bl = new Point(bounds.left,bounds.bottom);
				// Copies the global matrix so transforming the corners does not alter it.
				Matrix matrix = new Matrix(Camera.globalMatrix);
				tl.transform(matrix);
				tr.transform(matrix);
				br.transform(matrix);
				bl.transform(matrix);
				TransformFrame.createFrame(tl, tr, br, bl);
				return;
			}
			
			//create a point in the center
			Point center = new Point();
			for(int i=0;i<hull.size();i++){
		        ShapeDetector.Point2D p = hull.get(i);
		        if(i==0){
		        	center.x = (float)p.x;
		        	center.y = (float)p.y;
		        } else {
		        	center.x += (float)p.x;
		        	center.y += (float)p.y;
		        }
		    }
			center.x /= hull.size();
			center.y /= hull.size();
			
			List<Point> pointList = new ArrayList<Point>();
			for(ShapeDetector.Point2D p : hull){
				pointList.add(new Point((float)p.x,(float)p.y));
			}
			
			//rotate the hull around the center at every angle and keep the smallest bounds
			RectF minBounds = new RectF();
			minBounds.setEmpty();
			RectF bounds = null;
			float area = 0;
			float angle = 0;
			// Tries each whole degree from 0 to 359; strict < keeps the first smallest area, so an
			// axis-aligned square stays at angle 0 although 90, 180 and 270 tie.
			for(int i=0;i<360;i++){
				Matrix matrix = new Matrix();
				matrix.setRotate(i, center.x, center.y);
				RectF a = new RectF();
				a.setEmpty();
				boolean firstPoint = true;
				for(Point p : pointList){
					Point pt = p.copy();
					pt.transform(matrix);
					if(firstPoint){
						a.set(pt.x,pt.y,pt.x,pt.y);
						firstPoint = false;
					} else {
						a.union(pt.x,pt.y);
					}
				}
				float a2 = a.width() * a.height();
				if(i == 0 || a2 < area){
					minBounds.set(a);
					angle = i;
					area = a2;
				}
			}
			bounds = minBounds;
			
			Point tl = new Point(bounds.left,bounds.top);
			Point tr = new Point(bounds.right,bounds.top);
			Point br = new Point(bounds.right,bounds.bottom);
			Point bl = new Point(bounds.left,bounds.bottom);
			
			Matrix matrix = new Matrix(Camera.globalMatrix);
			// preRotate applies the reverse rotation before the global matrix, turning the corners
			// found in the rotated frame back onto the hull before they are mapped to the screen.
			matrix.preRotate(-angle, center.x, center.y);
			tl.transform(matrix);
			tr.transform(matrix);
			br.transform(matrix);
			bl.transform(matrix);
			
			TransformFrame.createFrame(tl, tr, br, bl);
		}
	}

}
