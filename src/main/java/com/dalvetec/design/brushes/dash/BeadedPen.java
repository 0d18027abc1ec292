package com.dalvetec.design.brushes.dash;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;

/**
 * A string of beads: very short round-capped dashes, so each becomes a dot one width across.
 * Dash lengths are in brush widths.
 */
public class BeadedPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle() {
			{
				cap = 1;
				dashes = new float[] { 0.1f, 1.9f };
			}
		};
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.DASH_BEADS;
	}

	@Override
	public String getName() {
		return "beaded";
	}
}
