package com.dalvetec.design.text.formats;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.text.TextManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a text is laid out. The glyphs are set in layout space at the format's size, then matrix
 * places that layout on the canvas (position, rotation and scale), so transforming the text
 * transforms the matrix. The typeface is TextManager's current one.
 */
public abstract class Format {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int CIRCLE = 2;
    public static final int PATH = 3;

    public static final String JSON_TYPE = "type";
    public static final String JSON_SIZE = "size";
    public static final String JSON_ALIGN = "align";
    public static final String JSON_MATRIX = "matrix";

    /** Text size in layout units. */
    public float size = 100;
    /** 0 start, 1 centre, 2 end. */
    public int align = 0;
    /** Layout space to canvas. */
    public Matrix matrix = new Matrix();

    public abstract int getType();

    /**
     * The text laid out as a group of glyph shapes, each painted with a copy of paintStyle.
     */
    public abstract DesignObject getDesignObject(String text, PaintStyle paintStyle);

    public abstract Format copy();

    /**
     * A paint for the glyphs: TextManager's typeface at the format's size.
     */
    protected Paint getPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(TextManager.typeface);
        paint.setTextSize(size);
        return paint;
    }

    /**
     * Adds the glyph of line from start to end to group, painted with a copy of paintStyle. The
     * glyph is set with its origin (where it starts on the baseline) at the layout origin, then
     * moved by place within the layout and by matrix onto the canvas. A glyph with no outline,
     * such as a space, adds nothing.
     */
    protected void addGlyph(DesignGroup group, Paint paint, String line, int start, int end, Matrix place,
            PaintStyle paintStyle) {
        Path glyph = new Path();
        paint.getTextPath(line, start, end, 0, 0, glyph);
        if (glyph.isEmpty()) return;
        // Outlines are followed in steps of a hundredth of the size.
        APath path = outline(glyph, Math.max(size / 100f, 0.01f));
        path.transform(place);
        path.transform(matrix);
        group.objects.add(new BlobStroke(path, paintStyle.copy()));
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

    public void transform(Matrix m) {
        matrix.postConcat(m);
    }

    protected void set(Format format) {
        size = format.size;
        align = format.align;
        matrix.set(format.matrix);
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_TYPE, getType());
        json.put(JSON_SIZE, (double) size);
        json.put(JSON_ALIGN, align);
        float[] values = new float[9];
        matrix.getValues(values);
        JSONArray array = new JSONArray();
        for (float v : values) array.put((double) v);
        json.put(JSON_MATRIX, array);
        return json;
    }

    public static Format fromJSON(JSONObject json) throws JSONException {
        Format format;
        switch (json.getInt(JSON_TYPE)) {
            case VERTICAL:
                format = new VerticalFormat();
                break;
            case CIRCLE:
                format = new CircleFormat();
                break;
            case PATH:
                format = new PathFormat();
                break;
            default:
                format = new HorizontalFormat();
                break;
        }
        format.size = (float) json.getDouble(JSON_SIZE);
        format.align = json.getInt(JSON_ALIGN);
        JSONArray array = json.getJSONArray(JSON_MATRIX);
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) values[i] = (float) array.getDouble(i);
        format.matrix.setValues(values);
        return format;
    }
}
