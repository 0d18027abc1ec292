package com.dalvetec.design.pathstyles.presets;

import com.dalvetec.design.pathstyles.TaperedPathStyle;
import com.dalvetec.infinitestudio.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A tapered pen for handwriting: short tapers that keep some width at both ends, so quick strokes
 * are not lost. It saves as a tapered style (type 0) with its profile and loads back as one.
 */
public class WritingPenStyle extends TaperedPathStyle {

	public WritingPenStyle() {
		super();
		taperMag = 8;
		List<Point> template = new ArrayList<Point>(6);
		template.add(new Point(0, .6f));
		template.add(new Point(.0825f, .3f));
		template.add(new Point(.33f, 0));
		template.add(new Point(.66999996f, 0));
		template.add(new Point(.9175f, .3f));
		template.add(new Point(1, .6f));
		profile.setTemplate(template);
	}
}
