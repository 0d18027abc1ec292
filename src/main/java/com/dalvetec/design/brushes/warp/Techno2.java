package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 2: geometric pieces (techno_2.svg) bent along the stroke.
 */
public class Techno2 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_2;
	}

	@Override
	public String getName() {
		return "techno_2.svg";
	}
}
