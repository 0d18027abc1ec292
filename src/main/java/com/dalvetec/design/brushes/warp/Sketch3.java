package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 3: loose pencil lines (sketch_3.svg) bent along the stroke.
 */
public class Sketch3 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_3;
	}

	@Override
	public String getName() {
		return "sketch_3.svg";
	}
}
