package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Bristle brush: three thin strands bent along the stroke.
 */
public class Brush6 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_6;
	}

	@Override
	public String getName() {
		return "brush_6.svg";
	}
}
