/*
 * Lets an ImageView be driven by gestures: touch, generic motion and window focus go to a
 * GestureViewController built around this view, and only its two-finger listener can be set here.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose touches are turned into gestures by a GestureViewController.
 */
public class GestureImageView extends ImageView {

    private GestureViewController controller;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The controller is made before any event can arrive, so the handlers below can call it
        // without a null check.
        controller = new GestureViewController(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller alone gives the result; the superclass touch handling, with its click
        // handling, is never run.
        return controller.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return controller.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        controller.onWindowFocusChanged(hasWindowFocus);
    }

    public void setTwoFingerListener(GestureViewController.OnTwoFingerListener listener) {
        controller.setTwoFingerListener(listener);
    }
}
