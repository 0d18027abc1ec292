package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager over its own children from the layout, one page each, with two hint arrows beside
 * it: each arrow shows only while there is a page on its side, and tapping it turns to that page.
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

	/** The layout's children are the pages; they stay attached, so their views can be found at once. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) pages.add(getChildAt(i));
		setOffscreenPageLimit(Math.max(1, pages.size()));
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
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
