/*
 * Builds the dash tab from seven dashed pen types. Each name equals its pen's getName, which
 * BrushFolder.indexOf needs in order to find the selected entry.
 */
package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Dashed pens.
 */
public class DashFolder extends BrushFolder {

	public DashFolder(Activity activity) {
		// The selection is saved under the key dash, in folder_dash.json.
		super(activity, "dash", R.string.brush_folder_dash, R.drawable.brush_folder_dash,
				new int[] { BrushTypes.DASH_LONG_LINES, BrushTypes.DASH_BEADS, BrushTypes.DASH_SHORT, BrushTypes.DASH_MORSE,
						BrushTypes.DASH_SEAM, BrushTypes.DASH_BROKEN_SEAM, BrushTypes.DASH_DOILY },
				new String[] { "long_dash", "beaded", "short_dash", "morse",
						"seam", "broken_seam", "doily" });
	}
}
