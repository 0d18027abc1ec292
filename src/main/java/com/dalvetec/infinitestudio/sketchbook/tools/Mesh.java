/*
 * Holds a warp grid of (columns+1) x (rows+1) vertices for Canvas.drawBitmapMesh, stored as
 * interleaved x, y pairs in row-major order. The constructor spreads the vertices evenly over
 * width by height and keeps a copy in origs. Callers then move vertices one at a time, from a
 * point list or by a matrix, and reset restores the copy. draw passes the vertices and optional
 * per-vertex colours to drawBitmapMesh and can overlay the grid lines.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.List;

public class Mesh{

	Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final Matrix inverse = new Matrix();
	public boolean drawGrid = false;

	int width;
	int height;
	int columns;
	int rows;
	int count;
	/**
	 * Current vertex positions, two floats per vertex. getVertices returns this array itself, so
	 * writing to it moves the mesh.
	 */
	float[] verts;
	/**
	 * Rest positions from the constructor; only reset reads them.
	 */
	float[] origs;
	int vertOffset;
	int[] colors;
	int colorOffset;

	public Mesh(int width, int height, int columns, int rows) {
		this.gridPaint.setColor(0xFFCCCCCC);
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.rows = rows;

		final int w = columns + 1;
		final int h = rows + 1;
		count = w * h;
		verts = new float[count * 2];
		origs = new float[count * 2];

		int index = 0;
		for (int y = 0; y <= rows; y++) {
			// Rows and columns split the size evenly: width 100 with 4 columns gives x = 0, 25,
			// 50, 75, 100.
			float fy = height * y / (float)rows;
			for (int x = 0; x <= columns; x++) {
				float fx = width * x / (float)columns;
				setXY(verts, index, fx, fy);
				setXY(origs, index, fx, fy);
				index += 1;
			}
		}

		matrix.invert(inverse);
		vertOffset = 0;
		colors = null;
		colorOffset = 0;
	}

	// Allocates one color per vertex
	public void prepareColors() {
		// Until this runs, colors is null: draw passes null and setColor would throw.
		colors = new int[count];
	}

	public void setFromPoints(List<Point> points) {
		int i = 0;
		// Writes points in order from vertex 0. A shorter list leaves later vertices as they were,
		// and the list may hold at most count points.
		for(Point p : points){
			setXY(verts, i, p.x, p.y);
			i++;
		}
	}

	public List<Point> getPoints() {
		List<Point> list = new ArrayList<>();
		for (int i = 0; i < verts.length - 1; i += 2) {
			list.add(new Point(verts[i], verts[i+1]));
		}
		return list;
	}

	/**
	 * i is a vertex index; setXY doubles it to reach the x slot.
	 */
	public void setVertex(int i, float x, float y) {
		setXY(verts, i, x, y);
	}

	public void setColor(int i, int color) {
		colors[i] = color;
	}

	private void setXY(float[] array, int index, float x, float y) {
		final int i = index * 2;
		array[i + 0] = x;
		array[i + 1] = y;
	}

	public void toggleGrid() {
		drawGrid = !drawGrid;
	}

	public void draw(Canvas canvas, Bitmap bitmap, Paint p) {
		Debugger.print("Mesh: " + columns + ", " + rows + ", " + verts.length + ", " + (colors == null ? 0 : colors.length));
		canvas.drawBitmapMesh(bitmap, columns, rows, verts, vertOffset, colors, colorOffset, p);
		if(drawGrid) {
			drawGrid(canvas);
		}
	}

	public void drawGrid(Canvas canvas) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				// Array offset of vertex (x, y), since each row holds (columns+1)*2 floats. Each
				// cell draws its top edge to the right neighbour and its left edge to the vertex
				// one row down, which sits (columns+1)*2 floats later.
				int index = ((columns + 1) * y * 2) + (x * 2);
				canvas.drawLine(verts[index], verts[index + 1], verts[index + 2], verts[index + 3], gridPaint);
				canvas.drawLine(verts[index], verts[index + 1], verts[index + 2 + (columns * 2)], verts[index + 3 + (columns * 2)], gridPaint);
			}
		}
	}

	public void reset() {
		// Copies the rest positions back over verts.
		for (int i = 0; i < origs.length; i++) {
			if (i < verts.length) {
				verts[i] = origs[i];
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public float[] getVertices() {
		return verts;
	}

	public void transform(Matrix m) {
		// Maps every x, y pair in place. origs keeps the rest positions, so reset still undoes
		// this.
		m.mapPoints(verts);
	}
}
