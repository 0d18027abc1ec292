/*
 * Tests ShapeDetector on synthetic hand-drawn strokes. A rough rectangle traced through
 * FreeConstructor becomes a rectangle, and a near circle becomes an ellipse. A straight run of
 * points becomes a line and a rough triangle a path of three corners, while a zigzag or a wobbly
 * loop gives no shape. Its Graham scan hull must keep only the outer corners. Jitter comes from a
 * Random with a fixed seed, and JUnit builds a new test instance for each test method, so every
 * test sees the same sequence on every run.
 */
package com.dalvetec.design.geom;

import android.graphics.RectF;

import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.shapes.EllipseConstructor;
import com.dalvetec.design.shapes.FreeConstructor;
import com.dalvetec.design.shapes.LineConstructor;
import com.dalvetec.design.shapes.PathConstructor;
import com.dalvetec.design.shapes.RectangleConstructor;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShapeDetectorTest {

    /**
     * Seed 7 makes the jitter repeatable. The numbers drawn still depend on the order of calls
     * within a test.
     */
    private final Random random = new Random(7);

    @Before
    public void setUp() {
        // The shape editors load their handle drawables through Main.res, set by the activity.
        Main.res = RuntimeEnvironment.getApplication().getResources();
    }

    private float jitter(float amount) {
        // nextGaussian has a standard deviation of 1, so amount is the standard deviation of the
        // offset.
        return (float) random.nextGaussian() * amount;
    }

    /** A hand-drawn outline through the corners, closing back near the start. */
    private List<Point> polygon(float[][] corners, int perSide) {
        // Each side gets perSide points running from its corner towards the next, with the next
        // corner itself left out (t < 1), so each corner appears once. For example, 4 sides × 25
        // points gives 100 points, plus 1 closing point.
        List<Point> pts = new ArrayList<>();
        for(int k = 0; k < corners.length; k++) {
            float[] a = corners[k], b = corners[(k + 1) % corners.length];
            for(int i = 0; i < perSide; i++) {
                float t = i / (float) perSide;
                pts.add(new Point(a[0] + (b[0] - a[0]) * t + jitter(1.5f), a[1] + (b[1] - a[1]) * t + jitter(1.5f)));
            }
        }
        // The closing point lands (3, 2) away from the first corner, so the stroke almost closes
        // but does not meet its start exactly.
        pts.add(new Point(corners[0][0] + 3, corners[0][1] + 2));
        return pts;
    }

    @Test
    public void drawnRectangleBecomesARectangleShape() {
        // Through the free-hand constructor, as the drawing brush calls it.
        FreeConstructor free = new FreeConstructor();
        List<Point> drawn = polygon(new float[][]{{100, 100}, {400, 100}, {400, 300}, {100, 300}}, 25);
        // The stroke is replayed as a down, a series of moves and an up before detectShape is
        // called.
        free.onDown(drawn.get(0).x, drawn.get(0).y);
        for(int i = 1; i < drawn.size(); i++) free.onMove(drawn.get(i).x, drawn.get(i).y);
        free.onUp();
        Constructor shape = free.detectShape();
        // The second check rules out an EllipseConstructor result.
        assertTrue(shape instanceof RectangleConstructor && !(shape instanceof EllipseConstructor));
        RectF bounds = new RectF();
        shape.getPath(true).computeBounds(bounds, true);
        // A tolerance of 6 allows for the jitter, whose standard deviation is 1.5, at the corners.
        assertEquals(100, bounds.left, 6);
        assertEquals(400, bounds.right, 6);
        assertEquals(100, bounds.top, 6);
        assertEquals(300, bounds.bottom, 6);
    }

    @Test
    public void nearCircleIsAnEllipseAndAScribbleIsNothing() {
        List<Point> circle = new ArrayList<>();
        for(int i = 0; i <= 60; i++) {
            // The angle runs to 1.02 × 2π, so the 61 points overlap the start by about 7°, as a
            // closing hand stroke would; the radius varies around 100 with a standard deviation of
            // 2.
            double t = i / 60.0 * 2 * Math.PI * 1.02;
            float r = 100 + jitter(2);
            circle.add(new Point((float) (300 + r * Math.cos(t)), (float) (200 + r * Math.sin(t))));
        }
        Constructor shape = ShapeDetector.detectShape(circle);
        assertTrue(shape instanceof EllipseConstructor);
        // The frame's corners span the circle's box: centred on it, a diagonal of 200·√2.
        Point a = ((EllipseConstructor) shape).editor.a, b = ((EllipseConstructor) shape).editor.b;
        assertEquals(300, (a.x + b.x) / 2, 3);
        assertEquals(200, (a.y + b.y) / 2, 3);
        // For a circle of radius 100, the box is 200 × 200, whose diagonal is about 282.8.
        assertEquals(200 * Math.sqrt(2), Math.hypot(a.x - b.x, a.y - b.y), 8);

        List<Point> scribble = new ArrayList<>();
        // An open zigzag that steps 5 in x and jumps between y = 0 and y = 40 at every point.
        for(int i = 0; i < 60; i++) scribble.add(new Point(i * 5 + jitter(3), (i % 2 == 0 ? 0 : 40) + jitter(3)));
        assertNull(ShapeDetector.detectShape(scribble));

        // A closed loop with many wobbles is neither an ellipse nor a polygon of a few corners.
        List<Point> loop = new ArrayList<>();
        for(int i = 0; i <= 120; i++) {
            double t = i / 120.0 * 2 * Math.PI;
            // A radius-100 circle with 40-unit wobbles of frequency 7 in x and 5 in y; the point
            // at i = 120 repeats the start, which closes the loop.
            loop.add(new Point((float) (100 * Math.cos(t) + 40 * Math.cos(7 * t)), (float) (100 * Math.sin(t) + 40 * Math.sin(5 * t))));
        }
        assertNull(ShapeDetector.detectShape(loop));
    }

    @Test
    public void straightStrokeIsALineAndATriangleAPolygon() {
        List<Point> pts = new ArrayList<>();
        // Thirty points with a slope of 0.3 and a jitter standard deviation of 1.
        for(int i = 0; i < 30; i++) pts.add(new Point(i * 10 + jitter(1), i * 3 + jitter(1)));
        Constructor line = ShapeDetector.detectShape(pts);
        assertTrue(line instanceof LineConstructor);
        // Tolerance 0: the line's ends are exactly the first and last input points.
        assertEquals(pts.get(0).x, ((LineConstructor) line).a.x, 0);
        assertEquals(pts.get(29).y, ((LineConstructor) line).b.y, 0);

        Constructor triangle = ShapeDetector.detectShape(polygon(new float[][]{{0, 0}, {200, 0}, {100, 170}}, 20));
        assertTrue(triangle instanceof PathConstructor);
        int corners = 0;
        float[] c = new float[6];
        // Moves and lines together must number three, one per corner of the triangle.
        for(PathIterator it = triangle.getPath(true).getPath2D().getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if(type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) corners++;
        }
        assertEquals(3, corners);
    }

    @Test
    public void hullKeepsOnlyTheOuterCorners() {
        // Nine points: the four corners, (10, 10) twice, the edge midpoints (0, 5) and (5, 0), and
        // the interior points (5, 5) and (3, 8).
        ShapeDetector.Point2D[] pts = {
                new ShapeDetector.Point2D(0, 0), new ShapeDetector.Point2D(5, 5), new ShapeDetector.Point2D(10, 0),
                new ShapeDetector.Point2D(10, 10), new ShapeDetector.Point2D(0, 5), new ShapeDetector.Point2D(0, 10),
                new ShapeDetector.Point2D(5, 0), new ShapeDetector.Point2D(10, 10), new ShapeDetector.Point2D(3, 8)};
        List<ShapeDetector.Point2D> hull = new ShapeDetector.GrahamScan(pts).hull;
        // Only the four corners remain: the duplicate appears once, and points on an edge or
        // inside are dropped.
        assertEquals(4, hull.size());
        for(ShapeDetector.Point2D p : hull) {
            assertTrue((p.x == 0 || p.x == 10) && (p.y == 0 || p.y == 10));
        }
        // Points on one line have no area: two ends remain.
        ShapeDetector.Point2D[] line = {new ShapeDetector.Point2D(0, 0), new ShapeDetector.Point2D(2, 2), new ShapeDetector.Point2D(1, 1)};
        assertEquals(2, new ShapeDetector.GrahamScan(line).hull.size());
    }
}
