package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 2: loose pencil lines (sketch_2.svg) bent along the stroke.
 */
public class Sketch2 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_2;
	}

	@Override
	public String getName() {
		return "sketch_2.svg";
	}
}
