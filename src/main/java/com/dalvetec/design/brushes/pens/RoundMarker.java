/*
 * Defines the round marker: a plain StrokePathStyle with the default width profile, drawn at
 * double the requested size.
 */
package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * A broad marker: an even line twice the brush width with round ends.
 */
public class RoundMarker extends DesignBrush {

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
		// A brush size of 5 gives a 10-unit line. HairlinePen scales the other way, dividing the
		// size by ten.
		return size * 2f;
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_ROUND;
	}

	@Override
	public String getName() {
		// Must equal the name in InkFolder so that BrushFolder.indexOf matches this brush.
		return "round_marker";
	}
}
