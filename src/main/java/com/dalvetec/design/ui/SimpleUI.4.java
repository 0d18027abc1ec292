package com.dalvetec.design.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ui.BarDrawable;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.ui.UI;

public class SimpleUI extends UI {
    protected ViewGroup toolBar;

    /**
     * 0 and 1 are vertical bars, 2 is the bottom bar, 3 is the top bar, 4 is the bottom corners
     * layout and 5 is the floating bar.
     */
    protected int toolbarPosition = 0;
    /**
     * Only read for position 5. Values below 0.2 or above 0.8 select the vertical layout.
     */
    protected float toolbarFloatX = 0.5f;

    protected View toolBarContent;

    /**
     * Builds the tool bar for the current toolbarPosition. The position is saved for the current
     * orientation first, then the matching layout is inflated and placed in its container.
     * Positions outside 0 to 5 are still saved, but nothing is inflated and the existing bar stays
     * in place.
     */
    protected void addToolBar(final Activity activity) {

        // Landscape and portrait keep separate saved positions. commit() writes before inflation
        // starts.
        if (Main.res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            Main.prefs.edit().putInt("PREF_TOOL_BAR_POSITION_LAND", toolbarPosition).commit();
        else
            Main.prefs.edit().putInt("PREF_TOOL_BAR_POSITION_PORT", toolbarPosition).commit();

        // Inflation runs off the main thread and each listener runs later on the main thread. The
        // toolBar field is set before each inflate call so the listener adds the new view into the
        // container picked here.
        AsyncLayoutInflater inflater = new AsyncLayoutInflater(activity);

        if(toolbarPosition == 4) {
            toolBar = (ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar);
            inflater.inflate(R.layout.tool_bar_corners, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View view, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    // The corner layout has no single bar view, so no content view is kept in this
                    // mode.
                    toolBarContent = null;

                    toolBar.addView(view);
                    toolBar.setBackgroundDrawable(null);

                    view.findViewById(R.id.eraser_container).setBackgroundDrawable(new CornerCircleDrawable());
                    view.findViewById(R.id.tool_container).setBackgroundDrawable(new CornerCircleDrawable());
                    view.findViewById(R.id.color_container).setBackgroundDrawable(new CornerCircleDrawable());

                    View selectorContainer = view.findViewById(R.id.select_container);
                    selectorContainer.setBackgroundDrawable(new CornerCircleDrawable());
                    selectorContainer.setVisibility(View.VISIBLE);

                    // The corner layout is set up as not vertical.
                    setupToolBar(activity, view, false);
                    adjustToolBar();
                }
            });
            // Corner mode ends here, so the layoutRes default below is never used for it.
            return;
        }

        // Only position 5 changes this default. The other branches name their layout directly.
        int layoutRes = R.layout.tool_bar_vertical;

        if(toolbarPosition == 0) {
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
            inflater.inflate(R.layout.tool_bar_vertical, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    // This halves only the left padding of the vertical bar, with integer
                    // division: 16 becomes 8 and 15 becomes 7.
                    SimpleUI.this.toolBarContent.setPadding(SimpleUI.this.toolBarContent.getPaddingLeft()/2,
                            SimpleUI.this.toolBarContent.getPaddingTop(), SimpleUI.this.toolBarContent.getPaddingRight(),
                            SimpleUI.this.toolBarContent.getPaddingBottom());
                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    // Returning true consumes touches that reach the bar itself, so they do not
                    // fall through to views behind it. Child controls still receive their own
                    // touches first.
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    // The last argument to setupToolBar is true exactly when the vertical layout
                    // was inflated.
                    setupToolBar(activity, toolBarContent, true);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 1){
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);
            inflater.inflate(R.layout.tool_bar_vertical, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, true);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 2) {
            toolBar = (ViewGroup) activity.findViewById(R.id.bottom_tool_bar);
            inflater.inflate(R.layout.tool_bar_horizontal, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    // This halves only the bottom padding of the horizontal bottom bar, for
                    // example 12 becomes 6.
                    SimpleUI.this.toolBarContent.setPadding(SimpleUI.this.toolBarContent.getPaddingLeft(),
                            SimpleUI.this.toolBarContent.getPaddingTop(), SimpleUI.this.toolBarContent.getPaddingRight(),
                            SimpleUI.this.toolBarContent.getPaddingBottom()/2);
                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, false);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 3) {
            toolBar = (ViewGroup) activity.findViewById(R.id.top_tool_bar);
            // In portrait, the top position uses the shared tool_bar_container instead of
            // top_tool_bar. It still gets the horizontal layout.
            if(Main.res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);

            inflater.inflate(R.layout.tool_bar_horizontal, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    setupToolBar(activity, toolBarContent, false);
                    adjustToolBar();
                }
            });
        } else if(toolbarPosition == 5) {
            toolBar = (ViewGroup) activity.findViewById(R.id.tool_bar_container);

            // A floating bar near the left or right edge is laid out vertically
            final boolean isVertical = toolbarFloatX < 0.2f || toolbarFloatX > 0.8f;
            // For example, 0.1 or 0.9 gives the vertical layout, while 0.5 gives the horizontal
            // one. Exactly 0.2 or 0.8 also counts as horizontal.
            layoutRes = !isVertical ? R.layout.tool_bar_horizontal : layoutRes;

            inflater.inflate(layoutRes, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View toolBarContent, int resid, ViewGroup parent) {
                    ((ViewGroup) activity.findViewById(R.id.bottom_corners_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.tool_bar_container)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.bottom_tool_bar)).removeAllViews();
                    ((ViewGroup) activity.findViewById(R.id.top_tool_bar)).removeAllViews();
                    SimpleUI.this.toolBarContent = toolBarContent;

                    toolBar.addView(SimpleUI.this.toolBarContent);
                    SimpleUI.this.toolBarContent.setBackgroundDrawable(new BarDrawable(SimpleUI.this.toolBarContent));
                    SimpleUI.this.toolBarContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    // isVertical is final so the listener can read it, which keeps the setup in
                    // step with the layout chosen above.
                    setupToolBar(activity, toolBarContent, isVertical);
                    adjustToolBar();
                }
            });
        }
    }

}
