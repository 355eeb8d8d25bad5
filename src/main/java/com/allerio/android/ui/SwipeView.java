package com.allerio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Lays the views added to it side by side as pages of one page width and scrolls between them.
 * A swipe snaps to a page; when the scroll settles on another page the page listener and the
 * linked {@link PageControl} are told. Every scroll is also reported to a
 * {@link ScrollViewListener}, so a second swipe view can follow this one.
 */
public class SwipeView extends HorizontalScrollView {

    /**
     * Told when the view has settled on another page.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    /**
     * How long the scroll must stay still before the page counts as settled, in ms.
     */
    private static final int SETTLE_DELAY = 100;

    /**
     * A HorizontalScrollView takes one direct child, so the pages live in this layout.
     */
    private LinearLayout mPages;
    private int mPageWidth;
    /**
     * The page last reported as settled; only onScrollSettled changes it.
     */
    private int mCurrentPage = 0;
    /**
     * True from a down to its up or cancel. A settle check that runs while this is true does
     * nothing, and the lift posts a new one.
     */
    private boolean mTouching = false;

    private PageControl mPageControl;
    private OnPageChangedListener mOnPageChangedListener;
    private ScrollViewListener mScrollViewListener;

    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    /**
     * One shared instance, so removeCallbacks can cancel the pending check.
     */
    private final Runnable mSettleCheck = new Runnable() {
        @Override
        public void run() {
            onScrollSettled();
        }
    };

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        // The only direct child; the pages are its children.
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.HORIZONTAL);
        // super.addView is used because this class's addView(View) puts pages into mPages.
        super.addView(mPages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Until setPageWidth is called a page is as wide as the screen.
        mPageWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Sets the width of one page in pixels, for the pages already added and those to come.
     */
    public void setPageWidth(int pageWidth) {
        mPageWidth = pageWidth;
        for (int i = 0; i < mPages.getChildCount(); i++) {
            // The layout params are changed in place; the requestLayout below applies them.
            mPages.getChildAt(i).getLayoutParams().width = pageWidth;
        }
        mPages.requestLayout();
    }

    /**
     * Adds the view as the next page, one page wide and as high as this view.
     */
    @Override
    public void addView(View page) {
        // The width is taken from mPageWidth at the time of adding.
        mPages.addView(page, new LinearLayout.LayoutParams(mPageWidth,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mPageControl != null) {
            mPageControl.setPageCount(mPages.getChildCount());
        }
    }

    /**
     * Links the dots: they get the page count, and this view lights the current page from now on.
     */
    public void setPageControl(PageControl pageControl) {
        mPageControl = pageControl;
        if (pageControl != null) {
            pageControl.setPageCount(mPages.getChildCount());
            pageControl.setCurrentPage(mCurrentPage);
        }
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    /**
     * Scrolls smoothly to the page; the listener hears of it once the scroll settles there.
     */
    public void scrollToPage(int page) {
        // With no pages the target is 0. The page change is reported later by the settle check
        // that the scroll schedules.
        smoothScrollTo(clampPage(page) * mPageWidth, 0);
    }

    private int clampPage(int page) {
        return Math.max(0, Math.min(page, mPages.getChildCount() - 1));
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
        // Each scroll pushes the check back, so it runs only once the scroll has been still for
        // SETTLE_DELAY ms, such as when a snap ends.
        removeCallbacks(mSettleCheck);
        postDelayed(mSettleCheck, SETTLE_DELAY);
    }

    /**
     * Works out the page the view rests on and reports a change. Scrolls made by another view
     * (scrollTo) count as well as swipes on this one.
     */
    private void onScrollSettled() {
        final int count = mPages.getChildCount();
        // Returning here leaves mCurrentPage as it was.
        if (mTouching || count == 0 || mPageWidth <= 0) {
            return;
        }

        // For example, pages 400 wide at scroll 790 rest on page 2. When this view is wider than a
        // page the last page cannot reach the left edge, so the right end counts as the last page.
        int page = clampPage(Math.round(getScrollX() / (float) mPageWidth));
        // For example, 4 pages 400 wide in a view 1000 wide give a maximum scroll of 600. That
        // rounds to page 2 (1.5), but at the end it counts as page 3.
        final int maxScrollX = mPages.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
        if (maxScrollX > 0 && getScrollX() >= maxScrollX) {
            page = count - 1;
        }

        if (page != mCurrentPage) {
            final int oldPage = mCurrentPage;
            mCurrentPage = page;
            if (mPageControl != null) {
                mPageControl.setCurrentPage(page);
            }
            if (mOnPageChangedListener != null) {
                mOnPageChangedListener.onPageChanged(oldPage, page);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is seen here, also those the pages take, so the touch state and the
        // velocity stay right whoever handles the gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // The mask drops the pointer index bits, so extra fingers going down and up fall to
        // default.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mTouching = true;
            // Clearing drops the movement of the previous gesture.
            mVelocityTracker.clear();
            mVelocityTracker.addMovement(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.addMovement(ev);
            mTouching = false;
            // A lift with no scroll after it still gets a settle check.
            removeCallbacks(mSettleCheck);
            postDelayed(mSettleCheck, SETTLE_DELAY);
            break;
        default:
            mVelocityTracker.addMovement(ev);
            break;
        }
        // The bookkeeping runs first, so onTouchEvent sees this event in the tracker and the touch
        // flag already cleared.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so its own up handling, which may start a fling, is done before the
        // snap overrides it.
        final boolean handled = super.onTouchEvent(ev);

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The snap replaces the free fling the scroll view has just started.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            // A cancel snaps with zero velocity, so it goes to the nearest page.
            snapToPage(action == MotionEvent.ACTION_UP ? mVelocityTracker.getXVelocity() : 0);
        }
        return handled;
    }

    /**
     * A fling goes on to the next page in its direction; a slow lift goes to the nearest page.
     * For example, pages 400 wide at scroll 430: a fling to the left (negative velocity) goes to
     * page 2, a fling to the right to page 1, a slow lift to page 1.
     */
    private void snapToPage(float velocityX) {
        if (mPages.getChildCount() == 0 || mPageWidth <= 0) {
            return;
        }
        final int scrollX = getScrollX();
        int page;
        if (velocityX < -mMinimumVelocity) {
            page = (scrollX / mPageWidth) + 1;
        } else if (velocityX > mMinimumVelocity) {
            page = scrollX / mPageWidth;
        } else {
            page = Math.round(scrollX / (float) mPageWidth);
        }
        smoothScrollTo(clampPage(page) * mPageWidth, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending check must not run after detaching. The tracker is obtained again on the next
        // touch.
        removeCallbacks(mSettleCheck);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
