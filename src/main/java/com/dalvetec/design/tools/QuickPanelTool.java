/*
 * Cuts a rectangular frame into panels by removing straight gutters along lines the user draws.
 * init resets the frame to a rectangle inset 10% from each screen edge and forgets earlier lines.
 * A press snaps the line start to the nearest earlier line or frame side, the end follows the
 * finger, and release snaps the end and subtracts a band around the line from the frame. draw
 * strokes the frame, previewing the cut while a line is in progress, and getPath returns the
 * result.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.util.ArrayList;
import java.util.List;

public class QuickPanelTool extends Tool {
	
	/**
	 * Line being drawn; null between gestures.
	 */
	private Line line;
	private float top, left, right, bottom;
	
	private APath frame = new APath();
	private List<Line> lines = new ArrayList<Line>();
	/**
	 * Half the gutter width, and also how far the snapping sides sit outside the frame.
	 */
	private float spacing = 10;

	@Override
	public void init(){
		this.lines.clear();
		// E.g. a 1000 by 800 screen gives a frame from (100, 80) to (900, 720).
		this.left = Camera.screen_w * .1f;
		this.top = Camera.screen_h * .1f;
		this.right = Camera.screen_w * .9f;
		this.bottom = Camera.screen_h * .9f;
		frame.reset();
		frame.addRect(left, top, right, bottom, Path.Direction.CCW);
	}
	
	@Override
	public void onDown(float x, float y) {
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		x = down.x;
		y = down.y;
		Point p = getClosestPoint(x, y);
		this.line = new Line(p, p.copy());
	}

	@Override
	public void onMove(float x, float y) {
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		x = down.x;
		y = down.y;
		// Only the end moves; the snapped start stays put.
		line.init(line.x1, line.y1, x, y);
	}

	@Override
	public void onUp(float x, float y) {
		// Ignores a release with no line in progress.
		if(line == null) return;
		
		Point down = new Point(x, y);
		down.transform(Camera.getReverseMatrix());
		down.transform(Camera.getReverseGlobalMatrix());
		x = down.x;
		y = down.y;
		Point p = getClosestPoint(x, y);
		line.init(line.x1, line.y1, p.x, p.y);
		
		APath l = getLinePath(line);
		// The cut becomes permanent and the line joins the snap targets for later cuts.
		frame.subtract(l);
		lines.add(line);
		line = null;
	}
	
	/**
	 * Builds a four sided band by pushing each endpoint spacing units to either side of the line's
	 * direction, giving a gutter 2 * spacing wide, 20 by default.
	 */
	private APath getLinePath(Line line){
		Point p1 = new Point(line.x1, line.y1);
		Point p2 = new Point(line.x2, line.y2);
		float angle = line.getAngle();
		Point top1 = Line.project(p1, spacing, angle + (float)(Math.PI / 2));
		Point bot1 = Line.project(p1, spacing, angle - (float)(Math.PI / 2));
		
		Point bot2 = Line.project(p2, spacing, angle - (float)(Math.PI / 2));
		Point top2 = Line.project(p2, spacing, angle + (float)(Math.PI / 2));
		
		APath l = new APath();
		l.moveTo(top1.x, top1.y);
		l.lineTo(bot1.x, bot1.y);
		l.lineTo(bot2.x, bot2.y);
		l.lineTo(top2.x, top2.y);
		l.close();
		return l;
	}
	
	/**
	 * Earlier cuts plus the four frame sides pushed out by spacing, so a cut ending on a side
	 * reaches past the frame edge and the gutter crosses the whole border.
	 */
	private List<Line> getSidesAndLines(){
		float offset = spacing;
		List<Line> lines = new ArrayList<Line>();
		for(Line l : this.lines)
			lines.add(l);
		lines.add(new Line(left - offset, top - offset, right + offset, top - offset));
		lines.add(new Line(right + offset, top - offset, right + offset, bottom + offset));
		lines.add(new Line(right + offset, bottom + offset, left - offset, bottom + offset));
		lines.add(new Line(left - offset, bottom + offset, left - offset, top - offset));
		return lines;
	}
	
	/**
	 * Snaps to the nearest target line through PathSnap; with no snap found the point is returned
	 * as given.
	 */
	private Point getClosestPoint(float x, float y){
		List<Line> lines = getSidesAndLines();
		
		List<APath> paths = new ArrayList<APath>();
		for(Line line : lines){
			APath path = new APath();
			path.moveTo(line.x1, line.y1);
			path.lineTo(line.x2, line.y2);
			paths.add(path);
		}
		
		Point p = new Point(x, y);
		PathSnap.SnapResult snap = PathSnap.findSnapPath(x, y, paths);
		if(snap != null){
			p.set(snap.x, snap.y);
		}
		return p;
	}

	@Override
	public void draw(Canvas canvas) {
		// The frame is copied for the preview so the stored frame is cut only on release.
		APath p = frame;
		if(line != null){
			// preview the frame with the line in progress cut out
			APath l = getLinePath(line);
			p = new APath();
			p.set(frame);
			p.subtract(l);
		}
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeWidth(2);
		SafePathRenderer.drawPath(canvas, p, brush);
	}
	
	public APath getPath(){
		return this.frame;
	}
	
	@Override
	public boolean snapsToGrid() {
		return true;
	}

}
