package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ViewPager with two hint arrows beside it: each arrow shows only while there is a page on its
 * side, and tapping it turns to that page.
 */
public class HorizontalPager extends ViewPager {

	private ImageView left, right;

	public HorizontalPager(Context context) {
		super(context);
		listen();
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		listen();
	}

	private void listen() {
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateHintArrows();
			}
		});
		addOnAdapterChangeListener(new OnAdapterChangeListener() {
			@Override
			public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
				updateHintArrows();
			}
		});
	}

	public void setHintArrows(ImageView left, ImageView right) {
		this.left = left;
		this.right = right;
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCurrentItem() > 0) setCurrentItem(getCurrentItem() - 1, true);
			}
		});
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PagerAdapter adapter = getAdapter();
				if (adapter != null && getCurrentItem() < adapter.getCount() - 1)
					setCurrentItem(getCurrentItem() + 1, true);
			}
		});
		updateHintArrows();
	}

	private void updateHintArrows() {
		if (left == null || right == null) return;
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int current = getCurrentItem();
		left.setVisibility(current > 0 ? View.VISIBLE : View.INVISIBLE);
		right.setVisibility(current < count - 1 ? View.VISIBLE : View.INVISIBLE);
	}

}
