package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Base of the quarter-circle sweeps that open in a screen corner while a toolbar control is
 * dragged (ColorSweepView, SizeSweepView). value is the live position and prevValue the one the
 * drag started from, both from 0 to 1. Subclasses lay out w, h, center and oval in draw and set
 * up their paints in init, which runs once the view is inflated.
 */
public abstract class SweepView extends View {

	protected int w, h, center;
	protected float buttonSize;
	protected float value, prevValue;
	protected RectF oval = new RectF();

	public SweepView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs here rather than in the constructor, because a subclass's own fields are only set once
	 * the constructors have returned.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	public void init() {
		buttonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
	}

	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	public void setPreviousValue(float value) {
		this.prevValue = value;
		invalidate();
	}

	/**
	 * Redraws for a move of the finger to (x, y) on the control that drives the sweep; the knob
	 * follows the value set just before.
	 */
	public void update(int x, int y) {
		invalidate();
	}

}
