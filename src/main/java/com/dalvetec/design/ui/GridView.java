package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.ThemeManager;

/**
 * The grid overlay over the canvas. The grid lies in canvas coordinates and moves with the camera.
 * Type 0 is a square grid, type 1 an isometric one (rows offset by half a cell). With snap on,
 * points given in screen coordinates are moved onto the nearest grid node.
 */
public class GridView extends View {

	public static boolean grid = false;
	public static int type = 0;
	public static float opacity = 0.5f;
	public static boolean snap = false;

	/** The side of a grid cell in canvas pixels. */
	public static float size = 50;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static float rowHeight() {
		return type == 1 ? size * (float) Math.sqrt(3) / 2f : size;
	}

	private static float rowOffset(long row) {
		return type == 1 && row % 2 != 0 ? size / 2f : 0;
	}

	/** Moves a point in screen coordinates onto the nearest grid node, when the grid and snap are on. */
	public static void snap(Point point) {
		if(!grid || !snap) return;
		Point p = point.copy();
		p.transform(Camera.getReverseMatrix());
		float h = rowHeight();
		long row = Math.round(p.y / h);
		Point best = null;
		float bestDist = Float.MAX_VALUE;
		for(long r = row - 1; r <= row + 1; r++) {
			float offset = rowOffset(r);
			float x = Math.round((p.x - offset) / size) * size + offset;
			float y = r * h;
			float d = (x - p.x) * (x - p.x) + (y - p.y) * (y - p.y);
			if(d < bestDist) {
				bestDist = d;
				best = new Point(x, y);
			}
		}
		best.transform(Camera.getMatrix());
		point.set(best);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!grid) return;
		Matrix reverse = Camera.getReverseMatrix();
		float[] corners = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
		reverse.mapPoints(corners);
		float minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
		float maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
		float minY = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
		float maxY = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
		float h = rowHeight();
		// Too dense to show when zoomed far out.
		if((maxX - minX) / size > 400 || (maxY - minY) / h > 400) return;

		canvas.save();
		canvas.concat(Camera.getMatrix());
		paint.setColor(ThemeManager.getHighlightColor());
		paint.setAlpha((int) (opacity * 255));
		paint.setStrokeWidth(0);
		long firstRow = (long) Math.floor(minY / h), lastRow = (long) Math.ceil(maxY / h);
		float firstX = (float) Math.floor(minX / size) * size - size, lastX = (float) Math.ceil(maxX / size) * size + size;
		if(type == 1) {
			float dot = 2f / Math.max(0.01f, Camera.zoom);
			for(long r = firstRow; r <= lastRow; r++) {
				for(float x = firstX + rowOffset(r); x <= lastX; x += size) canvas.drawCircle(x, r * h, dot, paint);
			}
		} else {
			for(long r = firstRow; r <= lastRow; r++) canvas.drawLine(firstX, r * h, lastX, r * h, paint);
			for(float x = firstX; x <= lastX; x += size) canvas.drawLine(x, firstRow * h, x, lastRow * h, paint);
		}
		canvas.restore();
	}
}
