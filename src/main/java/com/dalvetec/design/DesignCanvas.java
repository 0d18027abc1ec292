/*
 * Canvas that records whether it draws into a bitmap: renderWithSoftware() reports true only after
 * a non-null bitmap came through the constructor or setBitmap.
 */
package com.dalvetec.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;

public class DesignCanvas extends Canvas
{
	private boolean renderWithSoftware;

	public DesignCanvas()
	{
		super();
		renderWithSoftware = false;
	}

	public DesignCanvas(Bitmap bitmap)
	{
		super(bitmap);
		renderWithSoftware = (bitmap != null);
	}

	@Override
	public void setBitmap(@Nullable Bitmap bitmap)
	{
		super.setBitmap(bitmap);
		renderWithSoftware = (bitmap != null);
	}

	public boolean renderWithSoftware()
	{
		return renderWithSoftware;
	}
}
