package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import com.dalvetec.design.geom.APath;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An android Path that also records its move, line, quad, cubic and close segments, so they can
 * be replayed into an APath or written as SVG path data.
 */
public class PathTracer extends Path {

	private final List<PathObject> pathObjects = new ArrayList<>();

	/**
	 * One recorded segment: its type (PathObject.MOVE ... CLOSE) and its points.
	 */
	public static class PathObject {

		static final int MOVE = 0;
		static final int LINE = 1;
		static final int QUAD = 2;
		static final int CUBIC = 3;
		static final int CLOSE = 4;

		final int type;
		final float[] coords;

		PathObject(int type, float... coords) {
			this.type = type;
			this.coords = coords;
		}

		public void addToPath(APath path) {
			float[] c = coords;
			switch(type) {
			case MOVE:
				path.moveTo(c[0], c[1]);
				break;
			case LINE:
				path.lineTo(c[0], c[1]);
				break;
			case QUAD:
				path.quadTo(c[0], c[1], c[2], c[3]);
				break;
			case CUBIC:
				path.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5]);
				break;
			case CLOSE:
				path.close();
				break;
			}
		}
	}

	public PathTracer() {
		super();
	}

	public List<PathObject> getPathObjects() {
		return pathObjects;
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		pathObjects.add(new PathObject(PathObject.MOVE, x, y));
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		pathObjects.add(new PathObject(PathObject.LINE, x, y));
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(x1, y1, x2, y2);
		pathObjects.add(new PathObject(PathObject.QUAD, x1, y1, x2, y2));
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		super.cubicTo(x1, y1, x2, y2, x3, y3);
		pathObjects.add(new PathObject(PathObject.CUBIC, x1, y1, x2, y2, x3, y3));
	}

	@Override
	public void close() {
		super.close();
		pathObjects.add(new PathObject(PathObject.CLOSE));
	}

	@Override
	public void reset() {
		super.reset();
		pathObjects.clear();
	}

	@Override
	public void rewind() {
		super.rewind();
		pathObjects.clear();
	}

	/**
	 * Copies src; its segments are known only when it is a PathTracer too.
	 */
	@Override
	public void set(Path src) {
		super.set(src);
		if(src == this) return;
		pathObjects.clear();
		if(src instanceof PathTracer) {
			for(PathObject o : ((PathTracer) src).pathObjects) {
				pathObjects.add(new PathObject(o.type, o.coords.clone()));
			}
		}
	}

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		for(PathObject o : pathObjects) {
			if(o.coords.length > 0) matrix.mapPoints(o.coords);
		}
	}

	/**
	 * Writes the segments as one SVG path element, for example
	 * {@code <path d="M0 0 L10 0 Q10 10 0 10 Z"/>}. A matrix, when given, maps the points first.
	 */
	public void toSVG(Matrix matrix, BufferedWriter writer) throws IOException {
		StringBuilder d = new StringBuilder();
		for(PathObject o : pathObjects) {
			float[] c = o.coords.clone();
			if(matrix != null && c.length > 0) matrix.mapPoints(c);
			if(d.length() > 0) d.append(' ');
			d.append("MLQCZ".charAt(o.type));
			for(int i = 0; i < c.length; i++) {
				if(i > 0) d.append(' ');
				d.append(format(c[i]));
			}
		}
		writer.write("<path d=\"" + d + "\"/>\n");
	}

	private static String format(float v) {
		if(v == (long) v) return Long.toString((long) v);
		return Float.toString(v);
	}
}
