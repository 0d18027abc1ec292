package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll start and end to one listener and can suppress overscroll.
 */
public class QuickReturnScrollView extends ScrollView{

    private boolean mIsOverScrollEnabled = false;
    private OnScrollChangedListener mOnScrollChangedListener;
    private boolean mIsFling;
    private boolean isStarting = true;

    /**
     * Positions are reported only while they change, so a scroll that stops between the ends is
     * seen as a moment without a change.
     */
    private final Runnable scrollEndCheck = new Runnable() {
        @Override
        public void run() {
            onEndScroll();
            isStarting = true;
            mIsFling = false;
        }
    };

    /**
     * Basic interface for listening to scrollView events.
     */
    public interface OnScrollChangedListener
    {
        public void onScrollStarted();
        public void onScrollEnded();
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    public QuickReturnScrollView(final Context context){
        super(context);
    }

    public QuickReturnScrollView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    public QuickReturnScrollView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        mIsFling = true;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // Are we starting to scroll ?
        if (isStarting)
        {
            onStartScroll();
            isStarting = false;
        }

        // or are we stopping ?
        removeCallbacks(scrollEndCheck);
        if ((Math.abs(t - oldt) < 0.5f) || t >= this.getMeasuredHeight() || t == 0) {
            // t and oldt are ints, so the 0.5 test holds only when the position is unchanged.
            // Reaching the top, or a t at least the view's measured height, also ends the scroll.
            // One call can fire both started and ended.
            onEndScroll();
            isStarting = true;
            mIsFling = false;
        } else {
            postDelayed(scrollEndCheck, 100);
        }

        // Call the other listener if it exists
        if (mOnScrollChangedListener != null)
        {
            // Raw positions are forwarded after any started or ended callback.
            this.mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Scroll started.
     */
    private void onStartScroll(){
        if (mOnScrollChangedListener != null)
        {
            this.mOnScrollChangedListener.onScrollStarted();
        }
    }

    /**
     * Scroll ended.
     */
    private void onEndScroll(){
        if (mOnScrollChangedListener != null)
        {
            this.mOnScrollChangedListener.onScrollEnded();
        }
    }

    @Override
    protected boolean overScrollBy( int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent )
    {
        // A zero overscroll range keeps content from being pulled past its edges while overscroll
        // is disabled.
        return super.overScrollBy( deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, ( mIsOverScrollEnabled ? maxOverScrollX : 0 ), ( mIsOverScrollEnabled ? maxOverScrollY : 0 ), isTouchEvent );
    }

    /**
     * Set scroll listener.
     *
     * @param onScrollChangedListener The listener
     */
    public void setOnScrollChangedListener(final OnScrollChangedListener onScrollChangedListener)
    {
        this.mOnScrollChangedListener = onScrollChangedListener;
    }

    /**
     * Define if overScroll is enabled or not
     *
     * @param isOverScrollEnabled is overScroll enabled
     */
    public void setOverScrollEnabled( boolean isOverScrollEnabled )
    {
        this.mIsOverScrollEnabled = isOverScrollEnabled;
    }

    /**
     * Is overScroll enabled or not?
     *
     * @return is overscroll enabled
     */
    public boolean isOverScrollEnabled()
    {
        return mIsOverScrollEnabled;
    }

    /**
     * Quick return scroll listener: moves the header and footer out of view while
     * scrolling down and brings them back while scrolling up.
     */
    public class QuickReturnScrollListener implements QuickReturnScrollView.OnScrollChangedListener
    {
        private View mHeader;
        private View mFooter;
        private int  mHeaderDiffTotal   = 0;
        private int  mFooterDiffTotal   = 0;
        private       int mMinHeaderTranslation;
        private       int mMinFooterTranslation;

        @Override
        public void onScrollStarted()
        {
        }

        @Override
        public void onScrollEnded()
        {
        }

        @Override
        public void onScrollChanged( final ScrollView who,
                                     final int l,
                                     final int t,
                                     final int oldl,
                                     final int oldt )
        {
            // Positive when scrolling up, negative when scrolling down.
            final int diff = oldt - t;

            if (mHeader != null) {
                if (mMinHeaderTranslation == 0) {
                    // Read lazily because height is 0 before layout. While it stays 0 the header
                    // cannot move, and the height is read again on the next call.
                    mMinHeaderTranslation = -mHeader.getHeight();
                }
                if (diff <= 0) { // scrolling down
                    // Totals stay within [-height, 0]. A 100 px header scrolled down 30 sits at
                    // -30, is clamped at -100 after a further 90, and comes back to -60 after
                    // scrolling up 40.
                    mHeaderDiffTotal = Math.max(mHeaderDiffTotal + diff, mMinHeaderTranslation);
                } else { // scrolling up
                    mHeaderDiffTotal = Math.min(Math.max(mHeaderDiffTotal + diff, mMinHeaderTranslation), 0);
                }
                mHeader.setTranslationY(mHeaderDiffTotal);
            }
            if (mFooter != null) {
                if (mMinFooterTranslation == 0) {
                    mMinFooterTranslation = -mFooter.getHeight();
                }
                if (diff <= 0) { // scrolling down
                    mFooterDiffTotal = Math.max(mFooterDiffTotal + diff, mMinFooterTranslation);
                } else { // scrolling up
                    mFooterDiffTotal = Math.min(Math.max(mFooterDiffTotal + diff, mMinFooterTranslation), 0);
                }
                // Negated so the footer slides down out of view while the header slides up.
                mFooter.setTranslationY(-mFooterDiffTotal);
            }
        }

        /**
         * Define the header view.
         *
         * @param header
         *            the header
         */
        public void setHeaderView( final View header )
        {
            this.mHeader = header;
        }

        /**
         * Define the footer view.
         *
         * @param footer
         *            the footer
         */
        public void setFooterView( final View footer )
        {
            this.mFooter = footer;
        }
    }

}
