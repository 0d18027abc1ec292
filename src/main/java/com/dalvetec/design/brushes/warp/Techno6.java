package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 6: geometric pieces (techno_6.svg) bent along the stroke.
 */
public class Techno6 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_6;
	}

	@Override
	public String getName() {
		return "techno_6.svg";
	}
}
