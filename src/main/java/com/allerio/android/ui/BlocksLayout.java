package com.allerio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.allerio.android.R;
import com.allerio.android.utils.UIUtils;

/**
 * A container that lays out {@link BlockView} children in columns against a
 * time ruler.
 */
public class BlocksLayout extends ViewGroup {
    
    protected TimeRulerView mRulerView;
    protected View mNowView;

    protected int mColumns = 3;

    public BlocksLayout(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public BlocksLayout(final Context context) {
        this(context, null);
    }

    public BlocksLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The ruler and now views must be children, or this throws IllegalStateException. They are
     * looked up again on every measure and layout.
     */
    protected void ensureChildren() {
        mRulerView = (TimeRulerView) findViewById(R.id.blocks_ruler);
        if (mRulerView == null) {
            throw new IllegalStateException(
                    "Must include a R.id.blocks_ruler view.");
        }
        mRulerView.setDrawingCacheEnabled(true);

        mNowView = findViewById(R.id.blocks_now);
        if (mNowView == null) {
            throw new IllegalStateException(
                    "Must include a R.id.blocks_now view.");
        }
        mNowView.setDrawingCacheEnabled(true);
    }

    /**
     * Remove all block views from this layout.
     */
    public void removeAllBlocks() {

        // References are taken before clearing. The ruler and now view are re-added so that both
        // are still children afterwards.
        ensureChildren();

        removeAllViews();

        addView(mRulerView);
        addView(mNowView);

    }

    /**
     * Add a block to the layout.
     */
    public void addBlock(final BlockView blockView) {
        blockView.setDrawingCacheEnabled(true);
        final int count = getChildCount();
        addView(blockView, count);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        ensureChildren();

        // Measure the blocks ruler first
        mRulerView.measure(widthMeasureSpec, heightMeasureSpec);
        mNowView.measure(widthMeasureSpec, heightMeasureSpec);
        int width = mRulerView.getMeasuredWidth();
        int height = mRulerView.getMeasuredHeight();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));

    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        ensureChildren();

        final TimeRulerView rulerView = mRulerView;

        final int headerWidth = rulerView.getHeaderWidth();
        // For example, width 700, header 100 and 3 columns give columns of 200 and a spanned width
        // of 600. Any remainder of the division is left unused.
        final int columnWidth = (getWidth() - headerWidth) / mColumns;
        final int spannedColumnWidth = getWidth() - headerWidth;

        // Lay out the ruler at the same size of ourselves.
        rulerView.layout(0, 0, getWidth(), getHeight());

        // Place views for all blocks
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Both subclasses are BlockViews, so they must be tested before the plain BlockView
            // branch.
            if (child instanceof BlockHeaderView) {

                // Lay out this bad boy at the top of the screen.
                BlockView blockView = (BlockView)child;

                final int top = 0;
                // Headers take a fixed 40 dp strip at the top, whatever their times.
                final int bottom = UIUtils.dipToPixels(40, child.getContext());

                final int left = headerWidth + (blockView.getColumn() * columnWidth);
                final int right = left + columnWidth;
                child.layout(left, top, right, bottom);
            } else if (child instanceof BlockNonTrackView) {

                // For a block view, measure position and size based on time.
                BlockView blockView = (BlockView)child;

                // Start and end points are determined from block time bounds
                final int top = rulerView.getTimeVerticalOffset(blockView.getStartTime());
                final int bottom = rulerView.getTimeVerticalOffset(blockView.getEndTime());

                // Column offsets are always over to the right to make room
                // for the ruler.
                int left = headerWidth + (blockView.getColumn() * columnWidth);
                int right = left + columnWidth;

                // With SPANNING_COLUMN (-1), the column formula would start one column inside the
                // header, so the full span is used instead.
                if (blockView.getColumn() == BlockView.SPANNING_COLUMN) {
                    left = headerWidth;
                    right = left + spannedColumnWidth;
                }
                // Non-track blocks stop 3 dp short of their end time, leaving a gap below them.
                int offset = UIUtils.dipToPixels(3, child.getContext());
                child.layout(left, top, right, bottom-offset);
            } else if (child instanceof BlockView) {

                // For a block view, measure position and size based on time.
                BlockView blockView = (BlockView)child;

                // Start and end points are determined from block time bounds
                final int top = rulerView.getTimeVerticalOffset(blockView.getStartTime());
                final int bottom = rulerView.getTimeVerticalOffset(blockView.getEndTime());

                // Column offsets are always over to the right to make room
                // for the ruler.
                int left = headerWidth + (blockView.getColumn() * columnWidth);
                int right = left + columnWidth;

                if (blockView.getColumn() == BlockView.SPANNING_COLUMN) {
                    left = headerWidth;
                    right = left + spannedColumnWidth;
                }

                child.layout(left, top, right, bottom);
            }
        }

        // The now view is placed last and brought to front so it draws over the blocks.
        layoutNowView();

    }

    protected void layoutNowView() {
        final View nowView = mNowView;
        // The ruler reads the time in the event's zone, as it does for the blocks
        final long now = System.currentTimeMillis();
        final int top = mRulerView.getTimeVerticalOffset(now);
        final int bottom = top + nowView.getMeasuredHeight();
        final int right = getWidth();

        nowView.bringToFront();
        nowView.layout(0, top, right, bottom);
    }
    
    /**
     * @param columns the columns to set
     */
    public void setColumns(final int columns) {
        // Must be positive, since onLayout divides by it. The change does not request a layout and
        // applies at the next one.
        mColumns = columns;
    }
}
