package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

/**
 * Gives every screen the press feedback and slider set-up of the current interface.
 */
public class UIManager {

    public static UI ui;

    public static void setPressAction(View view) {
        ui.setPressAction(view);
    }

    public static void setSliderControl(Context context, CustomSeekBar seekBar, UI.OnDisplayProgressValue displayValue,
                                        SeekBar.OnSeekBarChangeListener listener) {
        ui.setSliderControl(context, seekBar, displayValue, listener);
    }
}
