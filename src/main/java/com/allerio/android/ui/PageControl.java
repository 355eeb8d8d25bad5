package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.allerio.android.utils.UIUtils;

/**
 * A row of dots, one a page, with the current page's dot lit. A {@link SwipeView} linked to it
 * with setPageControl sets the page count and keeps the current page.
 */
public class PageControl extends View {

    /**
     * mCurrentPage may lie outside 0 to mPageCount - 1, because setCurrentPage takes any value;
     * then no dot is lit.
     */
    private int mPageCount = 0;
    private int mCurrentPage = 0;

    private int mDotRadius;
    private int mDotSpacing;
    private int mActiveColor = Color.WHITE;
    private int mInactiveColor = Color.parseColor("#777777");

    private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The spacing is the width each dot takes, so a 3 dp radius (6 dp across) leaves 4 dp
        // between dots.
        mDotRadius = UIUtils.dipToPixels(3, context);
        mDotSpacing = UIUtils.dipToPixels(10, context);
    }

    /**
     * The number of dots. The current page is kept within the new count.
     */
    void setPageCount(int pageCount) {
        mPageCount = Math.max(pageCount, 0);
        if (mCurrentPage >= mPageCount) {
            // With no pages the current page becomes 0.
            mCurrentPage = Math.max(mPageCount - 1, 0);
        }
        // The measured width depends on the count, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Lights the dot of the given page; a page outside the count lights none.
     */
    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 4 pages with a 10 px spacing and a 3 px radius need 4 x 10 = 40 px across.
        int width = (mPageCount * mDotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (mDotRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPageCount <= 0) {
            return;
        }

        // The row is centred in the view, each dot in the middle of its own spacing.
        final int rowWidth = mPageCount * mDotSpacing;
        // For example, a view 100 wide with 4 pages and a spacing of 10: the row is 40 wide, and
        // the dots sit at 35, 45, 55 and 65.
        final float left = (getWidth() - rowWidth) / 2f + (mDotSpacing / 2f);
        final float centreY = getHeight() / 2f;

        for (int i = 0; i < mPageCount; i++) {
            mDotPaint.setColor(i == mCurrentPage ? mActiveColor : mInactiveColor);
            canvas.drawCircle(left + (i * mDotSpacing), centreY, mDotRadius, mDotPaint);
        }
    }
}
