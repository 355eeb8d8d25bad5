/*
 * A schedule block styled as a column header, with white text over the track's colour and the
 * other background layers made transparent. It is always built as not containing a meeting. The
 * BlockView constructor applies its look by calling this class's setLookAndFeel.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.allerio.android.R;

/**
 * A {@link BlockView} used as a column header, showing the track title in
 * its accent colour.
 */
public class BlockHeaderView extends BlockView {

    public BlockHeaderView(Context context, long blockId, String title,
            long startTime, long endTime, boolean containsStarred,int column, String colour) {
        super(context, blockId, title, startTime, endTime, containsStarred, false, column,colour);
    }
    
    /**
     * The tint is applied only when mColour has exactly seven characters, such as "#3366CC";
     * otherwise it stays white. A seven-character string that is not a valid colour makes
     * parseColor throw IllegalArgumentException.
     */
    @Override
    protected void setLookAndFeel(Context context){

        int textColor;
        int colour = Color.WHITE;
        if(this.mColour != null && this.mColour.length()==7 ){
        	colour = Color.parseColor(this.mColour);
        }
        
        textColor = Color.WHITE;

        LayerDrawable buttonDrawable = (LayerDrawable) context.getResources().getDrawable(
                R.drawable.btn_block_track_header);
        // Layer 1 carries the track colour, and layers 0, 2 and 3 are made fully transparent.
        buttonDrawable.getDrawable(1).setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
        buttonDrawable.getDrawable(2).setAlpha(0); // temporary hack. could be buttonDrawable.findDrawableByLayerId()
        buttonDrawable.getDrawable(0).setAlpha(0);
        buttonDrawable.getDrawable(3).setAlpha(0); // no meeting icon

        setTextColor(textColor);
        setGravity(Gravity.LEFT);
        setTextSize(12);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setBackgroundDrawable(buttonDrawable);
    }
}
