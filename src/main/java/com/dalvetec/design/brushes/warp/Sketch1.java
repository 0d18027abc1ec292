package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 1: loose pencil lines (sketch_1.svg) bent along the stroke.
 */
public class Sketch1 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_1;
	}

	@Override
	public String getName() {
		return "sketch_1.svg";
	}
}
