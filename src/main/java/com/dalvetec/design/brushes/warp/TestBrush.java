package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * A warp brush for any shape file in the assets, picked by name (BrushTypes.brushName).
 */
public class TestBrush extends WarpBrush {

	private final String name;

	public TestBrush(String name) {
		super();
		this.name = name;
		pathStyle = getPathStyle();
		reset();
	}

	@Override
	public int getBrushId() {
		return BrushTypes.TEST_BRUSH;
	}

	@Override
	public String getName() {
		return name;
	}
}
