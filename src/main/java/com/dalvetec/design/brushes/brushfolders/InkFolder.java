package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Pens and fills: tapered, fountain, calligraphy and writing pens, the even-width pens, and the lasso and gradient fills.
 */
public class InkFolder extends BrushFolder {

	private static final int[] IDS = { BrushTypes.PEN_TAPERED, BrushTypes.PEN_FOUNTAIN, BrushTypes.PEN_CALLIGRAPHY, BrushTypes.PEN_WRITING,
			BrushTypes.PEN_SIMPLE, BrushTypes.PEN_HAIRLINE, BrushTypes.PEN_ROUND, BrushTypes.LASSO_FILL, BrushTypes.GRADIENT_FILL };
	private static final String[] NAMES = { "sharp_tapered", "fountain", "calligraphy", "writing",
			"ballpoint", "hairline", "round_marker", "lasso", "gradient_fill" };

	public InkFolder(Activity activity) {
		super(activity);
	}

	@Override
	protected int[] getBrushIds() {
		return IDS;
	}

	@Override
	protected String[] getBrushNames() {
		return NAMES;
	}

	@Override
	protected String getKey() {
		return "ink";
	}

	@Override
	protected int getTitle() {
		return R.string.brush_folder_ink;
	}

	@Override
	protected int getIcon() {
		return R.drawable.brush_folder_ink;
	}
}
