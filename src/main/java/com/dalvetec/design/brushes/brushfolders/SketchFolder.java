/*
 * Builds the sketch tab from nine shape brushes. Each name is the shape file that Brush.getBrush
 * puts into BrushTypes.brushName while the brush is created.
 */
package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;

import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.idfree.R;

/**
 * Sketch brushes: loose pencil lines.
 */
public class SketchFolder extends BrushFolder {

	public SketchFolder(Activity activity) {
		// Ids and names are paired by position, so both arrays must keep the same length and
		// order, and each name must equal the brush's getName.
		super(activity, "sketch", R.string.brush_folder_sketch, R.drawable.brush_folder_sketch,
				new int[] { BrushTypes.WARP_SKETCH_1, BrushTypes.WARP_SKETCH_2, BrushTypes.WARP_SKETCH_3, BrushTypes.WARP_SKETCH_4,
						BrushTypes.WARP_SKETCH_5, BrushTypes.WARP_SKETCH_6, BrushTypes.WARP_SKETCH_7, BrushTypes.WARP_SKETCH_8, BrushTypes.WARP_SKETCH_9 },
				new String[] { "sketch_1.svg", "sketch_2.svg", "sketch_3.svg", "sketch_4.svg",
						"sketch_5.svg", "sketch_6.svg", "sketch_7.svg", "sketch_8.svg", "sketch_9.svg" });
	}
}
