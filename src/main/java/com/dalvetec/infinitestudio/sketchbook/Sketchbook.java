package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The reference images floating over the canvas. They are drawn in list order, so the last one is
 * on top and is the first offered a touch. The image that takes a down keeps the rest of that
 * gesture.
 */
public class Sketchbook {

    public static ArrayList<ReferenceImage> images = new ArrayList<ReferenceImage>();

    /**
     * The image that took the current gesture, or null when none did.
     */
    private static ReferenceImage touched;

    public static void drawReferenceImages(Canvas canvas) {
        for (ReferenceImage image : images) {
            image.draw(canvas);
        }
    }

    /**
     * @return true if an image took the touch
     */
    public static boolean onDown(int x, int y) {
        touched = null;
        for (int i = images.size() - 1; i >= 0; i--) {
            ReferenceImage image = images.get(i);
            if (image.onDown(x, y)) {
                touched = image;
                return true;
            }
        }
        return false;
    }

    public static boolean onMove(int x, int y) {
        return touched != null && touched.onMove(x, y);
    }

    public static boolean onUp() {
        if (touched == null) return false;
        boolean result = touched.onUp();
        touched = null;
        return result;
    }

    public static boolean onMultiDown(int x0, int y0, int x1, int y1) {
        touched = null;
        for (int i = images.size() - 1; i >= 0; i--) {
            ReferenceImage image = images.get(i);
            if (image.onMultiDown(x0, y0, x1, y1)) {
                touched = image;
                return true;
            }
        }
        return false;
    }

    public static boolean onMultiMove(int x0, int y0, int x1, int y1) {
        return touched != null && touched.onMultiMove(x0, y0, x1, y1);
    }

    /**
     * The image keeps the gesture after this, so the up of the finger still down goes to it too.
     */
    public static boolean onMultiUp() {
        return touched != null && touched.onMultiUp();
    }

    /**
     * Draws the topmost visible image under (x, y) into canvas with that point at the origin.
     *
     * @return false if no image lies under the point
     */
    public static boolean onSample(int x, int y, Canvas canvas) {
        for (int i = images.size() - 1; i >= 0; i--) {
            ReferenceImage image = images.get(i);
            if (image.visible && image.contains(x, y) && image.bitmap != null) {
                image.sample(canvas, x, y);
                return true;
            }
        }
        return false;
    }
}
