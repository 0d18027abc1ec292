package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 4: geometric pieces (techno_4.svg) bent along the stroke.
 */
public class Techno4 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_4;
	}

	@Override
	public String getName() {
		return "techno_4.svg";
	}
}
