package com.dalvetec.design.brushes.pens;

import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.presets.WritingPenStyle;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;

/**
 * The handwriting pen: the writing pen preset with short tapers that keep some width at the ends.
 */
public class WritingPen extends DesignBrush {

	@Override
	public PathStyle getPathStyle() {
		return new WritingPenStyle();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.PEN_WRITING;
	}

	@Override
	public String getName() {
		return "writing";
	}
}
