package com.dalvetec.design.geom;

import com.dalvetec.design.utils.Bezier;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Morphs one open path into another. Both are walked by the fraction of their length; the result
 * starts on a's start, turns into b over a stretch at the start, keeps b's weight (middle, 1 = all
 * of b) in between, and turns back into a over a stretch at the end, so it ends on a's end. A
 * blend of 0 gives the shortest stretch (a tenth of the length) and 1 the longest (half of it).
 */
public class PathBlender {

    private static final float MIN_STRETCH = 0.1f;
    private static final float MAX_STRETCH = 0.5f;
    private static final int MIN_SAMPLES = 16;
    private static final int MAX_SAMPLES = 256;
    /** Flattening steps per curve. */
    private static final int CURVE_STEPS = 16;

    public static APath blend(APath a, APath b, float startBlend, float middle, float endBlend) {
        List<double[]> pa = flatten(a.getPath2D());
        List<double[]> pb = flatten(b.getPath2D());
        APath result = new APath();
        if(pa.size() < 2) {
            result.set(b);
            return result;
        }
        if(pb.size() < 2) {
            result.set(a);
            return result;
        }
        double length = Math.max(length(pa), length(pb));
        int n = (int) Math.max(MIN_SAMPLES, Math.min(MAX_SAMPLES, length / 2));
        double[][] ra = resample(pa, n);
        double[][] rb = resample(pb, n);

        float weight = Math.max(0, Math.min(1, middle));
        double startStretch = stretch(startBlend);
        double endStretch = stretch(endBlend);
        List<Point> points = new ArrayList<>(n + 1);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for(int i = 0; i <= n; i++) {
            double s = i / (double) n;
            double w = weight;
            if(s < startStretch) w *= smooth(s / startStretch);
            if(1 - s < endStretch) w *= smooth((1 - s) / endStretch);
            float x = (float) (ra[i][0] + (rb[i][0] - ra[i][0]) * w);
            float y = (float) (ra[i][1] + (rb[i][1] - ra[i][1]) * w);
            points.add(new Point(x, y));
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        float tolerance = Math.max(0.01f, (float) Math.hypot(maxX - minX, maxY - minY) * 0.005f);
        return new Bezier().fitBezierPath(points, tolerance);
    }

    private static double stretch(float blend) {
        float b = Math.max(0, Math.min(1, blend));
        return MIN_STRETCH + (MAX_STRETCH - MIN_STRETCH) * b;
    }

    /** Eases from 0 to 1 with flat ends, so the result leaves a and meets b without a kink. */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Every point of the path in order, curves cut into short lines. */
    private static List<double[]> flatten(Path2D path) {
        List<double[]> pts = new ArrayList<>();
        PathIterator it = path.getPathIterator(null);
        float[] c = new float[6];
        double x = 0, y = 0, mx = 0, my = 0;
        while(!it.isDone()) {
            int type = it.currentSegment(c);
            switch(type) {
                case PathIterator.SEG_MOVETO:
                    x = mx = c[0];
                    y = my = c[1];
                    add(pts, x, y);
                    break;
                case PathIterator.SEG_LINETO:
                    x = c[0];
                    y = c[1];
                    add(pts, x, y);
                    break;
                case PathIterator.SEG_QUADTO:
                    for(int i = 1; i <= CURVE_STEPS; i++) {
                        double t = i / (double) CURVE_STEPS, u = 1 - t;
                        add(pts, u * u * x + 2 * u * t * c[0] + t * t * c[2], u * u * y + 2 * u * t * c[1] + t * t * c[3]);
                    }
                    x = c[2];
                    y = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    for(int i = 1; i <= CURVE_STEPS; i++) {
                        double t = i / (double) CURVE_STEPS, u = 1 - t;
                        add(pts, u * u * u * x + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * c[4],
                                u * u * u * y + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * c[5]);
                    }
                    x = c[4];
                    y = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    x = mx;
                    y = my;
                    add(pts, x, y);
                    break;
            }
            it.next();
        }
        return pts;
    }

    private static void add(List<double[]> pts, double x, double y) {
        if(!pts.isEmpty()) {
            double[] last = pts.get(pts.size() - 1);
            if(last[0] == x && last[1] == y) return;
        }
        pts.add(new double[]{x, y});
    }

    private static double length(List<double[]> pts) {
        double len = 0;
        for(int i = 1; i < pts.size(); i++) {
            len += Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
        }
        return len;
    }

    /** n + 1 points at even fractions of the length, from the first point to the last. */
    private static double[][] resample(List<double[]> pts, int n) {
        double total = length(pts);
        double[][] out = new double[n + 1][];
        int seg = 1;
        double before = 0;
        for(int i = 0; i <= n; i++) {
            double want = total * i / n;
            while(seg < pts.size() - 1) {
                double[] p0 = pts.get(seg - 1), p1 = pts.get(seg);
                double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
                if(before + len >= want) break;
                before += len;
                seg++;
            }
            double[] p0 = pts.get(seg - 1), p1 = pts.get(seg);
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, (want - before) / len));
            out[i] = new double[]{p0[0] + (p1[0] - p0[0]) * t, p0[1] + (p1[1] - p0[1]) * t};
        }
        return out;
    }
}
