package com.dalvetec.infinitestudio.color;

import android.app.Activity;
import android.view.View;

/**
 * Makes the color picker the user chose in the settings (PREF_COLOR_PICKER_TYPE): type 0 is the
 * saturation/value square, any other type the color wheel.
 */
public class ColorPickerManager {

	public static int type = 2;

	/**
	 * Always returns a ColorPickerView, whose id is R.id.color_square.
	 */
	public static View getColorPickerView(Activity activity) {
		if (type == 0)
			return new SVSquare(activity);
		return new RGBWheel(activity);
	}

}
