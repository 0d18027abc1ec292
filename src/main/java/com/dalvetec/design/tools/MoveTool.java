/*
 * Moves, rotates or scales the current selection by dragging, or the object under the finger when
 * nothing is selected. onDown records the canvas-space start point and the hit object. onMove
 * tracks the latest point and decides whether the gesture is a drag. onUp either toggles the
 * tapped object in the selection, or applies getMatrix to the targets and records an undoable
 * action. draw previews the same matrix during a drag, built around the centre of the targets'
 * bounds.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class MoveTool extends Tool {

	/**
	 * Chooses the getMatrix branch; any value other than the three constants gives an identity
	 * matrix.
	 */
	public int type = MOVE;
	public static final int MOVE = 0, ROTATE = 1, SCALE = 2;
	/**
	 * Canvas-space start point and latest drag point. onUp and onCancel reset prev to down, so
	 * getMatrix yields no change until the next drag.
	 */
	private float downX, downY, prevX, prevY;
	
	private DesignObject object = null;
	/**
	 * Becomes true once the drag passes the touch threshold, and stays true until onUp or onCancel.
	 */
	private boolean move;

	@Override
	public void onDown(float x, float y) {
		move = false;
		Point tPoint = new Point(x, y);
		tPoint.transform(Camera.getReverseMatrix());
		tPoint.transform(Camera.getReverseGlobalMatrix());
		x = tPoint.x; y = tPoint.y;
		object = LayersManager.getSelected().selectObject(x, y);
		downX = x; downY = y;
		prevX = x; prevY = y;
	}

	@Override
	public void onMove(float x, float y) {
		Point tPoint = new Point(x, y);
		tPoint.transform(Camera.getReverseMatrix());
		tPoint.transform(Camera.getReverseGlobalMatrix());
		x = tPoint.x; y = tPoint.y;
		prevX = x; prevY = y; 
		if(move == false){
			// The threshold is divided by the global zoom so it stays the same size on screen. If
			// TOUCH_SIZE were 20, zoom 2 would need a 10-unit drag in canvas space.
			move = UsefulMethods.dist(downX, downY, x, y) > GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
		}
	}

	@Override
	public void onUp(float x, float y) {
		
		Point tPoint = new Point(x, y);
		tPoint.transform(Camera.getReverseMatrix());
		tPoint.transform(Camera.getReverseGlobalMatrix());
		x = tPoint.x; y = tPoint.y;
		
		// A release that never passed the threshold is a tap: it toggles the object under the
		// point in the selection and moves nothing.
		if(move == false){//tapped
			SelectionManager.xorAdd(LayersManager.getSelected().selectObject(x, y));
			object = null;
            prevX = downX;
            prevY = downY;
            move = false;
			return;
		}
		move = false;
		if(object == null && SelectionManager.isEmpty()) return;

		// A drag whose last move ended back at its start point changes nothing and records no undo
		// step.
		if(prevX == downX && prevY == downY){
			object = null;
			return;
		}
		
		// The transform uses the last onMove point, not the release point. The inverse is computed
		// now for undo.
		Matrix matrix = getMatrix();
		final Matrix inverse = new Matrix();
		matrix.invert(inverse);
		
		// Targets are copied into a new list so undo and redo act on the same objects even if the
		// selection changes later. A non-empty selection takes precedence over the hit object.
		final List<DesignObject> objects = new ArrayList<DesignObject>();
		if(!SelectionManager.isEmpty()){
			for(DesignObject o : SelectionManager.selection){
				objects.add(o);
			}
		}else{
			objects.add(object);
		}

		for(DesignObject o : objects){
			o.transform(matrix);
		}

		// Undo applies the inverse matrix and redo applies the same matrix again.
		CorrectionManager.add(new ActionManager.Action(0) {
			
			@Override
			public void undo() {
				for(DesignObject o : objects){
					o.transform(inverse);
				}
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
			
			@Override
			public void redo() {
				for(DesignObject o : objects){
					o.transform(matrix);
				}
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		
		LayersManager.getSelected().refreshThumb();
        prevX = downX;
        prevY = downY;
        object = null;
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
	}

	
	@Override
	public void onCancel() {
		object = null;
		prevX = downX;
		prevY = downY;
		move = false;
	}

    @Override
    public void draw(Canvas canvas) {
		if(object == null && SelectionManager.isEmpty()) return;
		Matrix matrix = new Matrix();

		// The drag transform is applied first in canvas space, then the global and camera matrices
		// map it to the screen. Before the threshold is passed, only the camera mapping is used.
		if(move) matrix.postConcat(getMatrix());
		matrix.postConcat(Camera.globalMatrix);
		matrix.postConcat(Camera.getMatrix());

		if(!SelectionManager.isEmpty()) SelectionManager.draw(canvas, matrix);
		else if(object != null) SelectionManager.draw(canvas, object, matrix);
	}

	public Matrix getMatrix(){
		// Needs a selection or a hit object, because getCentroid returns null otherwise and its
		// result is dereferenced below.
		Matrix matrix = new Matrix();
		Point centroid = getCentroid();
		Line originalLine = new Line(centroid.x, centroid.y, downX, downY);
		Line newLine = new Line(centroid.x, centroid.y, prevX, prevY);
		switch(type){
			case MOVE:
				// For example, a start at (10,10) and a latest point at (25,5) translate by
				// (15,-5).
				matrix.setTranslate(prevX - downX, prevY - downY);
				break;
			case ROTATE:
				// Rotates about the centroid by the difference, in degrees, between the angles of
				// the centroid-to-start and centroid-to-latest lines.
				matrix.setRotate(
					Line.getDifferenceAngle(Math.toDegrees(originalLine.getAngle()), Math.toDegrees(newLine.getAngle())),
					centroid.x, centroid.y);
				break;
			case SCALE:
				// Scale is the ratio of distances from the centroid: 10 units at the start and 20
				// now doubles the size, equally on both axes.
				float scale = newLine.getLength() / originalLine.getLength();
				matrix.setScale(scale, scale, centroid.x, centroid.y);
				break;
		}
		return matrix;
	}

	private Point getCentroid(){
		// The selection's combined bounds win over the single object, matching the precedence in
		// onUp and draw.
		if(!SelectionManager.isEmpty()){
			RectF bounds = SelectionManager.getBounds();
			return new Point(bounds.centerX(), bounds.centerY());
		}else if(object != null){
			RectF bounds = object.getBounds();
			return new Point(bounds.centerX(), bounds.centerY());
		}else return null;
	}

    @Override
    public boolean snapsToGrid(){
        return true;
    }

    public boolean isMoving(){
        return move;
    }
}
