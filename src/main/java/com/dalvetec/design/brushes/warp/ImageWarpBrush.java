package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.brushes.BrushTypes;

/**
 * Test brush that bends a plain strip along the stroke, for bending fills such as images.
 */
public class ImageWarpBrush extends WarpBrush {

	@Override
	public int getBrushId() {
		return BrushTypes.TEST_IMAGE_WARP;
	}

	@Override
	public String getName() {
		return "image_warp.svg";
	}
}
