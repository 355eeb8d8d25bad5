/*
 * A frame that inflates one of three calendar layouts and gives callers its scroll view, blocks
 * layout and now marker. isFavourite takes priority over isHeader when the layout is chosen, and
 * in that case the blocks view is cast to FluidBlocksLayout. A header panel hides the now marker.
 * The one-argument constructor builds a plain panel that is neither header nor favourite.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.allerio.android.R;

public class CalendarPanelView extends FrameLayout {

    ObservableScrollView scrollView;
    BlocksLayout blocksView;
    View nowView;

    public CalendarPanelView(Context context) {
        this(context, false, false);
    }

    public CalendarPanelView(Context context, boolean isHeader,
            boolean isFavourite) {
        super(context);

        int layout;
        if (isHeader) {
            layout = R.layout.calendar_header;
        } else {
            layout = R.layout.calendar_panel;
        }
        if (isFavourite) {
            layout = R.layout.my_agenda_calendar_panel;
        }

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame puts the inflated views inside it, so the lookups below search
        // them. Each layout must contain blocks_scroll, blocks and blocks_now views of the cast
        // types, or the casts fail.
        li.inflate(layout, this, true);

        scrollView = (ObservableScrollView) findViewById(R.id.blocks_scroll);

        if (isFavourite) {
            blocksView = (FluidBlocksLayout) findViewById(R.id.blocks);
        } else {
            blocksView = (BlocksLayout) findViewById(R.id.blocks);
        }
        // Caching is enabled here as well, in the same way that BlocksLayout enables it for its
        // ruler, its now view and each block.
        blocksView.setDrawingCacheEnabled(true);
        blocksView.setAlwaysDrawnWithCacheEnabled(true);

        nowView = findViewById(R.id.blocks_now);

        if (isHeader) {
            nowView.setVisibility(GONE);
        }
    }

    public ObservableScrollView getScrollView() {
        return scrollView;
    }

    public BlocksLayout getBlocksView() {
        return blocksView;
    }

    public View getNowView() {
        return nowView;
    }
}
