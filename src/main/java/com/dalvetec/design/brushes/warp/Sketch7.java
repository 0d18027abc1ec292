package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 7: loose pencil lines (sketch_7.svg) bent along the stroke.
 */
public class Sketch7 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_7;
	}

	@Override
	public String getName() {
		return "sketch_7.svg";
	}
}
