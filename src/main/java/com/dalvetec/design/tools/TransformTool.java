/*
 * Moves a layer, the edited object, the selected objects or the image layer by a transform frame,
 * and records the move for undo. Touch events are forwarded to TransformFrame. The undo from each
 * gesture is collected in a local ActionManager, so frame edits can be stepped back before
 * applying, and init clears that history. apply turns the frame matrix into a layer-space matrix,
 * chooses what to move, and wraps it with the extra transformLayers into one action. It then
 * records that action globally and runs it. draw previews the extra layers under the frame matrix.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.editors.FrameEdit;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.tools.TransformFrame;

import java.util.ArrayList;
import java.util.List;

public class TransformTool extends Tool {

	/**
	 * Static, so createFrame sets the points of a frame shared by every instance.
	 */
	private static FrameEdit frame = new FrameEdit();
	/**
	 * Extra layers moved along with the main target; apply empties this list.
	 */
	public List<Layer> transformLayers = new ArrayList<>();
	/**
	 * When set, apply moves LayersManager.image instead of any object or layer. apply resets it to
	 * false every time.
	 */
	public static boolean transformImage;

	/**
	 * Local history of frame gestures, kept apart from CorrectionManager, which receives only the
	 * final applied transform.
	 */
	private ActionManager corrections = new ActionManager();

	public static void createFrame(List<Point> points) {
		frame.set(points);
	}

	public void init() {
		corrections.destroy();
	}

	public static Matrix getMatrix() {
		return TransformFrame.getMatrix();
	}

	public static void setMatrix(Matrix matrix) {
		TransformFrame.setMatrix(matrix);
	}

	@Override
	public void onDown(float x, float y) {
		TransformFrame.onDown(x, y);
	}

	@Override
	public void onMove(float x, float y) {
		TransformFrame.onMove(x, y);
	}

	@Override
	public void onUp(float x, float y) {
		TransformFrame.onUp();
		// Only gestures that return a non-null undo are kept in the local history.
		ActionManager.Action correction = TransformFrame.getUndo();
		if (correction != null) {
			corrections.add(correction);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The layers chosen in the layers panel are shown moved by the frame, in the selection's
		// order: global matrix, the frame's matrix, then the camera.
		Matrix matrix = new Matrix(Camera.globalMatrix);
		matrix.postConcat(getMatrix());
		matrix.postConcat(Camera.getMatrix());
		for (Layer layer : transformLayers) {
			layer.redraw(canvas, matrix);
		}
		TransformFrame.draw(canvas);
	}

	@Override
	public void apply() {
		// m runs the global matrix, then the frame, then the reverse global, giving the frame's
		// motion in layer space. For example, with an identity global matrix and a frame moved by
		// (10, 0), m translates by (10, 0) and rm by (-10, 0).
		final Matrix m = getMatrix();
		m.preConcat(Camera.globalMatrix);
		m.postConcat(Camera.getReverseGlobalMatrix());
		final Matrix rm = new Matrix();
		m.invert(rm);
		ActionManager.Action action;

		// Captured now so redo and undo act on the layer that was selected at apply time, even if
		// the selection changes later.
		final Layer selectedLayer = LayersManager.getSelected();
		if (transformImage) {
			final Layer layer = LayersManager.image;
			action = new ActionManager.Action(0) {
				@Override
				public void redo() {
					if (layer != null)
						layer.transform(m);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void undo() {
					if (layer != null)
						layer.transform(rm);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			};
		} else if (editObject != null) {
			final DesignObject object = editObject;
			// The object is wrapped in a throwaway layer so that Layer.transform(m, layer) moves
			// only that object within the selected layer.
			applyEdit();
			final Layer layer = new Layer();
			layer.objects.add(object);
			action = new ActionManager.Action(0) {
				@Override
				public void redo() {
					selectedLayer.transform(m, layer);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void undo() {
					selectedLayer.transform(rm, layer);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			};
		} else if (!SelectionManager.isEmpty()) {
			// The selection is snapshotted as a layer before it is cleared below, so the action
			// still knows which objects to move.
			final Layer layer = SelectionManager.getSelectionAsLayer();
			action = new ActionManager.Action(0) {
				@Override
				public void redo() {
					selectedLayer.transform(m, layer);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void undo() {
					selectedLayer.transform(rm, layer);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			};
			SelectionManager.clear();
			Main.handler.sendEmptyMessage(2);
		} else {
			final Layer layer = LayersManager.getSelected();
			action = new ActionManager.Action(0) {
				@Override
				public void redo() {
					layer.transform(m);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void undo() {
					layer.transform(rm);
					GraphicsRenderer.redraw = true;
					Main.handler.sendEmptyMessage(2);
				}
			};
		}
		// The layers chosen in the layers panel move with the frame, in the same undo step.
		final ActionManager.Action frameAction = action;
		// A copy is taken because the field is cleared right after; the action keeps its own list,
		// and the next use starts empty.
		final List<Layer> layers = new ArrayList<>(transformLayers);
		transformLayers.clear();
		action = new ActionManager.Action(0) {
			@Override
			public void redo() {
				frameAction.redo();
				for (Layer layer : layers) {
					layer.transform(m);
				}
			}

			@Override
			public void undo() {
				frameAction.undo();
				for (Layer layer : layers) {
					layer.transform(rm);
				}
			}
		};
		CorrectionManager.add(action);
		Main.handler.sendEmptyMessageDelayed(234, 3000);
		// The action is recorded first and then run once, so applying and redoing follow the same
		// code path.
		action.redo();
		transformImage = false;
	}

	@Override
	public int numberOfUndos() {
		return corrections.undos.size();
	}

	@Override
	public int numberOfRedos() {
		return corrections.redos.size();
	}

	@Override
	public boolean hasUndos() {
		return !corrections.undosIsEmpty();
	}

	@Override
	public boolean hasRedos() {
		return !corrections.redosIsEmpty();
	}

	@Override
	public void undo() {
		corrections.undo();
	}

	@Override
	public void redo() {
		corrections.redo();
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onShowPressed(float x, float y) {

	}

	@Override
	public boolean snapsToGrid() {
		return true;
	}

	public static final boolean USE_OLD_TRANSFORM = true;
}
