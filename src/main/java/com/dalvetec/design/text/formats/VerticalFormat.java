package com.dalvetec.design.text.formats;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;

/**
 * Glyphs set one under another, a line height apart and each centred on its column; the lines
 * are columns set left to right. The first glyph's baseline runs through the layout origin, which
 * is the column's top, middle or bottom depending on align.
 */
public class VerticalFormat extends Format {

    @Override
    public int getType() {
        return VERTICAL;
    }

    @Override
    public DesignObject getDesignObject(String text, PaintStyle paintStyle) {
        Paint paint = getPaint();
        float lineHeight = paint.getFontSpacing();

        DesignGroup group = new DesignGroup();
        String[] lines = text.split("\n", -1);
        float x = 0;
        for (String line : lines) {
            float height = line.codePointCount(0, line.length()) * lineHeight;
            float y = align == 1 ? -height / 2 : align == 2 ? -height : 0;
            int i = 0;
            while (i < line.length()) {
                int next = line.offsetByCodePoints(i, 1);
                Matrix place = new Matrix();
                place.setTranslate(x - paint.measureText(line, i, next) / 2, y);
                addGlyph(group, paint, line, i, next, place, paintStyle);
                y += lineHeight;
                i = next;
            }
            x += lineHeight;
        }
        return group;
    }

    @Override
    public Format copy() {
        VerticalFormat format = new VerticalFormat();
        format.set(this);
        return format;
    }
}
