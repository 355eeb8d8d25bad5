package com.allerio.android.ui;

import android.view.View;

/**
 * Told of every scroll of an {@link ObservableScrollView} or a {@link SwipeView}.
 */
public interface ScrollViewListener {

    /**
     * @param scrollView the view that scrolled, so one listener can serve several views
     */
    void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY);
}
