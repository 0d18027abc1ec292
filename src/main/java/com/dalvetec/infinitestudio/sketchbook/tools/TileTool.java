/*
 * Fills the view with repeated copies of a rectangle cut from the current layer. init sets the
 * tile rectangle to the full bounds and stores the two matrices. draw clamps the tile rectangle to
 * the bounds, maps its corners into layer pixels through reverseMatrix, copies that region into a
 * bitmap and paints it as a repeating shader. All state is static, so init must run before draw.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;

public class TileTool {

    public static int mode = 1;
    public static final int REPEAT = 0, MIRROR = 1, CLAMP = 2;

    public static boolean drawLines = false;

    private static Point startPoint, endPoint;
    private static float downX, downY;
    private static int editCase;
    private static final int TOP_LEFT = 1, TOP_RIGHT = 2, BOTTOM_RIGHT = 3, BOTTOM_LEFT = 4, CENTER = 0, LEFT = 5, TOP = 6, RIGHT = 7, BOTTOM = 8;

    private static Matrix matrix, reverseMatrix;

    static boolean set = true;
    /**
     * maxRect is the outer limit and the clip; tileRect is the region copied, in the space
     * reverseMatrix maps to layer pixels.
     */
    static RectF maxRect = new RectF();
    static RectF tileRect = new RectF();
    static Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG), cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Point topLeft = new Point(0, 0), bottomRight = new Point(0, 0);

    public static void init(RectF maxBounds, Matrix current, Matrix reverse) {
        maxRect.set(maxBounds);
        tileRect.set(maxBounds);

        topLeft = new Point(tileRect.left, tileRect.top);
        bottomRight = new Point(tileRect.right, tileRect.bottom);

        tilePaint.setStyle(Paint.Style.FILL);
        cursor.setColor(Color.LTGRAY);
        cursor.setStyle(Paint.Style.STROKE);
        cursor.setDither(true);
        cursor.setStrokeJoin(Paint.Join.ROUND);
        cursor.setStrokeCap(Paint.Cap.ROUND);
        cursor.setStrokeWidth(2);
        cursor.setShadowLayer(2, 1, 1, Color.DKGRAY);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(2);
        stroke.setAlpha(200);
        set = true;
        matrix = current;
        reverseMatrix = reverse;
    }

    public static void draw(Canvas canvas) {

        // A side is pulled in only when the topLeft or bottomRight corner lies outside maxRect.
        if(topLeft.x < maxRect.left)
            tileRect.left = maxRect.left;
        if(bottomRight.x > maxRect.right)
            tileRect.right = maxRect.right;

        if(topLeft.y < maxRect.top)
            tileRect.top = maxRect.top;
        if(bottomRight.y > maxRect.bottom)
            tileRect.bottom = maxRect.bottom;

        canvas.save();

            canvas.clipRect(maxRect);

            Point tl = new Point(tileRect.left, tileRect.top);
            Point tr = new Point(tileRect.right, tileRect.top);
            Point br = new Point(tileRect.right, tileRect.bottom);
            Point bl = new Point(tileRect.left, tileRect.bottom);

            tl.transform(reverseMatrix);
            tr.transform(reverseMatrix);
            br.transform(reverseMatrix);
            bl.transform(reverseMatrix);

            // Corners are truncated to ints to form the source rectangle.
            Rect subRect = new Rect((int)tl.x, (int)tl.y, (int)br.x, (int)br.y);

            int sub_width = subRect.width();
            int sub_height = subRect.height();

            // Bitmap.createBitmap rejects zero sizes, so a collapsed rectangle becomes 1 px wide
            // or high.
            sub_width = sub_width < 1? 1 : sub_width;
            sub_height = sub_height < 1? 1 : sub_height;

            //Copy the current layer into the bitmap
            Bitmap subBitmap = Bitmap.createBitmap(sub_width, sub_height, Bitmap.Config.ARGB_8888);

            Canvas canvas1 = new Canvas(subBitmap);
            // The negative offset shifts the layer so that subRect's corner lands at (0, 0).
            canvas1.drawBitmap(BitmapManager.getCurrentLayerBitmap(), -subRect.left, -subRect.top, null);
            if(drawLines) {
                // The optional outline shows each tile edge in every repeat.
                canvas1.drawRect(0, 0, sub_width, sub_height, stroke);
            }

            //Set the sub bitmap to fill the tile rect
            tilePaint.setShader(new BitmapShader(subBitmap, getTileMode(), getTileMode()));

            canvas.save();

                // Replaces the outer transform with matrix for the tiled fill.
                canvas.setMatrix(matrix);
                Point translate = new Point(tileRect.left - maxRect.left, tileRect.top - maxRect.top);
                // Offsets are scaled by 1.085, e.g. 100 becomes 108.5.
                translate.x += translate.x * 0.085f;
                translate.y += translate.y * 0.085f;
                canvas.translate(translate.x, translate.y);

                // Fills the whole clip with tiles starting from the translated origin.
                canvas.drawPaint(tilePaint);

            canvas.restore();

        canvas.restore();

    }

    /**
     * Returns REPEAT on every call; draw uses it for both shader axes.
     */
    private static Shader.TileMode getTileMode() {
        return Shader.TileMode.REPEAT;
    }

}
