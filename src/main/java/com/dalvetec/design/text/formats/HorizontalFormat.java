package com.dalvetec.design.text.formats;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.text.TextManager;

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
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(TextManager.typeface);
        paint.setTextSize(size);
        float lineHeight = paint.getFontSpacing();
        // Outlines are followed in steps of a hundredth of the size.
        float step = Math.max(size / 100f, 0.01f);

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
                float x = start + paint.measureText(line, 0, i);
                Path glyph = new Path();
                paint.getTextPath(line, i, next, x, y, glyph);
                if (!glyph.isEmpty()) {
                    APath path = outline(glyph, step);
                    path.transform(matrix);
                    group.objects.add(new BlobStroke(path, paintStyle.copy()));
                }
                i = next;
            }
            y += lineHeight;
        }
        return group;
    }

    /**
     * The glyph's contours as closed polygons through points a step apart along them.
     */
    private static APath outline(Path glyph, float step) {
        APath path = new APath();
        PathMeasure measure = new PathMeasure(glyph, false);
        float[] pos = new float[2];
        do {
            float length = measure.getLength();
            if (length == 0) continue;
            int n = Math.max(3, (int) Math.ceil(length / step));
            for (int i = 0; i < n; i++) {
                measure.getPosTan(length * i / n, pos, null);
                if (i == 0) path.moveTo(pos[0], pos[1]);
                else path.lineTo(pos[0], pos[1]);
            }
            path.close();
        } while (measure.nextContour());
        return path;
    }

    @Override
    public Format copy() {
        HorizontalFormat format = new HorizontalFormat();
        format.set(this);
        return format;
    }
}
