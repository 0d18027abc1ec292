/*
 * Turns a bitmap into a DesignGroup of filled shapes by handing the bitmap and palette to
 * ImageTracerAndroid, then reworking the traced paths. When merge is true, overlapping paths of
 * different colors are cut apart and same-colored paths are joined. They are then rebuilt as a
 * stack of cumulative unions over a full-image background rectangle. Otherwise each path may be
 * grown and simplified, and with mergeAdjacentColors on, paths are ranked by nesting depth and
 * same-colored paths at equal depth are bundled into subgroups. Progress goes to Main.handler as
 * message 208, and any exception is printed and yields null.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.PathSmoother;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ImageVectorizer2 extends Vectorizer {

    /**
     * When true, the cut, merge and cumulative-union pipeline runs; as declared it is false, so
     * the per-path expand and simplify branch runs instead.
     */
    private boolean merge = false;

    /**
     * Read only in the non-merge branch; when true, paths are grouped by nesting level and color
     * after any expand or simplify step.
     */
    private boolean mergeAdjacentColors = true;

    @Override
    protected DesignObject imageToVectors(Bitmap bitmap, int[] palette) {
        try {
            Debugger.startTracking();

            // Tracer settings: filter scaled by 0.2 sets both ltres and qtres, minPoints becomes
            // pathomit, and numberofcolors is set to the palette length.
            HashMap<String, Float> options = new HashMap<String, Float>();
            options.put("ltres", ImageVectorizer.filter * 0.2f);
            options.put("qtres", ImageVectorizer.filter * 0.2f);
            options.put("pathomit", (float)ImageVectorizer.minPoints);
            options.put("colorsampling", 0.0f);
            options.put("numberofcolors", (float)palette.length);
            options.put("mincolorratio", 0.0f);
            options.put("colorquantcycles", 1.0f);
            options.put("scale", 1.0f);
            options.put("roundcoords", -1.0f);
            options.put("blurradius", 5.0f);
            options.put("blurdelta", 20.0f);


            ImageTracerAndroid.ImageData data = ImageTracerAndroid.loadImageData(bitmap);

            // The palette goes to the tracer as rows of red, green, blue and alpha bytes in the
            // order of the int palette, each channel first passed through bytetrans.
            byte[][] pal = new byte[palette.length][4];
            for(int i = 0; i < palette.length; i++){
                pal[i][0] = (byte)ImageTracerAndroid.bytetrans((byte)Color.red(palette[i]));
                pal[i][1] = (byte)ImageTracerAndroid.bytetrans((byte)Color.green(palette[i]));
                pal[i][2] = (byte)ImageTracerAndroid.bytetrans((byte)Color.blue(palette[i]));
                pal[i][3] = (byte)ImageTracerAndroid.bytetrans((byte)Color.alpha(palette[i]));
            }
            DesignGroup group = ImageTracerAndroid.imagedataToDesignGroup(data, options, pal);

            Debugger.stopTracking("ImageVectorizer2: trace bitmap to paths");

            if(merge)
            {

                // Drains the traced group, so group.objects is empty from here on; the union step
                // below depends on that to know when to add the last path.
                List<ColorPath> paths = new ArrayList<>();
                while(!group.objects.isEmpty())
                {
                    DesignObject dObject = group.objects.remove(0);
                    APath res = new APath();
                    res.addPath(dObject.getPath());
                    int color = dObject.getPaintStyle().getColor();
                    paths.add(new ColorPath(res, color));
                }

                // total combines the subtraction, simplify and union passes into one progress
                // range, and index keeps counting across all three.
                int count = paths.size();
                int total = count + palette.length * 2;
                int index = 0;

                // Walks from the last path back to the second, subtracting each path from every
                // earlier path of another color. For differently colored paths [A, B, C], C is cut
                // out of B and A, then B out of A.
                for(int i = paths.size() - 1; i > 0; i--)
                {
                    ColorPath colorPath = paths.get(i);
                    for (int j = i - 1; j >= 0; j--)
                    {
                        ColorPath colorPath2 = paths.get(j);
                        if (colorPath.color != colorPath2.color)
                            colorPath2.subtract(colorPath);
                    }

                    // progress update
                    Message msg = Main.handler.obtainMessage(208);
                    msg.arg1 = index;
                    msg.arg2 = total;
                    Main.handler.sendMessage(msg);

                    index++;
                }

                List<ColorPath> destinations = new ArrayList<>();

                // Folds every path of one color into the first path of that color, keeping colors
                // in order of first appearance; destinations ends with one path per color.
                while(!paths.isEmpty())
                {
                    ColorPath path = paths.remove(0);
                    int color = path.color;

                    // Matches are collected first and removed after the loop, because removing
                    // from paths while iterating it would throw ConcurrentModificationException.
                    List<ColorPath> toRemove = new ArrayList<>();
                    for (ColorPath other : paths)
                    {
                        if (other.color == color) {
                            toRemove.add(other);
                            path.addPath(other);
                        }
                    }
                    for(ColorPath remove : toRemove)
                        paths.remove(remove);

                    destinations.add(new ColorPath(path, color));
                }

                // The first merged path supplies only its color: a rectangle over the whole bitmap
                // is built in that color as the background, and that path's own shape is dropped.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                ColorPath bounds = destinations.remove(0);
                APath path = new APath();
                path.moveTo(0, 0);
                path.lineTo(width, 0);
                path.lineTo(width, height);
                path.lineTo(0, height);
                path.close();

                ColorPath background = new ColorPath(path, bounds.color);

                // count is re-read after the background entry was removed, so the following loops
                // cover only the remaining colors.
                count = destinations.size();

                if(ImageVectorizer.simplify > 0) {
                    PathSimplifier simplifier = new PathSimplifier(0);
                    for (int i = 0; i < count; i++) {
                        ColorPath path1 = destinations.get(i);
                        APath res = new APath();
                        simplifier.simplify(path1, res, ImageVectorizer.simplify);
                        path1.set(res);

                        Message msg = Main.handler.obtainMessage(208);
                        msg.arg1 = index;
                        msg.arg2 = total;
                        Main.handler.sendMessage(msg);

                        index++;
                    }
                }

                // Builds cumulative unions from the back, with acc carrying the running union. For
                // P0, P1, P2, P1 becomes the union of P1 and P2, and P0 the union of all three.
                // Each result is inserted at the front, so the group lists P0, P1, P2, each shape
                // covering all that follow it. With fewer than two paths the loop does not run and
                // only the background is added.
                APath acc = null;
                for(int i = count - 2; i >= 0; i--)
                {
                    ColorPath path2 = destinations.get(i+1);
                    if(acc == null) {
                        acc = new APath();
                        acc.addPath(path2);
                    }
                    ColorPath path1 = destinations.get(i);
                    path1.union(acc);
                    acc.set(path1);
                    // True only on the first pass, since group.objects was emptied above, so the
                    // last path is added once before any front insertions.
                    if(group.objects.isEmpty())
                        group.objects.add(new BlobStroke(path2, path2.color));
                    group.objects.add(0, new BlobStroke(path1, path1.color));

                    Message msg = Main.handler.obtainMessage(208);
                    msg.arg1 = index;
                    msg.arg2 = total;
                    Main.handler.sendMessage(msg);
                    index++;
                }

                if(background != null)
                {
                    // The background is placed first in the list, ahead of every union.
                    group.objects.add(0, new BlobStroke(background, background.color));
                }


            }
            else
            {
                if(ImageVectorizer.simplify > 0)
                {
                    // Each object is grown by its stroke outline, simplified, and rebuilt as a
                    // BlobStroke in a new group; the traced group is replaced after the loop.
                    DesignGroup newGroup = new DesignGroup();
                    PathSimplifier simplifier = new PathSimplifier(0);
                    simplifier.normalize = false;
                    int count = group.objects.size();
                    PathSmoother smoother = new PathSmoother();
                    for(int i = 0; i < count; i++){
                        DesignObject object = group.objects.get(i);

                        APath path2 = object.getPath();

                        Area area = path2.convertToArea();
                        // Outline of a stroke of width 0.5 * expand along the path; joined with
                        // the filled area it pushes the edge outward by half that stroke width.
                        Path2D.Float res = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(path2.getPath2D(), (0.5f * ImageVectorizer.expand), 1, 1, 10f, null, 0);

                        APath expansion = new APath();
                        expansion.set(res);
                        // The union of the fill and the stroke outline is written into path2,
                        // which the simplifier reads next.
                        path2.union(area, expansion.convertToArea(), expansion);

                        APath result = new APath();
                        simplifier.simplify(path2, result, ImageVectorizer.simplify);
                        int color = object.getPaintStyle().getColor();
                        BlobStroke newObject = new BlobStroke(result, color);
                        newGroup.objects.add(newObject);
                        Message msg = Main.handler.obtainMessage(208);
                        // Progress here counts objects of this loop alone, unlike the shared index
                        // of the merge branch.
                        msg.arg1 = i;
                        msg.arg2 = count;
                        Main.handler.sendMessage(msg);
                    }
                    Debugger.stopTracking("ImageVectorizer2: simplify objects");
                    group = newGroup;
                } else if(ImageVectorizer.expand > 0)
                {
                    DesignGroup group2 = new DesignGroup();
                    int count = group.objects.size();
                    for(int i = 0; i < count; i++){
                        DesignObject object = group.objects.get(i);

                        APath path2 = object.getPath();

                        Area area = path2.convertToArea();
                        Path2D.Float res = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(path2.getPath2D(), (0.5f * ImageVectorizer.expand), 1, 1, 10f, null, 0);

                        APath expansion = new APath();
                        expansion.set(res);
                        path2.union(area, expansion.convertToArea(), expansion);

                        int color = object.getPaintStyle().getColor();
                        BlobStroke newObject = new BlobStroke(path2, color);
                        group2.objects.add(newObject);
                        Message msg = Main.handler.obtainMessage(208);
                        msg.arg1 = i;
                        msg.arg2 = count;
                        Main.handler.sendMessage(msg);
                    }
                    group = group2;
                }

                if(mergeAdjacentColors) {

                    Debugger.startTracking();

                    // Each ColorPath wraps an object's path and paint color; group is rebuilt from
                    // these below.
                    final List<ColorPath> paths = new ArrayList<>();
                    for (DesignObject object : group.objects) {
                        ColorPath path = new ColorPath(object.getPath(), object.getPaintStyle().getColor());
                        paths.add(path);
                    }

                    // nesting level = level of the nearest earlier path containing the start point, plus one
                    int total = paths.size();
                    // Path 0 is skipped and keeps the level a ColorPath starts with. The backward
                    // search makes the closest earlier path whose shape holds the start point
                    // decide. If A holds B's start and B holds C's, C gets B's level plus one;
                    // with no container, level is 0. Only the start point is tested.
                    for (int i = 1; i < total; i++) {
                        ColorPath path = paths.get(i);

                        Point point = path.getStartPoint();

                        int level = 0;
                        for (int j = i - 1; j >= 0; j--) {
                            ColorPath check = paths.get(j);
                            if (check.contains(point.x, point.y)) {
                                level = check.level + 1;
                                break;
                            }
                        }
                        path.level = level;
                    }

                    // Sorts by ascending level and breaks ties by hashCode, so order within one
                    // level follows hash codes rather than trace order.
                    Collections.sort(paths, new Comparator<ColorPath>() {
                        @Override
                        public int compare(ColorPath o1, ColorPath o2) {
                            int result = o1.level - o2.level;
                            if (result == 0)
                                return Integer.compare(o1.hashCode(), o2.hashCode());
                            return result;
                        }
                    });
                    Debugger.stopTracking("Vectorize: marked all levels");


                    // Each pass takes the first remaining path and pulls every other path with the
                    // same color and level out of the list. A path with no such partner is added
                    // alone; otherwise all of them go into one nested DesignGroup, so every path
                    // is used once.
                    group = new DesignGroup();
                    while (!paths.isEmpty()) {

                        ColorPath path = paths.remove(0);

                        List<ColorPath> toProcess = new ArrayList<>();

                        for (ColorPath other : paths) {
                            if (other.color == path.color && other.level == path.level) {
                                toProcess.add(other);
                            }
                        }

                        if (toProcess.isEmpty()) {
                            group.objects.add(new BlobStroke(path, path.color));
                        } else {

                            DesignGroup designGroup = new DesignGroup();
                            designGroup.objects.add(new BlobStroke(path, path.color));
                            for (ColorPath other : toProcess) {
                                paths.remove(other);
                                designGroup.objects.add(new BlobStroke(other, other.color));
                            }
                            group.objects.add(designGroup);
                        }
                    }

                    Debugger.stopTracking("Vectorize: combined adjacents");
                }
            }

            // On any exception the stack trace is printed and null is returned below instead of a
            // group.
            return group;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


}
