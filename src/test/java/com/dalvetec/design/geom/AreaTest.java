/*
 * Tests the geometry package's shape operations (union, intersection, difference, exclusive or,
 * winding rules, holes) by measuring the outlines as numbers. measure turns each segment into 64
 * sampled points, adds the signed shoelace area of each subpath, tracks the bounding box and
 * counts the subpaths. Holes run the opposite way round from their outlines, so the signed total
 * is the filled area; for example, a 20 × 20 square with a radius-5 hole gives 400 − 25π. APath's
 * wrappers are checked the same way through getPath2D, and one test shows that rebuilding an Area
 * from its own outline gives back the same segments.
 */
package com.dalvetec.design.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreaTest {

	/**
	 * The area of a circle of radius 5, about 78.54.
	 */
	private static final double CIRCLE = Math.PI * 25; // radius 5

	private static Path2D square(float x, float y, float size) {
		Path2D p = new Path2D.Float();
		p.append(new Rectangle2D.Float(x, y, size, size), false);
		return p;
	}

	private static Path2D circle(float cx, float cy, float r) {
		Path2D p = new Path2D.Float();
		p.append(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r), false);
		return p;
	}

	/** Flattens the outline: [signed area, minX, minY, maxX, maxY, loops]. */
	private static double[] measure(Shape s) {
		PathIterator pi = s.getPathIterator(null);
		float[] c = new float[6];
		List<double[]> pts = new ArrayList<>();
		double area = 0, minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
		int loops = 0;
		double lx = 0, ly = 0;
		while(!pi.isDone()) {
			int type = pi.currentSegment(c);
			// A move ends the previous loop, so that loop's area is added before the new loop
			// starts; on the first move the list is empty and adds 0.
			if(type == PathIterator.SEG_MOVETO) {
				loops++;
				area += shoelace(pts);
				pts.clear();
				pts.add(new double[]{c[0], c[1]});
			} else if(type != PathIterator.SEG_CLOSE) {
				// The array holds the start point followed by 2 × type coordinates, so this relies
				// on the segment type equalling its order: 1 for a line, 2 for a quadratic, 3 for
				// a cubic.
				double[] p = new double[2 + 2 * type];
				p[0] = lx;
				p[1] = ly;
				for(int i = 0; i < 2 * type; i++) p[2 + i] = c[i];
				double[] q = new double[2];
				// Each segment is sampled at t = 1/64 … 1 through Curve.eval. Its start point is
				// skipped because the previous segment already added it.
				for(int k = 1; k <= 64; k++) {
					Curve.eval(p, k / 64.0, q);
					pts.add(q.clone());
				}
			}
			// The last sampled point becomes the start of the next segment; a close leaves it
			// where it is.
			if(type != PathIterator.SEG_CLOSE) {
				lx = pts.get(pts.size() - 1)[0];
				ly = pts.get(pts.size() - 1)[1];
			}
			for(double[] p : pts) {
				minX = Math.min(minX, p[0]);
				minY = Math.min(minY, p[1]);
				maxX = Math.max(maxX, p[0]);
				maxY = Math.max(maxY, p[1]);
			}
			pi.next();
		}
		// Adds the area of the final loop, which no later move closes.
		area += shoelace(pts);
		return new double[]{area, minX, minY, maxX, maxY, loops};
	}

	private static double shoelace(List<double[]> pts) {
		double a = 0;
		for(int i = 0; i < pts.size(); i++) {
			// The modulo joins the last point back to the first, so each loop is closed even when
			// there is no close segment. An empty list gives 0.
			double[] p = pts.get(i), q = pts.get((i + 1) % pts.size());
			a += p[0] * q[1] - q[0] * p[1];
		}
		return a / 2;
	}

	private static void assertShape(Shape s, double area, double minX, double minY, double maxX, double maxY, int loops) {
		double[] m = measure(s);
		// The 0.05 tolerance on the area covers the error of sampling each curve as 64 straight
		// pieces.
		assertEquals("area", area, m[0], 0.05);
		assertEquals("minX", minX, m[1], 1e-3);
		assertEquals("minY", minY, m[2], 1e-3);
		assertEquals("maxX", maxX, m[3], 1e-3);
		assertEquals("maxY", maxY, m[4], 1e-3);
		assertEquals("loops", loops, (int) m[5]);
	}

	@Test
	public void apathCombinesTwoOverlappingSquares() {
		APath a = new APath();
		a.addRect(0, 0, 10, 10, Path.Direction.CW);
		APath b = new APath();
		b.addRect(5, 5, 15, 15, Path.Direction.CW);

		APath union = new APath();
		union.set(a);
		union.union(b);
		// 100 + 100 − 25 for the overlap gives 175.
		assertShape(union.getPath2D(), 175, 0, 0, 15, 15, 1);

		APath inter = new APath();
		inter.set(a);
		inter.intersect(b);
		assertShape(inter.getPath2D(), 25, 5, 5, 10, 10, 1);

		APath diff = new APath();
		diff.set(a);
		diff.subtract(b);
		assertShape(diff.getPath2D(), 75, 0, 0, 10, 10, 1);
		assertTrue(diff.contains(2f, 8f));
		assertFalse(diff.contains(8f, 8f));

		APath xor = new APath();
		xor.set(a);
		xor.xor(b);
		// The two L-shaped pieces left after the 5 × 5 overlap is removed (175 − 25 = 150) are two
		// separate loops.
		assertShape(xor.getPath2D(), 150, 0, 0, 15, 15, 2);
		assertFalse(xor.contains(7f, 7f));
		assertTrue(xor.contains(12f, 12f));
	}

	@Test
	public void squareAndCircle() {
		// circle centred on the square's corner: a quarter of it lies inside the square
		Area union = new Area(both(square(0, 0, 10), circle(10, 10, 5)));
		assertShape(union, 100 + CIRCLE * 3 / 4, 0, 0, 15, 15, 1);

		Area inter = new Area(square(0, 0, 10));
		inter.intersect(new Area(circle(10, 10, 5)));
		// A quarter of the circle, 25π / 4 ≈ 19.63, lying in the box from (5, 5) to (10, 10).
		assertShape(inter, CIRCLE / 4, 5, 5, 10, 10, 1);

		Area sub = new Area(square(0, 0, 10));
		sub.subtract(new Area(circle(10, 10, 5)));
		assertShape(sub, 100 - CIRCLE / 4, 0, 0, 10, 10, 1);

		Area xor = new Area(square(0, 0, 10));
		xor.exclusiveOr(new Area(circle(10, 10, 5)));
		// Square minus the quarter plus circle minus the quarter: 100 − CIRCLE/4 + 3·CIRCLE/4 =
		// 100 + CIRCLE/2.
		assertShape(xor, 100 + CIRCLE / 2, 0, 0, 15, 15, 2);
	}

	@Test
	public void holesAreKept() {
		Area holed = new Area(square(0, 0, 20));
		holed.subtract(new Area(circle(10, 10, 5)));
		// 400 − 25π ≈ 321.46; the hole is a second loop, and its opposite direction makes the
		// shoelace subtract it.
		assertShape(holed, 400 - CIRCLE, 0, 0, 20, 20, 2);

		Path2D p = new Path2D.Float();
		p.append(holed.getPathIterator(null), false);
		assertTrue(p.contains(2, 2));
		// (10, 4.5) is 5.5 from the centre, just outside the hole, while (10, 5.5) is 4.5 from it,
		// just inside.
		assertTrue(p.contains(10, 4.5));
		assertFalse(p.contains(10, 10));
		assertFalse(p.contains(10, 5.5));
		assertFalse(p.contains(25, 10));

		// the hole runs the other way round from the outline
		FirstTwo loops = new FirstTwo(p);
		// Pins the orientation: the outline loop comes first and is not CCW, and the hole after it
		// is CCW.
		assertFalse(loops.first.isCCW());
		assertTrue(loops.second.isCCW());

		// filling the hole again with a smaller disc leaves a ring-shaped hole
		Area ring = new Area(square(0, 0, 20));
		ring.subtract(new Area(circle(10, 10, 5)));
		Path2D both = new Path2D.Float();
		both.append(ring.getPathIterator(null), false);
		both.append(circle(10, 10, 2), false);
		Area filled = new Area(both);
		// 400 − 25π + 4π = 400 − 21π ≈ 334.03, with three loops: the outline, the hole and the
		// disc inside the hole.
		assertShape(filled, 400 - CIRCLE + Math.PI * 4, 0, 0, 20, 20, 3);
	}

	@Test
	public void windingRuleDecidesOverlaps() {
		Path2D p = both(square(0, 0, 10), square(5, 5, 10));
		// Both squares run the same way, so their overlap winds twice. The default rule fills it
		// (area 175, one loop), and even-odd leaves it empty (area 150, two loops).
		assertShape(new Area(p), 175, 0, 0, 15, 15, 1);
		p.setWindingRule(Path2D.WIND_EVEN_ODD);
		assertShape(new Area(p), 150, 0, 0, 15, 15, 2);
		assertFalse(p.contains(7, 7));
		assertTrue(p.contains(3, 3));
	}

	@Test
	public void unchangedOutlineIteratesTheSame() {
		// DesignStroke.subtract tells "nothing erased" by comparing the segments of two areas
		Area once = new Area(both(square(0, 0, 10), circle(10, 10, 5)));
		Path2D outline = new Path2D.Float();
		outline.append(once.getPathIterator(null), false);
		// Building an Area from the outline of an Area must give back the identical segments.
		Area twice = new Area(outline);
		assertSameSegments(once, twice);

		// an eraser inside the bounds that misses the shape leaves it as it was
		twice.subtract(new Area(circle(2, 13, 1)));
		assertSameSegments(once, twice);
		// This circle lies wholly inside the square, so it cuts a hole of area π and adds a second
		// loop.
		twice.subtract(new Area(circle(2, 2, 1)));
		assertShape(twice, 100 + CIRCLE * 3 / 4 - Math.PI, 0, 0, 15, 15, 2);
	}

	private static void assertSameSegments(Area a, Area b) {
		PathIterator pa = a.getPathIterator(null), pb = b.getPathIterator(null);
		while(!pa.isDone()) {
			assertFalse(pb.isDone());
			float[] ca = new float[6], cb = new float[6];
			assertEquals(pa.currentSegment(ca), pb.currentSegment(cb));
			// Tolerance 0: the coordinates must be exactly equal, and both iterators must end
			// together.
			assertArrayEquals(ca, cb, 0);
			pa.next();
			pb.next();
		}
		assertTrue(pb.isDone());
	}

	private static Path2D both(Path2D a, Path2D b) {
		Path2D p = a.copy();
		// Appending with connect false keeps b as its own subpath instead of joining it to a's
		// last point.
		p.append(b.getPathIterator(null), false);
		return p;
	}

	/** The first two subpaths of a path. */
	private static class FirstTwo {
		Path2D first = new Path2D.Float(), second = new Path2D.Float();

		FirstTwo(Path2D p) {
			PathIterator pi = p.getPathIterator(null);
			float[] c = new float[6];
			int moves = 0;
			Path2D cur = null;
			while(!pi.isDone()) {
				int type = pi.currentSegment(c);
				// cur stays null until the first move. From the third move on, moves > 2 stops
				// anything more from being copied.
				if(type == PathIterator.SEG_MOVETO) cur = ++moves == 1 ? first : second;
				if(cur != null && moves <= 2) {
					if(type == PathIterator.SEG_MOVETO) cur.moveTo(c[0], c[1]);
					else if(type == PathIterator.SEG_LINETO) cur.lineTo(c[0], c[1]);
					else if(type == PathIterator.SEG_QUADTO) cur.quadTo(c[0], c[1], c[2], c[3]);
					else if(type == PathIterator.SEG_CUBICTO) cur.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					else cur.closePath();
				}
				pi.next();
			}
		}
	}
}
