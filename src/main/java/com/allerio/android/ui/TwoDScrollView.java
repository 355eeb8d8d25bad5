package com.allerio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Scrolls its single child both ways. A one-finger drag pans (taken from the child once it
 * passes the touch slop) and a fast lift flings. A second finger belongs to the child: the
 * scroller does not take a gesture in which one has landed, and the child may also forbid it with
 * requestDisallowInterceptTouchEvent, as {@link AbsoluteLayoutEg} does during a pinch.
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * Marks that no pointer drives the drag.
     */
    private static final int INVALID_POINTER = -1;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    /**
     * True from passing the touch slop, or from a down during a fling, until up or cancel.
     */
    private boolean mIsBeingDragged = false;
    private int mActivePointerId = INVALID_POINTER;
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Set when a second finger lands; the next one-finger move starts a fresh drag baseline.
     */
    private boolean mPinchSeen = false;

    public TwoDScrollView(Context context) {
        super(context);
        init();
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // With no child, or a child that is GONE, only the padding is measured.
        if (getChildCount() == 0 || getChildAt(0).getVisibility() == GONE) {
            setMeasuredDimension(resolveSize(paddingX, widthMeasureSpec),
                    resolveSize(paddingY, heightMeasureSpec));
            return;
        }

        // The child takes the size it wants in both directions.
        final View child = getChildAt(0);
        // UNSPECIFIED lets the child be larger than this view, which is what makes it scrollable.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // resolveSize may cap these at the size the parent allows, leaving the viewport smaller
        // than the child.
        final int width = resolveSize(child.getMeasuredWidth() + paddingX, widthMeasureSpec);
        final int height = resolveSize(child.getMeasuredHeight() + paddingY, heightMeasureSpec);

        // A child smaller than the viewport is stretched to fill it, so it still gets every touch.
        final int viewportWidth = width - paddingX;
        final int viewportHeight = height - paddingY;
        if (child.getMeasuredWidth() < viewportWidth || child.getMeasuredHeight() < viewportHeight) {
            // Only the short side grows. For example, a 300 x 2000 child in a 480 x 800 viewport
            // is measured again as 480 x 2000.
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(child.getMeasuredWidth(), viewportWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(child.getMeasuredHeight(), viewportHeight), MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            // The child stays at the padding; scrolling moves this view's content, not the child's
            // position.
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }

        // A scroll made while this layout was pending is brought into the new range here.
        clampedScrollTo(getScrollX(), getScrollY());
    }

    /**
     * Scrolls so that (x, y) of the child is at the top left of the viewport, kept within the
     * child: a negative offset gives 0 and one past the end gives the end. While a layout is
     * pending (children just added or resized) the child's new size is not known yet, so the
     * offset is kept as given and the layout brings it into range.
     */
    @Override
    public void scrollTo(int x, int y) {
        // During a pending layout the child's width and height are still the old ones, so clamping
        // against them would give the wrong range.
        if (isLayoutRequested()) {
            super.scrollTo(x, y);
            return;
        }
        clampedScrollTo(x, y);
    }

    private void clampedScrollTo(int x, int y) {
        if (getChildCount() == 0) {
            return;
        }
        final View child = getChildAt(0);
        // This clamps against the child's laid-out size, not its measured size.
        x = clamp(x, getWidth() - getPaddingLeft() - getPaddingRight(), child.getWidth());
        y = clamp(y, getHeight() - getPaddingTop() - getPaddingBottom(), child.getHeight());
        // Scrolling only on a change means a no-op call does not report a scroll.
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    /**
     * For example, a viewport of 480 over a child of 1000 allows 0 to 520: -30 gives 0 and 600
     * gives 520. A child no bigger than the viewport allows only 0.
     */
    private static int clamp(int n, int viewport, int child) {
        if (viewport >= child || n < 0) {
            return 0;
        }
        if ((viewport + n) > child) {
            return child - viewport;
        }
        return n;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // This goes through scrollTo, so a fling is kept within range. The postInvalidate
            // keeps computeScroll running each frame until the scroller finishes.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Once dragging, every move goes straight to onTouchEvent.
        if ((action == MotionEvent.ACTION_MOVE) && mIsBeingDragged) {
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            mActivePointerId = ev.getPointerId(0);
            mPinchSeen = false;
            // A touch during a fling stops it and is taken at once.
            mIsBeingDragged = !mScroller.isFinished();
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
        // Only marks the gesture; the result still depends on mIsBeingDragged as it stands.
        case MotionEvent.ACTION_POINTER_UP:
            mPinchSeen = true;
            break;

        case MotionEvent.ACTION_MOVE:
            // A move with several fingers never starts a drag here.
            if (ev.getPointerCount() > 1) {
                mPinchSeen = true;
                break;
            }
            final int index = ev.findPointerIndex(mActivePointerId);
            if (mPinchSeen || index < 0) {
                // After a pinch the finger left behind starts a new baseline, so the view does not
                // jump by the distance it travelled during the pinch.
                mPinchSeen = false;
                mActivePointerId = ev.getPointerId(0);
                mLastMotionX = ev.getX(0);
                mLastMotionY = ev.getY(0);
                break;
            }
            final float x = ev.getX(index);
            final float y = ev.getY(index);
            // The slop applies to each axis alone: with a slop of 16, 17 px in either direction
            // starts a drag.
            if (Math.abs(x - mLastMotionX) > mTouchSlop || Math.abs(y - mLastMotionY) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = x;
                mLastMotionY = y;
                if (getParent() != null) {
                    // This stops the parents from taking the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            mActivePointerId = INVALID_POINTER;
            break;
        }

        // Returning true sends the rest of the gesture to onTouchEvent, and the child gets a
        // cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a child the gesture is not taken.
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event is added before handling, so the velocity at the lift includes the lift
        // itself.
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                // Stops a fling where it is, so a touch holds the content still.
                mScroller.abortAnimation();
            }
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            mActivePointerId = ev.getPointerId(0);
            break;

        case MotionEvent.ACTION_MOVE: {
            int index = ev.findPointerIndex(mActivePointerId);
            // When the active pointer is gone, the first pointer becomes the new baseline without
            // scrolling.
            if (index < 0) {
                mActivePointerId = ev.getPointerId(0);
                mLastMotionX = ev.getX(0);
                mLastMotionY = ev.getY(0);
                break;
            }
            final float x = ev.getX(index);
            final float y = ev.getY(index);
            if (!mIsBeingDragged
                    && (Math.abs(x - mLastMotionX) > mTouchSlop || Math.abs(y - mLastMotionY) > mTouchSlop)) {
                mIsBeingDragged = true;
            }
            if (mIsBeingDragged) {
                // The content follows the finger: moving it 30 px left scrolls 30 px right.
                final int deltaX = (int) (mLastMotionX - x);
                final int deltaY = (int) (mLastMotionY - y);
                mLastMotionX = x;
                mLastMotionY = y;
                // scrollBy goes through scrollTo, so the drag cannot leave the child's range.
                scrollBy(deltaX, deltaY);
            }
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            // When the finger that drives the drag lifts, another one takes over.
            final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            if (ev.getPointerId(pointerIndex) == mActivePointerId) {
                // The finger at index 0 or 1 that stayed takes over.
                final int newIndex = pointerIndex == 0 ? 1 : 0;
                mActivePointerId = ev.getPointerId(newIndex);
                mLastMotionX = ev.getX(newIndex);
                mLastMotionY = ev.getY(newIndex);
            }
            break;
        }

        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged) {
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                final int velocityX = (int) mVelocityTracker.getXVelocity();
                final int velocityY = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
                    // The velocities are negated: a finger moving left (negative) flings toward
                    // larger scroll offsets. Either axis above the minimum flings both.
                    fling(-velocityX, -velocityY);
                }
            }
            endDrag();
            break;

        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return true;
    }

    /**
     * The tracker is recycled at the end of each gesture and obtained again at the next event.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        mActivePointerId = INVALID_POINTER;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Flings within the child's range at the given velocity in pixels a second.
     */
    private void fling(int velocityX, int velocityY) {
        final View child = getChildAt(0);
        // The scroll range is the child size minus the viewport, never below 0.
        final int maxX = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        final int maxY = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, maxX, 0, maxY);
        // The redraw makes computeScroll run, which drives the fling.
        invalidate();
    }
}
