package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Sketch brush 9: loose pencil lines (sketch_9.svg) bent along the stroke.
 */
public class Sketch9 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_SKETCH_9;
	}

	@Override
	public String getName() {
		return "sketch_9.svg";
	}
}
