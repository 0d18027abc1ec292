/*
 * Turns a bitmap into vector design objects off the UI thread and places them on a layer.
 * vectorize starts a background task that shrinks the image so its longer side matches a target
 * size. The task then picks a palette by seeding k-means with color-cut swatches and hands the
 * shrunken image and palette to the subclass's imageToVectors. The result may get a column of
 * palette swatches, is scaled back by the shrink ratio and then mapped by the image matrix. The
 * UI-thread callback then adds it to a layer, and ColorPath gives subclasses paths with cached
 * bounds and a size ordering.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Message;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorCutQuantizer;
import com.dalvetec.infinitestudio.image.filters.KMeansFilter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Vectorizer {

    private Palettizer palettizer;
    /**
     * Static, so it turns the swatch column on or off for every vectorizer at once.
     */
    public static boolean addPalette = true;

    public Vectorizer() {
        palettizer = new ComboPalettizer();
    }

    public void vectorize(Bitmap image, Matrix imageMatrix) {
        // Each call builds a fresh task, and its constructor posts the progress message before the
        // background work begins.
        new VectorizeTask(image, imageMatrix).execute();
    }

    /**
     * Receives the working copy and a palette; returning null makes the task report failure. With
     * addPalette set, the result is cast to DesignGroup so swatches can be appended to it.
     */
    protected abstract DesignObject imageToVectors(Bitmap image, int[] colors);

    private class VectorizeTask extends AsyncTask<Void, Void, DesignObject> {

        private Bitmap bitmap;
        private Matrix imageMatrix;

        public VectorizeTask(Bitmap bitmap, Matrix imageMatrix) {
            this.bitmap = bitmap;
            this.imageMatrix = imageMatrix;

            // 200: show progress message
            Message msg_show = Main.handler.obtainMessage(200);
            msg_show.obj = "Vectorizing image...";
            Main.handler.sendMessage(msg_show);
        }

        @Override
        protected DesignObject doInBackground(Void... params) {
            float target = ImageVectorizer.targetSize;
            float size = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // The ratio is how many original pixels map to one working pixel: a 2000x1000 image
            // with target 500 gives ratio 4 and a 500x250 copy. Images smaller than the target get
            // a ratio below 1 and are enlarged.
            float ratio = size / target;

            //shrink image to speed things up first
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / ratio), (int) (bitmap.getHeight() / ratio), true);
            // The trace draws its masks into this working copy. At the target size the scale hands
            // back the image itself, which may be immutable and must stay as it is, so it is copied.
            if(scaled == bitmap)
                scaled = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            int[] colors = palettizer.getPalette(scaled, ImageVectorizer.colors);
            DesignObject result = imageToVectors(scaled, colors);
            // A failed trace returns null; onPostExecute reports it and adds nothing.
            if(result == null)
                return null;

            if(addPalette) {
                //add swatches as a reference palette on canvas
                RectF bounds = result.getBounds();
                float margin = 5f;
                float left = bounds.left - margin;
                float areaHeight = bounds.height();
                // Swatches split the result's height evenly into squares stacked top to bottom in
                // palette order: height 300 with 6 colors gives 50x50 squares whose right edge
                // sits 5 units left of the result.
                float swatchHeight = areaHeight / (colors.length);
                float swatchWidth = swatchHeight;
                for(int i = 0; i < colors.length; i++) {
                    APath path = new APath();
                    path.addRect(left - swatchWidth, bounds.top + i * swatchHeight, left, bounds.top + (i + 1) * swatchHeight, Path.Direction.CCW);
                    ((DesignGroup) result).objects.add(new BlobStroke(path, colors[i]));
                }
            }

            // Scaling by the ratio returns working-copy coordinates to original pixels (ratio 4
            // maps x=125 to 500); only then does imageMatrix place them where the image sits, so
            // its translation is not multiplied by the ratio.
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratio, ratio);
            result.transform(scaleMatrix);
            result.transform(imageMatrix);

            return result;
        }

        @Override
        protected void onPostExecute(DesignObject result) {
            if (result == null) {
                // 8: show status text, 2: hide progress
                Main.handler.obtainMessage(8, "Image could not be vectorized").sendToTarget();
                Main.handler.sendEmptyMessage(2);
                return;
            }

            // An occupied selected layer gets a new layer after it, so the vectors land on their
            // own layer; an empty one is reused.
            if (!LayersManager.getSelected().objects.isEmpty())
                LayersManager.addLayer();

            LayersManager.getSelected().add(result);

            GraphicsRenderer.redraw = true;

            // 2: hide progress, 201: show clear selection
            Main.handler.sendEmptyMessage(2);
            ActivityMain.handler.sendEmptyMessage(201);
        }

    }

    protected class ColorPath extends APath implements Comparable<ColorPath> {

        /**
         * Cached bounds, recomputed in set so the quick rejections in subtract and contains match
         * the current outline.
         */
        protected RectF bounds = new RectF();
        protected int color;
        protected int level = 0;

        ColorPath(APath path, int color) {
            set(path);
            this.color = color;
            computeBounds(bounds, false);
        }

        @Override
        public void set(APath src) {
            super.set(src);
            computeBounds(bounds, false);
        }

        @Override
        public Area subtract(APath path) {
            if(path instanceof ColorPath) {
                ColorPath colorPath = (ColorPath) path;
                // Subtracts only when this path's bounds fully hold the other's; otherwise it
                // returns null, so callers must handle null.
                if(bounds.contains(colorPath.bounds))
                    return super.subtract(path);
                else
                    return null;
            } else {
                return super.subtract(path);
            }
        }

        @Override
        public boolean contains(float x, float y) {
            // The bounds test skips the exact path test for points outside the box.
            if(bounds.contains(x, y))
                return super.contains(x, y);
            else
                return false;
        }

        /**
         * Bounding-box area, not the filled area of the shape.
         */
        public float getArea() {
            return bounds.width() * bounds.height();
        }

        @Override
        public int compareTo(ColorPath path) {
            float area1 = getArea();
            float area2 = path.getArea();
            // Larger areas sort first. The 100000 factor keeps small fractional differences: areas
            // 2.5 and 2.50002 give 2 rather than 0. Only equal results fall back to hash codes.
            int result = (int) (100000f * (area2 - area1));
            if(result == 0)
                return path.hashCode() - this.hashCode();
            else
                return result;
        }

    }

    private interface Palettizer {

        int[] getPalette(Bitmap bitmap, int colors);

    }

    private class ComboPalettizer implements Palettizer{

        @Override
        public int[] getPalette(Bitmap bitmap, int colors) {
            // Color-cut swatches seed k-means, which refines them against every pixel of the
            // working copy.
            int[] baseColors = new ColorCutPalettizer().getPalette(bitmap, colors);

            KMeansFilter kMeansFilter = new KMeansFilter(colors);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            kMeansFilter.apply(pixels, bitmapWidth, bitmapHeight, baseColors);
            List<KMeansFilter.Cluster> clusters = kMeansFilter.getClusters();
            Collections.sort(clusters, new Comparator<KMeansFilter.Cluster>() {

                @Override
                public int compare(KMeansFilter.Cluster lhs, KMeansFilter.Cluster rhs) {
                    // Most-populated cluster first, so palette index 0 is the dominant color and
                    // the top swatch.
                    int result = rhs.pixelCount - lhs.pixelCount;
                    return result == 0 ? 1 : result;
                }

            });
            int[] palette = new int[clusters.size()];
            for(int i = 0; i < palette.length; i++) {
                palette[i] = clusters.get(i).getRGB();
            }
            return palette;
        }

    }

    private class KMeansPalettizer implements Palettizer {

        @Override
        public int[] getPalette(Bitmap bitmap, int colors) {
            KMeansFilter filter = new KMeansFilter(colors);
            filter.apply(bitmap);
            List<KMeansFilter.Cluster> clusters = filter.getClusters();
            Collections.sort(clusters, new Comparator<KMeansFilter.Cluster>() {

                @Override
                public int compare(KMeansFilter.Cluster lhs, KMeansFilter.Cluster rhs) {
                    // Same ordering as the combined palettizer, but k-means starts without
                    // color-cut seeds.
                    int result = rhs.pixelCount - lhs.pixelCount;
                    return result == 0 ? 1 : result;
                }

            });
            int[] palette = new int[clusters.size()];
            for(int i = 0; i < palette.length; i++) {
                palette[i] = clusters.get(i).getRGB();
            }
            return palette;
        }

    }

    private class ColorCutPalettizer implements Palettizer {

        @Override
        public int[] getPalette(Bitmap bitmap, int colors) {
            // Colors come back in the order the quantizer lists its swatches, with no sorting by
            // population.
            ColorCutQuantizer quantizer = ColorCutQuantizer.fromBitmap(bitmap, colors);
            List<ColorCutQuantizer.Swatch> sortedSwatches = quantizer.getQuantizedColors();
            int[] colorArray = new int[sortedSwatches.size()];
            for(int i = 0; i < sortedSwatches.size(); i++) {
                colorArray[i] = sortedSwatches.get(i).getRgb();
            }
            return colorArray;
        }

    }

}
