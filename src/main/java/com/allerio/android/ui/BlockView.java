/*
 * A button that stands for one block in the schedule grid. It holds the block's id, time range and
 * column for the layout to place it by, and builds its background from a layered drawable tinted
 * with the block's colour. The constructor stores every field before calling setLookAndFeel, so
 * subclasses that override that method can read them. setDisabled later fades two layers of the
 * background set there.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.Button;

import com.allerio.android.R;

/**
 * A button that displays a timed block in a column of the schedule grid,
 * with starred and meeting indicators.
 */
public class BlockView extends Button {

    /**
     * Gives about 63% opacity to the layers that setDisabled fades.
     */
    protected static final int DISABLED_BLOCK_ALPHA = 160; // out of 255
    /**
     * A column value meaning the block spans all columns instead of sitting in one.
     */
    public static final int SPANNING_COLUMN = -1;

    private final long mBlockId;
    private final String mTitle;
    private final long mStartTime;
    private final long mEndTime;
    private final boolean mContainsStarred;
    private final int mColumn;
    protected final String mColour;
    private final boolean mContainsMeeting;

    public BlockView(Context context, long blockId, String title,
            long startTime, long endTime, boolean containsStarred,boolean containsMeeting,
            int column, String colour) {
        super(context);

        mBlockId = blockId;
        mTitle = title;
        mStartTime = startTime;
        mEndTime = endTime;
        mContainsStarred = containsStarred;
        mColumn = column;
        mColour = colour;
        mContainsMeeting = containsMeeting;

        setHeight(-1);
        setText(mTitle);

        setLookAndFeel(context);

    }

    public long getBlockId() {
        return mBlockId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getColumn() {
        return mColumn;
    }
    
    public boolean isMeeting() {
        return mContainsMeeting;
    }
    
    /**
     * Requires the current background to be a LayerDrawable with at least four layers, as the one
     * from setLookAndFeel here is. Layers 0 and 3 are faded, and the block can no longer be
     * focused or pressed.
     */
    public void setDisabled() {
        
        setFocusable(false);
        setEnabled(false);
        
        LayerDrawable buttonDrawable = (LayerDrawable) getBackground();
        buttonDrawable.getDrawable(0).setAlpha(DISABLED_BLOCK_ALPHA);
        buttonDrawable.getDrawable(3).setAlpha(DISABLED_BLOCK_ALPHA);
        
    }

    protected void setLookAndFeel(Context context){

        int textColor;
        int colour = Color.WHITE;
        // As in BlockHeaderView, only a seven-character string such as "#3366CC" replaces the
        // white tint.
        if(this.mColour != null && this.mColour.length()==7 ){
        	colour = Color.parseColor(this.mColour);
        }
        
        textColor = Color.BLACK;

        setTextColor(textColor);
        setGravity(Gravity.LEFT);
        setTextSize(12);
        
        // mutate() gives this view its own drawable state, so the tint and alphas set next do not
        // change other blocks loaded from the same resource.
        LayerDrawable buttonDrawable = (LayerDrawable) context.getResources().getDrawable(
                R.drawable.btn_block).mutate();
        buttonDrawable.getDrawable(1).setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
        // Layers 2 and 4 are fully shown (255) or hidden (0) by the starred and meeting flags.
        buttonDrawable.getDrawable(2).setAlpha(mContainsStarred ? 255 : 0); // temporary hack. could be buttonDrawable.findDrawableByLayerId()
        buttonDrawable.getDrawable(4).setAlpha(mContainsMeeting ? 255 : 0);

        setBackgroundDrawable(buttonDrawable);
    }
}
