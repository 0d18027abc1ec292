/*
 * Draws a quarter-circle dial in the bottom-right corner whose knob position and fill follow the
 * inherited value field. A translucent white wedge marks the dial area. A line points at
 * prevValue, and a second line plus a round knob point at value, all drawn from the same pivot
 * near the corner.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;

public class SizeSweepView extends SweepView{

	Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SizeSweepView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init() {
		super.init();

		whitePaint.setColor(Color.WHITE);
		backPaint.setColor(Color.WHITE);
		backPaint.setAlpha(200);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.DKGRAY);
		pressPaint.setStyle(Style.FILL);
		pressPaint.setAlpha(100);

		sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sweepPaint.setStyle(Style.STROKE);
		// draw uses only this paint's stroke width, which pulls the knob's radius in by half of
		// 50.
		sweepPaint.setStrokeWidth(50);
		sweepPaint.setShadowLayer(3, 0, 0, Color.BLACK);

		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Style.STROKE);
		stroke.setStrokeJoin(Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
	}

	@Override
	public void draw(Canvas canvas) {
		w = (int) getWidth();
		h = (int) getHeight();
		center = w / 10;
		int rad = w / 5;

		// Example with a width of 500: center is 50 and rad is 100, so the oval reaches 395 pixels
		// either side of (50, h - 50), and radius becomes 395 - 25 = 370.
		oval.set(center - w + rad + 5, h - center - w + rad + 5, center + w - rad - 5, h - center + w - rad - 5);
		float radius = (oval.width() / 2) - (sweepPaint.getStrokeWidth()/2);
		RectF circle = new RectF();
		circle.set(oval);
		circle.inset(sweepPaint.getStrokeWidth()/2, sweepPaint.getStrokeWidth()/2);

		canvas.save();
		// Mirroring about the horizontal middle moves the rotation pivot from x = center to width
		// - center, the same pivot the lines use. Together with the rotation, this turns the 0 to
		// 90 degree wedge into the upper-left quarter around that pivot.
		canvas.scale(-1, 1, getWidth() / 2, 0);
		canvas.rotate(270, getWidth()/10, getHeight() - getWidth()/10);
		canvas.drawArc(circle, 0, 90f, true, backPaint);
		canvas.drawArc(circle, 0, 90f, true, stroke);
		canvas.restore();

		// Angle π points left of the pivot and 1.5π points straight up, since screen y grows
		// downward; value 0 maps to π and value 1 to 1.5π.
		float prevAngle = (float)(Math.PI + prevValue * Math.PI * 0.5);
		int startPrevX = (int) (getWidth() - center + radius * Math.cos(prevAngle));
		int startPrevY = (int) (h - center + radius * Math.sin(prevAngle));
		canvas.drawLine(getWidth() - center, h - center, startPrevX, startPrevY, stroke);

		float angle = (float)(Math.PI + value * Math.PI * 0.5);

		// Angles from 1.5π to 2π (value 1 to 2) pin the knob at the top, and angles from 0 to π
		// (value -2 to 0) pin it at the left.
		if(angle <= Math.PI * 2 && angle >= Math.PI * 1.5){
			angle = (float)(Math.PI * 1.5);
		}
		else if(angle <= Math.PI && angle >= 0){
			angle = (float)Math.PI;
		}

		int startX = (int) (getWidth() - center + radius * Math.cos(angle));
		int startY = (int) (h - center + radius * Math.sin(angle));

		canvas.drawLine(getWidth() - center, h - center, startX, startY, stroke);

		canvas.drawCircle(startX, startY , buttonSize / 2f, whitePaint);
		// The inner ring's radius grows with value, so the ring is a point at 0 and fills the knob
		// at 1.
		canvas.drawCircle(startX, startY , (buttonSize / 2f) * value, paint);
		canvas.drawCircle(startX, startY , buttonSize / 2f, stroke);
	}

}
