/*
 * Holds one reference image placed over the sketch: init decodes a downsampled copy from a content
 * Uri, writes it to a temp thumbnail file and pre-renders a shadowed version, and the touch
 * handlers then change position (tx, ty), rotation (deg) and zoom. draw, contains and sample all
 * rebuild the same translate, rotate and scale transform around the bitmap centre, so those fields
 * are the shared state that ties gestures to rendering and hit testing. onDown or onMultiDown must
 * come first, because they record the baseline that the move handlers measure against. Placement
 * round-trips through either a line-based text block or a JSON object.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Contains information for managing reference images
 *  Reference images are loaded from a content Uri
 *
 */
public class ReferenceImage {

    private boolean down = false;
    private float zoom = 1.0f;
    private float deg;
    private float tx;
    private float ty;
    private float downTX, downTY;
    private float downX, downY;
    public boolean visible = true;
    public Bitmap bitmap;
    public Uri image;
    public String thumb;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint boarder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect frame = new Rect();
    private Path path;

    //size of bitmap
    private int bitmapWidth;
    private int bitmapHeight;

    //velocity of transform
    private float prevX, prevY;
    private long prevTime;
    private float speed, direction;

    //fling physics
    private boolean flinging;

    private boolean move;
    private boolean update;
    private float downAngle, downMag;
    private float downDeg, downZoom;

    //constants
    public static final String JSON_ZOOM = "scale";
    public static final String JSON_DEG = "angle";
    public static final String JSON_TX = "translate-x";
    public static final String JSON_TY = "translate-y";
    public static final String JSON_VISIBLE = "visible";
    public static final String JSON_LOCATION = "location";

    public ReferenceImage(){
    }

    public ReferenceImage(Context context, Uri image){
        init(context, image);
    }

    /**
     * Probes thumb_0, thumb_1, … in the temp project path and returns the first name with no
     * existing file.
     */
    public String getNewThumbName() {
        int id = 0;
        while (true) {
            String fileName = "thumb_" + id;
            if (!FileManager.fileExists(FileManager.getTempProjectPath(), fileName)) return fileName;
            id++;
        }
    }

    /**
     * Sets up everything from the Uri, and also resets the placement to screen centre; the load
     * methods therefore call this before they apply saved values.
     */
    private void init(Context context, Uri image) {

        this.image = image;

        //save image thumbnail
        //find a good scale for bitmap before loading
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only outWidth and outHeight, so the sample size can be chosen
        // before any pixel memory is allocated.
        options.inJustDecodeBounds = true;

        InputStream input = null;

        try {
            input = context.getContentResolver().openInputStream(image);
            //retrieve bitmap sizes
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = null;
        } catch (SecurityException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }

        options.inJustDecodeBounds = false;

        //default sampleSize
        options.inSampleSize = 1;

        //max size
        int len = Math.min(options.outWidth, options.outHeight);
        // The target is 40% of the shorter screen side. For example, with a 1080-pixel short side
        // the target is 432, and a 3000-pixel short image side gives i = 2 (1500), then 4 (750),
        // then 8 (375 ≤ 432), so inSampleSize is 8.
        bitmapWidth = (int) Math.min(Camera.screen_w * .4f, Camera.screen_h * .4f);

        //get nearest power of 2 scale
        if (len > bitmapWidth) {
            int i = 2;
            while (len / i > bitmapWidth) {
                i *= 2;
            }
            options.inSampleSize = i;
        }

        //actually load the bitmap
        Bitmap bitmap = null;

        try {
            input = context.getContentResolver().openInputStream(image);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = null;
        } catch (SecurityException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // If decoding failed, or the stream could not be opened, bitmap stays null and every later
        // field keeps its default; draw and loaded then try loadThumb, which returns null because
        // thumb was never set.
        if (bitmap == null) return;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        //save thumb
        //write bitmap to temp directory
        String fileName = getNewThumbName();
        FileOutputStream outputStream = null;

        try {
            outputStream = FileManager.getFileOutputStream(FileManager.getExtraPath("temp"), fileName);
            // The thumbnail file receives the plain sampled bitmap, without the shadow, so a
            // bitmap reloaded through loadThumb has no shadow.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Shrinks the content so 4 pixels fit inside the limiting dimension, leaving about 2
        // pixels on each side for the shadow. For a 400x300 bitmap the factors are 0.99 and
        // 0.9867, so 0.9867 is used.
        float scale = Math.min((bitmapWidth - 4) / (float) bitmapWidth, (bitmapHeight - 4) / (float) bitmapHeight);
        this.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        canvas.save();
        canvas.scale(scale, scale, bitmapWidth / 2f, bitmapHeight / 2f);
        //draw a soft shadow by stamping tinted copies around the image
        for (float y = 0; y < 4; y++) {
            // Because SRC_IN keeps the image's alpha and replaces its colour with dark grey, each
            // stamp is a grey silhouette.
            boarder.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN));
            // (int)(6.25) gives alpha 6, and stacking many faint stamps builds up a soft edge.
            boarder.setAlpha((int) (12.5f / 2));
            // Rings use offsets of 1, 2, 4 and 6 pixels. Because i runs to 29 and rad = i/10·2π,
            // the 10 directions are each stamped three times per ring, for 120 stamps in total.
            for (int i = 0; i < 10 * (int) 3; i++) {
                float rad = (float) (i / 10f * Math.PI * 2);
                float dist = y * 2;
                if (dist < 1) dist = 1;
                canvas.save();
                canvas.translate((float) (dist * Math.cos(rad)), (float) (dist * Math.sin(rad)));
                canvas.drawBitmap(bitmap, 0, 0, boarder);
                canvas.restore();
            }
        }

        // The unfiltered image goes on top, so the shadow shows only at the margins.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        canvas.restore();

        thumb = FileManager.getFilePath(FileManager.getExtraPath("temp"), fileName);

        // frame is the bitmap in its own coordinates, and contains tests points against it after
        // undoing the placement transform.
        frame = new Rect(0,0,bitmapWidth,bitmapHeight);
        path = new Path();
        path.moveTo(frame.left, frame.top);
        path.lineTo(frame.right, frame.top);
        path.lineTo(frame.right, frame.bottom);
        path.lineTo(frame.left, frame.bottom);
        path.close();

        //center
        tx = Camera.screen_w / 2 - bitmapWidth / 2;
        ty = Camera.screen_h / 2 - bitmapHeight / 2;

    }

    /**
     * Records the baseline for a drag. The return value reports whether the touch landed on the
     * image, so the caller can decide who handles the gesture.
     */
    public boolean onDown(float x, float y) {
        if (!visible) return false;
        flinging = false;
        down = contains(x, y);
        update = true;
        downTX = tx;
        downTY = ty;
        downX = x;
        downY = y;
        move = false;
        prevX = x;
        prevY = y;
        prevTime = System.currentTimeMillis();
        return down;
    }

    public boolean onMove(float x, float y) {
        if (!visible) return false;
        if (!down) return false;
        if (update) {
            // A drag starts only after the finger has moved more than 20 px from the down point;
            // smaller movement counts as a tap in onUp.
            if (!move && UsefulMethods.dist(prevX, prevY, x, y) > 20) move = true;
            if (move) {
                // Position is always the down position plus the total finger offset, so errors do
                // not accumulate between events.
                tx = downTX + (x - downX);
                ty = downTY + (y - downY);

                //speed and direction
                long currentTime = System.currentTimeMillis();
                long time = currentTime - prevTime;
                // Velocity is sampled only when more than 20 ms have passed, which gives speed in
                // px per ms and direction as the angle draw feeds to cos and sin.
                if (time > 20) {
                    Line v = new Line(prevX, prevY, x, y);
                    speed = (float) (v.getLength() / time);
                    direction = v.getAngle();
                    prevTime = currentTime;
                    prevX = x;
                    prevY = y;
                }

                limit();
            }
        }
        return down;
    }

    /**
     * Clamps zoom to the range 0.5 to 4 and keeps the image centre on screen. Rotation and scaling
     * both pivot on the centre, so the centre maps to (tx + w/2, ty + h/2). With tx = −300 and w =
     * 400 the centre is at −100, so dx = 100 moves tx to −200 and places the centre on the left
     * edge.
     */
    public void limit() {
        if (zoom < .5f) zoom = .5f;
        if (zoom > 4) zoom = 4;

        Point center = new Point(bitmapWidth / 2, bitmapHeight / 2);
        Matrix norm = new Matrix();
        norm.setTranslate(tx, ty);
        norm.postRotate(deg, (float) tx + bitmapWidth / 2, (float) ty + bitmapHeight / 2);
        norm.postScale(zoom, zoom, (float) tx + bitmapWidth / 2, (float) ty + bitmapHeight / 2);

        //shift to position in canvas
        center.transform(norm);

        int dx = 0;
        int dy = 0;

        if (center.x < 0) dx = (int) (0 - center.x);
        if (center.y < 0) dy = (int) (0 - center.y);
        if (center.x > Camera.screen_w) dx = (int) (Camera.screen_w - center.x);
        if (center.y > Camera.screen_h) dy = (int) (Camera.screen_h - center.y);

        tx += dx;
        ty += dy;
    }

    /**
     * After a drag a fling starts only if update is still true; onMultiUp clears it, so releasing
     * the last finger after a pinch does not fling. A tap without movement calls showImage.
     */
    public boolean onUp() {
        if (!visible) return false;
        if (!down) return false;
        boolean result = down;
        down = false;
        if (move) {
            //check for fling
            if (update && result) {
                flinging = true;
            }
        } else
            showImage();
        return result;
    }

    public boolean onMultiDown(float x0, float y0, float x1, float y1) {
        // The hit test runs before the visibility check, so down is overwritten even when the
        // image is hidden.
        down = contains(x0, y0) || contains(x1, y1);
        if (!visible) return false;
        if (!down) return false;
        // move is set immediately, so the later single-finger onUp counts as a drag and not as a
        // tap.
        move = true;
        flinging = false;
        Line v = new Line(x0, y0, x1, y1);

        downTX = tx;
        downTY = ty;
        downDeg = deg;
        downZoom = zoom;

        Point mid = v.getCenter();
        downX = (int) mid.x;
        downY = (int) mid.y;

        downMag = v.getLength();
        // The angle is converted to degrees because deg is in degrees, which is what
        // Matrix.postRotate expects.
        downAngle = (float) Math.toDegrees(v.getAngle());

        return down;
    }

    public boolean onMultiMove(float x0, float y0, float x1, float y1) {
        if (!visible) return false;
        if (!down) return false;
        Line v = new Line(x0, y0, x1, y1);

        Point mid = v.getCenter();
        // Translation follows the midpoint of the two fingers, rotation follows the change in the
        // angle of the line between them, and zoom is the ratio of finger distances. For example,
        // 200 px apart at down and 300 px now gives 1.5 × downZoom.
        tx = (int) (downTX + (mid.x - downX));
        ty = (int) (downTY + (mid.y - downY));

        float deltaA = (float) Math.toDegrees(v.getAngle()) - downAngle;

        deg = (int) (downDeg + deltaA);
        zoom = (v.getLength() / downMag) * downZoom;

        limit();

        return down;
    }

    public boolean onMultiUp() {
        if (!visible) return false;
        if (!down) return false;
        // Adds the correction from Line.snapAngle only when it is under 10 degrees, so only
        // near-aligned angles snap.
        float rot = Line.snapAngle(deg, 1, 4, 1);
        if (Math.abs(rot) < 10) deg += rot;
        // Clearing update makes onMove ignore the remaining finger until the next onDown sets it
        // again.
        update = false;
        return down;
    }

    public void draw(Canvas canvas) {
        if (!visible) return;

        //load the thumb if needed
        if (bitmap == null) {
            bitmap = loadThumb();
        }
        if (bitmap == null) return;

        // Each frame lowers speed by 0.25 and moves by speed × 10 px. Starting from 1.0 px/ms, the
        // steps are 7.5, 5 and 2.5 px, then 0, and the fling stops on the following frame when
        // speed drops below 0.
        if (flinging) {
            speed = speed - .25f;
            if (speed < 0) {
                speed = 0;
                flinging = false;
            }
            tx = (float) (tx + (speed) * 10 * Math.cos(direction));
            ty = (float) (ty + (speed) * 10 * Math.sin(direction));

            limit();
        }

        // The same transform appears in limit: translate to (tx, ty), then rotate and scale about
        // the on-screen centre of the bitmap.
        Matrix m = new Matrix();
        m.setTranslate((float) tx, (float) ty);
        m.postRotate(deg, (float) tx + bitmapWidth / 2, (float) ty + bitmapHeight / 2);
        m.postScale(zoom, zoom, (float) tx + bitmapWidth / 2, (float) ty + bitmapHeight / 2);

        Path path = new Path();
        path.set(this.path);
        path.transform(m);

        canvas.drawBitmap(bitmap, m, paint);

    }

    public boolean contains(float x, float y) {
        //load the thumb if needed
        if (bitmap == null) {
            bitmap = loadThumb();
        }

        // Applies the inverse of draw's transform in reverse order (scale by 1/zoom, rotate by
        // −deg, subtract the translation), which maps a screen point back into bitmap pixels.
        Matrix m = new Matrix();
        m.postScale(1 / zoom, 1 / zoom, tx + bitmapWidth / 2, ty + bitmapHeight / 2);
        m.postRotate(-deg, tx + bitmapWidth / 2, ty + bitmapHeight / 2);
        m.postTranslate(-tx, -ty);
        Point p = new Point(x, y);
        p.transform(m);

        return frame.contains((int) p.x, (int) p.y);
    }

    private Bitmap loadThumb() {
        if (thumb == null) return null;
        return BitmapFactory.decodeFile(thumb, null);
    }

    /**
     * Maps the screen point into bitmap coordinates and draws the bitmap shifted so that point
     * lands at the canvas origin. The sampled pixels are unrotated and unscaled, whatever deg and
     * zoom are.
     */
    public void sample(Canvas canvas, float x, float y) {
        Matrix m = new Matrix();
        m.postScale(1 / zoom, 1 / zoom, tx + bitmapWidth / 2, ty + bitmapHeight / 2);
        m.postRotate(-deg, tx + bitmapWidth / 2, ty + bitmapHeight / 2);
        m.postTranslate(-tx, -ty);
        Point p = new Point(x, y);
        p.transform(m);
        canvas.drawBitmap(bitmap, (int) -p.x, (int) -p.y, paint);
    }

    /**
     * Decodes a larger copy for preview, targeting 80% of the shorter screen side with the same
     * power-of-two sampling as init.
     */
    public Bitmap loadBitmap(Context context) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        try {
            InputStream input = context.getContentResolver().openInputStream(image);
            //retrieve bitmap sizes
            BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //default sampleSize
        options.inSampleSize = 1;

        //max size
        int s = Math.min(options.outWidth, options.outHeight);
        bitmapWidth = (int) Math.min(Camera.screen_w * .8f, Camera.screen_h * .8f);

        //get nearest power of 2 scale
        if (s > bitmapWidth) {
            int i = 2;
            while (s / i > bitmapWidth) {
                i *= 2;
            }
            options.inSampleSize = i;
        }

        options.inJustDecodeBounds = false;

        //actually load the bitmap
        Bitmap bitmap = null;

        try {
            InputStream input = context.getContentResolver().openInputStream(image);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (SecurityException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Writes three lines: the Uri, then a detail line with visible, tx, ty, zoom and deg separated
     * by spaces, then an end marker.
     */
    public void save(FileWriter writer) throws IOException {
        writer.write("REFERENCE-IMAGE: " + image);
        writer.write(System.getProperty("line.separator"));
        writer.write("REFERENCE-IMAGE" + "-DETAIL:" + visible + " " + tx + " " + ty + " " + zoom + " " + deg);
        writer.write(System.getProperty("line.separator"));
        writer.write("END-REFERENCE-IMAGE");
        writer.write(System.getProperty("line.separator"));
    }

    /**
     * Takes the Uri from the text after "REFERENCE-IMAGE: " and runs init, then reads lines until
     * the end marker or end of stream. A detail line needs at least five fields. Values are
     * assigned in order, so a parse failure keeps the earlier values and leaves the rest at init's
     * defaults.
     */
    public void load(Context context, String firstLine, BufferedReader reader) throws IOException {

        String[] parts = firstLine.split("REFERENCE-IMAGE" + ": ");
        if (parts.length > 0) {
            String uri = parts[1];
            image = Uri.parse(uri);
            init(context, image);
        }

        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            if (line.startsWith("END-REFERENCE-IMAGE")) break;

            if (line.startsWith("REFERENCE-IMAGE-DETAIL:")) {
                String[] segments = line.split("REFERENCE-IMAGE-DETAIL:");
                if (segments.length > 1) {
                    segments = segments[1].trim().split(" ");
                    if (segments.length > 4) {
                        String sVisible = segments[0].trim();
                        String sTX = segments[1].trim();
                        String sTY = segments[2].trim();
                        String sScale = segments[3].trim();
                        String sRot = segments[4].trim();
                        try {
                            visible = Boolean.parseBoolean(sVisible);
                            tx = Float.parseFloat(sTX);
                            ty = Float.parseFloat(sTY);
                            zoom = Float.parseFloat(sScale);
                            deg = Float.parseFloat(sRot);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same key names that load reads back.
     */
    public JSONObject getJSON() throws JSONException {

        JSONObject json = new JSONObject();

        json.put(JSON_LOCATION, image);
        json.put(JSON_VISIBLE, visible);
        json.put(JSON_TX, tx);
        json.put(JSON_TY, ty);
        json.put(JSON_DEG, deg);
        json.put(JSON_ZOOM, zoom);

        return json;
    }

    /**
     * Applies the saved placement after init, because init recenters the image.
     */
    public void load(Context context, JSONObject json) throws JSONException {

        String uri = json.getString(JSON_LOCATION);
        image = Uri.parse(uri);
        init(context, image);

        visible = json.getBoolean(JSON_VISIBLE);
        tx = (float) json.getDouble(JSON_TX);
        ty = (float) json.getDouble(JSON_TY);
        deg = (float) json.getDouble(JSON_DEG);
        zoom = (float) json.getDouble(JSON_ZOOM);

    }

    /**
     * Tries to load the thumbnail if needed, and reports whether a bitmap is now available.
     */
    public boolean loaded() {
        if (bitmap == null) {
            bitmap = loadThumb();
        }
        if (bitmap == null) return false;
        return true;
    }

    private void showImage() {
    }

}
