/*
 * Records where two curves cross: the crossing point, its vertical span and level, the other path
 * involved and two optional tags. getSplit cuts a curve at the crossing's y into the piece above
 * and the piece below, so the curve can be handled on either side of the crossing.
 */
package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class Intersection {
	
	public float x, y, yTop, yBot, level;
	public Curve curve1, curve2;
	public Object tag1, tag2;
	public APath otherPath;
	
	public Intersection(Curve curve1, Curve curve2, float x, float y, float yTop, float yBot, float level, APath otherPath) {
		this.curve1 = curve1;
		this.curve2 = curve2;
		this.x = x;
		this.y = y;
		this.yTop = yTop;
		this.yBot = yBot;
		this.level = level;
		this.otherPath = otherPath;
	}
	
	/**
	 * Compares by reference, so an equal but separate Curve object does not match.
	 */
	public boolean contains(Curve curve) {
		return (curve == curve1 || curve == curve2);
	}
	
	public void draw(Canvas canvas, Paint paint) {
		paint.setColor(Color.CYAN);
		curve1.draw(canvas, paint);
		paint.setColor(Color.GREEN);
		curve2.draw(canvas, paint);
		paint.setColor(Color.RED);
		// Marks the crossing point with a red circle of radius 10.
		canvas.drawCircle(x, y, 10, paint);
	}
	
	public void setTags(Object tag1, Object tag2) {
		this.tag1 = tag1;
		this.tag2 = tag2;
	}
	
	/**
	 * Tags are also compared by reference.
	 */
	public boolean usesTag(Object tag) {
		return (tag == tag1 || tag == tag2);
	}
	
	/**
	 * Builds the curve's vertical extent from its start point and its control points: order counts
	 * the points in coords, so order 3 reads coords[0] to coords[5].
	 */
	public Curve[] getSplit(Curve curve) {
		RectF bounds = new RectF();
		double[] coords = new double[6];
		curve.getSegment(coords);
		int order = curve.getOrder();
		bounds.set((float) curve.getX0(), (float) curve.getY0(), (float) curve.getX0(), (float) curve.getY0());
		for(int j = 0; j < 2 * order; j+=2) {
			bounds.union((float) coords[j], (float) coords[j + 1]);
		}
		
		Curve left = curve.getSubCurve(bounds.top, y);
		Curve right = curve.getSubCurve(y, bounds.bottom);
		// For a curve with negative direction, the two pieces are swapped so they follow the
		// curve's direction instead of top to bottom.
		if(curve.direction < 0) {
			return new Curve[]{right, left};
		}
		else {
			return new Curve[]{left, right};
		}
	}
	
}
