package com.dalvetec.design.text.formats;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;

/**
 * Lines of text set left to right, one line under the other. The first line's baseline runs
 * through the layout origin, which is the line's start, centre or end depending on align.
 */
public class HorizontalFormat extends Format {

    @Override
    public int getType() {
        return HORIZONTAL;
    }

    @Override
    public DesignObject getDesignObject(String text, PaintStyle paintStyle) {
        Paint paint = getPaint();
        float lineHeight = paint.getFontSpacing();

        DesignGroup group = new DesignGroup();
        String[] lines = text.split("\n", -1);
        float y = 0;
        for (String line : lines) {
            float width = paint.measureText(line);
            float start = align == 1 ? -width / 2 : align == 2 ? -width : 0;
            int i = 0;
            while (i < line.length()) {
                int next = line.offsetByCodePoints(i, 1);
                // Each glyph is placed where it sits in the whole line, so the line's spacing is
                // kept.
                Matrix place = new Matrix();
                place.setTranslate(start + paint.measureText(line, 0, i), y);
                addGlyph(group, paint, line, i, next, place, paintStyle);
                i = next;
            }
            y += lineHeight;
        }
        return group;
    }

    @Override
    public Format copy() {
        HorizontalFormat format = new HorizontalFormat();
        format.set(this);
        return format;
    }
}
