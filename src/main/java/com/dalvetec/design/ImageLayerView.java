/*
 * Draws the shared image layer, LayersManager.image, under the global matrix, then the transform
 * tool's matrix when that tool moves the image, then the camera. Nothing is drawn when there is no
 * image layer.
 */
package com.dalvetec.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class ImageLayerView extends View {

    public ImageLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(LayersManager.image == null){
            return;
        }

        boolean modified = false;
        int opacity = LayersManager.image.getAlpha();
        if(opacity < 255){
            modified = true;
        }
        // Below full opacity the image is drawn into an offscreen layer and composited once with
        // that alpha; for example, 128 gives about half opacity.
        if(modified){
            canvas.saveLayerAlpha(0, 0, Camera.screen_w, Camera.screen_h, opacity, Canvas.ALL_SAVE_FLAG);
        }
        Matrix matrix = new Matrix();
        // Tool type 1 is the transform tool
        if(ToolManager.getToolType() == 1 && TransformTool.transformImage){
            //TODO Come back to this
        }
        // postConcat applies global first, then the tool, then the camera.
        matrix.postConcat(Camera.globalMatrix);
        if(ToolManager.getToolType() == 1 && TransformTool.transformImage){
            matrix.postConcat(TransformTool.getMatrix());
        }
        matrix.postConcat(Camera.getMatrix());

        LayersManager.image.redraw(canvas, matrix);

        if(modified){
            canvas.restore();
        }
    }
}
