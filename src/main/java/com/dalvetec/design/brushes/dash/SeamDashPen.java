/*
 * Defines the seam pen: a stroke with cap 0, a two-value dash pattern and the default width
 * profile, listed in the dash folder.
 */
package com.dalvetec.design.brushes.dash;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;

/**
 * Stitches of a seam: even dashes with short gaps.
 * Dash lengths are in brush widths.
 */
public class SeamDashPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle() {
			{
				cap = 0;
				dashes = new float[] { 2, 1 };
			}
		};
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.DASH_SEAM;
	}

	@Override
	public String getName() {
		// Must equal the name in DashFolder so that BrushFolder.indexOf matches this brush.
		return "seam";
	}
}
