/*
 * Checks curve fitting, cubic simplification and path blending by their numeric results. Each
 * output path is sampled densely by trace. distance then finds how close the nearest sample comes
 * to each input point, and that distance must stay within the requested error. trace also counts
 * cubic segments, which shows how tightly a fit follows its points: fewer curves for a looser
 * error, two for a sharp L.
 */
package com.dalvetec.design.utils;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathBlender;
import com.dalvetec.design.geom.PathIterator;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.infinitestudio.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CurveFitTest {

    /** Dense points along the path; cubics[0] counts its cubic curves. */
    private static List<float[]> trace(APath path, int[] cubics) {
        // x and y hold the current point, because a cubic's start is not among its own
        // coordinates.
        List<float[]> pts = new ArrayList<>();
        PathIterator it = path.getPath2D().getPathIterator(null);
        float[] c = new float[6];
        float x = 0, y = 0;
        while(!it.isDone()) {
            int type = it.currentSegment(c);
            if(type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                x = c[0];
                y = c[1];
                pts.add(new float[]{x, y});
            } else if(type == PathIterator.SEG_CUBICTO) {
                cubics[0]++;
                // Samples each cubic at 200 steps of t from 1/200 up to 1 with the Bernstein form;
                // t = 0 is left out because the previous point already added it. Segment types
                // other than moveto, lineto and cubicto add nothing.
                for(int i = 1; i <= 200; i++) {
                    float t = i / 200f, u = 1 - t;
                    pts.add(new float[]{u * u * u * x + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * c[4],
                            u * u * u * y + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * c[5]});
                }
                x = c[4];
                y = c[5];
            }
            it.next();
        }
        return pts;
    }

    private static double distance(List<float[]> curve, float x, float y) {
        double min = Double.MAX_VALUE;
        // Brute-force nearest sample; at 200 samples per cubic, the gap between samples adds
        // little error.
        for(float[] p : curve) min = Math.min(min, Math.hypot(p[0] - x, p[1] - y));
        return min;
    }

    @Test
    public void fittedCurvesPassWithinTheErrorOfTheirPoints() {
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(3);
        List<Point> points = new ArrayList<>();
        for(int i = 0; i <= 120; i++) {
            // 121 points over x = 0..360 on a sine of amplitude 60, with Gaussian noise of
            // standard deviation 0.3.
            points.add(new Point(i * 3, (float) (60 * Math.sin(i / 15.0) + random.nextGaussian() * 0.3)));
        }
        float[] errors = {0.5f, 2f};
        int[] counts = new int[2];
        for(int e = 0; e < 2; e++) {
            int[] cubics = new int[1];
            List<float[]> curve = trace(new Bezier().fitBezierPath(points, errors[e]), cubics);
            for(Point p : points) {
                // The extra 0.01 allows for the curve being measured only at sampled points.
                assertTrue(distance(curve, p.x, p.y) <= errors[e] + 0.01);
            }
            counts[e] = cubics[0];
        }
        // Within 2 a few curves do for 121 points; following the noise within 0.5 takes more.
        assertTrue(counts[1] <= 4);
        assertTrue(counts[0] > counts[1]);
    }

    @Test
    public void cubicSimplifierFitsCurvesThroughAStroke() {
        // As ChainEdit simplifies: points scaled into a 512 square are fitted within 0.2 + 4 × 0.5.
        List<Point> points = new ArrayList<>();
        for(int i = 0; i <= 120; i++) points.add(new Point(i * 3, (float) (60 * Math.sin(i / 15.0))));
        APath fitted = new APath();
        // Same sine without noise, fitted with error 0.5.
        new PathSimplifier(PathSimplifier.TYPE_CUBICS).simplify(fitted, points, 0.5f);
        int[] cubics = new int[1];
        List<float[]> curve = trace(fitted, cubics);
        // 2.2 of the 512 square is 1.55 across 360 units and 0.52 across 120.
        for(Point p : points) assertTrue(distance(curve, p.x, p.y) <= 1.55);
        // A few curves stand for the 121 points.
        assertTrue(cubics[0] >= 1 && cubics[0] <= 10);
    }

    @Test
    public void cornersAreKeptOnlyWhenAsked() {
        // An L: forty points to the right, then forty down; the corner is at (100, 0).
        List<Point> points = new ArrayList<>();
        // 41 points from (0, 0) to (100, 0) in steps of 2.5, then 40 more down to (100, 100).
        for(int i = 0; i <= 40; i++) points.add(new Point(i * 2.5f, 0));
        for(int i = 1; i <= 40; i++) points.add(new Point(100, i * 2.5f));

        int[] cubics = new int[1];
        Bezier sharp = new Bezier();
        List<float[]> curve = trace(sharp.fitBezierPath(points, 0.5f), cubics);
        // Split at the corner, each straight leg is one cubic, meeting exactly at the corner.
        assertEquals(2, cubics[0]);
        // The corner point must lie on the curve to within 1e-3.
        assertEquals(0, distance(curve, 100, 0), 1e-3);

        Bezier smooth = new Bezier();
        // Without splitting, no single cubic can turn the sharp corner within 0.5, so more than
        // two are needed; 0.51 gives the same sampling slack as above.
        smooth.splitAtCorners = false;
        cubics[0] = 0;
        curve = trace(smooth.fitBezierPath(points, 0.5f), cubics);
        assertTrue(cubics[0] > 2);
        for(Point p : points) assertTrue(distance(curve, p.x, p.y) <= 0.51);
    }

    @Test
    public void blendStartsAndEndsOnTheFirstPathAndFollowsTheSecond() {
        APath a = new APath();
        a.moveTo(0, 0);
        a.lineTo(200, 1);
        APath b = new APath();
        b.moveTo(0, 40);
        b.lineTo(200, 41);
        // a runs from y = 0 to 1 and b from y = 40 to 41, both over x = 0..200.
        APath blended = PathBlender.blend(a, b, 0, 1, 1);
        List<float[]> curve = trace(blended, new int[1]);
        float[] start = curve.get(0), end = curve.get(curve.size() - 1);
        assertEquals(0, start[0], 0.01);
        assertEquals(0, start[1], 0.01);
        assertEquals(200, end[0], 0.01);
        assertEquals(1, end[1], 0.01);
        // A short stretch at the start (blend 0) reaches b by x = 20; a long one at the end
        // (blend 1) leaves it from x = 100 on.
        assertEquals(40.3, yAt(curve, 40), 1);
        assertEquals(40.5, yAt(curve, 100), 1);
        assertTrue(yAt(curve, 150) < 35);
    }

    /**
     * Returns the y of the sample whose x is closest to the target; on a tie the earlier sample
     * wins.
     */
    private static double yAt(List<float[]> curve, float x) {
        float[] best = curve.get(0);
        for(float[] p : curve) if(Math.abs(p[0] - x) < Math.abs(best[0] - x)) best = p;
        return best[1];
    }
}
