/*
 * Traces a bitmap one palette color at a time. Each pixel is matched to its nearest palette entry,
 * and a black-and-white mask for one entry is written into the bitmap and traced. The white
 * regions become one filled shape in that color. The palette is walked in reverse and each shape
 * is inserted at the front, so the group lists shapes in the original palette order. With
 * combining on, each layer also includes earlier layers, by widening the mask or by unioning
 * paths, and the last layer is a full-image rectangle.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Message;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageVectorizer3 extends Vectorizer {

    /**
     * Set only by the constructor; turns on layer combining for both the mask and the last layer.
     */
    private boolean combineColors = false;

    /**
     * PIXELS widens each mask to earlier indices before tracing; PATHS unions each traced shape
     * with the previous layer's result.
     */
    private static final int PIXELS = 0;
    private static final int PATHS = 1;

    private int combineMethod = PIXELS;

    public ImageVectorizer3(boolean combine)
    {
        combineColors = combine;
    }

    @Override
    protected DesignObject imageToVectors(Bitmap bitmap, int[] palette) {
        try {

            // Reversed copy, so index 0 holds the last palette color.
            int[] newPalette = new int[palette.length];

            for(int i = 0; i < palette.length; i++)
                newPalette[i] = palette[palette.length - i - 1];

            Debugger.startTracking();

            HashMap<String, Float> options = new HashMap<String, Float>();
            options.put("ltres", ImageVectorizer.filter * 0.2f);
            options.put("qtres", ImageVectorizer.filter * 0.2f);
            options.put("pathomit", (float)ImageVectorizer.minPoints);
            options.put("colorsampling", 0.0f);
            options.put("numberofcolors", (float)newPalette.length);
            options.put("mincolorratio", 0.0f);
            options.put("colorquantcycles", 1.0f);
            options.put("scale", 1.0f);
            options.put("roundcoords", -1.0f);
            options.put("blurradius", 5.0f);
            options.put("blurdelta", 20.0f);

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            int[] pixels = new int[imageWidth * imageHeight];
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            int[] mask = new int[pixels.length];

            // map each pixel to the index of its closest palette color
            int minIndex, diff, minDiff;
            for(int i = 0; i < mask.length; i++)
            {
                int pixel = pixels[i];
                minDiff = -1;
                minIndex = 0;
                for(int j = 0; j < newPalette.length; j++)
                {
                    int pal = newPalette[j];
                    // Sum of absolute channel differences with alpha weighted four times. Pixel
                    // (10, 20, 30, 255) scores 60 against opaque black but 60 + 4 * 255 = 1080
                    // against fully transparent black. Only a strictly smaller diff replaces the
                    // minimum, so ties keep the lower index.
                    diff = Math.abs(Color.red(pal) - Color.red(pixel)) + Math.abs(Color.green(pal) - Color.green(pixel)) + Math.abs(Color.blue(pal) - Color.blue(pixel)) + 4 * Math.abs(Color.alpha(pal) - Color.alpha(pixel));
                    if(minDiff == -1 || diff < minDiff)
                    {
                        minDiff = diff;
                        minIndex = j;
                    }
                }
                mask[i] = minIndex;
            }

            APath alphas = new APath();
            DesignGroup group = new DesignGroup();
            // A two-entry tracer palette of white and black, matching the two mask colors.
            byte[][] pal = new byte[2][4];

            pal[0][0] = (byte)ImageTracerAndroid.bytetrans((byte)Color.red(0xffffffff));
            pal[0][1] = (byte)ImageTracerAndroid.bytetrans((byte)Color.green(0xffffffff));
            pal[0][2] = (byte)ImageTracerAndroid.bytetrans((byte)Color.blue(0xffffffff));
            pal[0][3] = (byte)ImageTracerAndroid.bytetrans((byte)Color.alpha(0xffffffff));
            pal[1][0] = (byte)ImageTracerAndroid.bytetrans((byte)Color.red(0xff000000));
            pal[1][1] = (byte)ImageTracerAndroid.bytetrans((byte)Color.green(0xff000000));
            pal[1][2] = (byte)ImageTracerAndroid.bytetrans((byte)Color.blue(0xff000000));
            pal[1][3] = (byte)ImageTracerAndroid.bytetrans((byte)Color.alpha(0xff000000));

            for(int i = 0; i < newPalette.length; i++)
            {
                // progress update
                Message msg = Main.handler.obtainMessage(208);
                msg.arg1 = i;
                msg.arg2 = newPalette.length;
                Main.handler.sendMessage(msg);

                int comp;
                for(int j = 0; j < mask.length; j++)
                {
                    comp = mask[j];
                    // White when the pixel maps to this layer, or under pixel combining to any
                    // earlier index: at index 2, pixels mapped to 0, 1 and 2 all turn white.
                    if(comp == i || (combineColors && combineMethod == PIXELS && comp < i))
                        pixels[j] = Color.WHITE;
                    else
                        pixels[j] = Color.BLACK;
                }

                // The mask overwrites the caller's bitmap, whose original pixels survive only in
                // pixels and mask. Android's setPixels throws IllegalStateException on an
                // immutable bitmap, which is caught below and gives null.
                bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                ImageTracerAndroid.ImageData data = ImageTracerAndroid.loadImageData(bitmap);

                List<ColorPath> paths = new ArrayList<>();

                // Under pixel combining the last mask would be entirely white, since every index
                // is at most the last one; whenever combining is on, a full-image rectangle is
                // used instead of tracing.
                if(combineColors && i == newPalette.length - 1)
                {
                    APath res = new APath();
                    res.addRect(0, 0, imageWidth, imageHeight, Path.Direction.CCW);
                    paths.add(new ColorPath(res, Color.WHITE));
                }
                else{
                    DesignGroup group2 = ImageTracerAndroid.imagedataToDesignGroup(data, options, pal);

                    while(!group2.objects.isEmpty())
                    {
                        DesignObject dObject = group2.objects.remove(0);
                        APath res = new APath();
                        res.addPath(dObject.getPath());
                        int color = dObject.getPaintStyle().getColor();
                        paths.add(new ColorPath(res, color));
                    }

                    // Each black path is subtracted from every earlier white path, so black
                    // regions listed after a white one become holes in it.
                    for(int j = paths.size() - 1; j > 0; j--)
                    {
                        ColorPath path1 = paths.get(j);
                        if(path1.color == Color.BLACK) {
                            for (int k = j - 1; k >= 0; k--) {
                                ColorPath path2 = paths.get(k);
                                if (path1.color != path2.color)
                                    path2.subtract(path1);
                            }
                        }
                    }
                }


                // All white paths of this layer are joined into one shape, which becomes the
                // layer's single BlobStroke.
                APath iPath = new APath();
                for(ColorPath colorPath : paths){
                    if(colorPath.color == Color.WHITE)
                        iPath.addPath(colorPath);
                }

                if(ImageVectorizer.expand > 0)
                {
                    Area area = iPath.convertToArea();
                    Path2D.Float res = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(iPath.getPath2D(), (0.5f * ImageVectorizer.expand), 1, 1, 10f, null, 0);
                    APath expansion = new APath();
                    expansion.set(res);
                    iPath.union(area, expansion.convertToArea(), expansion);
                }

                APath destPath = null;
                if(ImageVectorizer.simplify > 0)
                {
                    PathSimplifier simplifier = new PathSimplifier(0);
                    destPath = new APath();
                    simplifier.simplify(iPath, destPath, ImageVectorizer.simplify);
                }
                else{
                    destPath = iPath;
                }

                // In path mode the shape takes in the union of all earlier layers, and alphas is
                // then set to the result, so each layer covers every one before it.
                if(combineColors && combineMethod == PATHS)
                    destPath.union(alphas);
                // Front insertion reverses the reversed walk, leaving the first original palette
                // color first in the list.
                group.objects.add(0, new BlobStroke(destPath, newPalette[i]));

                if(combineColors && combineMethod == PATHS)
                    alphas.set(destPath);
            }

            return group;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


}
