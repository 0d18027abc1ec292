/*
 * Plots an Interpolator as a curve on a custom View. draw reads the size, optionally paints a
 * translucent backdrop, a 5 px grid and a diagonal guide, and then strokes the Path that getPath
 * builds using the stroke paint. getPath samples the interpolator across the width and flips the
 * values so larger ones rise. It optionally wraps the interpolator in a MirrorInterpolator, then
 * smooths the points through Brush.cubicSmooth into a PathTracer. setInterpolator asks for a
 * redraw, while setMirror, setDrawGrid and setColor only change state that the next draw uses.
 */
package com.dalvetec.infinitestudio.interpolators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.brushes.Brush;

import java.util.ArrayList;
import java.util.List;

public class InterpolationView extends View {

    public final int TOUCH_SIZE = 20;
	private int width, height;

	private Paint paint, stroke, grid, back, line;
	private Interpolator interp;
	private boolean mirror = false;
	private boolean drawGrid = true;
	
	public InterpolationView(Context context, AttributeSet set) {
		super(context, set);
	
		back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setStyle(Paint.Style.FILL);
		back.setColor(Color.WHITE);
		back.setAlpha(20);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(2);
		
		grid = new Paint(Paint.ANTI_ALIAS_FLAG);
		grid.setColor(Color.DKGRAY);
		grid.setStyle(Paint.Style.STROKE);
		grid.setAlpha(60);
		grid.setStrokeWidth(1);
		
		line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setAlpha(50);
		line.setStrokeWidth(1);
	}
	
	@Override
	public void draw(Canvas canvas) {
		width = getWidth();
		height = getHeight();
		// A zero view size falls back to the canvas size. If the canvas width is zero, or its
		// height is zero while the view is visible, drawing is retried 60 ms later instead.
		if(width == 0 || height == 0) {
			width = canvas.getWidth();
			height = canvas.getHeight();
			if(width == 0 || height == 0 && getVisibility() == View.VISIBLE) {
				postInvalidateDelayed(60);
				return;
			}
		}

		if(drawGrid) {
			canvas.drawPaint(back);
		
			int s = 5;
			canvas.drawRect(0, 0, width, height, grid);
			for(int x=10 - (10/2); x<width; x+=s) {
				canvas.drawLine(x, 0, x, height, grid);
			}
			for(int y=10 - (10/2); y<height; y+=s) {
				canvas.drawLine(0, y, width, y, grid);
			}
			// Runs from bottom-left to top-right, which is the line a LinearInterpolator with no
			// delay traces, so it serves as a reference.
			canvas.drawLine(0, height, width, 0, line);
		}
		canvas.drawPath(getPath(), stroke);
	
	}
	
	public Path getPath() {
		PathTracer path = new PathTracer();
		// i runs from 0 to 21 inclusive, so 22 points span x from 0 to width.
		float x, y, steps = 21;
		List<Point> points = new ArrayList<Point>();
		for(float i=0; i<=steps; i++) {
			if(interp == null) { return new Path(); }
			Interpolator actual = (mirror) ? new MirrorInterpolator(interp) : interp;
			x = width/steps*i;
			// Canvas y grows downward, so the value is subtracted from height; a value equal to
			// height lands at the top.
			y = height - actual.interpolate(height, i, steps);
			points.add(new Point(x, y));
		}
		Brush.cubicSmooth(points, path);
		return path;
	}
	
	public void setInterpolator(Interpolator interp) {
		this.interp = interp;
		postInvalidate();
	}
	
	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}
	
	public void setDrawGrid(boolean drawGrid) {
		this.drawGrid = drawGrid;
	}
	
	public void setColor(int color) {
		stroke.setColor(color);
	}
	
}
