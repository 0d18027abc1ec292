package com.dalvetec.design.text;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignText;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.text.formats.CircleFormat;
import com.dalvetec.design.text.formats.Format;
import com.dalvetec.design.text.formats.HorizontalFormat;
import com.dalvetec.design.text.formats.PathFormat;
import com.dalvetec.design.text.formats.VerticalFormat;
import com.dalvetec.design.tools.Tool;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.Arrays;

/**
 * The text being written with the text tool: its string, font, size, colour, alignment and
 * layout. The layout (format) is kept in canvas coordinates; textSize is in screen units, so the
 * size on the canvas is textSize over the global zoom. Accepting turns the text into a DesignText
 * object.
 */
public class TextManager {

    public static String text = "";
    /** Font file under the assets, as listed in the font strip. */
    public static String asset = "fonts/font_1.ttf";
    public static Typeface typeface = Typeface.DEFAULT;

    /** 0 horizontal, 1 vertical, 2 circle, 3 path. */
    public static int formatType = 0;
    public static float textSize = 100;
    /** 0 start, 1 centre, 2 end. */
    public static int align = 0;
    public static int color = 0xff000000;
    public static int alpha = 255;

    public static Format format;

    private static AssetManager assets;

    private static String layoutKey;
    private static DesignObject layout;

    public static void init(Context context) {
        assets = context.getAssets();
        load(asset);
    }

    public static void load(String typefaceAsset) {
        asset = typefaceAsset;
        if (assets == null || typefaceAsset.length() == 0) {
            typeface = Typeface.DEFAULT;
        } else {
            typeface = Typeface.createFromAsset(assets, typefaceAsset);
        }
    }

    /**
     * Takes up an existing text object for editing.
     */
    public static void set(DesignText designText) {
        text = designText.text;
        load(designText.typeface);
        format = designText.format.copy();
        formatType = format.getType();
        align = format.align;
        textSize = format.size * Camera.globalMatrix.mapRadius(1);
        if (!designText.objects.isEmpty()) {
            int c = designText.objects.get(0).getPaintStyle().getColor();
            color = c | 0xff000000;
            alpha = Color.alpha(c);
        }
    }

    /**
     * Makes the format match formatType. A new text starts in the middle of the screen; a change of
     * format keeps the position, size and alignment.
     */
    public static void updateFormat() {
        if (format == null) {
            format = createFormat(formatType);
            Point centre = new Point(Camera.screen_w / 2f, Camera.screen_h / 2f);
            centre.transform(Camera.getReverseMatrix());
            centre.transform(Camera.getReverseGlobalMatrix());
            format.matrix.setTranslate(centre.x, centre.y);
        } else if (format.getType() != createFormat(formatType).getType()) {
            Format old = format;
            format = createFormat(formatType);
            format.size = old.size;
            format.align = old.align;
            format.matrix.set(old.matrix);
        }
        syncFormat();
    }

    private static Format createFormat(int type) {
        switch (type) {
            case Format.VERTICAL:
                return new VerticalFormat();
            case Format.CIRCLE:
                return new CircleFormat();
            case Format.PATH:
                return new PathFormat();
            default:
                return new HorizontalFormat();
        }
    }

    private static void syncFormat() {
        format.size = textSize / Camera.globalMatrix.mapRadius(1);
        format.align = align;
    }

    public static PaintStyle getPaintStyle() {
        SolidPaintStyle style = new SolidPaintStyle();
        style.paint.setColor(color);
        style.paint.setAlpha(alpha);
        return style;
    }

    /**
     * The current text laid out in canvas coordinates, rebuilt only when something it depends on
     * changed.
     */
    private static DesignObject getLayout() {
        if (format == null) updateFormat();
        syncFormat();
        float[] values = new float[9];
        format.matrix.getValues(values);
        String key = text + '\u0000' + asset + '\u0000' + format.getType() + ' ' + format.size + ' '
                + format.align + ' ' + Arrays.toString(values) + ' ' + color + ' ' + alpha;
        if (layout == null || !key.equals(layoutKey)) {
            layout = format.getDesignObject(text, getPaintStyle());
            layoutKey = key;
        }
        return layout;
    }

    /**
     * The current text as a new text object.
     */
    public static DesignText getDesignText() {
        DesignObject laidOut = getLayout().copy();
        DesignText designText = new DesignText();
        designText.set(laidOut);
        designText.text = text;
        designText.typeface = asset;
        designText.format = format.copy();
        return designText;
    }

    /**
     * Accept: the edited text object takes the new text, or a new one is added to the selected
     * layer. An empty text adds nothing.
     */
    public static void apply() {
        if (text.length() > 0 || Tool.editObject instanceof DesignText) {
            DesignText designText = getDesignText();
            if (Tool.editObject instanceof DesignText) {
                Tool.editObject.set(designText);
            } else {
                LayersManager.getSelected().add(designText);
            }
        }
        reset();
        GraphicsRenderer.redraw = true;
    }

    /**
     * Clears the text so the next one starts afresh.
     */
    public static void reset() {
        text = "";
        format = null;
        layout = null;
        layoutKey = null;
    }

    /**
     * Moves the text by a distance in canvas units.
     */
    public static void move(float dx, float dy) {
        if (format == null) return;
        format.matrix.postTranslate(dx, dy);
    }

    /**
     * Draws the text; matrix maps canvas coordinates to the screen.
     */
    public static void draw(Canvas canvas, Matrix matrix) {
        if (text.length() == 0) return;
        DesignObject object = getLayout().copy();
        object.transform(matrix);
        object.draw(canvas);
    }

    /**
     * The frame around the text, on the screen.
     */
    public static void drawControls(Canvas canvas) {
        if (text.length() == 0) return;
        DesignObject object = getLayout().copy();
        Matrix matrix = new Matrix(Camera.globalMatrix);
        matrix.postConcat(Camera.getMatrix());
        object.transform(matrix);
        RectF bounds = object.getBounds();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(ThemeManager.getHighlightColor());
        canvas.drawRect(bounds, paint);
    }

    /**
     * Called when the camera is folded into the global matrix: the size in screen units follows
     * the zoom so that the text keeps its size on the canvas.
     */
    public static void transform(Matrix matrix) {
        textSize *= matrix.mapRadius(1);
    }
}
