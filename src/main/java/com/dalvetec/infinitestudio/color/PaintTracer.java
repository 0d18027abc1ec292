package com.dalvetec.infinitestudio.color;

import android.graphics.Paint;

/**
 * The paint that goes with a geometry.PathTracer when a traced outline is drawn on screen, such
 * as the lasso cursor. It is an ordinary Paint; only its flags are given at construction.
 */
public class PaintTracer extends Paint {

	public PaintTracer(int flags) {
		super(flags);
	}

}
