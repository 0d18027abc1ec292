package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Traces the colour regions of an image into filled shapes. Every pixel takes the nearest palette
 * colour; each 4-connected region of one colour becomes a BlobStroke outlining the region's outer
 * edge. Holes are not cut: whatever fills a hole is a region of its own, and the regions are
 * ordered largest first, so an enclosing region always comes before the regions inside it and the
 * callers cut later shapes out of earlier ones.
 *
 * Options read: "ltres" (straightening tolerance in pixels, 0 keeps the pixel steps), "pathomit"
 * (regions whose outline has fewer edges are dropped), "scale" (coordinate factor) and
 * "roundcoords" (decimal places, negative keeps them as they are).
 */
public class ImageTracerAndroid {

    /**
     * An image as width, height and RGBA bytes, four per pixel, row by row.
     */
    public static class ImageData {
        public int width, height;
        public byte[] data;

        public ImageData(int width, int height, byte[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    public static ImageData loadImageData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[width * height * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            data[i * 4] = (byte) Color.red(p);
            data[i * 4 + 1] = (byte) Color.green(p);
            data[i * 4 + 2] = (byte) Color.blue(p);
            data[i * 4 + 3] = (byte) Color.alpha(p);
        }
        return new ImageData(width, height, data);
    }

    /**
     * A byte as the unsigned value 0..255 it stands for.
     */
    public static int bytetrans(byte b) {
        return b & 0xff;
    }

    public static DesignGroup imagedataToDesignGroup(ImageData imageData, HashMap<String, Float> options, byte[][] palette) {
        int w = imageData.width;
        int h = imageData.height;
        int[] index = quantize(imageData, palette);

        // Region labels, 4-connected flood fill.
        int[] label = new int[w * h];
        java.util.Arrays.fill(label, -1);
        List<Region> regions = new ArrayList<>();
        int[] stack = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (label[start] != -1) continue;
            Region region = new Region(regions.size(), index[start], start % w, start / w);
            regions.add(region);
            int top = 0;
            stack[top++] = start;
            label[start] = region.id;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w, y = p / w;
                region.include(x, y);
                if (x > 0 && label[p - 1] == -1 && index[p - 1] == region.color) { label[p - 1] = region.id; stack[top++] = p - 1; }
                if (x < w - 1 && label[p + 1] == -1 && index[p + 1] == region.color) { label[p + 1] = region.id; stack[top++] = p + 1; }
                if (y > 0 && label[p - w] == -1 && index[p - w] == region.color) { label[p - w] = region.id; stack[top++] = p - w; }
                if (y < h - 1 && label[p + w] == -1 && index[p + w] == region.color) { label[p + w] = region.id; stack[top++] = p + w; }
            }
        }

        float ltres = option(options, "ltres", 0);
        float pathomit = option(options, "pathomit", 0);
        float scale = option(options, "scale", 1);
        float roundcoords = option(options, "roundcoords", -1);

        Collections.sort(regions, new Comparator<Region>() {
            @Override
            public int compare(Region a, Region b) {
                long areaA = (long) (a.maxX - a.minX + 1) * (a.maxY - a.minY + 1);
                long areaB = (long) (b.maxX - b.minX + 1) * (b.maxY - b.minY + 1);
                if (areaA != areaB) return areaA > areaB ? -1 : 1;
                return a.id - b.id;
            }
        });

        DesignGroup group = new DesignGroup();
        for (Region region : regions) {
            List<float[]> outline = traceOutline(label, w, h, region);
            // Each outline corner stands for at least one edge; the edge count is the perimeter.
            if (region.perimeter < pathomit) continue;
            if (ltres > 0) outline = straighten(outline, ltres);
            APath path = new APath();
            for (int i = 0; i < outline.size(); i++) {
                float x = round(outline.get(i)[0] * scale, roundcoords);
                float y = round(outline.get(i)[1] * scale, roundcoords);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
            byte[] c = palette[region.color];
            int color = Color.argb(bytetrans(c[3]), bytetrans(c[0]), bytetrans(c[1]), bytetrans(c[2]));
            group.objects.add(new BlobStroke(path, color));
        }
        return group;
    }

    private static float option(HashMap<String, Float> options, String name, float fallback) {
        Float value = options == null ? null : options.get(name);
        return value == null ? fallback : value;
    }

    private static float round(float v, float places) {
        if (places < 0) return v;
        double f = Math.pow(10, places);
        return (float) (Math.round(v * f) / f);
    }

    /**
     * The palette entry nearest to each pixel, by the sum of the channel differences.
     */
    private static int[] quantize(ImageData imageData, byte[][] palette) {
        int n = imageData.width * imageData.height;
        int[] index = new int[n];
        byte[] d = imageData.data;
        for (int i = 0; i < n; i++) {
            int best = 0, bestDiff = Integer.MAX_VALUE;
            for (int j = 0; j < palette.length; j++) {
                int diff = 0;
                for (int c = 0; c < 4; c++) {
                    diff += Math.abs(bytetrans(d[i * 4 + c]) - bytetrans(palette[j][c]));
                }
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = j;
                }
            }
            index[i] = best;
        }
        return index;
    }

    private static class Region {
        int id, color;
        int startX, startY;
        int minX, minY, maxX, maxY;
        int perimeter;

        Region(int id, int color, int x, int y) {
            this.id = id;
            this.color = color;
            startX = minX = maxX = x;
            startY = minY = maxY = y;
        }

        void include(int x, int y) {
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
    }

    /**
     * Walks the outer edge of a region along the pixel borders, keeping the region on the right,
     * and returns the corners where the walk turns. The walk starts on the top edge of the
     * region's first pixel in reading order, which always lies on the outer edge.
     */
    private static List<float[]> traceOutline(int[] label, int w, int h, Region region) {
        List<float[]> corners = new ArrayList<>();
        int sx = region.startX, sy = region.startY;
        int x = sx, y = sy;
        int dx = 1, dy = 0;
        int steps = 0;
        while (true) {
            // The right-hand normal of the direction, with y pointing down.
            int rx = -dy, ry = dx;
            boolean aheadRight = inside(label, w, h, region.id, x + (dx + rx - 1) / 2, y + (dy + ry - 1) / 2);
            boolean aheadLeft = inside(label, w, h, region.id, x + (dx - rx - 1) / 2, y + (dy - ry - 1) / 2);
            int ndx, ndy;
            if (!aheadRight) {
                // Around the corner of the region: turn right.
                ndx = rx;
                ndy = ry;
            } else if (aheadLeft) {
                // The region goes on to the left as well: turn left.
                ndx = -rx;
                ndy = -ry;
            } else {
                ndx = dx;
                ndy = dy;
            }
            // Back at the start, about to walk the first edge again.
            if (steps > 0 && x == sx && y == sy && ndx == 1 && ndy == 0) break;
            if (ndx != dx || ndy != dy || steps == 0) {
                corners.add(new float[]{x, y});
            }
            dx = ndx;
            dy = ndy;
            x += dx;
            y += dy;
            steps++;
        }
        region.perimeter = steps;
        return corners;
    }

    private static boolean inside(int[] label, int w, int h, int id, int px, int py) {
        return px >= 0 && py >= 0 && px < w && py < h && label[py * w + px] == id;
    }

    /**
     * Drops the corners that lie within tolerance of the line through their neighbours kept,
     * which turns the pixel steps of slanted edges into straight lines.
     */
    private static List<float[]> straighten(List<float[]> points, float tolerance) {
        if (points.size() < 4) return points;
        boolean[] keep = new boolean[points.size() + 1];
        List<float[]> ring = new ArrayList<>(points);
        ring.add(points.get(0));
        keep[0] = true;
        keep[ring.size() - 1] = true;
        simplify(ring, 0, ring.size() - 1, tolerance, keep);
        List<float[]> result = new ArrayList<>();
        for (int i = 0; i < ring.size() - 1; i++) {
            if (keep[i]) result.add(ring.get(i));
        }
        return result.size() < 3 ? points : result;
    }

    private static void simplify(List<float[]> points, int first, int last, float tolerance, boolean[] keep) {
        if (last - first < 2) return;
        float[] a = points.get(first), b = points.get(last);
        float maxDist = -1;
        int index = first;
        for (int i = first + 1; i < last; i++) {
            float d = distance(points.get(i), a, b);
            if (d > maxDist) {
                maxDist = d;
                index = i;
            }
        }
        if (maxDist > tolerance) {
            keep[index] = true;
            simplify(points, first, index, tolerance, keep);
            simplify(points, index, last, tolerance, keep);
        }
    }

    private static float distance(float[] p, float[] a, float[] b) {
        float vx = b[0] - a[0], vy = b[1] - a[1];
        float len = (float) Math.hypot(vx, vy);
        if (len == 0) return (float) Math.hypot(p[0] - a[0], p[1] - a[1]);
        return Math.abs(vx * (a[1] - p[1]) - vy * (a[0] - p[0])) / len;
    }
}
