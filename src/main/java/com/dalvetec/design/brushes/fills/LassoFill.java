/*
 * Defines the lasso fill, which uses FillPathStyle so the stroke's path is filled instead of
 * outlined, with the default width profile.
 */
package com.dalvetec.design.brushes.fills;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;

/**
 * Fills the area the stroke goes round, as a lasso.
 */
public class LassoFill extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new FillPathStyle();
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.LASSO_FILL;
	}

	@Override
	public String getName() {
		// Must equal the name in InkFolder so that BrushFolder.indexOf can match this brush.
		return "lasso";
	}
}
