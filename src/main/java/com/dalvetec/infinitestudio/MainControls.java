package com.dalvetec.infinitestudio;

import android.content.Context;

/**
 * Maps the hardware volume keys and the canvas gestures to actions. The mode numbers come from
 * the preferences; this base maps none of them, an app subclasses it with its own actions.
 */
public class MainControls {

    protected Context context;

    public MainControls(Context context) {
        this.context = context;
    }

    public void handleVolumeDown(int mode) {
    }

    public void handleVolumeUp(int mode) {
    }

    protected void handleGestureEvent(int gesture) {
    }
}
