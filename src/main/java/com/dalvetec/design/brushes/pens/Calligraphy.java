package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * A broad flat nib at a fixed 45 degree angle: thick and thin strokes come from the direction of travel.
 */
public class Calligraphy extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new TaperedPathStyle() {
			{
				taperMag = 4;
				calligraphy = 1f;
				calligraphyAngle = 45;
			}
		};
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_CALLIGRAPHY;
	}

	@Override
	public String getName() {
		return "calligraphy";
	}
}
