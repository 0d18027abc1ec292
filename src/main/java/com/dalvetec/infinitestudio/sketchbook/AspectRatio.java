package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.RectF;

/**
 * The canvas outline on screen: the Camera.w by Camera.h canvas taken through the camera.
 */
public class AspectRatio {

    public static RectF rect = new RectF();

    /**
     * Recomputes rect after the canvas size or the camera changed.
     */
    public static void refreshRect() {
        rect.set(0, 0, Camera.w, Camera.h);
        Camera.getMatrix().mapRect(rect);
    }
}
