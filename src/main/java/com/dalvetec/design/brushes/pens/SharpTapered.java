package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * The default pen: the tapered style with its full profile, sharp at both ends, width following pressure.
 */
public class SharpTapered extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new TaperedPathStyle();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_TAPERED;
	}

	@Override
	public String getName() {
		return "sharp_tapered";
	}
}
