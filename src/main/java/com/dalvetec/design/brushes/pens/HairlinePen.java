package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * A fine line of even width: a tenth of the brush width, at least one unit.
 */
public class HairlinePen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle();
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public float getSize(float size) {
		return Math.max(1, size / 10f);
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_HAIRLINE;
	}

	@Override
	public String getName() {
		return "hairline";
	}
}
