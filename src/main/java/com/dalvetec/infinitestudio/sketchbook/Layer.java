/*
 * Holds one drawing layer, which is either a scene object or a raster image stored in the current
 * project folder as a file named "layer_" plus its id, and lets it draw, save and restore itself.
 * The raster file is decoded again on every draw call rather than kept in memory. An object layer
 * copies its opacity onto the object before drawing it. Three storage formats sit side by side:
 * save/load hold the id and notes, save2/load2 hold the id, visibility, opacity and object flag
 * with fields that depend on a format version, and the FileWriter/BufferedReader pair writes a
 * text block that ends with an END-LAYER marker.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.image.svg.Stroke;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Layer extends Frame {

    /**
     * Blend mode codes for the mode field; the numbers do not run in declaration order (DARKEN is
     * 3, MULTIPLY is 10).
     */
    public static final int
    NORMAL= 0,
    ADD = 1,
    MULTIPLY = 10,
    LIGHTEN = 9,
    OVERLAY = 11,
    DARKEN = 3,
    SCREEN = 12,
    DST_ATOP = 5,
    DST_IN = 6,
    DST_OUT = 7,
    SRC_ATOP = 14,
    SRC_IN = 15,
    SRC_OUT = 16;

    /**
     * Only the binary save/load pair stores notes; save2 and the text format drop them.
     */
    String notes = "";
    public Bitmap thumb;
    public float opacity = 1;
    public boolean visible = true;
    public boolean isObject = false;
    public SceneObject object;
    public List<Stroke> strokes = new ArrayList<Stroke>();
    public int mode = NORMAL;

    public Layer(int id) {
        this.id = id;
    }

    public Layer(int id, SceneObject object) {
        this.id = id;
        this.object = object;
        isObject = true;
    }

    /**
     * Copies the id, flags, opacity and the object reference, so both layers share one object;
     * notes, mode, strokes and thumb are not copied.
     */
    public Layer(Layer layer) {
        this.id = layer.id;
        this.isObject = layer.isObject;
        this.object = layer.object;
        this.visible = layer.visible;
        this.opacity = layer.opacity;
    }

    /**
     * The unbraced visibility test guards the whole if/else, so a hidden or fully transparent
     * layer draws nothing; when decoding gives no bitmap, a raster layer draws nothing either.
     */
    @Override
    public void draw(Canvas canvas) {
        if(visible && opacity > 0)
        if(isObject && object != null) {
            object.opacity = opacity;
            object.draw(canvas);
        }
        else {
            InputStream stream = FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id);
            Bitmap b = BitmapFactory.decodeStream(stream);
            FileManager.closeQuietly(stream);
            if (b != null)
                canvas.drawBitmap(b, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Writes a 4-byte big-endian id, then a 4-byte byte count of the notes in the platform default
     * charset, then those bytes; id 3 with empty notes gives 8 bytes.
     */
    public void save(FileOutputStream stream) throws IOException {
        stream.write(ByteBuffer.allocate(4).putInt(id).array());
        byte[] strBytes = notes.getBytes();
        stream.write(ByteBuffer.allocate(4).putInt(strBytes.length).array());
        stream.write(strBytes);
    }

    /**
     * Reads what save writes, in the same order. Running out of data at the first byte of the id
     * or of the length returns at once, so the remaining fields keep their values, and notes stop
     * early when the stream ends.
     */
    public void load(BufferedInputStream stream) throws IOException {
        ByteBuffer wrapped = ByteBuffer.wrap(new byte[4]); // big-endian by default
        int one = stream.read();
        wrapped.put((byte) one);
        if(one == -1) return;
        for (int i = 1; i < 4; i++) {
            wrapped.put((byte) stream.read());
        }
        ((Buffer) wrapped).rewind();
        id = wrapped.getInt();

        wrapped = ByteBuffer.wrap(new byte[4]);
        one = stream.read();
        wrapped.put((byte) one);
        if(one == -1) return;
        for (int i = 1; i < 4; i++) {
            wrapped.put((byte) stream.read());
        }
        ((Buffer) wrapped).rewind();
        int size = wrapped.getInt();

        //read the notes
        if(size > 0) {
            ByteArrayOutputStream noteBytes = new ByteArrayOutputStream();
            one = stream.read();
            if (one == -1) return;
            noteBytes.write(one);
            for (int i = 1; i < size; i++) {
                int next = stream.read();
                if (next == -1) break;
                noteBytes.write(next);
            }
            notes = new String(noteBytes.toByteArray());
        }
    }

    /**
     * Layout is a 4-byte id, a 2-byte visible flag (1 or 0), a 4-byte float opacity and a 2-byte
     * object flag, 12 bytes in all, followed by the object's own data for object layers.
     */
    public void save2(FileOutputStream stream) throws IOException {
        stream.write(ByteBuffer.allocate(4).putInt(id).array());

        stream.write(ByteBuffer.allocate(2).putShort(visible ? (short) 1 : (short) 0).array());
        stream.write(ByteBuffer.allocate(4).putFloat(opacity).array());
        stream.write(ByteBuffer.allocate(2).putShort(isObject ? (short) 1 : (short) 0).array());

        if(object != null && isObject)
            object.save(stream);
    }

    /**
     * Which fields are read depends on the version: up to 2 gives only the id, 3 and 4 add
     * visibility and opacity (10 bytes), and 5 or later adds the object flag and object. Running
     * out of data returns the layer with the fields read so far and defaults (id 0, visible,
     * opacity 1) for the rest.
     */
    public static Layer load2(BufferedInputStream stream, int version) throws IOException {
        Layer newLayer = new Layer(0);

        ByteBuffer wrapped = ByteBuffer.wrap(new byte[4]); // big-endian by default
        int one = stream.read();
        wrapped.put((byte) one);
        if(one == -1) return newLayer;
        for (int i = 1; i < 4; i++) {
            wrapped.put((byte) stream.read());
        }
        ((Buffer) wrapped).rewind();
        newLayer.id = wrapped.getInt();

        if(version > 2){
            wrapped = ByteBuffer.wrap(new byte[2]);
            one = stream.read();
            wrapped.put((byte) one);
            if(one == -1) return newLayer;
            for (int i = 1; i < 2; i++) {
                wrapped.put((byte) stream.read());
            }
            ((Buffer) wrapped).rewind();
            newLayer.visible = wrapped.getShort() == (short)1;

            wrapped = ByteBuffer.wrap(new byte[4]);
            one = stream.read();
            wrapped.put((byte) one);
            if(one == -1) return newLayer;
            for (int i = 1; i < 4; i++) {
                wrapped.put((byte) stream.read());
            }
            ((Buffer) wrapped).rewind();
            newLayer.opacity = wrapped.getFloat();
        }

        if(version > 4) {
            wrapped = ByteBuffer.wrap(new byte[2]);
            one = stream.read();
            wrapped.put((byte) one);
            if (one == -1) return newLayer;
            for (int i = 1; i < 2; i++) {
                wrapped.put((byte) stream.read());
            }
            ((Buffer) wrapped).rewind();
            newLayer.isObject = wrapped.getShort() == (short)1;

            // The object data follows the flag directly and is parsed with the same version
            // number.
            if(newLayer.isObject)
                newLayer.object = SceneObject.load(stream, version);
        }

        return newLayer;
    }

    /**
     * Only object layers draw here; a raster layer draws nothing with this overload.
     */
    public void draw(Canvas canvas, Paint paint) {
        if(visible && opacity > 0)
        if(isObject && object != null) {
            object.opacity = opacity;
            object.draw(canvas, paint);
        }
    }

    /**
     * Same test that guards drawing.
     */
    public boolean isVisible(){
        return visible && opacity > 0;
    }

    /**
     * Ignores visible and opacity. The object is drawn at opacity 1 and then set back to the
     * layer's opacity. A raster image is centred in the Camera.w by Camera.h area, so a 600x400
     * bitmap on 1000x800 gets left 200 and top 200.
     */
    public void drawOpaque(Canvas canvas){
        if(isObject && object != null) {
            object.opacity = 1;
            object.draw(canvas);
            object.opacity = opacity;
        }
        else {
            InputStream stream = FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id);
            Bitmap b = BitmapFactory.decodeStream(stream);
            FileManager.closeQuietly(stream);
            if (b != null) {
                BitmapDrawable bd = new BitmapDrawable(Main.res, b);
                int left = (Camera.w - b.getWidth()) / 2;
                int top = (Camera.h - b.getHeight()) / 2;
                bd.setBounds(left, top, left + b.getWidth(), top + b.getHeight());
                bd.draw(canvas);
            }
        }
    }

    /**
     * Truncates to 0..255 for an opacity in 0..1; opacity 0.5 gives 127.
     */
    public int getAlpha(){
        if(!visible) return 0;
        return (int)(opacity * 255f);
    }

    public void load(InputStream inputStream, int version, ByteBuffer wrapped) {

    }

    /**
     * Tests only visible, not opacity, and picks the path by whether object is null rather than by
     * isObject; the fallback draw runs its own checks.
     */
    public void draw(Canvas cacheCanvas, Bitmap tempBmp) {
        if(!visible) return;
        if(object != null) {
            object.draw(cacheCanvas, tempBmp);
        } else
            draw(cacheCanvas);
    }

    /**
     * inJustDecodeBounds reads only the image size without loading pixels; when the file cannot be
     * decoded the reported size is not positive, so the canvas falls back to the screen size.
     */
    public void updateCanvasSizeFromImage() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream stream = FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id);
        BitmapFactory.decodeStream(stream, new Rect(), opts);
        FileManager.closeQuietly(stream);
        Camera.w = opts.outWidth;
        Camera.h = opts.outHeight;

        if(Camera.w <= 0) Camera.w = Camera.screen_w;
        if(Camera.h <= 0) Camera.h = Camera.screen_h;

        AspectRatio.refreshRect();
        Camera.center();
        AspectRatio.refreshRect();
    }

    /**
     * The header line looks like "LAYER: 3 true 0.5 false", followed by any object lines and then
     * END-LAYER, which is the shape the text load expects.
     */
    public void save(FileWriter writer) throws IOException {
        writer.write("LAYER: " + id + " " + visible + " " + opacity + " " + isObject);
        writer.write(System.getProperty("line.separator"));

        if(isObject && object != null)
            object.save(writer);

        writer.write("END-LAYER");
        writer.write(System.getProperty("line.separator"));
    }

    /**
     * The header needs at least four space-separated values after "LAYER: ". Fields are set in
     * order until a parse throws: a bad id sets none of them, and a bad opacity keeps the new id
     * and visibility. Lines are then read up to END-LAYER or the end of input, and each OBJECT:
     * line starts a new object that reads its own following lines; isObject comes only from the
     * header.
     */
    public void load(String firstLine, BufferedReader reader) throws IOException {
        String[] arr = firstLine.split("LAYER: ");
        if(arr.length > 1) {
            String[] args = arr[1].trim().split(" ");
            if(args.length > 3){
                String sId = args[0].trim();
                String sVisible = args[1].trim();
                String sOpacity = args[2].trim();
                String sIsObject = args[3].trim();
                try{
                    id = Integer.parseInt(sId);
                    visible = Boolean.parseBoolean(sVisible);
                    opacity = Float.parseFloat(sOpacity);
                    isObject = Boolean.parseBoolean(sIsObject);
                }catch(Exception e){}
            }
        }

        String line;
        while ((line = reader.readLine()) != null) {
            if(line.startsWith("END-LAYER")) break;
            else if(line.startsWith("OBJECT: ")) {
                object = new SceneObject();
                object.load(line, reader);
            }
        }
    }

    /**
     * Returns null when no stream is found or the data does not decode.
     */
    public Bitmap getBitmap() {
        FileInputStream stream = FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id);
        if(stream == null)
            return null;
        Bitmap b = BitmapFactory.decodeStream(stream);
        FileManager.closeQuietly(stream);
        if (b == null)
            return null;
        return b;
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }
}
