package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Chain brush: a row of diamonds bent along the stroke.
 */
public class Brush7 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_BRUSH_7;
	}

	@Override
	public String getName() {
		return "brush_7.svg";
	}
}
