package com.allerio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Lays out block views over a shared time ruler, splitting the width among blocks that overlap in
 * time so they sit side by side.
 */
public class FluidBlocksLayout extends BlocksLayout {

	public FluidBlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FluidBlocksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FluidBlocksLayout(Context context) {
		super(context);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureChildren();

        // Lay out the ruler first so that row positions are up to date
        TimeRulerView rulerView = mRulerView;
        int headerWidth = rulerView.getHeaderWidth();
        int spannedColumnWidth = getWidth() - headerWidth;
        rulerView.layout(0, 0, getWidth(), getHeight());

        int count = getChildCount();
        
        // the block views of the current row, used to find colliding views
        ArrayList<BlockView> blockViewRow = new ArrayList<BlockView>();
        
        for (int i = 0; i < count; i++) {
        	
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                // If the child is gone, don't consider it
                continue;
            }
            
            if (child instanceof BlockView) {
            	BlockView blockView = (BlockView) child;
            	
            	// TODO: unfortunately right now this algorithm doesn't take into account for previous rows
            	if (!blockViewRow.isEmpty() && blockView.getStartTime() >= getMaxEndTime(blockViewRow)) {
            
            		// we have a new maximum number of columns, which is equal to 1
            		
            		// 1 - initialise the new arraylist and assign them the full ruler width
            		blockViewRow = new ArrayList<BlockView>();
            		// Alone in a fresh row, the block takes the full width right of the ruler
            		// header.
            		layoutBlock(blockView, 1, 0, headerWidth, spannedColumnWidth);
            	}
            	else {
            		
            		// we still collides with previous blocks in this row
            		
            		// 1 - get the index for this child's entry
            		int index = 0;
            		
            		// 2. update all the positions in this row considering the new number of columns
            		for (BlockView colidingBlockView : blockViewRow) {
            			// Every earlier block in the row is re-laid out with one more column, so
            			// all of them narrow as each overlapping block arrives.
            			layoutBlock(colidingBlockView, blockViewRow.size() + 1, index, headerWidth, spannedColumnWidth);
            			index++;
            		}
            		
            		// 3 - position the new block, big index and max column number due to the previous updates
            		layoutBlock(blockView, blockViewRow.size() + 1, index, headerWidth, spannedColumnWidth);
            	}
            	
            	// whenever same row -> add to row
            	// whenever new row -> new row in
            	blockViewRow.add(blockView);
            }
        }
        
        layoutNowView();
    }

		private void layoutBlock(BlockView blockView, int columns, int index, int headerWidth, int spannedColumnWidth) {
		
			// Integer division drops the remainder, so a few pixels may stay empty on the right;
			// for example, 301 pixels over 3 columns gives 100 each.
			int columnWidth = spannedColumnWidth/columns;
			
			final int left = headerWidth + index*columnWidth;
            final int right = left + columnWidth;
            // Top and bottom come from the ruler, so block heights follow its hour height and
            // start hour.
            final int top = mRulerView.getTimeVerticalOffset(blockView.getStartTime());
            final int bottom = mRulerView.getTimeVerticalOffset(blockView.getEndTime());
            blockView.layout(left, top, right, bottom);
	}

	/** 
	 * Finds the smallest starting time in the entire input set.
	 * @param blockViewRow a set of entries to search
	 * @return the earliest start time currently known
	 */
	@SuppressWarnings("unused")
	private long getMinStartTime(ArrayList<BlockView> blockViewRow) {
		// On an empty list this returns Long.MAX_VALUE.
		long result = Long.MAX_VALUE;
	    for (BlockView e : blockViewRow) {
	    	if (e.getStartTime() < result) {
	    	    result = e.getStartTime();
	    	}
	    }
	    return result;
	}
	
    /** 
     * Finds the larger ending time in the entire input set.
     * @param blockViewRow a set of entries to search
     * @return the longer end time currently known
     */
	private long getMaxEndTime(ArrayList<BlockView> blockViewRow) {
			// Starts at 0, so an empty row gives 0; the caller checks for emptiness before
			// calling.
			long result = 0L;
			for (BlockView e : blockViewRow) {
				if (e.getEndTime() > result) {
					result = e.getEndTime();
				}
			}
			return result;
	}

}
