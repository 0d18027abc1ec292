package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Brush stroke bent from a teardrop: heavy at the start, trailing off to a point.
 */
public class Brush3 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_3;
	}

	@Override
	public String getName() {
		return "brush_3.svg";
	}
}
