package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Ribbon brush bent from a wavy band.
 */
public class Brush5 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_5;
	}

	@Override
	public String getName() {
		return "brush_5.svg";
	}
}
