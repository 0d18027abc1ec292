package com.dalvetec.design.brushes.dash;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;

/**
 * Lace edge of a doily: small round dots set close together.
 * Dash lengths are in brush widths.
 */
public class DoilyDashPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle() {
			{
				cap = 1;
				dashes = new float[] { 0.1f, 1.1f };
			}
		};
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.DASH_DOILY;
	}

	@Override
	public String getName() {
		return "doily";
	}
}
