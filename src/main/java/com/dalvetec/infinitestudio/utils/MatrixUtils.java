package com.dalvetec.infinitestudio.utils;

import android.graphics.Matrix;

public class MatrixUtils {

	/**
	 * True when the matrix has no perspective part, so it keeps parallel lines parallel.
	 */
	public static boolean isAffine(Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[Matrix.MPERSP_0] == 0 && v[Matrix.MPERSP_1] == 0 && v[Matrix.MPERSP_2] == 1;
	}

}
