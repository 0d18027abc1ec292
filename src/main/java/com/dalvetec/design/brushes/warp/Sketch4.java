package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 4: loose pencil lines (sketch_4.svg) bent along the stroke.
 */
public class Sketch4 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_4;
	}

	@Override
	public String getName() {
		return "sketch_4.svg";
	}
}
