package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Dashed pens.
 */
public class DashFolder extends BrushFolder {

	private static final int[] IDS = { BrushTypes.DASH_LONG_LINES, BrushTypes.DASH_BEADS, BrushTypes.DASH_SHORT, BrushTypes.DASH_MORSE,
			BrushTypes.DASH_SEAM, BrushTypes.DASH_BROKEN_SEAM, BrushTypes.DASH_DOILY };
	private static final String[] NAMES = { "long_dash", "beaded", "short_dash", "morse",
			"seam", "broken_seam", "doily" };

	public DashFolder(Activity activity) {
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
		return "dash";
	}

	@Override
	protected int getTitle() {
		return R.string.brush_folder_dash;
	}

	@Override
	protected int getIcon() {
		return R.drawable.brush_folder_dash;
	}
}
