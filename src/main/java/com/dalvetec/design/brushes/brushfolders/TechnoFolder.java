/*
 * Builds the techno tab from six shape brushes, each paired by position with its shape file name.
 */
package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Techno brushes: geometric pieces.
 */
public class TechnoFolder extends BrushFolder {

	public TechnoFolder(Activity activity) {
		// The saved selection is an index in folder_techno.json, so reordering these arrays
		// changes which entry it points to.
		super(activity, "techno", R.string.brush_folder_techno, R.drawable.brush_folder_techno,
				new int[] { BrushTypes.WARP_TECHNO_1, BrushTypes.WARP_TECHNO_2, BrushTypes.WARP_TECHNO_3,
						BrushTypes.WARP_TECHNO_4, BrushTypes.WARP_TECHNO_5, BrushTypes.WARP_TECHNO_6 },
				new String[] { "techno_1.svg", "techno_2.svg", "techno_3.svg",
						"techno_4.svg", "techno_5.svg", "techno_6.svg" });
	}
}
