package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 8: loose pencil lines (sketch_8.svg) bent along the stroke.
 */
public class Sketch8 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_8;
	}

	@Override
	public String getName() {
		return "sketch_8.svg";
	}
}
