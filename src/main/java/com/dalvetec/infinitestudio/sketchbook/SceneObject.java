package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * An image placed on a layer: a bitmap drawn through a matrix at an opacity. With no bitmap it
 * draws nothing.
 */
public class SceneObject {

    public float opacity = 1;
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SceneObject() {
    }

    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        paint.setAlpha((int) (opacity * 255));
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Draws with the given paint's blending and filtering; its alpha is scaled by the opacity.
     */
    public void draw(Canvas canvas, Paint paint) {
        if (bitmap == null) return;
        Paint p = new Paint(paint);
        p.setAlpha((int) (paint.getAlpha() * opacity));
        canvas.drawBitmap(bitmap, matrix, p);
    }

    /**
     * Draws the object opaque into tempBmp, which must have the size of the canvas, and then
     * tempBmp onto the canvas at the opacity.
     */
    public void draw(Canvas canvas, Bitmap tempBmp) {
        if (bitmap == null) return;
        tempBmp.eraseColor(0);
        Canvas temp = new Canvas(tempBmp);
        temp.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint p = new Paint();
        p.setAlpha((int) (opacity * 255));
        canvas.drawBitmap(tempBmp, 0, 0, p);
    }

    /**
     * Binary form: opacity, the nine matrix values, the PNG length (0 for no bitmap) and the PNG
     * bytes, all big-endian.
     */
    public void save(FileOutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        writeHeader(out);
        byte[] png = getPNG();
        out.writeInt(png.length);
        out.write(png);
        out.flush();
    }

    public static SceneObject load(BufferedInputStream stream, int version) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        SceneObject object = new SceneObject();
        object.opacity = in.readFloat();
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) values[i] = in.readFloat();
        object.matrix.setValues(values);
        int length = in.readInt();
        if (length > 0) {
            byte[] png = new byte[length];
            in.readFully(png);
            object.bitmap = BitmapFactory.decodeByteArray(png, 0, length);
        }
        return object;
    }

    /**
     * Text form: "OBJECT: opacity m0 ... m8", a line with the PNG in Base64 (empty for no bitmap),
     * then "END-OBJECT".
     */
    public void save(FileWriter writer) throws IOException {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder sb = new StringBuilder("OBJECT: ").append(opacity);
        for (float v : values) sb.append(' ').append(v);
        writer.write(sb.toString());
        writer.write(System.getProperty("line.separator"));
        writer.write(Base64.encodeToString(getPNG(), Base64.NO_WRAP));
        writer.write(System.getProperty("line.separator"));
        writer.write("END-OBJECT");
        writer.write(System.getProperty("line.separator"));
    }

    /**
     * Reads the object whose "OBJECT: " line is firstLine, consuming the reader through
     * END-OBJECT.
     */
    public void load(String firstLine, BufferedReader reader) throws IOException {
        String[] args = firstLine.substring("OBJECT: ".length()).trim().split(" ");
        opacity = Float.parseFloat(args[0]);
        float[] values = new float[9];
        for (int i = 0; i < 9 && i + 1 < args.length; i++) values[i] = Float.parseFloat(args[i + 1]);
        matrix.setValues(values);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("END-OBJECT")) break;
            if (line.length() > 0) {
                byte[] png = Base64.decode(line, Base64.NO_WRAP);
                bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        }
    }

    private void writeHeader(DataOutputStream out) throws IOException {
        out.writeFloat(opacity);
        float[] values = new float[9];
        matrix.getValues(values);
        for (float v : values) out.writeFloat(v);
    }

    private byte[] getPNG() {
        if (bitmap == null) return new byte[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
