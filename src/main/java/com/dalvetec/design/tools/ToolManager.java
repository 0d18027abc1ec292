package com.dalvetec.design.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.dalvetec.design.BooleanOp;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

/**
 * Holds one instance of each tool and the current tool type. The types are:
 * 0 draw (PaintTool, the brush does the drawing), 1 transform, 2 move, 3 edit object,
 * 4 select, 5 edit paint, 7 duplicate, 8 offset, 9 remove segments, 10 remove objects,
 * 11 bucket fill, 12 gradient, 13 pattern, 14 transfer, 15 crop, 16 align, 17 spacing,
 * 18 boolean combine, 19 text, 21 simplify. Types 6, 20 and 22 have no tool of their own and
 * get one that ignores touch.
 *
 * Align (16) and spacing (17) work through the buttons of their bars; their tool keeps copies of
 * the selection so that cancel can put it back. Boolean combine (18) previews and applies
 * BooleanOp, and text (19) lays out TextManager's text.
 */
public class ToolManager {

	public static PaintTool paintTool = new PaintTool();
	public static TransformTool transformTool = new TransformTool();
	public static MoveTool moveTool = new MoveTool();
	public static ObjectPickerTool objectPickerTool = new ObjectPickerTool();
	public static SelectionTool selectionTool = new SelectionTool();
	public static PaintEditTool paintEditTool = new PaintEditTool();
	public static OffsetTool offsetTool = new OffsetTool();
	public static RemoveSegmentsTool removeSegmentsTool = new RemoveSegmentsTool();
	public static ObjectEraserTool objectEraserTool = new ObjectEraserTool();
	public static FillBooleanTool fillBooleanTool = new FillBooleanTool();
	public static GradientTool gradientTool = new GradientTool();
	public static PatternTool patternTool = new PatternTool();
	public static TransferTool transferTool = new TransferTool();
	public static CropTool cropTool = new CropTool();
	public static SimplifyTool simplifyTool = new SimplifyTool();

	/**
	 * Tap an object to add a copy of it, or drag it to place the copy where the finger lets go.
	 */
	public static Tool duplicateTool = new Tool() {
		private DesignObject object;
		private float downX, downY, prevX, prevY;
		private boolean moved;

		@Override
		public void onDown(float x, float y) {
			Point p = toCanvas(x, y);
			object = LayersManager.getSelected().selectObject(p.x, p.y);
			downX = prevX = p.x;
			downY = prevY = p.y;
			moved = false;
		}

		@Override
		public void onMove(float x, float y) {
			Point p = toCanvas(x, y);
			prevX = p.x;
			prevY = p.y;
			if(!moved) {
				moved = UsefulMethods.dist(downX, downY, prevX, prevY) > GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
			}
		}

		@Override
		public void onUp(float x, float y) {
			if(object == null) return;
			final DesignObject copy = object.copy();
			Matrix matrix = new Matrix();
			if(moved) {
				matrix.setTranslate(prevX - downX, prevY - downY);
			} else {
				// A tap places the copy one touch size down and right of the original.
				float offset = GuideLines.TOUCH_SIZE / Camera.getGlobalZoom();
				matrix.setTranslate(offset, offset);
			}
			copy.transform(matrix);
			final Layer layer = LayersManager.getSelected();
			final int index = layer.objects.indexOf(object) + 1;
			layer.objects.add(index, copy);
			CorrectionManager.add(new ActionManager.Action(0) {
				@Override
				public void undo() {
					layer.objects.remove(copy);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void redo() {
					layer.objects.add(Math.min(index, layer.objects.size()), copy);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			layer.refreshThumb();
			object = null;
			moved = false;
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessageDelayed(234, 3000);
		}

		@Override
		public void onCancel() {
			object = null;
			moved = false;
		}

		@Override
		public void draw(Canvas canvas) {
			if(object == null) return;
			Matrix matrix = new Matrix();
			if(moved) matrix.setTranslate(prevX - downX, prevY - downY);
			matrix.postConcat(Camera.globalMatrix);
			matrix.postConcat(Camera.getMatrix());
			SelectionManager.draw(canvas, object, matrix);
		}

		@Override
		public boolean snapsToGrid() {
			return true;
		}
	};

	/**
	 * Shows the combination of the selection chosen in the boolean bar; accept replaces the
	 * selection with the result.
	 */
	public static Tool booleanTool = new Tool() {
		@Override
		public void onDown(float x, float y) {}

		@Override
		public void onMove(float x, float y) {}

		@Override
		public void onUp(float x, float y) {}

		@Override
		public void draw(Canvas canvas) {}

		@Override
		public void init() {
			// The preview is cached by BooleanOp, so it is rebuilt for the current selection.
			BooleanOp.reset();
		}

		@Override
		public void apply() {
			BooleanOp.apply();
		}
	};

	/**
	 * Dragging moves the text. Accept turns the text into a text object, or into the edited one.
	 */
	public static Tool textTool = new Tool() {
		private float prevX, prevY;

		@Override
		public void onDown(float x, float y) {
			Point p = toCanvas(x, y);
			prevX = p.x;
			prevY = p.y;
		}

		@Override
		public void onMove(float x, float y) {
			Point p = toCanvas(x, y);
			TextManager.move(p.x - prevX, p.y - prevY);
			prevX = p.x;
			prevY = p.y;
		}

		@Override
		public void onUp(float x, float y) {
			onMove(x, y);
		}

		@Override
		public void draw(Canvas canvas) {}

		@Override
		public void apply() {
			TextManager.apply();
			if(editObject != null) {
				applyEdit();
			}
		}

		@Override
		public void cancel() {
			TextManager.reset();
			super.cancel();
		}
	};

	/**
	 * The tool of the types that have none: it ignores touch.
	 */
	public static Tool idleTool = new Tool() {
		@Override
		public void onDown(float x, float y) {}

		@Override
		public void onMove(float x, float y) {}

		@Override
		public void onUp(float x, float y) {}

		@Override
		public void draw(Canvas canvas) {}
	};

	public static Tool tool = paintTool;
	private static int toolType = 0;

	public static int getToolType() {
		return toolType;
	}

	/**
	 * Makes the tool of the given type current. The old tool's gesture is cancelled, and the new
	 * tool is initialised. An object in edit mode stays in edit mode, since transform, simplify and
	 * text carry on with it.
	 */
	public static void setToolType(int type) {
		if(tool != null) {
			tool.onCancel();
		}
		toolType = type;
		tool = getTool(type);
		tool.init();
		GraphicsRenderer.rebuildEditStack = true;
	}

	private static Tool getTool(int type) {
		switch(type) {
			case 0: return paintTool;
			case 1: return transformTool;
			case 2: return moveTool;
			case 3: return objectPickerTool;
			case 4: return selectionTool;
			case 5: return paintEditTool;
			case 7: return duplicateTool;
			case 8: return offsetTool;
			case 9: return removeSegmentsTool;
			case 10: return objectEraserTool;
			case 11: return fillBooleanTool;
			case 12: return gradientTool;
			case 13: return patternTool;
			case 14: return transferTool;
			case 15: return cropTool;
			// A SpacingTool keeps the copies of the selection it was started with, so each
			// session gets its own.
			case 16: return new SpacingTool();
			case 17: return new SpacingTool();
			case 18: return booleanTool;
			case 19: return textTool;
			case 21: return simplifyTool;
			default: return idleTool;
		}
	}

	/**
	 * Accept: the current tool commits its work. Editing carries on with the edit tool if an object
	 * is still in edit mode (after simplify), otherwise drawing resumes.
	 */
	public static void apply() {
		tool.apply();
		setToolType(Tool.editObject != null ? 3 : 0);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
	}

	/**
	 * Cancel: the current tool drops its work. Cancelling a transform or a simplify of an object in
	 * edit mode goes back to editing it; other tools end the edit.
	 */
	public static void cancel() {
		if(!((toolType == 1 || toolType == 21) && Tool.editObject != null)) {
			tool.cancel();
		}
		// A cancelled transform of the image layer, or of the layers chosen for it, must not carry
		// over to the next transform.
		if(toolType == 1) {
			TransformTool.transformImage = false;
			transformTool.transformLayers.clear();
		}
		setToolType(Tool.editObject != null ? 3 : 0);
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(10);
	}

	public static void loadPrefs(SharedPreferences prefs) {
		transferTool.loadPrefs(prefs);
	}

	public static void populateSettings(Activity activity, ViewGroup container) {
		tool.populateSettings(activity, container);
	}

	/**
	 * Screen to canvas (document) coordinates.
	 */
	private static Point toCanvas(float x, float y) {
		Point point = new Point(x, y);
		point.transform(Camera.getReverseMatrix());
		point.transform(Camera.getReverseGlobalMatrix());
		return point;
	}
}
