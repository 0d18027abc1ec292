package com.dalvetec.design.geom.marlin;

import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the centre line of a path into the filled outline of its stroke, the way a stroke of the
 * given width, cap, join, miter limit and dash pattern would paint it.
 *
 * Caps are 0 butt, 1 round, 2 square; joins are 0 miter, 1 round, 2 bevel (the values of
 * StrokePathStyle and of the SVG import). Every open piece becomes one closed contour: the left
 * offset forward, the end cap, the left offset of the reversed piece (the right side) and the
 * start cap. A closed sub-path becomes two contours, one for each side. All contours wind the same
 * way, so the result is meant to be filled with the non-zero rule (the Path2D default). Lines stay
 * lines; curves are offset by cubic curves that are split until they lie within a small error of
 * the true offset.
 */
public class MarlinRenderingEngine {

    private static final int CAP_ROUND = 1;
    private static final int CAP_SQUARE = 2;
    private static final int JOIN_MITER = 0;
    private static final int JOIN_ROUND = 1;

    private static final double EPS = 1e-9;
    private static final int MAX_DEPTH = 7;
    private static final int LENGTH_STEPS = 32;

    private static MarlinRenderingEngine instance;

    public static synchronized MarlinRenderingEngine getInstance() {
        if(instance == null) {
            instance = new MarlinRenderingEngine();
        }
        return instance;
    }

    /**
     * A line (4 values) or a cubic curve (8 values). Quadratic curves are raised to cubics.
     */
    private static class Seg {
        final double[] p;

        Seg(double... p) {
            this.p = p;
        }

        boolean isLine() {
            return p.length == 4;
        }

        double x0() { return p[0]; }
        double y0() { return p[1]; }
        double x1() { return p[p.length - 2]; }
        double y1() { return p[p.length - 1]; }

        double[] point(double t) {
            if(isLine()) {
                return new double[]{p[0] + (p[2] - p[0]) * t, p[1] + (p[3] - p[1]) * t};
            }
            double u = 1 - t;
            double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
            return new double[]{a * p[0] + b * p[2] + c * p[4] + d * p[6], a * p[1] + b * p[3] + c * p[5] + d * p[7]};
        }

        /** Unit tangent at t. Where the derivative vanishes (a control point on an end point) it looks a little inside. */
        double[] tangent(double t) {
            double dx, dy;
            if(isLine()) {
                dx = p[2] - p[0];
                dy = p[3] - p[1];
            } else {
                double[] d = derivative(t);
                dx = d[0];
                dy = d[1];
                double len = Math.hypot(dx, dy);
                double scale = Math.hypot(p[6] - p[0], p[7] - p[1]) + Math.hypot(p[2] - p[0], p[3] - p[1]) + Math.hypot(p[4] - p[6], p[5] - p[7]);
                if(len <= 1e-6 * scale) {
                    if(t <= 0) {
                        dx = p[4] - p[0]; dy = p[5] - p[1];
                        if(Math.hypot(dx, dy) <= EPS) { dx = p[6] - p[0]; dy = p[7] - p[1]; }
                    } else if(t >= 1) {
                        dx = p[6] - p[2]; dy = p[7] - p[3];
                        if(Math.hypot(dx, dy) <= EPS) { dx = p[6] - p[0]; dy = p[7] - p[1]; }
                    } else {
                        double[] d2 = derivative(t < 0.5 ? t + 1e-4 : t - 1e-4);
                        dx = d2[0];
                        dy = d2[1];
                    }
                }
            }
            double len = Math.hypot(dx, dy);
            if(len <= EPS) return new double[]{1, 0};
            return new double[]{dx / len, dy / len};
        }

        private double[] derivative(double t) {
            double u = 1 - t;
            double a = 3 * u * u, b = 6 * u * t, c = 3 * t * t;
            return new double[]{
                    a * (p[2] - p[0]) + b * (p[4] - p[2]) + c * (p[6] - p[4]),
                    a * (p[3] - p[1]) + b * (p[5] - p[3]) + c * (p[7] - p[5])};
        }

        /** The part of this segment between t0 and t1. */
        Seg sub(double t0, double t1) {
            if(isLine()) {
                double[] a = point(t0), b = point(t1);
                return new Seg(a[0], a[1], b[0], b[1]);
            }
            double[] left = splitLeft(p, t1);
            if(t1 <= EPS) return new Seg(left);
            return new Seg(splitRight(left, t0 / t1));
        }

        Seg reversed() {
            double[] r = new double[p.length];
            for(int i = 0; i < p.length; i += 2) {
                r[i] = p[p.length - 2 - i];
                r[i + 1] = p[p.length - 1 - i];
            }
            return new Seg(r);
        }

        /** Cumulative lengths at t = i / LENGTH_STEPS (a single entry pair for lines). */
        double[] lengths() {
            if(isLine()) {
                return new double[]{0, Math.hypot(p[2] - p[0], p[3] - p[1])};
            }
            double[] table = new double[LENGTH_STEPS + 1];
            double[] prev = point(0);
            for(int i = 1; i <= LENGTH_STEPS; i++) {
                double[] pt = point(i / (double) LENGTH_STEPS);
                table[i] = table[i - 1] + Math.hypot(pt[0] - prev[0], pt[1] - prev[1]);
                prev = pt;
            }
            return table;
        }

        /** Parameter at arc length s, from a table made by lengths(). */
        static double tAt(double[] table, double s) {
            int n = table.length - 1;
            if(s <= 0) return 0;
            if(s >= table[n]) return 1;
            int i = 1;
            while(i < n && table[i] < s) i++;
            double span = table[i] - table[i - 1];
            double f = span <= EPS ? 0 : (s - table[i - 1]) / span;
            return (i - 1 + f) / n;
        }
    }

    private static double[] splitLeft(double[] c, double t) {
        double x01 = c[0] + (c[2] - c[0]) * t, y01 = c[1] + (c[3] - c[1]) * t;
        double x12 = c[2] + (c[4] - c[2]) * t, y12 = c[3] + (c[5] - c[3]) * t;
        double x23 = c[4] + (c[6] - c[4]) * t, y23 = c[5] + (c[7] - c[5]) * t;
        double xa = x01 + (x12 - x01) * t, ya = y01 + (y12 - y01) * t;
        double xb = x12 + (x23 - x12) * t, yb = y12 + (y23 - y12) * t;
        double xm = xa + (xb - xa) * t, ym = ya + (yb - ya) * t;
        return new double[]{c[0], c[1], x01, y01, xa, ya, xm, ym};
    }

    private static double[] splitRight(double[] c, double t) {
        double x01 = c[0] + (c[2] - c[0]) * t, y01 = c[1] + (c[3] - c[1]) * t;
        double x12 = c[2] + (c[4] - c[2]) * t, y12 = c[3] + (c[5] - c[3]) * t;
        double x23 = c[4] + (c[6] - c[4]) * t, y23 = c[5] + (c[7] - c[5]) * t;
        double xa = x01 + (x12 - x01) * t, ya = y01 + (y12 - y01) * t;
        double xb = x12 + (x23 - x12) * t, yb = y12 + (y23 - y12) * t;
        double xm = xa + (xb - xa) * t, ym = ya + (yb - ya) * t;
        return new double[]{xm, ym, xb, yb, x23, y23, c[6], c[7]};
    }

    /**
     * One piece of centre line: its segments, whether it closes on itself, and for a piece without
     * length the point and direction where a cap-only dot goes.
     */
    private static class Piece {
        final List<Seg> segs = new ArrayList<>();
        boolean closed;
        double x, y;
        double dx = 1, dy = 0;
    }

    public Path2D createStrokedShape(Path2D src, float width, int cap, int join, float miterLimit, float[] dashes, float dashPhase) {
        Path2D.Float out = new Path2D.Float();
        double d = width / 2.0;
        if(!(d > 0)) return out;

        List<Piece> pieces = readPieces(src);
        if(dashes != null && dashes.length > 0) {
            double total = 0;
            boolean valid = true;
            for(float dash : dashes) {
                total += dash;
                valid &= dash >= 0;
            }
            // Like a stroke that refuses them, a pattern with a negative or no length draws solid.
            if(valid && total > 0) {
                List<Piece> dashed = new ArrayList<>();
                for(Piece piece : pieces) {
                    dash(piece, dashes, total, dashPhase, dashed);
                }
                pieces = dashed;
            }
        }

        Emitter e = new Emitter(out, Math.max(0.01, d * 0.005));
        for(Piece piece : pieces) {
            if(piece.segs.isEmpty()) {
                dot(e, piece, d, cap);
            } else if(piece.closed) {
                strokeClosed(e, piece.segs, d, join, miterLimit);
                List<Seg> rev = reverse(piece.segs);
                strokeClosed(e, rev, d, join, miterLimit);
            } else {
                strokeOpen(e, piece.segs, d, cap, join, miterLimit);
            }
        }
        return out;
    }

    /** Splits the source into sub-paths of lines and cubics, dropping segments without length. */
    private static List<Piece> readPieces(Path2D src) {
        List<Piece> pieces = new ArrayList<>();
        PathIterator it = src.getPathIterator(null);
        float[] c = new float[6];
        Piece cur = null;
        boolean drawn = false;
        double mx = 0, my = 0, cx = 0, cy = 0;
        while(!it.isDone()) {
            int type = it.currentSegment(c);
            switch(type) {
                case PathIterator.SEG_MOVETO:
                    if(cur != null && drawn) pieces.add(cur);
                    cur = new Piece();
                    drawn = false;
                    mx = cx = c[0];
                    my = cy = c[1];
                    cur.x = mx;
                    cur.y = my;
                    break;
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                case PathIterator.SEG_CLOSE:
                    if(cur == null) {
                        if(type == PathIterator.SEG_CLOSE) break;
                        cur = new Piece();
                        cur.x = mx = cx;
                        cur.y = my = cy;
                    }
                    drawn = true;
                    Seg seg = null;
                    if(type == PathIterator.SEG_LINETO) {
                        seg = new Seg(cx, cy, c[0], c[1]);
                        cx = c[0];
                        cy = c[1];
                    } else if(type == PathIterator.SEG_QUADTO) {
                        seg = new Seg(cx, cy,
                                cx + 2.0 / 3.0 * (c[0] - cx), cy + 2.0 / 3.0 * (c[1] - cy),
                                c[2] + 2.0 / 3.0 * (c[0] - c[2]), c[3] + 2.0 / 3.0 * (c[1] - c[3]),
                                c[2], c[3]);
                        cx = c[2];
                        cy = c[3];
                    } else if(type == PathIterator.SEG_CUBICTO) {
                        seg = new Seg(cx, cy, c[0], c[1], c[2], c[3], c[4], c[5]);
                        cx = c[4];
                        cy = c[5];
                    } else {
                        seg = new Seg(cx, cy, mx, my);
                        cx = mx;
                        cy = my;
                    }
                    if(length(seg) > EPS) {
                        cur.segs.add(seg);
                    }
                    if(type == PathIterator.SEG_CLOSE) {
                        cur.closed = !cur.segs.isEmpty();
                        pieces.add(cur);
                        cur = null;
                        drawn = false;
                    }
                    break;
            }
            it.next();
        }
        if(cur != null && drawn) pieces.add(cur);
        return pieces;
    }

    private static double length(Seg seg) {
        double[] t = seg.lengths();
        return t[t.length - 1];
    }

    private static List<Seg> reverse(List<Seg> segs) {
        List<Seg> rev = new ArrayList<>(segs.size());
        for(int i = segs.size() - 1; i >= 0; i--) {
            rev.add(segs.get(i).reversed());
        }
        return rev;
    }

    /**
     * Cuts a piece into the "on" stretches of the dash pattern. The pattern starts afresh, at the
     * phase, on every sub-path. On a closed sub-path whose first and last stretch are both on, the
     * two are joined into one.
     */
    private static void dash(Piece piece, float[] dashes, double total, double phase, List<Piece> out) {
        if(piece.segs.isEmpty()) {
            out.add(piece);
            return;
        }
        double period = dashes.length % 2 == 0 ? total : total * 2;
        phase = phase % period;
        if(phase < 0) phase += period;
        int idx = 0;
        boolean on = true;
        while(phase >= dashes[idx]) {
            phase -= dashes[idx];
            idx = (idx + 1) % dashes.length;
            on = !on;
        }
        double rem = dashes[idx] - phase;

        int first = out.size();
        boolean startsOn = on;
        Piece current = on ? new Piece() : null;
        if(current != null) {
            current.x = piece.segs.get(0).x0();
            current.y = piece.segs.get(0).y0();
        }
        for(Seg seg : piece.segs) {
            double[] table = seg.lengths();
            double len = table[table.length - 1];
            double pos = 0;
            while(len - pos > rem) {
                double end = pos + rem;
                double t0 = Seg.tAt(table, pos), t1 = Seg.tAt(table, end);
                if(on) {
                    if(end > pos) current.segs.add(seg.sub(t0, t1));
                    double[] tan = seg.tangent(t1);
                    current.dx = tan[0];
                    current.dy = tan[1];
                    out.add(current);
                    current = null;
                } else {
                    current = new Piece();
                    double[] pt = seg.point(t1);
                    current.x = pt[0];
                    current.y = pt[1];
                    double[] tan = seg.tangent(t1);
                    current.dx = tan[0];
                    current.dy = tan[1];
                }
                pos = end;
                idx = (idx + 1) % dashes.length;
                on = !on;
                rem = dashes[idx];
            }
            if(on && len > pos) {
                current.segs.add(seg.sub(Seg.tAt(table, pos), 1));
            }
            rem -= len - pos;
        }
        if(on) {
            if(piece.closed && startsOn && out.size() > first) {
                // The stretch running over the start joins the first one.
                Piece head = out.get(first);
                current.segs.addAll(head.segs);
                out.set(first, current);
            } else if(piece.closed && startsOn) {
                // The pattern never turned off: the sub-path stays whole and closed.
                current.closed = true;
                out.add(current);
            } else {
                out.add(current);
            }
        }
    }

    /** The outline of an open piece: one closed contour around both sides and both caps. */
    private static void strokeOpen(Emitter e, List<Seg> segs, double d, int cap, int join, double miterLimit) {
        Seg first = segs.get(0);
        double[] t0 = first.tangent(0);
        e.moveTo(first.x0() - t0[1] * d, first.y0() + t0[0] * d);
        side(e, segs, d, join, miterLimit);
        Seg last = segs.get(segs.size() - 1);
        double[] t1 = last.tangent(1);
        cap(e, last.x1(), last.y1(), t1[0], t1[1], d, cap);
        List<Seg> rev = reverse(segs);
        side(e, rev, d, join, miterLimit);
        cap(e, first.x0(), first.y0(), -t0[0], -t0[1], d, cap);
        e.close();
    }

    /** One side of a closed piece, as a closed contour with a join where the ends meet. */
    private static void strokeClosed(Emitter e, List<Seg> segs, double d, int join, double miterLimit) {
        Seg first = segs.get(0);
        double[] t0 = first.tangent(0);
        e.moveTo(first.x0() - t0[1] * d, first.y0() + t0[0] * d);
        side(e, segs, d, join, miterLimit);
        Seg last = segs.get(segs.size() - 1);
        double[] t1 = last.tangent(1);
        join(e, first.x0(), first.y0(), t1, t0, d, join, miterLimit);
        e.close();
    }

    /** The left offset of the segments, with joins between them; starts at the current point. */
    private static void side(Emitter e, List<Seg> segs, double d, int join, double miterLimit) {
        for(int i = 0; i < segs.size(); i++) {
            Seg seg = segs.get(i);
            if(i > 0) {
                join(e, seg.x0(), seg.y0(), segs.get(i - 1).tangent(1), seg.tangent(0), d, join, miterLimit);
            }
            if(seg.isLine()) {
                double[] t = seg.tangent(0);
                e.lineTo(seg.x1() - t[1] * d, seg.y1() + t[0] * d);
            } else {
                offsetCubic(e, seg, d, 0);
            }
        }
    }

    /**
     * Joins the offset ending at px,py + d·normal(tin) to the one starting at px,py + d·normal(tout).
     * On the inner side of the turn it passes through the centre point so the fill stays whole.
     */
    private static void join(Emitter e, double px, double py, double[] tin, double[] tout, double d, int join, double miterLimit) {
        double cross = tin[0] * tout[1] - tin[1] * tout[0];
        double dot = tin[0] * tout[0] + tin[1] * tout[1];
        double bx = px - tout[1] * d, by = py + tout[0] * d;
        if(Math.abs(cross) < 1e-9 && dot > 0) {
            e.lineTo(bx, by);
            return;
        }
        if(cross > 0) {
            // Turning towards this side: the inner side.
            e.lineTo(px, py);
            e.lineTo(bx, by);
            return;
        }
        if(join == JOIN_ROUND) {
            arc(e, px, py, d, -tin[1], tin[0], angle(tin, tout));
        } else if(join == JOIN_MITER && dot > -1 + 1e-12 && 1 / Math.sqrt((1 + dot) / 2) <= miterLimit) {
            double nx = -tin[1] - tout[1], ny = tin[0] + tout[0];
            e.lineTo(px + nx * d / (1 + dot), py + ny * d / (1 + dot));
            e.lineTo(bx, by);
        } else {
            e.lineTo(bx, by);
        }
    }

    /** Signed turn from direction a to direction b; a full reversal counts as a turn to the right. */
    private static double angle(double[] a, double[] b) {
        double cross = a[0] * b[1] - a[1] * b[0];
        double dot = a[0] * b[0] + a[1] * b[1];
        if(Math.abs(cross) < 1e-12 && dot < 0) return -Math.PI;
        return Math.atan2(cross, dot);
    }

    /** Cap at the end x,y of direction tx,ty, from the left offset over to the right one. */
    private static void cap(Emitter e, double x, double y, double tx, double ty, double d, int cap) {
        double nx = -ty * d, ny = tx * d;
        if(cap == CAP_ROUND) {
            arc(e, x, y, d, -ty, tx, -Math.PI);
        } else if(cap == CAP_SQUARE) {
            e.lineTo(x + nx + tx * d, y + ny + ty * d);
            e.lineTo(x - nx + tx * d, y - ny + ty * d);
            e.lineTo(x - nx, y - ny);
        } else {
            e.lineTo(x - nx, y - ny);
        }
    }

    /** A piece without length: a round or square cap on both sides, nothing for butt caps. */
    private static void dot(Emitter e, Piece piece, double d, int cap) {
        double tx = piece.dx, ty = piece.dy;
        if(cap == CAP_ROUND) {
            e.moveTo(piece.x - ty * d, piece.y + tx * d);
            arc(e, piece.x, piece.y, d, -ty, tx, -2 * Math.PI);
            e.close();
        } else if(cap == CAP_SQUARE) {
            e.moveTo(piece.x - ty * d - tx * d, piece.y + tx * d - ty * d);
            cap(e, piece.x, piece.y, tx, ty, d, cap);
            e.lineTo(piece.x + ty * d - tx * d, piece.y - tx * d - ty * d);
            e.close();
        }
    }

    /** Circular arc around cx,cy of radius r starting at direction ux,uy and sweeping the given angle. */
    private static void arc(Emitter e, double cx, double cy, double r, double ux, double uy, double sweep) {
        int n = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9);
        if(n < 1) n = 1;
        double step = sweep / n;
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double a = Math.atan2(uy, ux);
        for(int i = 0; i < n; i++) {
            double b = a + step;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            e.curveTo(cx + r * (ca - k * sa), cy + r * (sa + k * ca),
                    cx + r * (cb + k * sb), cy + r * (sb - k * cb),
                    cx + r * cb, cy + r * sb);
            a = b;
        }
    }

    /**
     * Offsets a cubic by d to its left with cubics. Each fit keeps the end tangents and matches the
     * true offset at the middle; it is split while it turns too much or misses the true offset at
     * a quarter or three quarters by more than the tolerance.
     */
    private static void offsetCubic(Emitter e, Seg seg, double d, int depth) {
        double[] p = seg.p;
        double[] t0 = seg.tangent(0), t1 = seg.tangent(1);
        boolean canSplit = depth < MAX_DEPTH;
        if(canSplit && t0[0] * t1[0] + t0[1] * t1[1] < 0.7) {
            split(e, seg, d, depth);
            return;
        }
        double ax = p[0] - t0[1] * d, ay = p[1] + t0[0] * d;
        double dx = p[6] - t1[1] * d, dy = p[7] + t1[0] * d;
        double[] m = offsetPoint(seg, 0.5, d);
        double rx = (8 * m[0] - 4 * ax - 4 * dx) / 3, ry = (8 * m[1] - 4 * ay - 4 * dy) / 3;
        // a·t0 - b·t1 = r
        double det = -t0[0] * t1[1] + t1[0] * t0[1];
        double a, b;
        double chord = Math.hypot(p[6] - p[0], p[7] - p[1]);
        if(Math.abs(det) > 1e-3) {
            a = (-rx * t1[1] + t1[0] * ry) / det;
            b = (t0[0] * ry - t0[1] * rx) / det;
        } else {
            double s = chord > EPS ? Math.hypot(dx - ax, dy - ay) / chord : 1;
            a = Math.hypot(p[2] - p[0], p[3] - p[1]) * s;
            b = Math.hypot(p[6] - p[4], p[7] - p[5]) * s;
        }
        double limit = 3 * (Math.hypot(dx - ax, dy - ay) + chord + Math.abs(d));
        if(canSplit && (a < 0 || b < 0 || a > limit || b > limit)) {
            split(e, seg, d, depth);
            return;
        }
        a = Math.max(0, Math.min(a, limit));
        b = Math.max(0, Math.min(b, limit));
        Seg fit = new Seg(ax, ay, ax + a * t0[0], ay + a * t0[1], dx - b * t1[0], dy - b * t1[1], dx, dy);
        if(canSplit) {
            for(double t : new double[]{0.25, 0.75}) {
                double[] want = offsetPoint(seg, t, d);
                double[] got = fit.point(t);
                if(Math.hypot(want[0] - got[0], want[1] - got[1]) > e.tolerance) {
                    split(e, seg, d, depth);
                    return;
                }
            }
        }
        e.lineTo(ax, ay);
        e.curveTo(fit.p[2], fit.p[3], fit.p[4], fit.p[5], dx, dy);
    }

    private static void split(Emitter e, Seg seg, double d, int depth) {
        offsetCubic(e, new Seg(splitLeft(seg.p, 0.5)), d, depth + 1);
        offsetCubic(e, new Seg(splitRight(seg.p, 0.5)), d, depth + 1);
    }

    private static double[] offsetPoint(Seg seg, double t, double d) {
        double[] pt = seg.point(t);
        double[] tan = seg.tangent(t);
        return new double[]{pt[0] - tan[1] * d, pt[1] + tan[0] * d};
    }

    /** Writes into the result, leaving out lines that do not move. */
    private static class Emitter {
        final Path2D.Float out;
        final double tolerance;
        double x, y;

        Emitter(Path2D.Float out, double tolerance) {
            this.out = out;
            this.tolerance = tolerance;
        }

        void moveTo(double x, double y) {
            out.moveTo((float) x, (float) y);
            this.x = x;
            this.y = y;
        }

        void lineTo(double x, double y) {
            if(Math.abs(x - this.x) < 1e-6 && Math.abs(y - this.y) < 1e-6) return;
            out.lineTo((float) x, (float) y);
            this.x = x;
            this.y = y;
        }

        void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
            out.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
            this.x = x3;
            this.y = y3;
        }

        void close() {
            out.closePath();
        }
    }
}
