package com.dalvetec.design.paintstyles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.dalvetec.design.utils.SafePathRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eraser paint: the outline removes what was drawn below it on the same layer bitmap (DST_OUT), in
 * proportion to the paint's alpha.
 */
public class MaskPaintStyle extends PaintStyle {

	public MaskPaintStyle(Paint paint) {
		super();
		this.paint.set(paint);
		this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		SafePathRenderer.drawPath(canvas, path, paint);
	}

	@Override
	public PaintStyle copy() {
		return new MaskPaintStyle(paint);
	}

	@Override
	protected int getType() {
		return MASK;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
	}
}
