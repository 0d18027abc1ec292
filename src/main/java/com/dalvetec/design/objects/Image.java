/*
 * Shows a picture, loaded from a content Uri, warped so that the rectangle of its decoded bitmap
 * (bounds) lands on four corner points in canvas coordinates. loadBitmap decodes a downsampled,
 * EXIF-rotated copy into the tempSmall cache and sets bounds. setImageLocation uses that decode to
 * reset the corners, then frees the bitmap, and draw reloads it lazily. Touch callbacks keep a
 * drag offset that draw and redraw add on top of the warp. getJSON saves the location plus the
 * bounds-to-corners mapping, and load rebuilds the corners by applying that mapping to freshly
 * reset ones.
 */
package com.dalvetec.design.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.vectorization.ImageVectorizer2;
import com.dalvetec.design.vectorization.ImageVectorizer3;
import com.dalvetec.design.vectorization.Vectorizer;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.image.svg.SVGDef;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image extends DesignObject {

    public static final String JSON_LOCATION = "location";
    public static final String JSON_MATRIX="matrix";
    public static final String JSON_MATRIX_FROM="from";
    public static final String JSON_MATRIX_TO="to";

    /**
     * Selector values for the static vectorizeGroupStyle, which vectorize() switches on to pick a
     * vectorizer for every Image.
     */
    private static final int STACK = 0;
    private static final int FLATTEN = 1;
    private static final int STENCIL_STACK = 2;
    public static int vectorizeGroupStyle;

    /**
     * Bitmap filtering smooths the image when the warp matrix scales or skews it.
     */
    Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);

    Uri imageLocation;

    /**
     * onDown and onUp reset this to false; while it is true, onMove stops updating prevX and
     * prevY.
     */
    boolean multi;
    /**
     * The drag offset is prev minus down, used only when drawing. onUp zeroes both pairs, so the
     * offset returns to (0,0) after release.
     */
    private float downX, downY;
    float prevX, prevY;

    /**
     * Corners in canvas coordinates, in the order topLeft, topRight, bottomRight, bottomLeft,
     * matching the source corners of bounds in getMatrix and getMatrixJSON.
     */
    Point topLeft = new Point(0,0);
    Point topRight = new Point(0,0);
    Point bottomRight = new Point(0,0);
    Point bottomLeft = new Point(0,0);

    /**
     * Pixel rectangle of the decoded bitmap, set by loadBitmap; getMatrix maps it onto the
     * corners.
     */
    Rect bounds = new Rect();

    /**
     * Passed from loadBitmap to getRotatedImageFromDevice, which reads it, so loadBitmap must set
     * it before that call.
     */
    private BitmapFactory.Options decodeOptions;

    public void onDown(float x, float y) {
        multi = false;
        downX = x;
        downY = y;
        prevX= x;
        prevY = y;
    }

    public void onMove(float x, float y) {
        if(!multi) {
            prevX = x;
            prevY = y;
        }
    }

    public void onUp() {
        multi = false;
        downX = 0;
        downY = 0;
        prevX = 0;
        prevY = 0;
    }

    public void onCancel() {

    }

    public void onShowPressed(float x, float y) {

    }

    // Maps the bitmap bounds onto the four corner points
    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        // Four point pairs let the matrix express a perspective warp, not just scale and rotation.
        // Example: bounds (0,0,200,100) with corners at (0,0),(400,0),(400,200),(0,200) gives a
        // plain 2x scale.
        matrix.setPolyToPoly(new float[]{
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.top,
                bounds.right,
                bounds.bottom,
                bounds.left,
                bounds.bottom
        }, 0, new float[]{
                topLeft.x,
                topLeft.y,
                topRight.x,
                topRight.y,
                bottomRight.x,
                bottomRight.y,
                bottomLeft.x,
                bottomLeft.y
        }, 0, 4);
        return matrix;
    }

    private Bitmap tempSmall;
    public void draw(Canvas canvas) {
        // Lazily decodes after destroy() or setImageLocation has released the bitmap.
        if(tempSmall == null)
            tempSmall = loadBitmap();
        if(tempSmall != null) {

            Bitmap tempSmall = this.tempSmall;

            Matrix matrix = getMatrix();
            Matrix global = new Matrix();
            // postConcat applies the drag shift in canvas units after the warp. Example: a press
            // at (10,10) moved to (40,25) shifts the image by (30,15).
            global.setTranslate(prevX - downX, prevY - downY);
            matrix.postConcat(global);

            canvas.drawBitmap(tempSmall, matrix, filter);
        }

    }

    public void redraw(Canvas canvas) {
        if(tempSmall == null)
            tempSmall = loadBitmap();
        // postTranslate applies the shift in canvas units after the warp, as draw() does.
        if(tempSmall != null) {
            Matrix matrix = getMatrix();
            matrix.postTranslate(prevX - downX, prevY - downY);
            canvas.drawBitmap(tempSmall, matrix, filter);
        }
    }


    /**
     * Draws exactly as redraw(canvas); the clipping path is not used here.
     */
    public void redraw(Canvas canvas, APath clipping) {
        redraw(canvas);
    }

    public void drawControls(Canvas canvas) {

    }

    /**
     * The copy shares the Uri but gets its own Point objects holding the same coordinates. Its
     * bitmap is not copied and is decoded on its first draw.
     */
    public DesignObject copy() {
        Image o = new Image();
        o.edit = edit;
        o.imageLocation = imageLocation;
        o.bounds.set(bounds);
        o.topLeft.x = topLeft.x;
        o.topLeft.y = topLeft.y;
        o.topRight.x = topRight.x;
        o.topRight.y = topRight.y;
        o.bottomRight.x = bottomRight.x;
        o.bottomRight.y = bottomRight.y;
        o.bottomLeft.x = bottomLeft.x;
        o.bottomLeft.y = bottomLeft.y;
        return o;
    }

    //Scale and rotate the image
    public void transform(Matrix matrix) {
        // Only the corners move; bounds stays the same, so getMatrix then maps the bitmap onto the
        // moved quadrilateral.
        topLeft.transform(matrix);
        topRight.transform(matrix);
        bottomLeft.transform(matrix);
        bottomRight.transform(matrix);
    }

    public APath getPath() {
        APath path = new APath();
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        path.close();
        return path;
    }

    /**
     * Adds this object's own Point instances, so changing them moves the image corners directly.
     */
    public void populatePoints(List<Point> points) {
        points.add(topLeft);
        points.add(topRight);
        points.add(bottomRight);
        points.add(bottomLeft);
    }

    public List<MenuOption> getEditOptions() {
        return null;
    }

    public PaintStyle getPaintStyle() {
        return null;
    }

    public void setPaintStyle(PaintStyle style) {

    }

    public APath getConstructorPath() {
        return null;
    }

    //Clear the bitmap
    public void destroy() {
        tempSmall = null;
    }

    public Bitmap loadBitmap() {
        if(imageLocation == null)
            return null;

        // Get width and height of image
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the full image is not decoded just to pick
        // the sample size.
        bitmapOptions.inJustDecodeBounds = true;
        InputStream is;
        try {
            is = ImageManager.contentResolver.openInputStream(imageLocation);
            BitmapFactory.decodeStream(is, null, bitmapOptions);
            is.close();
        } catch(SecurityException se) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Calculate sample size; it must be a power of 2
        bitmapOptions.inJustDecodeBounds = false;

        int wMax = 1024;
        // Uses the shorter side. Example: a 4000x3000 image gives 3000; 3000/2 = 1500 is above
        // 1024, so sample becomes 4, and 3000/4 = 750 stops the loop. The shorter side then
        // decodes at 750.
        int imageWidth = Math.min(bitmapOptions.outWidth,bitmapOptions.outHeight);

        if(imageWidth> wMax) {
            int sample = 2;
            while(imageWidth/sample > wMax)
                sample*=2;
            bitmapOptions.inSampleSize = sample;
        }

        // Get Bitmap
        Bitmap bitmap = null;
        try {
            decodeOptions = bitmapOptions;
            bitmap = getRotatedImageFromDevice(imageLocation);
        } catch(SecurityException se) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // bounds takes the decoded size, after sampling and EXIF rotation. If decoding yields
        // nothing, bounds keeps its previous value.
        if(bitmap != null)
            bounds.set(0,0,bitmap.getWidth(),bitmap.getHeight());

        // Caches the result, so callers that also assign the return value to tempSmall store the
        // same object.
        tempSmall = bitmap;
        return bitmap;
    }

    public void set(DesignObject object) {
        super.set(object);
        if(object instanceof Image) {
            Image i = (Image)object;
        }
    }

    public void setImageLocation(Uri uri, boolean useGlobalMatrix) {
        imageLocation = uri;
        loadBitmap();
        // An empty bounds means nothing was ever decoded, and the corners then keep their previous
        // positions.
        if(!bounds.isEmpty()) {
            topLeft = new Point(0, 0);
            topRight = new Point(bounds.width(), 0);
            bottomRight = new Point(bounds.width(), bounds.height());
            bottomLeft = new Point(0, bounds.height());
        }

        // release the bitmap; it is reloaded on the next draw
        destroy();

        if(useGlobalMatrix) {
            Matrix matrix = new Matrix();
            // Fits the bitmap centred into the screen size, keeping its aspect ratio. preConcat
            // makes that fit run first, then the reverse global matrix turns screen positions into
            // canvas positions.
            matrix.setRectToRect(new RectF(bounds), new RectF(0, 0, Camera.screen_w, Camera.screen_h), Matrix.ScaleToFit.CENTER);
            Matrix global = Camera.getReverseGlobalMatrix();
            global.preConcat(matrix);
            topLeft.transform(global);
            topRight.transform(global);
            bottomLeft.transform(global);
            bottomRight.transform(global);
        }
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The Uri is stored here; load reads it back with getString and parses it.
        jsonObject.put(JSON_LOCATION, imageLocation);
        jsonObject.put(JSON_MATRIX, getMatrixJSON());
        return jsonObject;
    }

    private JSONObject getMatrixJSON() throws JSONException {
        // from holds the bitmap bounds and to holds the current corners, in the same order as
        // getMatrix, so load can rebuild the same mapping with setPolyToPoly.
        JSONArray from = new JSONArray();
        from.put(bounds.left);
        from.put(bounds.top);
        from.put(bounds.right);
        from.put(bounds.top);
        from.put(bounds.right);
        from.put(bounds.bottom);
        from.put(bounds.left);
        from.put(bounds.bottom);

        JSONArray to = new JSONArray();
        to.put(topLeft.x);
        to.put(topLeft.y);
        to.put(topRight.x);
        to.put(topRight.y);
        to.put(bottomRight.x);
        to.put(bottomRight.y);
        to.put(bottomLeft.x);
        to.put(bottomLeft.y);

        JSONObject jsonMatrix = new JSONObject();
        jsonMatrix.put(JSON_MATRIX_FROM, from);
        jsonMatrix.put(JSON_MATRIX_TO, to);
        return jsonMatrix;
    }

    public void load(JSONObject object) throws JSONException {
        // Clearing the cache and bounds forces setImageLocation to decode again and take its size
        // from the new decode.
        tempSmall=null;
        bounds.setEmpty();

        imageLocation = Uri.parse(object.getString(JSON_LOCATION));
        try {
            // Opening and closing a stream only checks that the Uri is readable now; on failure
            // the stored string is retried as a plain file path.
            ImageManager.contentResolver.openInputStream(imageLocation).close();
        }catch(SecurityException se) {
            // The app may not have permission to open the file right now
            imageLocation=null;
        } catch (IOException e) {
            imageLocation=null;
        }
        if(imageLocation == null) {
            // fall back to treating the stored value as a file path
            String file = object.getString(JSON_LOCATION);
            if (file != null)
                imageLocation = android.net.Uri.fromFile(new File(file));
        }
        // Resets the corners to the bitmap rectangle at the origin. The saved from-to matrix below
        // maps that rectangle back to the saved corners when the new decode has the saved size.
        setImageLocation(imageLocation, false);

        JSONObject jsonMatrix = object.getJSONObject(JSON_MATRIX);
        JSONArray from = jsonMatrix.getJSONArray(JSON_MATRIX_FROM);
        JSONArray to = jsonMatrix.getJSONArray(JSON_MATRIX_TO);
        // Eight values make four point pairs, so len/2 gives the four points setPolyToPoly needs
        // for a perspective mapping.
        if(from.length()==to.length()) {
            int len = from.length();
            float[] fromfloat= new float[len];
            float[] tofloat = new float[len];
            for(int i = 0; i < len; i++) {
                fromfloat[i] = (float)from.getDouble(i);
                tofloat[i] = (float)to.getDouble(i);
            }
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(fromfloat, 0, tofloat, 0, len/2);
            transform(matrix);
        }
    }

    private Bitmap getRotatedImageFromDevice(Uri uri) throws IOException {
        InputStream is = ImageManager.contentResolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
        is.close();
        // If reading the EXIF data fails, the bitmap is returned unrotated.
        try {
            bitmap = rotateImageIfRequired(bitmap, uri);
        }catch(IOException e) {

        }
        return bitmap;
    }

    /**
     * Rotate an image if required.
     * @param img The image bitmap
     * @param selectedImage Image URI
     * @return The resulted Bitmap after manipulation
     */
    private Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        // A second stream is opened because decodeStream has already read the first to its end.
        InputStream in = ImageManager.contentResolver.openInputStream(selectedImage);
        ExifInterface ei;
        try {
            // After API 23 the EXIF data is read from the stream; on older versions it is read
            // from the Uri path, which needs the Uri to point at a file.
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(in);
            else
                ei = new ExifInterface(selectedImage.getPath());
        } finally {
            in.close();
        }

        // A missing tag counts as normal. Flipped and transposed orientations also reach the
        // default case and come back unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, img.getWidth() * .5f, img.getHeight() * .5f);
        // Rotating about the centre, with the bitmap fitted to the rotated bounds, swaps the sides
        // for 90 and 270. Example: 400x300 becomes 300x400.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap.
        img.recycle();
        return rotatedImg;
    }

    public void vectorize() {
        Vectorizer vectorizer = null;
        switch(vectorizeGroupStyle) {
            case STACK:
                vectorizer = new ImageVectorizer2();
                break;
            case FLATTEN:
                vectorizer = new ImageVectorizer3(false);
                break;
            case STENCIL_STACK:
                vectorizer = new ImageVectorizer3(true);
                break;
        }
        // The vectorizer gets the cached bitmap and the warp without the drag offset, so its
        // output follows the stored corners.
        vectorizer.vectorize(tempSmall, getMatrix());
    }

    public void toSVG(int degree, BufferedWriter buffer, Map<String, SVGDef> def) throws IOException {

    }
}
