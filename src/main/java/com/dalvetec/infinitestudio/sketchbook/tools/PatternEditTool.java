/*
 * Edits a line segment through three handles: its start, its end and its midpoint. The two Points
 * are held by reference and changed in place, so the caller that passed them sees every edit.
 * onDown picks a handle by hit-testing in layer units, and onMove then drags it: an end handle
 * rotates and stretches the segment about a fixed midpoint with angle snapping, and the middle
 * handle moves it. draw maps copies to the screen and shows the line and handles.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

public class PatternEditTool {
	
	public static final int NONE = 0;
	public static final int START = 1;
	public static final int MID = 2;
	public static final int END = 3;
	
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Point startPoint;
	private Point endPoint;
	public float downX, downY;
	/**
	 * Starts as START, so a move before any onDown drags the start point.
	 */
	private int adjustCase = 1;
	
	public PatternEditTool(Point startPoint, Point endPoint){
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	public void onDown(float x, float y){
		// Cleared to NONE, so a touch away from every handle makes moves do nothing.
		adjustCase = 0;
		
		// TOUCH_SIZE is in screen pixels; dividing by zoom gives layer units, so at zoom 2 the hit
		// radius halves.
		float trueTouchRadius = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
		
		Line line = new Line(startPoint, endPoint);
		Point mid = line.getCenter();
		
		// Checked in order start, end, midpoint, so where handles overlap the ends win.
		if(UsefulMethods.dist(startPoint.x, startPoint.y, x, y) < trueTouchRadius) adjustCase = START;
		else if(UsefulMethods.dist(endPoint.x, endPoint.y, x, y) < trueTouchRadius) adjustCase = END;
		else if(UsefulMethods.dist(mid.x, mid.y, x, y) < trueTouchRadius) adjustCase = MID;
		
		downX = x;
		downY = y;
	}
	
	public void onMove(float x, float y){
		Line line = new Line(startPoint, endPoint);
		Point mid = line.getCenter();
		
		switch(adjustCase){
		case START:
			startPoint.x = x;
			startPoint.y = y;
			
			// Measures from the touch to the old midpoint; both ends are then placed that distance
			// from the midpoint on opposite sides, so the midpoint stays fixed and the segment is
			// 2 × distance long.
			line = new Line(startPoint, mid);
			float ang = line.getAngle();
			float distance = line.getLength();
			// Adds the degree value from Line.snapAngle, converted to radians, to the angle.
			ang += (float) Math.toRadians(Line.snapAngle((float) Math.toDegrees(ang), 0.2f, 8, 0));
			startPoint.x = (float) (mid.x + distance * Math.cos(ang));
			startPoint.y = (float) (mid.y + distance * Math.sin(ang));
			endPoint.x = (float) (mid.x - distance * Math.cos(ang));
			endPoint.y = (float) (mid.y - distance * Math.sin(ang));
			
			break;
		case MID:
			
			// Offset from the current midpoint to the touch, so the midpoint jumps to the finger
			// and both ends follow.
			float dx = x - mid.x;
			float dy = y - mid.y;
			
			startPoint.x += dx;
			startPoint.y += dy;
			endPoint.x += dx;
			endPoint.y += dy;
			
			break;
		case END:
			endPoint.x = x;
			endPoint.y = y;
			
			// Mirror of START with the roles of the two ends swapped.
			line = new Line(endPoint, mid);
			ang = line.getAngle();
			distance = line.getLength();
			ang += (float) Math.toRadians(Line.snapAngle((float) Math.toDegrees(ang), 0.2f, 8, 0));
			endPoint.x = (float) (mid.x + distance * Math.cos(ang));
			endPoint.y = (float) (mid.y + distance * Math.sin(ang));
			startPoint.x = (float) (mid.x - distance * Math.cos(ang));
			startPoint.y = (float) (mid.y - distance * Math.sin(ang));
			
			break;
		}
	}
	
	public Point getStartPoint(){ return startPoint; }
	public Point getEndPoint(){ return endPoint; }
	
	public void draw(Canvas canvas){
		// Copies, so mapping to the screen does not alter the model points.
		Point sp = startPoint.copy();
		Point ep = endPoint.copy();
		
		Matrix m = new Matrix();
		m.postConcat(Camera.globalMatrix);
		m.postConcat(Camera.getMatrix());
		sp.transform(m);
		ep.transform(m);
		
		Line line = new Line(sp, ep);
		Point mid = line.getCenter();
		
		canvas.drawLine(sp.x, sp.y, ep.x, ep.y, GuideLines.paint);
		
		fillPaint.setColor(Color.WHITE);
		// The shadow is drawn first so the white fill sits on top; handle radii are 20 screen
		// pixels at any zoom.
		canvas.drawCircle(sp.x, sp.y, 20, GuideLines.shadowPaint);
		canvas.drawCircle(sp.x, sp.y, 20, fillPaint);
		
		fillPaint.setColor(Color.WHITE);
		canvas.drawCircle(mid.x, mid.y, 20, GuideLines.shadowPaint);
		canvas.drawCircle(mid.x, mid.y, 20, fillPaint);
		
		fillPaint.setColor(Color.WHITE);
		canvas.drawCircle(ep.x, ep.y, 20, GuideLines.shadowPaint);
		canvas.drawCircle(ep.x, ep.y, 20, fillPaint);
	}
	
	public void onUp(){}
}
