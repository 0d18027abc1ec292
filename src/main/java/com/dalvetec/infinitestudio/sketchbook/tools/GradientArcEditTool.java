/*
 * Edits a gradient defined by a start–end line carrying color stops at fractional positions, plus
 * three free arc handles. onDown picks the target: the start or end stop, the nearest interior
 * stop, an arc handle, or nothing, which means the whole line. onMove drags that target once the
 * finger passes the touch radius. onUp either deletes a stop dragged off the line or onto a
 * neighbor, or, on a tap near the line, inserts a stop with an interpolated color. The points and
 * the stop list are shared with the caller and changed in place, and draw shows them through the
 * camera matrices.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradientArcEditTool {

	/**
	 * Every hit test divides this by Camera.getZoom, so the radius is steady on screen; at zoom 2
	 * it is 20 units.
	 */
	public final int TOUCH_SIZE = 40;

	/**
	 * The first and last stops belong to the start and end handles. The constructor keeps the
	 * caller's list rather than a copy, and getColorPoints returns the same list.
	 */
	private List<ColorPoint> colors = new ArrayList<ColorPoint>();

	/**
	 * The stop cases come before the ARC_* cases; onDown's adjustCase<ARC_START test relies on
	 * this order.
	 */
	public static final int START = 0;
	public static final int MID = 1;
	public static final int END = 2;
	public static final int ARC_START = 3;
	public static final int ARC_MID = 4;
	public static final int ARC_END = 5;
	
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private com.dalvetec.infinitestudio.geometry.Point startPoint, endPoint, arcA, arcB, arcC;
	/**
	 * The stop being edited; null means an arc handle or the whole line is being dragged.
	 */
	private ColorPoint adjust;
	private int adjustCase = START;
	public float downX, downY;
	/**
	 * move turns true once the finger leaves the touch radius; removing marks adjust for deletion
	 * in onUp and hides it in draw.
	 */
	public boolean move = false, removing = false;

	public GradientArcEditTool(com.dalvetec.infinitestudio.geometry.Point startPoint,
                               com.dalvetec.infinitestudio.geometry.Point endPoint,
                               com.dalvetec.infinitestudio.geometry.Point arcA,
                               com.dalvetec.infinitestudio.geometry.Point arcB,
                               com.dalvetec.infinitestudio.geometry.Point arcC,
                               List<ColorPoint> colorPoints) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.arcA = arcA;
		this.arcB = arcB;
		this.arcC = arcC;
		colors = colorPoints;
	}

	public void onDown(float x, float y) {
		adjust = null;
		adjustCase = START;
		
		if (UsefulMethods.dist(startPoint.x, startPoint.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
			adjust = colors.get(0);
			adjustCase = START;
		} else if (UsefulMethods.dist(endPoint.x, endPoint.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
			adjust = colors.get(colors.size() - 1);
			adjustCase = END;
		} else {
			float minD = 0;
			ColorPoint minP = null;

			com.dalvetec.infinitestudio.geometry.Line l = new com.dalvetec.infinitestudio.geometry.Line(startPoint.copy(), endPoint
					.copy());

			// Only interior stops are tested, since the ends are reached through the start and end
			// handles. With just two stops the loop never runs and minP stays null, so adjust
			// stays null even though adjustCase becomes MID.
			for (int i = 1; i < colors.size() - 1; i++) {
				ColorPoint cp = colors.get(i);
				com.dalvetec.infinitestudio.geometry.Point p = l.getPointAtT(cp.f);
				float d = UsefulMethods.dist(p.x, p.y, x, y);
				if (minP == null) {
					minP = cp;
					minD = d;
				} else {
					if (d < minD) {
						minP = cp;
						minD = d;
					}
				}
			}

			if (minD < TOUCH_SIZE / Camera.getZoom()) {
				adjust = minP;
				adjustCase = MID;
			}
		}
		
		if(adjust==null){
			// arc handles are tested only when no gradient point was found above
			if (UsefulMethods.dist(arcA.x, arcA.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
				adjustCase = ARC_START;
			} else if (UsefulMethods.dist(arcB.x, arcB.y, x, y) < TOUCH_SIZE / Camera.getZoom()) {
				adjustCase = ARC_MID;
			} else if (UsefulMethods.dist(arcC.x, arcC.y, x, y) <TOUCH_SIZE / Camera.getZoom()) {
				adjustCase = ARC_END;
			} 
		}
		
		// move is cleared only for stop and line cases; for arc handles it keeps its value from
		// the previous gesture.
		if(adjustCase<ARC_START)move = false;
		removing = false;
		
		downX = x;
		downY = y;
	}

	public void onMove(float x, float y) {
		if (!move && UsefulMethods.dist(downX, downY, x, y) > TOUCH_SIZE / Camera.getZoom()) {
			move = true;
		}

		if (move) {
			// With no stop, drags are incremental, because downX and downY follow each event; they
			// move one arc handle, or otherwise translate the start and end together.
			if (adjust == null) {
				float dx = x-downX;
				float dy = y-downY;
				
				if (adjustCase == ARC_START) {
					arcA.x += dx;
					arcA.y += dy;
				} else if (adjustCase == ARC_MID) {
					arcB.x += dx;
					arcB.y += dy;
				} else if (adjustCase == ARC_END) {
					arcC.x += dx;
					arcC.y += dy;
				} else{
					startPoint.x += dx;
					startPoint.y += dy;
					endPoint.x += dx;
					endPoint.y += dy;
				}
				downX = x;
				downY = y;
				return;
			}

			// The start and end stops follow the finger directly rather than by deltas.
			switch (adjustCase) {
			case START:
				startPoint.x = x;
				startPoint.y = y;
				break;
			case MID:
				com.dalvetec.infinitestudio.geometry.Line l = new com.dalvetec.infinitestudio.geometry.Line(startPoint, endPoint);
				Point p = l.getClosestPoint(new com.dalvetec.infinitestudio.geometry.Point(x, y));

				// t is the distance from the start to the projected touch divided by the length:
				// on a 200-long line, a projection 50 from the start gives 0.25. Reaching 0 or 1
				// marks the stop for removal and returns before sorting.
				float t = UsefulMethods.dist(startPoint.x, startPoint.y, p.x, p.y) / l.getLength();
				if(t<=0){
					t = 0;
					removing = true;
				}else if(t>=1){
					t = 1;
					removing = true;
				}else{
					removing = false;
				}
				
				adjust.f = t;
				
				if(removing)return;
				
				// Sorting uses ColorPoint's natural ordering to place the moved stop before its
				// neighbors are looked up by index.
				Collections.sort(colors);
				
				int index = colors.indexOf(adjust);
				ColorPoint before = colors.get(index - 1);
				ColorPoint after = colors.get(index + 1);
				com.dalvetec.infinitestudio.geometry.Point a = l.getPointAtT(before.f);
				com.dalvetec.infinitestudio.geometry.Point b = l.getPointAtT(after.f);

				float d1 = UsefulMethods.dist(a.x, a.y, x, y);
				float d2 = UsefulMethods.dist(b.x, b.y, x, y);
				// Dragging within the touch radius of a neighboring stop also marks the stop for
				// removal.
				removing = d1 < TOUCH_SIZE / Camera.getZoom() || d2 < TOUCH_SIZE / Camera.getZoom();
				
				break;
			case END:
				endPoint.x = x;
				endPoint.y = y;
				break;
			}

		}
	}
		
	
	public void onUp() {
		if(removing){
			colors.remove(adjust);
		}
		// A tap with no target inserts a new stop.
		if(!move && adjust == null){
			com.dalvetec.infinitestudio.geometry.Line l = new com.dalvetec.infinitestudio.geometry.Line(startPoint.copy(), endPoint.copy());

			com.dalvetec.infinitestudio.geometry.Point p = l.getClosestPoint(new Point(downX, downY));

			float distance = l.getLength();
			
			//determine the closest point along the line first
			Point closestPoint = null;
			float f = 1;
			float minDistance = TOUCH_SIZE/2;
			for(float i=0;i<=distance;i++){//for each 1px
				float t = i/distance;
				Point pp = l.getPointAtT(t);
				
				float d = UsefulMethods.dist(p.x, p.y, pp.x, pp.y);
				if(closestPoint==null || d < minDistance){
					f = t;
					closestPoint = pp;
					minDistance = d;
				}
			}

			// Inserts only if the tap was within the touch radius of the line.
			float dd = UsefulMethods.dist(downX, downY, p.x, p.y);
			if(dd < TOUCH_SIZE / Camera.getZoom()){
				//add in between this set then				
				//determine which gradient point is before and after
				//determine these by checking which t value positon is

				int i = 0;
				// i ends at the first stop whose f exceeds the new f, so the new stop goes between
				// i-1 and i.
				for (i=0;i<colors.size();i++) {
					ColorPoint t = colors.get(i);
					if(t.f > f)break;
				}

				
				ColorPoint before = colors.get(i-1);
				ColorPoint after = colors.get(i);
				
				// Linear blend: between a red stop (1,0,0,1) at 0.2 and a blue one (0,0,1,1) at
				// 0.6, f=0.3 gives weight 0.25 and color (0.75,0,0.25,1).
				float weight = (f-before.f)/(after.f-before.f);
				float r = before.color[0] + (after.color[0]-before.color[0]) * weight;
				float g = before.color[1] + (after.color[1]-before.color[1]) * weight;
				float b = before.color[2] + (after.color[2]-before.color[2]) * weight;
				float a = before.color[3] + (after.color[3]-before.color[3]) * weight;

				adjust = new ColorPoint(f, new float[] { r, g, b, a });

				// Inserted before the next stop and kept as adjust, so a following setColor recolors
				// the new stop.
				colors.add(i, adjust);
			}
		}
	}

	public List<ColorPoint> getColorPoints() {
		return colors;
	}

	public com.dalvetec.infinitestudio.geometry.Point getStartPoint() {
		return startPoint;
	}

	public com.dalvetec.infinitestudio.geometry.Point getEndPoint() {
		return endPoint;
	}
	
	public ColorPoint getAdjustPoint(){
		return adjust;
	}
	
	/**
	 * Stores the packed ARGB int as 0..1 floats in RGBA order; 0x80FF0000 becomes (1,0,0,about
	 * 0.502).
	 */
	public void setColor(int c){
		if(adjust!=null){
			adjust.color[0] = ((float)Color.red(c))/255f;
			adjust.color[1] = ((float)Color.green(c))/255f;
			adjust.color[2] = ((float)Color.blue(c))/255f;
			adjust.color[3] = ((float)Color.alpha(c))/255f;
		}
	}
	
	public void draw(Canvas canvas){
		// Copies, so the camera transform does not move the stored points.
		com.dalvetec.infinitestudio.geometry.Point startPoint = this.startPoint.copy();
		com.dalvetec.infinitestudio.geometry.Point endPoint = this.endPoint.copy();
		com.dalvetec.infinitestudio.geometry.Point arcAPoint = this.arcA.copy();
		com.dalvetec.infinitestudio.geometry.Point arcBPoint = this.arcB.copy();
		com.dalvetec.infinitestudio.geometry.Point arcCPoint = this.arcC.copy();
		
		// With postConcat, globalMatrix is applied first and then the camera matrix.
		Matrix matrix = new Matrix();
		matrix.postConcat(Camera.globalMatrix);
		matrix.postConcat(Camera.getMatrix());
		
		startPoint.transform(matrix);
		endPoint.transform(matrix);
		arcAPoint.transform(matrix);
		arcBPoint.transform(matrix);
		arcCPoint.transform(matrix);
		
		fillPaint.setColor(Color.WHITE);
		
		// The radii are in screen units, applied after the transform, so the handles keep their
		// size at any zoom; shadow first, then fill.
		canvas.drawCircle(arcAPoint.x, arcAPoint.y, 10, GuideLines.shadowPaint);
		canvas.drawCircle(arcAPoint.x, arcAPoint.y, 10, fillPaint);
		canvas.drawCircle(arcBPoint.x, arcBPoint.y, 10, GuideLines.shadowPaint);
		canvas.drawCircle(arcBPoint.x, arcBPoint.y, 10, fillPaint);
		canvas.drawCircle(arcCPoint.x, arcCPoint.y, 10, GuideLines.shadowPaint);
		canvas.drawCircle(arcCPoint.x, arcCPoint.y, 10, fillPaint);
		
		com.dalvetec.infinitestudio.geometry.Line l = new com.dalvetec.infinitestudio.geometry.Line(startPoint, endPoint);
		
		canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, GuideLines.paint);
		
		for(ColorPoint lp : colors){
			// A stop pending removal is hidden while the drag lasts.
			if(lp==adjust && removing)continue;
			
			com.dalvetec.infinitestudio.geometry.Point p = l.getPointAtT(lp.f);
			// Converts the stop's RGBA floats back to the ARGB int the paint expects.
			fillPaint.setColor(Color.argb(
					(int)(lp.color[3]*255f), 
					(int)(lp.color[0]*255f), 
					(int)(lp.color[1]*255f), 
					(int)(lp.color[2]*255f)));
			canvas.drawCircle(p.x, p.y, 20, GuideLines.shadowPaint);
			canvas.drawCircle(p.x, p.y, 20, fillPaint);
		}

	}

}
