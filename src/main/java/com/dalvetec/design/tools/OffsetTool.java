/*
 * Grows or shrinks a touched object's shape with a vertical drag and adds the result as a new
 * filled object. onDown picks the object and records Y, onMove tracks the latest Y, and draw
 * previews the offset outline. On release, the object's outline is stroked with round caps and
 * joins at width |downY-prevY|/10, and that stroke area is unioned with or subtracted from the
 * object's area. The result becomes a BlobStroke in the current paint colour, inserted beside the
 * original, with an undo action that swaps whole object lists.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import java.util.ArrayList;
import java.util.List;

public class OffsetTool extends Tool {
	
	private DesignObject object = null;
	/**
	 * downY is the canvas Y on down; prevY is the latest canvas Y seen by onMove.
	 */
	private float downY, prevY;

	@Override
	public void onDown(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		/*Select an object*/
		object = LayersManager.getSelected().selectObject(X, Y);
		// With no object under the point, onUp and draw return early because object is null.
		if( object == null ) return;
		downY = Y;
		prevY = Y;
	}

	@Override
	public void onMove(float X, float Y) {
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		// Only the vertical position matters; X is never used.
		prevY = point.y;
	}

	@Override
	public void onUp(float X, float Y) {
		if( object == null ) return;
		
		Point point = new Point(X, Y);
		point.transform( Camera.getReverseMatrix() );
		point.transform( Camera.getReverseGlobalMatrix() );
		X = point.x;
		Y = point.y;
		APath objectPath = new APath();
		objectPath.set(object.getPath(true));
		Area objectArea = objectPath.convertToArea();
		float dy = downY-prevY;
		// No vertical movement gives a zero-width offset, so the gesture is dropped without
		// changes.
		if( dy == 0 ) {
			object = null;
			return;
		}
		// Example: downY 100, prevY 160 gives dy -60 and a stroke width of 6, roughly 3 units each
		// side of the outline.
		float a = Math.abs(dy)/10f;
		
		MarlinRenderingEngine engine = (MarlinRenderingEngine) MarlinRenderingEngine.getInstance();
		// Round cap and round join
		Path2D.Float offsetShape = (Path2D.Float)engine.createStrokedShape(objectPath.getPath2D(), a, 1, 1, 10, null, 0f );
		APath offsetAPath = new APath();
		offsetAPath.set(offsetShape);
		Area offsetArea = offsetAPath.convertToArea();
		// A negative dy (prevY greater than downY) subtracts the stroke band, shrinking the shape;
		// otherwise it is unioned, growing it. objectPath then serves as the new shape.
		if( dy < 0 ) {
			objectPath.subtract(objectArea, offsetArea, offsetAPath);
		} else { 
			objectPath.union(objectArea, offsetArea, offsetAPath);
		}
		
		BlobStroke blob = new BlobStroke(objectPath, ColorUtils.getTransparentColor(PaintManager.color, PaintManager.alpha));
		
		// Snapshot taken before the insert so undo returns to the list without the new blob.
		final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
		final Layer layer = LayersManager.getSelected();
		for(DesignObject o : layer.objects) {
			previousObjects.add(o);
		}
		final int index = layer.objects.indexOf(object);

		// A shrunk shape is inserted just after the original and a grown one just before it; the
		// original itself is kept.
		layer.objects.add(dy<0?index+1:index, blob);
		final List<DesignObject> newObjects = new ArrayList<DesignObject>();
		for(DesignObject o : layer.objects) {
			newObjects.add(o);
		}

		CorrectionManager.add(new ActionManager.Action(0) {

			@Override
			public void undo() {
				layer.objects = new ArrayList<DesignObject>(previousObjects);

				// Redraw canvas
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}

			@Override
			public void redo() {
				layer.objects = new ArrayList<DesignObject>(newObjects);

				// Redraw canvas
				GraphicsRenderer.redraw = true;
				Main.handler.sendEmptyMessage(2);
			}
		});
		
		LayersManager.getSelected().refreshThumb();

		// Redraw canvas
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
		
		object = null;
	}

	@Override
	public void onCancel() {
		object = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if( object == null ) return;
		
		APath objectPath = new APath();
		// The stroke is built in canvas space and only then mapped to the screen, so the preview
		// width matches what onUp produces.
		APath transformedObjectPath = object.getPath(true);
		objectPath.set(transformedObjectPath);
		
		float dy = downY-prevY;
		float a = Math.abs(dy)/10f;
		MarlinRenderingEngine engine = (MarlinRenderingEngine) MarlinRenderingEngine.getInstance();
		Path2D.Float offsetShape = (Path2D.Float)engine.createStrokedShape(transformedObjectPath.getPath2D(), a, 1, 1, 10, null, 0f );
		APath offsetAPath = new APath();
		offsetAPath.set(offsetShape);
		Matrix matrix = new Matrix();
		matrix.postConcat( Camera.globalMatrix );
		matrix.postConcat( Camera.getMatrix() );
		offsetAPath.transform( matrix );
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( 4 );
		// Red previews shrinking and blue previews growing, matching the sign test in onUp.
		paint.setColor(dy<0? Colors.HOLO_RED : Colors.HOLO_BLUE);
		SafePathRenderer.drawPath(canvas, offsetAPath, paint );
	}
	
	public boolean snapsToGrid() { return true; }

}
