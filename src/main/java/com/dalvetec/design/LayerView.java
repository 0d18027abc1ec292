/*
 * Renders a list of layers into an offscreen bitmap at a reduced resolution, then draws that
 * bitmap scaled back up to the screen through the camera matrix. Each layer is drawn alone into a
 * scratch bitmap, with its own alpha, and then composited onto the shared layer bitmap. The
 * bitmaps are created in onDraw, so a redraw before the first draw does nothing. setLayers swaps
 * the list, redraws and asks for a new draw.
 */
package com.dalvetec.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.util.ArrayList;
import java.util.List;

public class LayerView extends View {
	
	private List<Layer> layers = new ArrayList<Layer>();
	private Bitmap layer, temp;
	private Canvas layerCanvas;
	private Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
	//Quality of image
	private float qualityScale = 0.8f;
	
	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(layers.isEmpty()){
			return;
		}
		
		int w = (int)(Camera.screen_w * qualityScale);
		int h = (int)(Camera.screen_h * qualityScale);
		// Rebuild when the screen size changes: a 1080x1920 screen at 0.8 gives an 864x1536
		// bitmap.
		if(this.layer == null || this.temp == null || (w != this.layer.getWidth() || h != layer.getHeight())){
			//Layer is the bitmap the layers are drawn on, which then gets drawn to the canvas
			this.layer = Bitmap.createBitmap((int)(Camera.screen_w * qualityScale), (int)(Camera.screen_h * qualityScale), Bitmap.Config.ARGB_8888);
			this.layerCanvas = new DesignCanvas(layer);
			this.temp = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
			// The new bitmaps are blank, so the layers must be drawn again before this draw.
			redraw();
		}

		Matrix matrix = new Matrix();
		// Undoes the reductions applied in redraw, first quality (1/0.8 = 1.25) and then pad
		// scale, before the camera transform positions the result.
		matrix.setScale(1f / qualityScale, 1f / qualityScale);
		matrix.postScale(1f / GraphicsRenderer.padScale, 1f / GraphicsRenderer.padScale);
		matrix.postConcat(Camera.getMatrix());
		canvas.drawBitmap(layer, matrix, filter);
	}
	
	public void redraw(){
		if(this.layers.isEmpty() || this.layer == null || this.temp == null){return;}
		
		temp.eraseColor(Color.TRANSPARENT);
		layer.eraseColor(Color.TRANSPARENT);
		Canvas tempCanvas = new DesignCanvas(temp);
		//Check if quality scale is less than 1 so we don't scale up
		Matrix m = new Matrix();
		if(qualityScale < 1){
			m.setScale(qualityScale, qualityScale);
		}
		m.postScale(GraphicsRenderer.padScale, GraphicsRenderer.padScale);
		// Pre-concatenating applies the global camera matrix to layer coordinates first, then the
		// pad and quality reductions.
		m.preConcat(Camera.globalMatrix);
		for(Layer l : layers){
			// Clearing per layer keeps earlier layers from building up in the scratch bitmap and
			// being composited again.
			temp.eraseColor(Color.TRANSPARENT);
			boolean saved = false;
			int alpha = l.getAlpha();
			if(alpha < 255){
				saved = true;
				// 20 = alpha layer | clip to layer save flags
				tempCanvas.saveLayerAlpha(0, 0, layer.getWidth(), layer.getHeight(), alpha, 20);
			}
			l.redraw(tempCanvas, m);
			if(saved){
				tempCanvas.restore();
			}
			layerCanvas.drawBitmap(temp, 0, 0, filter);
		}
	}

	public void setLayers(List<Layer> layers){
		// The caller's list itself is stored, not a copy.
		this.layers = layers;
		redraw();
		invalidate();
	}
	
}
