package com.dalvetec.design.geom;

import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.shapes.LineConstructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StrokeTest {

    private static final int BUTT = 0, ROUND = 1, SQUARE = 2;
    private static final int MITER = 0, BEVEL = 2;

    private static Path2D stroke(Path2D src, float width, int cap, int join, float miterLimit, float[] dashes, float phase) {
        MarlinRenderingEngine engine = (MarlinRenderingEngine) MarlinRenderingEngine.getInstance();
        return (Path2D.Float) engine.createStrokedShape(src, width, cap, join, miterLimit, dashes, phase);
    }

    /** Points along the outline, curves sampled finely; a NaN pair marks each new contour. */
    private static List<double[]> sample(Path2D path) {
        List<double[]> pts = new ArrayList<>();
        PathIterator it = path.getPathIterator(null);
        float[] c = new float[6];
        double x = 0, y = 0, mx = 0, my = 0;
        while(!it.isDone()) {
            int type = it.currentSegment(c);
            if(type == PathIterator.SEG_MOVETO) {
                pts.add(new double[]{Double.NaN, Double.NaN});
                x = mx = c[0];
                y = my = c[1];
                pts.add(new double[]{x, y});
            } else if(type == PathIterator.SEG_LINETO) {
                x = c[0];
                y = c[1];
                pts.add(new double[]{x, y});
            } else if(type == PathIterator.SEG_CUBICTO) {
                for(int i = 1; i <= 50; i++) {
                    double t = i / 50.0, u = 1 - t;
                    pts.add(new double[]{
                            u * u * u * x + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * c[4],
                            u * u * u * y + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * c[5]});
                }
                x = c[4];
                y = c[5];
            } else if(type == PathIterator.SEG_CLOSE) {
                x = mx;
                y = my;
            }
            it.next();
        }
        return pts;
    }

    /** minX, minY, maxX, maxY of the sampled outline. */
    private static double[] bounds(Path2D path) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for(double[] p : sample(path)) {
            if(Double.isNaN(p[0])) continue;
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    private static int contours(Path2D path) {
        int n = 0;
        for(double[] p : sample(path)) {
            if(Double.isNaN(p[0])) n++;
        }
        return n;
    }

    private static Path2D line(float x1, float y1, float x2, float y2) {
        Path2D.Float p = new Path2D.Float();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        return p;
    }

    private static void assertBounds(double[] want, double[] got) {
        for(int i = 0; i < 4; i++) {
            assertEquals("bound " + i, want[i], got[i], 0.01);
        }
    }

    @Test
    public void strokePathStyleOutlinesALineWithItsRoundDefaults() {
        StrokePathStyle style = new StrokePathStyle();
        style.size = 8;
        LineConstructor line = new LineConstructor();
        line.a.set(10, 20);
        line.b.set(110, 60);
        APath outline = style.getPath(line, null, false);
        // Round caps reach half the width past both ends of the line in every direction.
        assertBounds(new double[]{6, 16, 114, 64}, bounds(outline.getPath2D()));
        assertTrue(outline.getPath2D().contains(60, 40));
        assertTrue(!outline.getPath2D().contains(60, 50));
    }

    @Test
    public void outlineGrowsAndShrinksAShapeAsTheOffsetToolCombinesIt() {
        // As OffsetTool does: the round outline of a square, united with it or taken from it.
        APath square = new APath();
        square.moveTo(0, 0);
        square.lineTo(100, 0);
        square.lineTo(100, 100);
        square.lineTo(0, 100);
        square.close();
        APath band = new APath();
        band.set((Path2D.Float) stroke(square.getPath2D(), 20, ROUND, ROUND, 10, null, 0));
        APath grown = new APath();
        grown.set(square);
        grown.union(grown.convertToArea(), band.convertToArea(), band);
        APath shrunk = new APath();
        shrunk.set(square);
        shrunk.subtract(shrunk.convertToArea(), band.convertToArea(), band);
        assertTrue(grown.getPath2D().contains(50, 50) && grown.getPath2D().contains(109, 50));
        assertTrue(!grown.getPath2D().contains(111, 50));
        // Round corners: 9.9 from the corner is in, 11.3 is out.
        assertTrue(grown.getPath2D().contains(-7, -7) && !grown.getPath2D().contains(-8, -8));
        assertTrue(shrunk.getPath2D().contains(50, 50) && shrunk.getPath2D().contains(89, 50));
        assertTrue(!shrunk.getPath2D().contains(91, 50));
    }

    @Test
    public void straightStrokeBoundsFollowTheCap() {
        Path2D src = line(10, 20, 110, 20);
        assertBounds(new double[]{10, 16, 110, 24}, bounds(stroke(src, 8, BUTT, MITER, 10, null, 0)));
        assertBounds(new double[]{6, 16, 114, 24}, bounds(stroke(src, 8, SQUARE, MITER, 10, null, 0)));
        Path2D round = stroke(src, 8, ROUND, MITER, 10, null, 0);
        assertBounds(new double[]{6, 16, 114, 24}, bounds(round));
        // A round cap keeps every outline point within the half width of the centre line; a square
        // cap reaches its corners at half width times the square root of two.
        assertTrue(maxDistanceToSegment(round, 10, 20, 110, 20) < 4.01);
        assertEquals(4 * Math.sqrt(2), maxDistanceToSegment(stroke(src, 8, SQUARE, MITER, 10, null, 0), 10, 20, 110, 20), 0.01);
    }

    private static double maxDistanceToSegment(Path2D path, double x1, double y1, double x2, double y2) {
        double max = 0;
        for(double[] p : sample(path)) {
            if(Double.isNaN(p[0])) continue;
            double t = ((p[0] - x1) * (x2 - x1) + (p[1] - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            t = Math.max(0, Math.min(1, t));
            max = Math.max(max, Math.hypot(p[0] - (x1 + t * (x2 - x1)), p[1] - (y1 + t * (y2 - y1))));
        }
        return max;
    }

    @Test
    public void miterBeyondItsLimitFallsBackToBevel() {
        // A right angle is well inside a limit of 10: the outer corner is mitered to (105, -5).
        Path2D.Float corner = new Path2D.Float();
        corner.moveTo(0, 0);
        corner.lineTo(100, 0);
        corner.lineTo(100, 100);
        assertBounds(new double[]{0, -5, 105, 100}, bounds(stroke(corner, 10, BUTT, MITER, 10, null, 0)));

        // A sharp turn back needs a miter about 20 times the width: cut to a bevel at limit 10,
        // kept at limit 30.
        Path2D.Float sharp = new Path2D.Float();
        sharp.moveTo(0, 0);
        sharp.lineTo(100, 0);
        sharp.lineTo(0, 10);
        double beveled = bounds(stroke(sharp, 10, BUTT, MITER, 10, null, 0))[2];
        assertEquals(beveled, bounds(stroke(sharp, 10, BUTT, BEVEL, 10, null, 0))[2], 1e-6);
        assertTrue(beveled < 101);
        assertTrue(bounds(stroke(sharp, 10, BUTT, MITER, 30, null, 0))[2] > 190);
    }

    @Test
    public void dashesCutThePathIntoPieces() {
        // 100 units with 10 on and 5 off: dashes start at 0, 15, ... 90.
        assertEquals(7, contours(stroke(line(0, 0, 100, 0), 2, BUTT, MITER, 10, new float[]{10, 5}, 0)));
        assertEquals(1, contours(stroke(line(0, 0, 100, 0), 2, BUTT, MITER, 10, null, 0)));

        // A closed square of 400 with 30 on, 20 off and phase 10: the dash running over the start
        // point joins the first one, so 8 pieces instead of 9.
        Path2D.Float square = new Path2D.Float();
        square.moveTo(0, 0);
        square.lineTo(100, 0);
        square.lineTo(100, 100);
        square.lineTo(0, 100);
        square.closePath();
        assertEquals(8, contours(stroke(square, 2, BUTT, MITER, 10, new float[]{30, 20}, 10)));
        // Undashed, a closed path has one contour on each side.
        assertEquals(2, contours(stroke(square, 2, BUTT, MITER, 10, null, 0)));
    }

    @Test
    public void curvesAreOffsetAtHalfTheWidth() {
        // A quarter circle of radius 100 as one cubic, stroked 20 wide: the outline lies 10 from it.
        Path2D.Float arc = new Path2D.Float();
        float k = 55.228f;
        arc.moveTo(100, 0);
        arc.curveTo(100, k, k, 100, 0, 100);
        Path2D outline = stroke(arc, 20, BUTT, MITER, 10, null, 0);
        double[][] centre = new double[2001][];
        for(int i = 0; i <= 2000; i++) {
            double t = i / 2000.0, u = 1 - t;
            centre[i] = new double[]{u * u * u * 100 + 3 * u * u * t * 100 + 3 * u * t * t * k,
                    3 * u * u * t * k + 3 * u * t * t * 100 + t * t * t * 100};
        }
        double max = 0;
        for(double[] p : sample(outline)) {
            if(Double.isNaN(p[0])) continue;
            double min = Double.MAX_VALUE;
            for(double[] c : centre) min = Math.min(min, Math.hypot(p[0] - c[0], p[1] - c[1]));
            max = Math.max(max, min);
        }
        assertEquals(10, max, 0.1);
        double[] b = bounds(outline);
        assertEquals(110, b[2], 0.1);
        assertEquals(110, b[3], 0.1);
    }
}
