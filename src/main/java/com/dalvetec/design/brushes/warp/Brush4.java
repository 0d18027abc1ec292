package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Brush stroke bent from a reversed teardrop: starting thin, ending heavy.
 */
public class Brush4 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_4;
	}

	@Override
	public String getName() {
		return "brush_4.svg";
	}
}
