package com.dalvetec.design.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The boolean engine behind Area. The edges of both operands are split into pieces running one
 * way in x and y, cut wherever two of them meet, and every piece is kept when the result is
 * filled on exactly one side of it (told by the winding numbers of the operands on either side
 * of its middle, counted along a ray through it), turned so the filled side lies on its right;
 * the kept pieces are then linked end to end into closed loops. Outer loops thus run clockwise
 * on screen and holes counter-clockwise; lines, quadratics and cubics keep their kind.
 */
final class AreaOp {

	/** Result is the single operand under its own winding rule (self overlaps resolved). */
	static final int NORMALIZE = 0;
	static final int INTERSECT = 1;
	static final int SUBTRACT = 2;
	static final int XOR = 3;

	private static final class Seg {
		final double[] p;
		final int owner;
		final double[] box;
		final List<double[]> cuts = new ArrayList<>();

		Seg(double[] p, int owner) {
			this.p = p;
			this.owner = owner;
			this.box = Curve.bounds(p);
		}
	}

	private static final class Piece {
		double[] p;
		Seg seg;
		int v0, v1;
		boolean used;
	}

	/** Segments sorted into equal bands of one coordinate (0 = x, 1 = y) by the span they cover. */
	private static final class Bands {
		final double min, step;
		final List<List<Seg>> bands = new ArrayList<>();

		Bands(List<Seg> segs, int o) {
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			for(Seg s : segs) {
				lo = Math.min(lo, s.box[o]);
				hi = Math.max(hi, s.box[2 + o]);
			}
			int n = Math.max(1, Math.min(4096, segs.size() / 2));
			min = lo;
			step = hi > lo ? (hi - lo) / n : 1;
			for(int i = 0; i < n; i++) bands.add(new ArrayList<Seg>());
			for(Seg s : segs) {
				int a = band(s.box[o]), b = band(s.box[2 + o]);
				for(int i = a; i <= b; i++) bands.get(i).add(s);
			}
		}

		private int band(double c) {
			int i = (int) ((c - min) / step);
			return Math.max(0, Math.min(bands.size() - 1, i));
		}

		List<Seg> at(double c) {
			if(bands.isEmpty()) return new ArrayList<>();
			return bands.get(band(c));
		}
	}

	private AreaOp() {
	}

	/**
	 * Segments are point arrays in travel order (line 4, quad 6, cubic 8 values) forming closed
	 * outlines. Returns the result's loops, each a list of segments end to end.
	 */
	static List<List<double[]>> compute(List<double[]> a, boolean evenOddA, List<double[]> b, boolean evenOddB, int op) {
		List<Seg> segs = new ArrayList<>();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for(int owner = 0; owner < 2; owner++) {
			for(double[] whole : owner == 0 ? a : b) {
				// pieces monotone in x and y cannot cross themselves
				for(double[] p : Curve.xyMonotone(whole)) {
					if(isPoint(p)) continue;
					Seg s = new Seg(p, owner);
					segs.add(s);
					minX = Math.min(minX, s.box[0]);
					minY = Math.min(minY, s.box[1]);
					maxX = Math.max(maxX, s.box[2]);
					maxY = Math.max(maxY, s.box[3]);
				}
			}
		}
		List<List<double[]>> loops = new ArrayList<>();
		if(segs.isEmpty()) return loops;
		double scale = Math.max(Math.max(maxX - minX, maxY - minY), 1e-6);
		scale = Math.max(scale, 1e-3 * Math.max(Math.max(Math.abs(minX), Math.abs(maxX)), Math.max(Math.abs(minY), Math.abs(maxY))));
		double tol = scale * 1e-7;

		cutAll(segs, op == NORMALIZE, tol);
		List<Piece> pieces = makePieces(segs, tol);
		List<Seg> segA = new ArrayList<>(), segB = new ArrayList<>();
		for(Seg s : segs) (s.owner == 0 ? segA : segB).add(s);
		// [operand][axis]: the segments grouped in bands across the ray, so a ray meets few
		Bands[][] bands = {{new Bands(segA, 1), new Bands(segA, 0)}, {new Bands(segB, 1), new Bands(segB, 0)}};
		List<Piece> kept = new ArrayList<>();
		double[] mid = new double[2], d = new double[2];
		for(Piece pc : pieces) {
			double[] p = pc.p;
			int n = p.length;
			Curve.eval(p, 0.5, mid);
			Curve.deriv(p, 0.5, d);
			if(d[0] == 0 && d[1] == 0) {
				d[0] = p[n - 2] - p[0];
				d[1] = p[n - 1] - p[1];
				if(d[0] == 0 && d[1] == 0) continue;
			}
			// Windings on both sides of the piece's middle, from a ray across the piece: along x
			// for a steep piece, along y for a flat one.
			int axis = Math.abs(d[1]) >= Math.abs(d[0]) ? 0 : 1;
			Seg own = pc.seg;
			int[] wa = windings(bands[0][axis].at(mid[1 - axis]), mid, axis, 2 * tol, own.owner == 0 ? own : null);
			int[] wb = windings(bands[1][axis].at(mid[1 - axis]), mid, axis, 2 * tol, own.owner == 1 ? own : null);
			boolean inPlus = inside(op, wa[0], evenOddA, wb[0], evenOddB);
			boolean inMinus = inside(op, wa[1], evenOddA, wb[1], evenOddB);
			if(inPlus == inMinus) continue;
			// the right-hand side of travel on a y-down screen is the plus side when the piece
			// runs up the screen (steep) or rightwards (flat)
			boolean rightIsPlus = axis == 0 ? d[1] < 0 : d[0] > 0;
			boolean inR = rightIsPlus ? inPlus : inMinus;
			if(!inR) pc.p = Curve.reverse(p);
			kept.add(pc);
		}
		return link(kept, tol, scale);
	}

	private static boolean isPoint(double[] p) {
		for(int i = 2; i < p.length; i += 2) {
			if(p[i] != p[0] || p[i + 1] != p[1]) return false;
		}
		return true;
	}

	private static boolean inside(int op, int wa, boolean eoA, int wb, boolean eoB) {
		boolean a = eoA ? (wa & 1) != 0 : wa != 0;
		boolean b = eoB ? (wb & 1) != 0 : wb != 0;
		switch(op) {
		case INTERSECT:
			return a && b;
		case SUBTRACT:
			return a && !b;
		case XOR:
			return a != b;
		default:
			return a;
		}
	}

	/**
	 * Winding numbers of one operand just past m and just before it along the given axis (0 = x,
	 * 1 = y), counted by a ray from m running up that axis. Segments through m (the piece's own
	 * and any lying on it) are crossed only from the point before m, so no offset point is
	 * needed and thin slivers are judged right. The piece's own segment always passes m.
	 */
	private static int[] windings(List<Seg> segs, double[] m, int axis, double tolT, Seg own) {
		int o = 1 - axis;
		double mr = m[axis], mc = m[o];
		int plus = 0, through = 0;
		double[] pt = new double[2];
		for(Seg s : segs) {
			double[] p = s.p;
			int n = p.length;
			double c0 = p[o], c1 = p[n - 2 + o];
			if(c0 == c1 || s == own) continue;
			double lo = Math.min(c0, c1), hi = Math.max(c0, c1);
			if(mc < lo || mc > hi) continue;
			if(s.box[2 + axis] < mr - tolT) continue;
			int dir = c1 > c0 ? 1 : -1;
			double r;
			if(s.box[axis] > mr + tolT) {
				r = Double.MAX_VALUE;
			} else {
				Curve.eval(p, Curve.solve(p, o, mc), pt);
				r = pt[axis];
			}
			if(Math.abs(r - mr) <= tolT) through += dir;
			else if(r > mr && mc >= lo && mc < hi) plus += dir;
		}
		if(own != null) {
			double c0 = own.p[o], c1 = own.p[own.p.length - 2 + o];
			if(c0 != c1) through += c1 > c0 ? 1 : -1;
		}
		return new int[]{plus, plus + through};
	}

	/** Records on both segments every point where two segments meet. */
	private static void cutAll(List<Seg> segs, boolean self, double tol) {
		List<Seg> order = new ArrayList<>(segs);
		Collections.sort(order, (s, t) -> Double.compare(s.box[0], t.box[0]));
		double flat = 10 * tol;
		for(int i = 0; i < order.size(); i++) {
			Seg s = order.get(i);
			for(int j = i + 1; j < order.size(); j++) {
				Seg t = order.get(j);
				if(t.box[0] > s.box[2] + tol) break;
				if(t.box[1] > s.box[3] + tol || s.box[1] > t.box[3] + tol) continue;
				if(s.owner == t.owner && !self) continue;
				if(same(s.p, t.p)) continue;
				if(touchOnly(s, t, tol)) continue;
				for(double[] h : Curve.intersect(s.p, t.p, flat, tol)) {
					double ts = h[0], tt = h[1], x = h[2], y = h[3];
					int ns = s.p.length, nt = t.p.length;
					// hits at an end point take that point exactly
					if(Math.hypot(x - s.p[0], y - s.p[1]) <= tol) {
						ts = 0;
						x = s.p[0];
						y = s.p[1];
					} else if(Math.hypot(x - s.p[ns - 2], y - s.p[ns - 1]) <= tol) {
						ts = 1;
						x = s.p[ns - 2];
						y = s.p[ns - 1];
					} else if(Math.hypot(x - t.p[0], y - t.p[1]) <= tol) {
						x = t.p[0];
						y = t.p[1];
					} else if(Math.hypot(x - t.p[nt - 2], y - t.p[nt - 1]) <= tol) {
						x = t.p[nt - 2];
						y = t.p[nt - 1];
					}
					if(Math.hypot(x - t.p[0], y - t.p[1]) <= tol) tt = 0;
					else if(Math.hypot(x - t.p[nt - 2], y - t.p[nt - 1]) <= tol) tt = 1;
					s.cuts.add(new double[]{ts, x, y});
					t.cuts.add(new double[]{tt, x, y});
				}
			}
		}
	}

	/**
	 * Neighbours along an outline whose boxes meet only at their shared end point cannot meet
	 * anywhere else.
	 */
	private static boolean touchOnly(Seg s, Seg t, double tol) {
		double x0 = Math.max(s.box[0], t.box[0]), x1 = Math.min(s.box[2], t.box[2]);
		double y0 = Math.max(s.box[1], t.box[1]), y1 = Math.min(s.box[3], t.box[3]);
		if(x1 - x0 > tol || y1 - y0 > tol) return false;
		int ns = s.p.length, nt = t.p.length;
		for(int i = 0; i < ns; i += ns - 2) {
			for(int j = 0; j < nt; j += nt - 2) {
				if(s.p[i] == t.p[j] && s.p[i + 1] == t.p[j + 1]) return true;
			}
		}
		return false;
	}

	/** Same curve, either way round. */
	private static boolean same(double[] p, double[] q) {
		if(p.length != q.length) return false;
		boolean fwd = true, back = true;
		int n = p.length;
		for(int i = 0; i < n; i += 2) {
			if(p[i] != q[i] || p[i + 1] != q[i + 1]) fwd = false;
			if(p[i] != q[n - 2 - i] || p[i + 1] != q[n - 1 - i]) back = false;
		}
		return fwd || back;
	}

	private static List<Piece> makePieces(List<Seg> segs, double tol) {
		List<Piece> pieces = new ArrayList<>();
		for(Seg s : segs) {
			double[] p = s.p;
			int n = p.length;
			List<double[]> cuts = new ArrayList<>();
			for(double[] c : s.cuts) {
				if(c[0] > 0 && c[0] < 1) cuts.add(c);
			}
			Collections.sort(cuts, (c1, c2) -> Double.compare(c1[0], c2[0]));
			cuts.add(0, new double[]{0, p[0], p[1]});
			cuts.add(new double[]{1, p[n - 2], p[n - 1]});
			// cuts at one place are one cut
			List<double[]> distinct = new ArrayList<>();
			for(double[] c : cuts) {
				double[] last = distinct.isEmpty() ? null : distinct.get(distinct.size() - 1);
				if(last != null && (c[0] - last[0] < 1e-12 || Math.hypot(c[1] - last[1], c[2] - last[2]) <= tol)) {
					if(c[0] == 1) distinct.set(distinct.size() - 1, c);
					continue;
				}
				distinct.add(c);
			}
			for(int i = 0; i < distinct.size() - 1; i++) {
				double[] c0 = distinct.get(i), c1 = distinct.get(i + 1);
				double[] q = Curve.sub(p, c0[0], c1[0]);
				q[0] = c0[1];
				q[1] = c0[2];
				q[n - 2] = c1[1];
				q[n - 1] = c1[2];
				Piece pc = new Piece();
				pc.p = q;
				pc.seg = s;
				pieces.add(pc);
			}
		}
		return pieces;
	}

	/** Joins the kept pieces into closed loops. */
	private static List<List<double[]>> link(List<Piece> kept, double tol, double scale) {
		List<List<double[]>> loops = new ArrayList<>();
		double cell = tol * 10;
		double jump = tol * 1000;
		Map<Long, List<Integer>> grid = new HashMap<>();
		List<double[]> verts = new ArrayList<>();
		List<List<Piece>> out = new ArrayList<>();
		Map<Long, List<Piece>> byEnds = new HashMap<>();
		List<Piece> pieces = new ArrayList<>();
		for(Piece pc : kept) {
			int n = pc.p.length;
			pc.v0 = vertex(pc.p[0], pc.p[1], cell, grid, verts);
			pc.v1 = vertex(pc.p[n - 2], pc.p[n - 1], cell, grid, verts);
			while(out.size() < verts.size()) out.add(new ArrayList<Piece>());
			if(pc.v0 == pc.v1 && isShort(pc.p, cell)) continue;
			// a piece lying on another kept piece with the same ends is the same boundary
			long key = (long) pc.v0 * 1000003L + pc.v1;
			List<Piece> twins = byEnds.get(key);
			if(twins == null) byEnds.put(key, twins = new ArrayList<>());
			double[] m1 = new double[2], m2 = new double[2];
			Curve.eval(pc.p, 0.5, m1);
			boolean dup = false;
			for(Piece o : twins) {
				Curve.eval(o.p, 0.5, m2);
				if(Math.hypot(m1[0] - m2[0], m1[1] - m2[1]) <= cell * 10) {
					dup = true;
					break;
				}
			}
			if(dup) continue;
			twins.add(pc);
			pieces.add(pc);
			out.get(pc.v0).add(pc);
		}
		for(Piece first : pieces) {
			if(first.used) continue;
			List<double[]> loop = new ArrayList<>();
			Piece pc = first;
			while(true) {
				pc.used = true;
				double[] p = pc.p.clone();
				double[] v = verts.get(pc.v0);
				p[0] = v[0];
				p[1] = v[1];
				v = verts.get(pc.v1);
				p[p.length - 2] = v[0];
				p[p.length - 1] = v[1];
				loop.add(p);
				if(pc.v1 == first.v0) break;
				Piece next = null;
				double best = -10;
				double[] din = endDirection(pc.p);
				for(Piece c : out.get(pc.v1)) {
					if(c.used) continue;
					double[] dout = startDirection(c.p);
					// the sharpest turn to the right keeps loops that touch at a point apart
					double turn = Math.atan2(din[0] * dout[1] - din[1] * dout[0], din[0] * dout[0] + din[1] * dout[1]);
					if(turn > best) {
						best = turn;
						next = c;
					}
				}
				if(next == null) {
					// Rounding can leave a loop a hair short of its start or of the piece that
					// goes on; a gap below jump is bridged.
					double[] end = verts.get(pc.v1);
					double[] start = verts.get(first.v0);
					if(Math.hypot(end[0] - start[0], end[1] - start[1]) <= jump) break;
					double bestGap = jump;
					for(Piece c : pieces) {
						if(c.used) continue;
						double[] w = verts.get(c.v0);
						double gap = Math.hypot(w[0] - end[0], w[1] - end[1]);
						if(gap <= bestGap) {
							bestGap = gap;
							next = c;
						}
					}
					if(next == null) break;
				}
				pc = next;
			}
			double area = 0;
			for(double[] s : loop) area += Curve.signedArea(s);
			if(Math.abs(area) > 1e-10 * scale * scale) loops.add(loop);
		}
		return loops;
	}

	private static boolean isShort(double[] p, double cell) {
		for(int i = 2; i < p.length; i += 2) {
			if(Math.hypot(p[i] - p[0], p[i + 1] - p[1]) > cell) return false;
		}
		return true;
	}

	private static int vertex(double x, double y, double cell, Map<Long, List<Integer>> grid, List<double[]> verts) {
		long gx = (long) Math.floor(x / cell), gy = (long) Math.floor(y / cell);
		for(long i = gx - 1; i <= gx + 1; i++) {
			for(long j = gy - 1; j <= gy + 1; j++) {
				List<Integer> l = grid.get(i * 73856093L ^ j * 19349663L);
				if(l == null) continue;
				for(int k : l) {
					double[] v = verts.get(k);
					if(Math.hypot(v[0] - x, v[1] - y) <= cell) return k;
				}
			}
		}
		verts.add(new double[]{x, y});
		long key = gx * 73856093L ^ gy * 19349663L;
		List<Integer> l = grid.get(key);
		if(l == null) grid.put(key, l = new ArrayList<>());
		l.add(verts.size() - 1);
		return verts.size() - 1;
	}

	private static double[] startDirection(double[] p) {
		for(int i = 2; i < p.length; i += 2) {
			double dx = p[i] - p[0], dy = p[i + 1] - p[1];
			if(dx != 0 || dy != 0) return new double[]{dx, dy};
		}
		return new double[]{1, 0};
	}

	private static double[] endDirection(double[] p) {
		int n = p.length;
		for(int i = n - 4; i >= 0; i -= 2) {
			double dx = p[n - 2] - p[i], dy = p[n - 1] - p[i + 1];
			if(dx != 0 || dy != 0) return new double[]{dx, dy};
		}
		return new double[]{1, 0};
	}
}
