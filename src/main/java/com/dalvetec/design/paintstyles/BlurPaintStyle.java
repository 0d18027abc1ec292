/*
 * Paints paths with the inherited solid paint plus a blur mask, and scales the blur radius along
 * with the shape when it is transformed.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import com.dalvetec.design.utils.SafePathRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public class BlurPaintStyle extends SolidPaintStyle {

    float radius = 5;
    BlurMaskFilter.Blur type = BlurMaskFilter.Blur.NORMAL;

    public void drawPath(Canvas canvas, Path path) {
        // A new filter is built on every draw so that it always uses the current radius and type.
        paint.setMaskFilter(new BlurMaskFilter(radius, type));
        SafePathRenderer.drawPath(canvas, path, paint);
    }

    public PaintStyle copy() {
        BlurPaintStyle s = new BlurPaintStyle();
        s.paint.set(paint);
        s.radius = radius;
        s.type = type;
        return s;
    }

    public void transform(Matrix m) {
        super.transform(m);
        // mapRadius(1) gives the matrix's average scale factor. Example: doubling the shape turns
        // a radius of 5 into 10.
        float x = m.mapRadius(1);
        radius *= x;
    }

    protected int getType() {
        return 0;
    }

    protected void loadJSON(JSONObject object) throws JSONException {

    }

    protected void populateJSON(JSONObject object) throws JSONException {

    }
}
