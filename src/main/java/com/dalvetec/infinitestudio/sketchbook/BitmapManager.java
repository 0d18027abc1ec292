package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The bitmaps shared by the raster tools and the samplers: the pixels of the current layer, the
 * stroke being drawn on top of it, and a one-pixel bitmap that colour samplers draw into with the
 * sampled point shifted to the origin. Each is made on first use; the layer and stroke bitmaps
 * take the canvas size (Camera.w by Camera.h), or the screen size while the canvas has none.
 */
public class BitmapManager {

    private static Bitmap currentLayerBitmap;
    private static Bitmap currentStrokeBitmap;
    private static Canvas currentStrokeCanvas;
    private static Bitmap sampleBitmap;
    private static Canvas sampleCanvas;

    public static Bitmap getCurrentLayerBitmap() {
        if (currentLayerBitmap == null) currentLayerBitmap = createCanvasBitmap();
        return currentLayerBitmap;
    }

    /**
     * Replaces the layer pixels, as the raster tools do after applying an edit.
     */
    public static void setCurrentLayerBitmap(Bitmap bitmap) {
        currentLayerBitmap = bitmap;
    }

    public static Bitmap getCurrentStrokeBitmap() {
        if (currentStrokeBitmap == null) {
            currentStrokeBitmap = createCanvasBitmap();
            currentStrokeCanvas = new Canvas(currentStrokeBitmap);
        }
        return currentStrokeBitmap;
    }

    public static Canvas getCurrentStrokeCanvas() {
        getCurrentStrokeBitmap();
        return currentStrokeCanvas;
    }

    public static Bitmap getSampleBitmap() {
        if (sampleBitmap == null) {
            sampleBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            sampleCanvas = new Canvas(sampleBitmap);
        }
        return sampleBitmap;
    }

    public static Canvas getSampleCanvas() {
        getSampleBitmap();
        return sampleCanvas;
    }

    private static Bitmap createCanvasBitmap() {
        int w = Camera.w > 0 ? Camera.w : Camera.screen_w;
        int h = Camera.h > 0 ? Camera.h : Camera.screen_h;
        return Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
    }
}
