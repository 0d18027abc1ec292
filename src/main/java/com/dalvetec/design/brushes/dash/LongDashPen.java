package com.dalvetec.design.brushes.dash;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;

/**
 * Long dashes with square-cut ends: four widths of line, two of gap.
 * Dash lengths are in brush widths.
 */
public class LongDashPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle() {
			{
				cap = 0;
				dashes = new float[] { 4, 2 };
			}
		};
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.DASH_LONG_LINES;
	}

	@Override
	public String getName() {
		return "long_dash";
	}
}
