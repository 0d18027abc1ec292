package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Techno brushes: geometric pieces.
 */
public class TechnoFolder extends BrushFolder {

	private static final int[] IDS = { BrushTypes.WARP_TECHNO_1, BrushTypes.WARP_TECHNO_2, BrushTypes.WARP_TECHNO_3,
			BrushTypes.WARP_TECHNO_4, BrushTypes.WARP_TECHNO_5, BrushTypes.WARP_TECHNO_6 };
	private static final String[] NAMES = { "techno_1.svg", "techno_2.svg", "techno_3.svg",
			"techno_4.svg", "techno_5.svg", "techno_6.svg" };

	public TechnoFolder(Activity activity) {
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
		return "techno";
	}

	@Override
	protected int getTitle() {
		return R.string.brush_folder_techno;
	}

	@Override
	protected int getIcon() {
		return R.drawable.brush_folder_techno;
	}
}
