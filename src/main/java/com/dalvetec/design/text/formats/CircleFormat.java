package com.dalvetec.design.text.formats;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;

/**
 * Lines of text set clockwise round circles about the layout origin, the glyphs upright on them.
 * The first line's baseline is the outer circle, and each further line lies one line height
 * inside the one before. The inner circle is as big as the text size, or big enough for the
 * widest line to go once round it. A line starts, is centred or ends at the top of its circle
 * depending on align.
 */
public class CircleFormat extends Format {

    @Override
    public int getType() {
        return CIRCLE;
    }

    @Override
    public DesignObject getDesignObject(String text, PaintStyle paintStyle) {
        Paint paint = getPaint();
        float lineHeight = paint.getFontSpacing();

        DesignGroup group = new DesignGroup();
        String[] lines = text.split("\n", -1);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        float radius = Math.max(size, widest / (2 * (float) Math.PI)) + (lines.length - 1) * lineHeight;
        for (String line : lines) {
            float width = paint.measureText(line);
            float start = align == 1 ? -width / 2 : align == 2 ? -width : 0;
            int i = 0;
            while (i < line.length()) {
                int next = line.offsetByCodePoints(i, 1);
                float advance = paint.measureText(line, i, next);
                // The glyph's middle goes as far round the circle as it lies along the line.
                float middle = start + paint.measureText(line, 0, i) + advance / 2;
                Matrix place = new Matrix();
                place.setTranslate(-advance / 2, -radius);
                place.postRotate((float) Math.toDegrees(middle / radius));
                addGlyph(group, paint, line, i, next, place, paintStyle);
                i = next;
            }
            radius -= lineHeight;
        }
        return group;
    }

    @Override
    public Format copy() {
        CircleFormat format = new CircleFormat();
        format.set(this);
        return format;
    }
}
