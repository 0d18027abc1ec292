package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 5: loose pencil lines (sketch_5.svg) bent along the stroke.
 */
public class Sketch5 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_5;
	}

	@Override
	public String getName() {
		return "sketch_5.svg";
	}
}
