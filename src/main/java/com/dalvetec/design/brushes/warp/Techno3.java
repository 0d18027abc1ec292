package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Techno brush 3: geometric pieces (techno_3.svg) bent along the stroke.
 */
public class Techno3 extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.WARP_TECHNO_3;
	}

	@Override
	public String getName() {
		return "techno_3.svg";
	}
}
