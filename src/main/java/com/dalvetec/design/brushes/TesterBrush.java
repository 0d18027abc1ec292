package com.dalvetec.design.brushes;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;

/**
 * Test brush for the tapered style without a profile: the width is interpolated in from both ends
 * over the taper distance.
 */
public class TesterBrush extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		TaperedPathStyle style = new TaperedPathStyle();
		style.debugDeleteProfile();
		return style;
	}

	@Override
	public int getBrushId() {
		return BrushTypes.TESTER;
	}

	@Override
	public String getName() {
		return "tester";
	}
}
