package com.dalvetec.infinitestudio.ui;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is in front. setOnPageChangeListener passes the
 * pager's page changes on, since the indicator takes the pager's own listener.
 */
public interface PageIndicator {

	public void setViewPager(ViewPager viewPager);

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
