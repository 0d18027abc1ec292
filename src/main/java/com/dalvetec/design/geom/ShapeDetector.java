package com.dalvetec.design.geom;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.shapes.EllipseConstructor;
import com.dalvetec.design.shapes.LineConstructor;
import com.dalvetec.design.shapes.PathConstructor;
import com.dalvetec.design.shapes.RectangleConstructor;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Recognises a hand-drawn stroke as a line, a rectangle, an ellipse or a closed polygon and returns
 * the matching constructor, or null when it is none of these. Also keeps the auto-shape setting
 * (GraphicsRenderer.shapeAuto) in the preferences, and offers the convex hull used to fit frames.
 */
public class ShapeDetector {

    private static final String PREF_SHAPE_AUTO = "PREF_SHAPE_AUTO";

    /** Points along the stroke, at even spacing, used for the closed-shape fits. */
    private static final int SAMPLES = 64;
    /** Largest distance of a point from the chord, relative to its length, for a line. */
    private static final float LINE_TOLERANCE = 0.05f;
    /** Largest gap between the ends, relative to the size, for a closed shape. */
    private static final float CLOSED_GAP = 0.25f;
    /** Mean and largest distance from the fitted outline, relative to the shorter side or radius. */
    private static final float MEAN_TOLERANCE = 0.05f;
    private static final float MAX_TOLERANCE = 0.15f;
    /** How close the stroke must pass by each corner of a rectangle, relative to its shorter side. */
    private static final float CORNER_TOLERANCE = 0.12f;
    /** Simplification tolerance for polygons relative to the size, and the most corners allowed. */
    private static final float POLYGON_TOLERANCE = 0.05f;
    private static final int POLYGON_MAX_CORNERS = 8;

    public static void init() {
        GraphicsRenderer.shapeAuto = Main.prefs.getBoolean(PREF_SHAPE_AUTO, false);
    }

    public static void save() {
        Main.prefs.edit().putBoolean(PREF_SHAPE_AUTO, GraphicsRenderer.shapeAuto).apply();
    }

    public static Constructor detectShape(List<Point> points) {
        if(points == null || points.size() < 3) return null;
        float length = 0;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for(int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if(i > 0) length += dist(points.get(i - 1), p);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        float size = (float) Math.hypot(maxX - minX, maxY - minY);
        if(length <= 0 || size <= 0) return null;

        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        float chord = dist(first, last);

        // A line: nearly as long as the stroke, and no point far from it.
        if(chord >= 0.9f * length) {
            float max = 0;
            for(Point p : points) {
                max = Math.max(max, distanceToSegment(p, first, last));
            }
            if(max <= LINE_TOLERANCE * chord) {
                LineConstructor line = new LineConstructor();
                line.a.set(first.x, first.y);
                line.b.set(last.x, last.y);
                return line;
            }
        }

        if(chord > CLOSED_GAP * size) return null;

        List<Point> loop = new ArrayList<>(points);
        loop.add(first.copy());
        List<Point> samples = resample(loop, SAMPLES);

        List<Point> rect = fitRectangle(samples, loop);
        if(rect != null) {
            RectangleConstructor rc = new RectangleConstructor();
            rc.editor.set(rect);
            return rc;
        }
        List<Point> ellipseBox = fitEllipse(samples);
        if(ellipseBox != null) {
            EllipseConstructor ec = new EllipseConstructor();
            ec.editor.set(ellipseBox);
            return ec;
        }
        List<Point> polygon = simplifyLoop(samples, POLYGON_TOLERANCE * size);
        if(polygon.size() >= 3 && polygon.size() <= POLYGON_MAX_CORNERS) {
            APath path = new APath();
            for(int i = 0; i < polygon.size(); i++) {
                Point p = polygon.get(i);
                if(i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            return new PathConstructor(path);
        }
        return null;
    }

    /**
     * The smallest box around the stroke, taken along one of its hull edges. The stroke is a
     * rectangle when its points lie close to the box edges and it passes by all four corners.
     * Returns the four corners, or null.
     */
    private static List<Point> fitRectangle(List<Point> samples, List<Point> loop) {
        Point2D[] pts = new Point2D[samples.size()];
        for(int i = 0; i < pts.length; i++) {
            pts[i] = new Point2D(samples.get(i).x, samples.get(i).y);
        }
        Stack<Point2D> hull = new GrahamScan(pts).hull;
        if(hull.size() < 3) return null;
        double bestArea = Double.MAX_VALUE;
        double bestAngle = 0;
        double[] best = null;
        for(int i = 0; i < hull.size(); i++) {
            Point2D a = hull.get(i), b = hull.get((i + 1) % hull.size());
            double angle = Math.atan2(b.y - a.y, b.x - a.x);
            double[] box = box(hull, angle);
            double area = (box[2] - box[0]) * (box[3] - box[1]);
            if(area < bestArea) {
                bestArea = area;
                bestAngle = angle;
                best = box;
            }
        }
        double side = Math.min(best[2] - best[0], best[3] - best[1]);
        if(side <= 0) return null;
        double cos = Math.cos(bestAngle), sin = Math.sin(bestAngle);
        double sum = 0, max = 0;
        for(Point p : samples) {
            double u = p.x * cos + p.y * sin, v = -p.x * sin + p.y * cos;
            double d = Math.min(Math.min(Math.abs(u - best[0]), Math.abs(u - best[2])),
                    Math.min(Math.abs(v - best[1]), Math.abs(v - best[3])));
            sum += d;
            max = Math.max(max, d);
        }
        if(sum / samples.size() > MEAN_TOLERANCE * side || max > MAX_TOLERANCE * side) return null;
        List<Point> corners = new ArrayList<>(4);
        double[][] uv = {{best[0], best[1]}, {best[2], best[1]}, {best[2], best[3]}, {best[0], best[3]}};
        for(double[] c : uv) {
            Point corner = new Point((float) (c[0] * cos - c[1] * sin), (float) (c[0] * sin + c[1] * cos));
            float near = Float.MAX_VALUE;
            for(int i = 1; i < loop.size(); i++) {
                near = Math.min(near, distanceToSegment(corner, loop.get(i - 1), loop.get(i)));
            }
            if(near > CORNER_TOLERANCE * side) return null;
            corners.add(corner);
        }
        return corners;
    }

    /** Bounds of the points in a frame turned by angle: minU, minV, maxU, maxV. */
    private static double[] box(List<Point2D> pts, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for(Point2D p : pts) {
            double u = p.x * cos + p.y * sin, v = -p.x * sin + p.y * cos;
            box[0] = Math.min(box[0], u);
            box[1] = Math.min(box[1], v);
            box[2] = Math.max(box[2], u);
            box[3] = Math.max(box[3], v);
        }
        return box;
    }

    /**
     * Fits an ellipse along the principal axes of the evenly spaced samples: in that frame,
     * A·u² + B·v² + C·u + D·v = 1 by least squares, which gives the centre and both radii.
     * Returns the corners of its box when every sample lies near it.
     */
    private static List<Point> fitEllipse(List<Point> samples) {
        int n = samples.size();
        double mx = 0, my = 0;
        for(Point p : samples) {
            mx += p.x;
            my += p.y;
        }
        mx /= n;
        my /= n;
        double sxx = 0, syy = 0, sxy = 0;
        for(Point p : samples) {
            sxx += (p.x - mx) * (p.x - mx);
            syy += (p.y - my) * (p.y - my);
            sxy += (p.x - mx) * (p.y - my);
        }
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double[] us = new double[n], vs = new double[n];
        double[][] m = new double[4][5];
        for(int i = 0; i < n; i++) {
            Point p = samples.get(i);
            us[i] = (p.x - mx) * cos + (p.y - my) * sin;
            vs[i] = -(p.x - mx) * sin + (p.y - my) * cos;
            double[] row = {us[i] * us[i], vs[i] * vs[i], us[i], vs[i]};
            for(int r = 0; r < 4; r++) {
                for(int c = 0; c < 4; c++) m[r][c] += row[r] * row[c];
                m[r][4] += row[r];
            }
        }
        double[] x = solve(m);
        if(x == null || x[0] <= 0 || x[1] <= 0) return null;
        double u0 = -x[2] / (2 * x[0]), v0 = -x[3] / (2 * x[1]);
        double g = 1 + x[0] * u0 * u0 + x[1] * v0 * v0;
        double rx = Math.sqrt(g / x[0]), ry = Math.sqrt(g / x[1]);
        double sum = 0, max = 0;
        for(int i = 0; i < n; i++) {
            double du = (us[i] - u0) / rx, dv = (vs[i] - v0) / ry;
            double d = Math.abs(Math.sqrt(du * du + dv * dv) - 1);
            sum += d;
            max = Math.max(max, d);
        }
        if(sum / n > MEAN_TOLERANCE || max > MAX_TOLERANCE) return null;
        List<Point> corners = new ArrayList<>(4);
        double[][] uv = {{u0 - rx, v0 - ry}, {u0 + rx, v0 - ry}, {u0 + rx, v0 + ry}, {u0 - rx, v0 + ry}};
        for(double[] c : uv) {
            corners.add(new Point((float) (mx + c[0] * cos - c[1] * sin), (float) (my + c[0] * sin + c[1] * cos)));
        }
        return corners;
    }

    /** Gaussian elimination of an augmented 4×5 system; null when it is singular. */
    private static double[] solve(double[][] m) {
        int n = m.length;
        for(int col = 0; col < n; col++) {
            int pivot = col;
            for(int r = col + 1; r < n; r++) {
                if(Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            }
            if(Math.abs(m[pivot][col]) < 1e-12) return null;
            double[] tmp = m[col];
            m[col] = m[pivot];
            m[pivot] = tmp;
            for(int r = 0; r < n; r++) {
                if(r == col) continue;
                double f = m[r][col] / m[col][col];
                for(int c = col; c <= n; c++) m[r][c] -= f * m[col][c];
            }
        }
        double[] x = new double[n];
        for(int i = 0; i < n; i++) x[i] = m[i][n] / m[i][i];
        return x;
    }

    /**
     * Corners of the closed loop through the samples: starts from the two samples farthest apart
     * and keeps every sample that lies farther than the tolerance from the simplified outline.
     */
    private static List<Point> simplifyLoop(List<Point> samples, float tolerance) {
        int n = samples.size();
        int a = 0, b = 0;
        float far = -1;
        for(int i = 0; i < n; i++) {
            for(int j = i + 1; j < n; j++) {
                float d = dist(samples.get(i), samples.get(j));
                if(d > far) {
                    far = d;
                    a = i;
                    b = j;
                }
            }
        }
        boolean[] keep = new boolean[n];
        keep[a] = keep[b] = true;
        markCorners(samples, a, b, tolerance, keep);
        markCorners(samples, b, a + n, tolerance, keep);
        List<Point> corners = new ArrayList<>();
        for(int i = 0; i < n; i++) {
            if(keep[i]) corners.add(samples.get(i));
        }
        return corners;
    }

    /** Marks the farthest sample between from and to (indices wrap) while it is off the chord. */
    private static void markCorners(List<Point> samples, int from, int to, float tolerance, boolean[] keep) {
        int n = samples.size();
        Point a = samples.get(from % n), b = samples.get(to % n);
        float max = 0;
        int index = -1;
        for(int i = from + 1; i < to; i++) {
            float d = distanceToSegment(samples.get(i % n), a, b);
            if(d > max) {
                max = d;
                index = i;
            }
        }
        if(index >= 0 && max > tolerance) {
            keep[index % n] = true;
            markCorners(samples, from, index, tolerance, keep);
            markCorners(samples, index, to, tolerance, keep);
        }
    }

    /** count points at even spacing along the polyline, from its start up to (not including) its end. */
    private static List<Point> resample(List<Point> points, int count) {
        float length = 0;
        for(int i = 1; i < points.size(); i++) length += dist(points.get(i - 1), points.get(i));
        float step = length / count;
        List<Point> out = new ArrayList<>(count);
        out.add(points.get(0).copy());
        float carried = 0;
        for(int i = 1; i < points.size() && out.size() < count; i++) {
            Point p0 = points.get(i - 1), p1 = points.get(i);
            float seg = dist(p0, p1);
            float pos = step - carried;
            while(pos <= seg && out.size() < count) {
                float t = seg == 0 ? 0 : pos / seg;
                out.add(new Point(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t));
                pos += step;
            }
            carried = seg - (pos - step);
        }
        return out;
    }

    private static float dist(Point a, Point b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static float distanceToSegment(Point p, Point a, Point b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** A point of the hull computation. */
    public static class Point2D {
        public final double x, y;

        public Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Convex hull by Graham's scan: the points are sorted by angle around the lowest one and
     * walked, dropping every point that does not make a left turn. hull holds the corners in
     * order, without collinear or repeated points.
     */
    public static class GrahamScan {
        public Stack<Point2D> hull = new Stack<>();

        public GrahamScan(Point2D[] points) {
            if(points.length == 0) return;
            Point2D[] pts = points.clone();
            int low = 0;
            for(int i = 1; i < pts.length; i++) {
                if(pts[i].y < pts[low].y || (pts[i].y == pts[low].y && pts[i].x < pts[low].x)) low = i;
            }
            final Point2D origin = pts[low];
            pts[low] = pts[0];
            pts[0] = origin;
            Arrays.sort(pts, 1, pts.length, new Comparator<Point2D>() {
                @Override
                public int compare(Point2D a, Point2D b) {
                    double turn = ccw(origin, a, b);
                    if(turn > 0) return -1;
                    if(turn < 0) return 1;
                    double da = (a.x - origin.x) * (a.x - origin.x) + (a.y - origin.y) * (a.y - origin.y);
                    double db = (b.x - origin.x) * (b.x - origin.x) + (b.y - origin.y) * (b.y - origin.y);
                    return Double.compare(da, db);
                }
            });
            hull.push(origin);
            for(int i = 1; i < pts.length; i++) {
                Point2D p = pts[i];
                if(p.x == origin.x && p.y == origin.y) continue;
                while(hull.size() >= 2 && ccw(hull.get(hull.size() - 2), hull.peek(), p) <= 0) {
                    hull.pop();
                }
                hull.push(p);
            }
        }

        private static double ccw(Point2D a, Point2D b, Point2D c) {
            return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        }
    }
}
