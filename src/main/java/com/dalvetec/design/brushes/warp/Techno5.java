package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 5: geometric pieces (techno_5.svg) bent along the stroke.
 */
public class Techno5 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_5;
	}

	@Override
	public String getName() {
		return "techno_5.svg";
	}
}
