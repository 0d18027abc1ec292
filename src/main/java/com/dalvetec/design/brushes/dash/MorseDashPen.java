/*
 * Defines the Morse pen: a stroke with cap 1, a four-value dash pattern and the default width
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
 * Dash and dot in turn, round-capped, like Morse code.
 * Dash lengths are in brush widths.
 */
public class MorseDashPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new StrokePathStyle() {
			{
				cap = 1;
				// Dash 3, gap 1.5, piece 0.1, gap 1.5 makes one repeat 6.1 widths long, and the
				// 0.1 piece shows as a dot through its round caps.
				dashes = new float[] { 3, 1.5f, 0.1f, 1.5f };
			}
		};
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.DASH_MORSE;
	}

	@Override
	public String getName() {
		// Must equal the name in DashFolder so that BrushFolder.indexOf matches this brush.
		return "morse";
	}
}
