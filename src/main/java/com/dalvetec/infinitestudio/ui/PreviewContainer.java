package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that draws its children through a preview matrix, which a child PreviewView sets from
 * two-finger gestures. The matrix starts as the identity.
 */
public class PreviewContainer extends FrameLayout {

	private final Matrix previewMatrix = new Matrix();

	public PreviewContainer(Context context) {
		super(context);
	}

	public PreviewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The container's own matrix; callers copy it (Matrix.set) rather than change it.
	 */
	public Matrix getPreviewMatrix() {
		return previewMatrix;
	}

	public void setPreviewMatrix(Matrix matrix) {
		previewMatrix.set(matrix);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(previewMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

}
