/*
 * Shows a ViewPager's pages as a centered row of dots, with the current page's dot in the
 * highlight color and the rest in the inactive color. setViewPager adds a listener to the pager
 * that records the selected page and redraws. That listener also passes each page event on to the
 * listener given by setOnPageChangeListener, which may be set before or after. Nothing draws until
 * a pager with an adapter is attached.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * PageIndicator drawn as a row of dots, one per page, with the dot of the page in front in the
 * highlight color. Layouts use it where the code looks up a PageIndicator.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int current;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		current = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				current = position;
				invalidate();
				if (listener != null) listener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (listener != null) listener.onPageScrollStateChanged(state);
			}
		});
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is two dot diameters plus vertical padding; width takes the default for the
		// parent's spec.
		int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewPager == null || viewPager.getAdapter() == null) return;
		int count = viewPager.getAdapter().getCount();
		float step = radius * 4;
		// Centers the row: dot centers are four radii apart, so with radius 8, 3 pages and width
		// 200 the first center is at (200 - 64) / 2 = 68.
		float x = (getWidth() - step * (count - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? ThemeManager.getHighlightColor() : ThemeManager.getInactiveColor());
			canvas.drawCircle(x + i * step, y, radius, paint);
		}
	}

}
