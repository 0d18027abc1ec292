package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Brush stroke bent from a leaf shape, thin at both ends and full in the middle.
 */
public class Brush1 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_1;
	}

	@Override
	public String getName() {
		return "brush_1.svg";
	}
}
