package com.dalvetec.design.geom;

/**
 * Affine map x' = m00 x + m01 y + m02, y' = m10 x + m11 y + m12. A new one is the identity.
 */
public class AffineTransform {

	private double m00 = 1, m01, m02, m10, m11 = 1, m12;

	public AffineTransform() {
	}

	/**
	 * Concatenates a translation, so it applies before the transform already held.
	 */
	public void translate(double tx, double ty) {
		m02 += m00 * tx + m01 * ty;
		m12 += m10 * tx + m11 * ty;
	}

	void transform(float[] pts, int offset, int count) {
		for(int i = offset; i < offset + count * 2; i += 2) {
			double x = pts[i], y = pts[i + 1];
			pts[i] = (float) (m00 * x + m01 * y + m02);
			pts[i + 1] = (float) (m10 * x + m11 * y + m12);
		}
	}
}
