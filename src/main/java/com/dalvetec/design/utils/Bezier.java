package com.dalvetec.design.utils;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits a chain of cubic curves through sampled points, so that every point lies within the given
 * error of the curves (least-squares fitting of the control-arm lengths with the end tangents
 * fixed, Newton steps on the point parameters, and a split at the worst point when the fit stays
 * too far away). With splitAtCorners the points are first cut at sharp turns, which stay sharp;
 * otherwise the curves meet smoothly everywhere.
 */
public class Bezier {

    private static final int MAX_ITERATIONS = 8;
    /** A turn sharper than 60 degrees from one point to the next counts as a corner. */
    private static final double CORNER_COS = 0.5;

    public boolean splitAtCorners = true;

    private APath path;

    public APath fitBezierPath(List<Point> points, float error) {
        path = new APath();
        List<double[]> pts = new ArrayList<>();
        for(Point p : points) {
            if(pts.isEmpty()) {
                pts.add(new double[]{p.x, p.y});
            } else {
                double[] last = pts.get(pts.size() - 1);
                if(last[0] != p.x || last[1] != p.y) pts.add(new double[]{p.x, p.y});
            }
        }
        if(pts.isEmpty()) return path;
        path.moveTo((float) pts.get(0)[0], (float) pts.get(0)[1]);
        if(pts.size() < 2) return path;

        List<Integer> cuts = new ArrayList<>();
        cuts.add(0);
        if(splitAtCorners) {
            for(int i = 1; i < pts.size() - 1; i++) {
                double[] a = unit(sub(pts.get(i), pts.get(i - 1)));
                double[] b = unit(sub(pts.get(i + 1), pts.get(i)));
                if(dot(a, b) < CORNER_COS) cuts.add(i);
            }
        }
        cuts.add(pts.size() - 1);

        double err2 = (double) error * error;
        for(int c = 0; c < cuts.size() - 1; c++) {
            int first = cuts.get(c), last = cuts.get(c + 1);
            double[] tan1 = unit(sub(pts.get(first + 1), pts.get(first)));
            double[] tan2 = unit(sub(pts.get(last - 1), pts.get(last)));
            fitCubic(pts, first, last, tan1, tan2, err2);
        }
        return path;
    }

    /** tan1 points from the first point into the curve, tan2 from the last point back into it. */
    private void fitCubic(List<double[]> pts, int first, int last, double[] tan1, double[] tan2, double err2) {
        double[] p0 = pts.get(first), p3 = pts.get(last);
        if(last - first == 1) {
            double dist = Math.sqrt(dist2(p0, p3)) / 3;
            emit(new double[][]{p0, add(p0, scale(tan1, dist)), add(p3, scale(tan2, dist)), p3});
            return;
        }
        double[] u = chordLengths(pts, first, last);
        double[][] bez = generate(pts, first, last, u, tan1, tan2);
        int[] split = new int[1];
        double maxErr = maxError(pts, first, last, bez, u, split);
        if(maxErr <= err2) {
            emit(bez);
            return;
        }
        if(maxErr <= err2 * 64) {
            for(int i = 0; i < MAX_ITERATIONS; i++) {
                u = reparameterize(pts, first, last, u, bez);
                bez = generate(pts, first, last, u, tan1, tan2);
                maxErr = maxError(pts, first, last, bez, u, split);
                if(maxErr <= err2) {
                    emit(bez);
                    return;
                }
            }
        }
        int s = split[0];
        double[] center = unit(sub(pts.get(s - 1), pts.get(s + 1)));
        if(center[0] == 0 && center[1] == 0) {
            center = unit(sub(pts.get(s - 1), pts.get(s)));
        }
        fitCubic(pts, first, s, tan1, center, err2);
        fitCubic(pts, s, last, scale(center, -1), tan2, err2);
    }

    private void emit(double[][] bez) {
        path.cubicTo((float) bez[1][0], (float) bez[1][1], (float) bez[2][0], (float) bez[2][1], (float) bez[3][0], (float) bez[3][1]);
    }

    /**
     * Control points for fixed end points and tangent directions, with the arm lengths that make
     * the least squared distance to the points at parameters u.
     */
    private static double[][] generate(List<double[]> pts, int first, int last, double[] u, double[] tan1, double[] tan2) {
        double[] p0 = pts.get(first), p3 = pts.get(last);
        double c00 = 0, c01 = 0, c11 = 0, x0 = 0, x1 = 0;
        for(int i = 0; i < u.length; i++) {
            double t = u[i], m = 1 - t;
            double b0 = m * m * m, b1 = 3 * t * m * m, b2 = 3 * t * t * m, b3 = t * t * t;
            double[] a1 = scale(tan1, b1), a2 = scale(tan2, b2);
            c00 += dot(a1, a1);
            c01 += dot(a1, a2);
            c11 += dot(a2, a2);
            double[] rest = sub(pts.get(first + i), add(scale(p0, b0 + b1), scale(p3, b2 + b3)));
            x0 += dot(a1, rest);
            x1 += dot(a2, rest);
        }
        double det = c00 * c11 - c01 * c01;
        double alpha1 = 0, alpha2 = 0;
        if(Math.abs(det) > 1e-12) {
            alpha1 = (x0 * c11 - x1 * c01) / det;
            alpha2 = (c00 * x1 - c01 * x0) / det;
        }
        double segLength = Math.sqrt(dist2(p0, p3));
        double epsilon = 1e-6 * segLength;
        if(alpha1 < epsilon || alpha2 < epsilon) {
            alpha1 = alpha2 = segLength / 3;
        }
        return new double[][]{p0, add(p0, scale(tan1, alpha1)), add(p3, scale(tan2, alpha2)), p3};
    }

    /** One Newton step per point towards the parameter of its nearest curve point. */
    private static double[] reparameterize(List<double[]> pts, int first, int last, double[] u, double[][] bez) {
        double[] out = new double[u.length];
        double[][] d1 = new double[3][], d2 = new double[2][];
        for(int i = 0; i < 3; i++) d1[i] = scale(sub(bez[i + 1], bez[i]), 3);
        for(int i = 0; i < 2; i++) d2[i] = scale(sub(d1[i + 1], d1[i]), 2);
        for(int i = 0; i < u.length; i++) {
            double t = u[i];
            double[] q = point(bez, t);
            double m = 1 - t;
            double[] q1 = add(add(scale(d1[0], m * m), scale(d1[1], 2 * m * t)), scale(d1[2], t * t));
            double[] q2 = add(scale(d2[0], m), scale(d2[1], t));
            double[] diff = sub(q, pts.get(first + i));
            double num = dot(diff, q1);
            double den = dot(q1, q1) + dot(diff, q2);
            out[i] = Math.abs(den) < 1e-12 ? t : Math.max(0, Math.min(1, t - num / den));
        }
        return out;
    }

    /** Largest squared distance of a point from the curve at its parameter; split gets its index. */
    private static double maxError(List<double[]> pts, int first, int last, double[][] bez, double[] u, int[] split) {
        double max = 0;
        split[0] = (first + last) / 2;
        for(int i = first + 1; i < last; i++) {
            double d = dist2(point(bez, u[i - first]), pts.get(i));
            if(d >= max) {
                max = d;
                split[0] = i;
            }
        }
        return max;
    }

    private static double[] chordLengths(List<double[]> pts, int first, int last) {
        double[] u = new double[last - first + 1];
        for(int i = first + 1; i <= last; i++) {
            u[i - first] = u[i - first - 1] + Math.sqrt(dist2(pts.get(i), pts.get(i - 1)));
        }
        double total = u[u.length - 1];
        for(int i = 1; i < u.length; i++) u[i] /= total;
        return u;
    }

    private static double[] point(double[][] bez, double t) {
        double m = 1 - t;
        double b0 = m * m * m, b1 = 3 * t * m * m, b2 = 3 * t * t * m, b3 = t * t * t;
        return new double[]{b0 * bez[0][0] + b1 * bez[1][0] + b2 * bez[2][0] + b3 * bez[3][0],
                b0 * bez[0][1] + b1 * bez[1][1] + b2 * bez[2][1] + b3 * bez[3][1]};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1]};
    }

    private static double[] scale(double[] a, double s) {
        return new double[]{a[0] * s, a[1] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    private static double dist2(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    private static double[] unit(double[] a) {
        double len = Math.hypot(a[0], a[1]);
        if(len == 0) return new double[]{0, 0};
        return new double[]{a[0] / len, a[1] / len};
    }
}
