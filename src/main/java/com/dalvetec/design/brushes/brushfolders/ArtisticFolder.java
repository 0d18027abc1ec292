package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Shape brushes: the painted brush shapes, the star sprayer and the totem roller.
 */
public class ArtisticFolder extends BrushFolder {

	public ArtisticFolder(Activity activity) {
		super(activity, "artistic", R.string.brush_folder_artistic, R.drawable.brush_folder_artistic,
				new int[] { BrushTypes.WARP_BRUSH_1, BrushTypes.WARP_BRUSH_2, BrushTypes.WARP_BRUSH_3, BrushTypes.WARP_BRUSH_4,
						BrushTypes.WARP_BRUSH_5, BrushTypes.WARP_BRUSH_6, BrushTypes.WARP_BRUSH_7, BrushTypes.SPRAYER_STARS, BrushTypes.ROLLER_TOTEM },
				new String[] { "brush_1.svg", "brush_2.svg", "brush_3.svg", "brush_4.svg",
						"brush_5.svg", "brush_6.svg", "brush_7.svg", "stars.svg", "totem.svg" });
	}
}
