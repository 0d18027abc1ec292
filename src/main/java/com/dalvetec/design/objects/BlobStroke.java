package com.dalvetec.design.objects;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.pathstyles.FillPathStyle;
import com.dalvetec.design.pathstyles.PathStyle;
import com.dalvetec.design.profiles.DefaultWidthProfile;
import com.dalvetec.design.profiles.WidthProfile;
import com.dalvetec.design.shapes.PathConstructor;

/**
 * A filled region: the path is kept as a free path constructor and filled as it is. It saves as a
 * plain DesignStroke with a fill path style and loads back as one.
 */
public class BlobStroke extends DesignStroke {

	public BlobStroke(APath path, int color) {
		this(path, solid(color));
	}

	/**
	 * The paint style is copied, so pieces made from one object do not share it.
	 */
	public BlobStroke(APath path, PaintStyle paintStyle) {
		super();
		APath p = new APath();
		p.set(path);
		constructor = new PathConstructor(p);
		pathStyle = new FillPathStyle();
		this.paintStyle = paintStyle.copy();
		this.paintStyle.setConstructor(constructor);
		widthProfile = new DefaultWidthProfile();
		erase = false;
		resetCachedPath();
	}

	private static PaintStyle solid(int color) {
		SolidPaintStyle style = new SolidPaintStyle();
		style.paint.setColor(color);
		return style;
	}

	@Override
	public PathStyle getPathStyle() {
		return new FillPathStyle();
	}

	@Override
	public WidthProfile getWidthProfile() {
		return new DefaultWidthProfile();
	}
}
