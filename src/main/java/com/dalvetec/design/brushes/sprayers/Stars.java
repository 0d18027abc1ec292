package com.dalvetec.design.brushes.sprayers;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.warp.WarpBrush;

/**
 * Sprayer: a scatter of stars of different sizes placed along the stroke.
 */
public class Stars extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.SPRAYER_STARS;
	}

	@Override
	public String getName() {
		return "stars.svg";
	}
}
