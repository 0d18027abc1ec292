/*
 * Shows a swipeable sequence of help pages, chosen by the static type, followed by a blank last
 * page. Swiping toward that blank page fades the whole screen out, and landing on it closes the
 * activity, so the user leaves the help by swiping past its end. Each page is a fragment that only
 * inflates the layout its subclass returns.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.ui.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/** 
 * Help text for the painting view 
 *
 */
public class ActivityHelp extends FragmentActivity {
	
	public static final int PAINT = 0;
	public static final int CLONE = 1;
	
	/**
	 * Another selectable help set; in the shown code it adds the same pages as PAINT.
	 */
	public static final int ALL = 4;
	
	/**
	 * Static, so callers set it before starting this activity; onCreate reads it once to pick the
	 * pages.
	 */
	public static int type = PAINT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);
		
		List<HelpFragment> fragments = new ArrayList<HelpFragment>();
		
		// PAINT and ALL add the same six pages; CLONE, or any other value, adds none and leaves
		// only the blank page.
		switch(type){
			case PAINT:
				fragments.add(new ToolbarHelpFragment());
				fragments.add(new SizeHelpFragment());
				fragments.add(new EyedropperHelpFragment());
				fragments.add(new CornersHelpFragment());
				fragments.add(new ToolsHelpFragment());
				fragments.add(new OptionsHelpFragment());
				break;
			case CLONE:
				break;
			case ALL:
				fragments.add(new ToolbarHelpFragment());
				fragments.add(new SizeHelpFragment());
				fragments.add(new EyedropperHelpFragment());
				fragments.add(new CornersHelpFragment());
				fragments.add(new ToolsHelpFragment());
				fragments.add(new OptionsHelpFragment());
				break;
		}
		
		// Always last, so the listener below can treat the final index as the exit page.
		fragments.add(new EmptyFragment());
		
		View root = findViewById(R.id.root);
		
		MyFragmentStatePager myFragmentPagerAdapter = new MyFragmentStatePager(getSupportFragmentManager(), this, fragments);
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(myFragmentPagerAdapter);
		viewPager.setPageTransformer(true, new ActivityMaster.ZoomOutPageTransformer());
		
		PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Reaching the blank final page closes the help.
				if( position == fragments.size() -1 ){
					finish();
				}
			}
			@Override
			public void onPageScrolled(int position, float offset, int arg2) {
				// While dragging from the last real page toward the blank one, alpha falls as (1 -
				// offset) to the fourth power. Example: at half way, offset 0.5 gives 0.0625, so
				// the screen is nearly faded out well before the swipe ends.
				if( position == fragments.size() -2 ){
					root.setAlpha( (float)Math.pow(1f - offset, 4) );
				}
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Fades the whole help screen in on open, matching the fade-out at the end.
		root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}
	
	/**
	 * Pager adapter that returns the prebuilt help fragments; titles are empty because pages are
	 * shown by the page indicator, not by titles.
	 */
	public static class MyFragmentStatePager extends FragmentStatePagerAdapter {
		
		private List<HelpFragment> fragments;
		private Activity activity;
		
		public MyFragmentStatePager(FragmentManager supportFragmentManager, Activity activity, List<HelpFragment> fragments) {
			super(supportFragmentManager);
			this.activity = activity;
			this.fragments = fragments;
		}
		
		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public String getPageTitle(int position) {
			return "";
		}
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}

	}
	
	/**
	 * Base help page; it inflates whatever layout getLayout returns, with no other behaviour.
	 */
	public static class HelpFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(getLayout(), null);
			return v;
		}
		
		/**
		 * Default layout is the toolbar help page; subclasses override it to pick their own page.
		 */
		public int getLayout(){
			return R.layout.help_paint_toolbar;
		}
	}
	
	/**
	 * Blank page whose selection finishes the activity.
	 */
	public static class EmptyFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_empty;
		}
		
	}
	
	public static class ToolbarHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_toolbar;
		}
		
	}
	
	public static class SizeHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_size;
		}
		
	}
	
	public static class EyedropperHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_eyedropper;
		}
		
	}
	
	public static class CornersHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_corners;
		}
		
	}
	
	public static class ToolsHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_tools;
		}
		
	}
	
	public static class OptionsHelpFragment extends HelpFragment {
		
		@Override
		public int getLayout(){
			return R.layout.help_paint_options;
		}
		
	}
	
}
