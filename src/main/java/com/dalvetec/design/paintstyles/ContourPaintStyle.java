/*
 * Draws a soft halo around a path, then fills the path with the inherited paint on top. The halo
 * is a stack of translucent strokes of growing width.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.design.utils.SafePathRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public class ContourPaintStyle extends SolidPaintStyle {

    /**
     * A separate stroke paint with a miter join; copy() does not carry it over, and the new
     * instance's constructor rebuilds it.
     */
    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    int iterations = 20;

    public ContourPaintStyle() {
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.MITER);
    }

    public void drawPath(Canvas canvas, Path path) {
        // The alpha is split across the passes. Example: 20 iterations give (int)(255/20.0) = 12
        // each.
        stroke.setAlpha((int)(255/(float)iterations));
        // translucent strokes of increasing width build up the contour
        for(int i = 0; i < iterations; i++) {
            // Strokes are 1 to iterations pixels wide. Pixels near the outline are covered by more
            // passes, so the halo fades outward.
            stroke.setStrokeWidth(i+1);
            SafePathRenderer.drawPath(canvas, path, stroke);
        }
        SafePathRenderer.drawPath(canvas, path, paint);
    }

    public PaintStyle copy() {
        ContourPaintStyle s = new ContourPaintStyle();
        s.paint.set(paint);
        s.iterations = iterations;
        return s;
    }

    protected void populateJSON(JSONObject object) throws JSONException {
        // Only the fill colour is saved and restored; iterations keeps its default on load.
        object.put("color", paint.getColor());
    }

    protected void loadJSON(JSONObject object) throws JSONException {
        paint.setColor(object.getInt("color"));
    }

    protected int getType() {
        return 1;
    }
}
