/*
 * Tests how the geometry code finds where paths cross, splits curves at those crossings, and cuts
 * out the stretch between two crossings. It also checks that Path2D iteration returns the segments
 * exactly, how a path is broken into y-monotone Curve pieces, and PathTracer's SVG output and its
 * conversion to APath. The expected crossing points come from solving the cubic by hand, as T1 and
 * X1.
 */
package com.dalvetec.design.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvetec.infinitestudio.geometry.PathTracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PathIntersectionTest {

	/** x where the arch (0,0) (0,10) (10,10) (10,0), with y = 30 t (1 - t), reaches y = 5. */
	private static final double T1 = (1 - Math.sqrt(1.0 / 3)) / 2;
	/**
	 * The arch's y is 30t(1 − t); setting it to 5 gives t = (1 ± √(1/3)) / 2. T1 ≈ 0.2113 is the
	 * smaller root, and its x from 10(3t² − 2t³) is X1 ≈ 1.151. By symmetry, the other crossing is
	 * at 10 − X1 ≈ 8.849.
	 */
	private static final double X1 = 10 * (3 * T1 * T1 - 2 * T1 * T1 * T1);

	private static List<Float> xs(Vector<Intersection> found) {
		List<Float> xs = new ArrayList<>();
		for(Intersection i : found) xs.add(i.x);
		// Sorted so the checks do not depend on the order in which getIntersections2 reports the
		// crossings.
		Collections.sort(xs);
		return xs;
	}

	@Test
	public void lineCrossesCubicTwice() {
		APath arch = new APath();
		arch.moveTo(0, 0);
		arch.cubicTo(0, 10, 10, 10, 10, 0);
		APath line = new APath();
		line.moveTo(-5, 5);
		// APath lifts the flat line's end by 0.001
		line.lineTo(15, 5);

		Vector<Intersection> found = PathOperations.getIntersections2(line, arch, null, null);
		assertEquals(2, found.size());
		// The tolerance of 1e-3 absorbs the 0.001 lift that APath gives the line.
		for(Intersection i : found) assertEquals(5, i.y, 1e-3);
		List<Float> xs = xs(found);
		assertEquals(X1, xs.get(0), 1e-3);
		assertEquals(10 - X1, xs.get(1), 1e-3);
	}

	@Test
	public void twoCubicsCrossTwice() {
		APath arch = new APath();
		arch.moveTo(0, 0);
		arch.cubicTo(0, 10, 10, 10, 10, 0);
		APath bowl = new APath();
		bowl.moveTo(0, 10);
		// The bowl is the arch flipped top to bottom, y = 10 − 30t(1 − t), so both curves pass y =
		// 5 at the same x values.
		bowl.cubicTo(0, 0, 10, 0, 10, 10);

		Vector<Intersection> found = PathOperations.getIntersections2(arch, bowl, null, null);
		assertEquals(2, found.size());
		List<Float> xs = xs(found);
		assertEquals(X1, xs.get(0), 1e-3);
		assertEquals(10 - X1, xs.get(1), 1e-3);
		for(Intersection i : found) assertEquals(5, i.y, 1e-3);

		// cutting the arch where it meets the bowl gives two pieces that join there
		Intersection first = found.get(0);
		Curve[] halves = first.getSplit(first.curve1);
		double[] end = new double[6];
		// A cubic piece returns order 3 and puts its end point at indices 4 and 5.
		int order = halves[0].getSegment(end);
		assertEquals(3, order);
		assertEquals(first.x, end[4], 1e-3);
		assertEquals(first.y, end[5], 1e-3);
		// The second piece starts where the first ends, so the two halves join at the crossing.
		assertEquals(first.x, halves[1].getX0(), 1e-3);
		assertEquals(first.y, halves[1].getY0(), 1e-3);
	}

	@Test
	public void removeSegmentsCutsOutTheStretchBetweenCrossings() {
		APath bar = new APath();
		bar.moveTo(0, 5);
		bar.lineTo(15, 5);
		bar.lineTo(30, 5);
		APath gate = new APath();
		gate.moveTo(10, 0);
		gate.lineTo(10, 10);
		gate.lineTo(20, 10);
		gate.lineTo(20, 0);
		List<APath> paths = new ArrayList<>();
		paths.add(bar);
		paths.add(gate);
		// The bar crosses the gate's two legs at (10, 5) and (20, 5); the crossings are collected
		// in the shared static list.
		IntersectionManager.calculateAllIntersections(paths);
		assertEquals(2, IntersectionManager.intersections.size());

		List<Path2D> path2Ds = new ArrayList<>();
		path2Ds.add(bar.getPath2D());
		path2Ds.add(gate.getPath2D());
		// The assertions read the APaths' Path2D objects again afterwards, which shows that the
		// removal changes those objects in place.
		PathOperations.removeSegments(path2Ds, PathOperations.MIDDLE);
		// the bar keeps its two ends, the gate its two legs below the bar
		assertSegments(bar.getPath2D(), 0, 0, 5, 1, 10, 5, 0, 20, 5, 1, 30, 5);
		assertSegments(gate.getPath2D(), 0, 10, 0, 1, 10, 5, 0, 20, 5, 1, 20, 0);
	}

	/** Triples of segment type and end point, compared to 0.01. */
	private static void assertSegments(Path2D p, float... expected) {
		PathIterator pi = p.getPathIterator(null);
		float[] c = new float[6];
		int i = 0;
		while(!pi.isDone()) {
			int type = pi.currentSegment(c);
			assertEquals(expected[i], type, 0);
			// Only c[0] and c[1] are compared, which is the end point only for moves and lines. If
			// there are more segments than expected, indexing past the array throws.
			assertEquals(expected[i + 1], c[0], 0.01);
			assertEquals(expected[i + 2], c[1], 0.01);
			i += 3;
			pi.next();
		}
		assertEquals(expected.length, i);
	}

	@Test
	public void iterationGivesBackTheSegments() {
		Path2D p = new Path2D.Float();
		p.moveTo(1, 2);
		p.lineTo(3, 4);
		p.quadTo(5, 6, 7, 8);
		p.curveTo(9, 10, 11, 12, 13, 14);
		p.closePath();
		int[] types = {PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO, PathIterator.SEG_QUADTO,
				PathIterator.SEG_CUBICTO, PathIterator.SEG_CLOSE};
		float[][] coords = {{1, 2}, {3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12, 13, 14}, {}};
		PathIterator pi = p.getPathIterator(null);
		for(int i = 0; i < types.length; i++) {
			float[] c = new float[6];
			assertEquals(types[i], pi.currentSegment(c));
			float[] expected = new float[6];
			System.arraycopy(coords[i], 0, expected, 0, coords[i].length);
			// Coordinates a segment does not use must stay 0, because each buffer starts zeroed.
			assertArrayEquals(expected, c, 0);
			pi.next();
		}
		assertEquals(true, pi.isDone());

		// curves: the move, one piece per segment (all monotone in y here) and the closing line
		Vector<Curve> curves = p.getCurves();
		assertEquals(5, curves.size());
		assertEquals(0, curves.get(0).getOrder());
		assertEquals(13, curves.get(4).getX0(), 0);
		double[] c = new double[6];
		curves.get(4).getSegment(c);
		assertEquals(1, c[0], 0);
		assertEquals(Curve.DECREASING, curves.get(4).direction);

		// an arch is cut at its top into two pieces running down and then up the screen
		Path2D arch = new Path2D.Float();
		arch.moveTo(0, 0);
		arch.curveTo(0, 10, 10, 10, 10, 0);
		// The arch splits at its top, t = 0.5, where x = 10(0.75 − 0.25) = 5 and y = 30 × 0.25 =
		// 7.5. This gives a move piece followed by a rising piece and a falling piece.
		curves = arch.getCurves();
		assertEquals(3, curves.size());
		assertEquals(Curve.INCREASING, curves.get(1).direction);
		assertEquals(Curve.DECREASING, curves.get(2).direction);
		assertEquals(5, curves.get(2).getX0(), 1e-9);
		assertEquals(7.5, curves.get(2).getY0(), 1e-9);
	}

	@Test
	public void pathTracerRecordsAndWritesSvg() throws Exception {
		PathTracer tracer = new PathTracer();
		tracer.moveTo(0, 0);
		tracer.lineTo(10, 0);
		tracer.quadTo(10, 10, 0, 10.5f);
		tracer.cubicTo(-5, 8, -5, 2, 0, 1);
		tracer.close();
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		tracer.toSVG(null, writer);
		// The BufferedWriter holds its output until flushed, so the StringWriter would be empty
		// without this call.
		writer.flush();
		// Whole coordinates are written with no decimal point, while 10.5 keeps its fraction.
		assertEquals("<path d=\"M0 0 L10 0 Q10 10 0 10.5 C-5 8 -5 2 0 1 Z\"/>\n", out.toString());

		APath path = APath.fromPathTracer(tracer);
		PathIterator pi = path.getPath2D().getPathIterator(null);
		int[] types = new int[6];
		int n = 0;
		float[] c = new float[6];
		while(!pi.isDone()) {
			types[n++] = pi.currentSegment(c);
			pi.next();
		}
		// After the close, the converted path holds a further move; the 6-slot array makes any
		// seventh segment throw.
		assertArrayEquals(new int[]{0, 1, 2, 3, 4, 0}, types);
	}
}
