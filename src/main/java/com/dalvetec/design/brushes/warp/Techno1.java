package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 1: geometric pieces (techno_1.svg) bent along the stroke.
 */
public class Techno1 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_1;
	}

	@Override
	public String getName() {
		return "techno_1.svg";
	}
}
