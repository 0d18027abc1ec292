package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Pens and fills: tapered, fountain, calligraphy and writing pens, the even-width pens, and the lasso and gradient fills.
 */
public class InkFolder extends BrushFolder {

	public InkFolder(Activity activity) {
		super(activity, "ink", R.string.brush_folder_ink, R.drawable.brush_folder_ink,
				new int[] { BrushTypes.PEN_TAPERED, BrushTypes.PEN_FOUNTAIN, BrushTypes.PEN_CALLIGRAPHY, BrushTypes.PEN_WRITING,
						BrushTypes.PEN_SIMPLE, BrushTypes.PEN_HAIRLINE, BrushTypes.PEN_ROUND, BrushTypes.LASSO_FILL, BrushTypes.GRADIENT_FILL },
				new String[] { "sharp_tapered", "fountain", "calligraphy", "writing",
						"ballpoint", "hairline", "round_marker", "lasso", "gradient_fill" });
	}
}
