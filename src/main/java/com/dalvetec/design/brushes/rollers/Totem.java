package com.dalvetec.design.brushes.rollers;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.warp.WarpBrush;

/**
 * Roller: a repeating totem band of blocks and notches rolled along the stroke.
 */
public class Totem extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.ROLLER_TOTEM;
	}

	@Override
	public String getName() {
		return "totem.svg";
	}
}
