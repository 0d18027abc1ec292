/*
 * Routes a plain view's input into a GestureViewController made in the constructor and kept
 * private, so the setters here are the only way to reach it. Touch events go to the controller
 * alone, generic motion goes to it first, and focus changes reach the superclass and then the
 * controller. Each setter only hands one listener or setting on to the controller, so listeners
 * can be set or replaced at any time after construction.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view whose touch, hover and mouse input is turned into gestures by a GestureViewController.
 * Subclasses register their gesture listeners through the setters here.
 */
public class GestureView extends View {

    private GestureViewController controller;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made here, before any event can arrive, so every handler below can call the controller
        // without a null check.
        controller = new GestureViewController(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result comes only from the controller; View's own touch handling, with its click and
        // long-click callbacks, is not reached.
        return controller.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The superclass sees the event only when the controller returns false, since the || stops
        // at the first true.
        return controller.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    /**
     * The controller's edge bounds follow the view size, which is known once the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        controller.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * The number of batched samples a single-finger move is thinned to; 0 or less sends only the
     * newest position.
     */
    public void setHistorySize(int size) {
        // Written straight to the controller's field with no range check here, so zero and
        // negative values pass through unchanged.
        controller.historySize = size;
    }

    public void setFingerListener(GestureViewController.OnFingerListener listener) {
        controller.setFingerListener(listener);
    }

    public void setStylusListener(GestureViewController.OnStylusListener listener) {
        controller.setStylusListener(listener);
    }

    public void setEraserListener(GestureViewController.OnEraserListener listener) {
        controller.setEraserListener(listener);
    }

    public void setTwoFingerListener(GestureViewController.OnTwoFingerListener listener) {
        controller.setTwoFingerListener(listener);
    }

    public void setThreeFingerListener(GestureViewController.OnThreeFingerListener listener) {
        controller.setThreeFingerListener(listener);
    }

    public void setFourFingerListener(GestureViewController.OnFourFingerListener listener) {
        controller.setFourFingerListener(listener);
    }

    public void setThreeFingerSlideHorizontalListener(GestureViewController.OnThreeFingerSlideHorizontalListener listener) {
        controller.setThreeFingerSlideHorizontalListener(listener);
    }

    public void setThreeFingerSlideVerticalListener(GestureViewController.OnThreeFingerSlideVerticalListener listener) {
        controller.setThreeFingerSlideVerticalListener(listener);
    }

    public void setTopEdgePullListener(GestureViewController.OnPullListener listener) {
        controller.setTopEdgePullListener(listener);
    }

    public void setMouseScrollListener(GestureViewController.OnMouseScrollListener listener) {
        controller.setMouseScrollListener(listener);
    }

    public void setHoverListener(GestureViewController.HoverListener listener) {
        controller.setHoverListener(listener);
    }

    public void setOnSingleTapListener(GestureViewController.OnSingleTapListener listener) {
        controller.setOnSingleTapListener(listener);
    }

    public void setOnDoubleTapListener(GestureViewController.OnDoubleTapListener listener) {
        controller.setOnDoubleTapListener(listener);
    }

    public void setOnLongpressListener(GestureViewController.OnLongpressListener listener) {
        controller.setOnLongpressListener(listener);
    }

    public void setOnLongpressMoveListener(GestureViewController.OnLongpressMoveListener listener) {
        controller.setOnLongpressMoveListener(listener);
    }
}
