/*
 * Defines the ballpoint pen, registered as PEN_SIMPLE: a StrokePathStyle with its default settings
 * and the default width profile.
 */
package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.StrokePathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * A line of even width with round caps and joins, whatever the pressure.
 */
public class BallpointPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle();
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_SIMPLE;
	}

	@Override
	public String getName() {
		// This name differs from the type constant. InkFolder pairs "ballpoint" with PEN_SIMPLE,
		// and the two must stay equal for the selection to find this brush.
		return "ballpoint";
	}
}
