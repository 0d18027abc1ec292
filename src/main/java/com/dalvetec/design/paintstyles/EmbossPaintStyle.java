/*
 * Draws paths with the inherited solid paint and an emboss mask built from a light direction,
 * ambient level, specular sharpness and blur radius. Transforms scale the radius and the light
 * vector by the matrix's average scale.
 */
package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Path;

import com.dalvetec.design.utils.SafePathRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbossPaintStyle extends SolidPaintStyle {

    float dx = 0.5f;
    float dy = 0.5f;
    float dz = 0.5f;
    float ambience = 0.5f;
    float specularity = 8;
    float radius = 4f;

    public void drawPath(Canvas canvas, Path path) {
        // The mask filter is rebuilt on each draw so that it uses the current values, including
        // any scaling from transform.
        paint.setMaskFilter(
                new EmbossMaskFilter(new float[]{dx, dy, dz},
                        ambience, specularity,
                        radius));
        SafePathRenderer.drawPath(canvas, path, paint);
    }

    public PaintStyle copy() {
        EmbossPaintStyle s = new EmbossPaintStyle();
        s.paint.set(paint);
        s.dx = dx;
        s.dy = dy;
        s.dz = dz;
        s.ambience = ambience;
        s.specularity = specularity;
        s.radius = radius;
        return s;
    }

    public void transform(Matrix m) {
        super.transform(m);
        // Example: a uniform scale of 2 turns the radius of 4 into 8 and each light component from
        // 0.5 into 1.
        float x = m.mapRadius(1);
        radius *= x;
        dx *= x;
        dy *= x;
        dz *= x;
    }

    protected int getType() {
        return 0;
    }

    protected void loadJSON(JSONObject object) throws JSONException {

    }

    protected void populateJSON(JSONObject object) throws JSONException {

    }
}
