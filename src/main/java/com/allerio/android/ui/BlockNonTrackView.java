/*
 * A disabled schedule block for non-track slots. Its background is the first-layer bitmap of a
 * drawable chosen by type, tiled in both directions. setLookAndFeel runs twice. The first run
 * comes from the BlockView constructor while mType is still 0, so the default drawable is used.
 * The second runs after mType is set here and replaces that first look.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.allerio.android.R;

/**
 * A disabled {@link BlockView} with a tiled background, used for
 * registration, coffee, reception and lunch blocks.
 */
public class BlockNonTrackView extends BlockView {
    
    /**
     * Chooses the drawable: 1 registration, 2 coffee, 3 reception, 4 lunch. Any other value,
     * including the 0 seen during the superclass constructor, keeps the registration drawable.
     */
    private int mType;
    
    public BlockNonTrackView(final Context context, final long blockId, final String title,
            final long startTime, final long endTime, final boolean containsStarred, final int column,
            final String colour,
            final int type) {
        super(context, blockId, title, startTime, endTime, containsStarred, false, column, colour);
        mType = type;
        setLookAndFeel(context);
    }
    
    @Override
    protected void setLookAndFeel(final Context context){

        int textColor;

        textColor = Color.WHITE;

        setTextColor(textColor);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(14);

        int res = R.drawable.btn_block_register;

        switch (mType) {
            case 1:
                res = R.drawable.btn_block_register;
                break;
            case 2:
                res = R.drawable.btn_block_coffee;
                break;
            case 3:
                res = R.drawable.btn_block_reception;
                break;
            case 4:
                res = R.drawable.btn_block_lunch;
                break;
            default:
        }

        LayerDrawable buttonDrawable = (LayerDrawable) context.getResources().getDrawable(
                res);

        // Only layer 0 is used, and it must be a BitmapDrawable for this cast. Its bitmap is
        // wrapped in a new drawable so it repeats across the block instead of stretching.
        Bitmap b = ((BitmapDrawable)buttonDrawable.getDrawable(0)).getBitmap();
        BitmapDrawable tileMe = new BitmapDrawable(b);
        tileMe.setTileModeX(Shader.TileMode.REPEAT);
        tileMe.setTileModeY(Shader.TileMode.REPEAT);

        setBackgroundDrawable(tileMe);
        
        // The block cannot be focused or pressed.
        setFocusable(false);
        setEnabled(false);

    }
}
