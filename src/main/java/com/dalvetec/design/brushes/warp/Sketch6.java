package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 6: loose pencil lines (sketch_6.svg) bent along the stroke.
 */
public class Sketch6 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_6;
	}

	@Override
	public String getName() {
		return "sketch_6.svg";
	}
}
