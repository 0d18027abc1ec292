package com.dalvetec.design.brushes.warp;

import com.dalvetec.design.PathManager;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.pathstyles.NoPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.pathstyles.WarpPathStyle;

/**
 * A brush that bends a shape along the stroke. The brush's name is the shape's SVG file in the
 * app's assets; shapes are drawn about ten times as long as they are high, so the bent shape is
 * about as high as the brush size.
 */
public abstract class WarpBrush extends DesignBrush {

	/**
	 * Before a name is known (TestBrush while it is being built) there is no shape to bend.
	 */
	@Override
	public PathStyle getPathStyle() {
		String name = getName();
		if(name == null)
			return new NoPathStyle();
		WarpPathStyle style = new WarpPathStyle();
		style.setPathRef(PathManager.getShapeFromAsset(name));
		return style;
	}
}
