/*
 * Shows one reference image in a view, centred and fitted to 85% of the view's limiting dimension.
 * show decodes the larger preview and stores it in a static field, so all instances draw the same
 * bitmap.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Renders a reference image centered and scaled to fit the view
 *
 */
public class ReferenceView extends View {

    public static Bitmap preview;
    private static Paint filter = new Paint();
    private int canvasWidth;
    private int canvasHeight;
    private int imageWidth;
    private int imageHeight;
    private Matrix matrix;

    public ReferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filter.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // Copies the static field into a local so the null check and the drawing use the same
        // bitmap.
        Bitmap preview = ReferenceView.preview;
        if (preview == null) return;
        imageWidth = preview.getWidth();
        imageHeight = preview.getHeight();

        canvas.drawBitmap(preview, getNormalMatrix(), filter);
    }

    private Matrix getNormalMatrix(){
        matrix = new Matrix();
        matrix.setTranslate(canvasWidth/2 - imageWidth/2,canvasHeight/2 - imageHeight/2);
        // Scales by the dimension that fits worse. For a 1000x2000 view and a 500x500 image, 2 <
        // 4, so s = 1000 × 0.85 / 500 = 1.7.
        if(((float)canvasWidth / imageWidth) < ((float)canvasHeight / imageHeight)) {
            float s = canvasWidth * .85f / imageWidth;
            matrix.postScale(s, s, canvasWidth / 2, canvasHeight / 2);
        }else{
            float s = canvasHeight * .85f / imageHeight;
            matrix.postScale(s, s, canvasWidth / 2, canvasHeight / 2);
        }
        return matrix;
    }

    /**
     * The object must be a ReferenceImage, or the cast throws.
     */
    public void show(Context context, Object object) {
        ReferenceImage ri = (ReferenceImage) object;
        preview = ri.loadBitmap(context);
        setVisibility(View.VISIBLE);
        postInvalidate();
    }

    public void hide(){
        setVisibility(View.GONE);
        postInvalidate();
    }

}
