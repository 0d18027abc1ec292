package com.dalvetec.design.text.formats;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;

/**
 * Lines of text set along a curve, the glyphs upright on it and turned with it. The curve is a
 * wave across the line's width, one cubic whose control points lie a quarter of that width above
 * and below the baseline, so it runs above the baseline under the line's first half and below it
 * under the second; the line is spread evenly along it. The first line's curve starts, is
 * centred or ends at the layout origin depending on align, and each further line's lies one line
 * height under the one before.
 */
public class PathFormat extends Format {

    @Override
    public int getType() {
        return PATH;
    }

    @Override
    public DesignObject getDesignObject(String text, PaintStyle paintStyle) {
        Paint paint = getPaint();
        float lineHeight = paint.getFontSpacing();

        DesignGroup group = new DesignGroup();
        String[] lines = text.split("\n", -1);
        float y = 0;
        float[] pos = new float[2];
        float[] tan = new float[2];
        for (String line : lines) {
            float width = paint.measureText(line);
            float start = align == 1 ? -width / 2 : align == 2 ? -width : 0;
            Path curve = new Path();
            curve.moveTo(start, y);
            curve.cubicTo(start + width / 3, y - width / 4, start + width * 2 / 3, y + width / 4, start + width, y);
            PathMeasure measure = new PathMeasure(curve, false);
            int i = 0;
            while (i < line.length()) {
                int next = line.offsetByCodePoints(i, 1);
                float advance = paint.measureText(line, i, next);
                // The glyph's middle lies as far along the curve as along the line, in proportion.
                float middle = paint.measureText(line, 0, i) + advance / 2;
                measure.getPosTan(middle / width * measure.getLength(), pos, tan);
                Matrix place = new Matrix();
                place.setTranslate(-advance / 2, 0);
                place.postRotate((float) Math.toDegrees(Math.atan2(tan[1], tan[0])));
                place.postTranslate(pos[0], pos[1]);
                addGlyph(group, paint, line, i, next, place, paintStyle);
                i = next;
            }
            y += lineHeight;
        }
        return group;
    }

    @Override
    public Format copy() {
        PathFormat format = new PathFormat();
        format.set(this);
        return format;
    }
}
