package com.dalvetec.design.text.formats;

import android.graphics.Matrix;

import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;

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
