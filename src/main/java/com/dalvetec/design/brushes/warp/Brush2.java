package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Brush stroke bent from a rounded strip of even height.
 */
public class Brush2 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_2;
	}

	@Override
	public String getName() {
		return "brush_2.svg";
	}
}
