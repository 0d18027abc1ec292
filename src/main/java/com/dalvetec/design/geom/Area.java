package com.dalvetec.design.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled region bounded by closed loops of lines, quadratics and cubics. Building one from a
 * path resolves the path's overlaps under its winding rule (so a path holding two overlapping
 * shapes gives their union); subtract, intersect and exclusiveOr change it in place. Outer
 * loops run clockwise on screen, holes counter-clockwise.
 */
public class Area implements Shape {

	private List<List<double[]>> loops;

	public Area(Path2D path) {
		loops = AreaOp.compute(path.getClosedSegments(), path.windingRule == Path2D.WIND_EVEN_ODD,
				new ArrayList<double[]>(), false, AreaOp.NORMALIZE);
	}

	private List<double[]> segments() {
		List<double[]> segs = new ArrayList<>();
		for(List<double[]> loop : loops) segs.addAll(loop);
		return segs;
	}

	private void apply(Area other, int op) {
		loops = AreaOp.compute(segments(), false, other.segments(), false, op);
	}

	public void subtract(Area other) {
		apply(other, AreaOp.SUBTRACT);
	}

	public void intersect(Area other) {
		apply(other, AreaOp.INTERSECT);
	}

	public void exclusiveOr(Area other) {
		apply(other, AreaOp.XOR);
	}

	/**
	 * Each loop as a move to its start, its segments and a close.
	 */
	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		Path2D.Float p = new Path2D.Float();
		for(List<double[]> loop : loops) {
			double[] first = loop.get(0);
			p.moveTo(first[0], first[1]);
			for(double[] s : loop) {
				switch(s.length) {
				case 4:
					p.lineTo(s[2], s[3]);
					break;
				case 6:
					p.quadTo(s[2], s[3], s[4], s[5]);
					break;
				default:
					p.curveTo(s[2], s[3], s[4], s[5], s[6], s[7]);
					break;
				}
			}
			p.closePath();
		}
		return p.getPathIterator(at);
	}
}
