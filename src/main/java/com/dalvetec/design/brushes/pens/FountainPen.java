package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * A nib held at 45 degrees with a little calligraphic turn and short tapers.
 */
public class FountainPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new TaperedPathStyle() {
			{
				taperMag = 10;
				calligraphy = .3f;
				calligraphyAngle = 45;
			}
		};
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_FOUNTAIN;
	}

	@Override
	public String getName() {
		return "fountain";
	}
}
