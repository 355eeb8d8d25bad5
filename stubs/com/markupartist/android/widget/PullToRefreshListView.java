/*
 * Replacement for markupartist's PullToRefreshListView (android-pulltorefresh), which no registry
 * serves. Written from this app's caller (social/TwitterListActivity): only the members it uses.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allerio.android.R;

/**
 * A ListView that asks its OnRefreshListener to refresh when the user pulls the top of the list
 * down far enough and lets go. A header row above the list says what letting go will do, then
 * shows progress until onRefreshComplete() hides it again.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Told when the user has pulled the list to refresh it.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULLING = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** How far, in dp, the list must be pulled before letting go refreshes it. */
	private static final int REFRESH_DISTANCE_DP = 60;

	private OnRefreshListener onRefreshListener;
	private LinearLayout header;
	private ProgressBar progress;
	private TextView text;
	private int state = IDLE;
	private float downY = -1;
	private int refreshDistance;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		refreshDistance = (int) (REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(context);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		text = new TextView(context);
		text.setPadding(refreshDistance / 6, 0, 0, 0);
		header.addView(progress);
		header.addView(text);
		row.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addHeaderView(row, null, false);
		setState(IDLE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Ends the refresh: the header row is hidden again.
	 */
	public void onRefreshComplete() {
		setState(IDLE, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = isAtTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == REFRESHING) {
					break;
				}
				if (downY < 0) {
					downY = isAtTop() ? event.getY() : -1;
					break;
				}
				int pulled = (int) (event.getY() - downY);
				if (pulled <= 0) {
					setState(IDLE, 0);
				} else {
					setState(pulled / 2 >= refreshDistance ? RELEASE_TO_REFRESH : PULLING, pulled / 2);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING, 0);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else if (state != REFRESHING) {
					setState(IDLE, 0);
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setState(int newState, int pullDistance) {
		state = newState;
		header.setVisibility(newState == IDLE ? View.GONE : View.VISIBLE);
		header.setPadding(0, pullDistance, 0, refreshDistance / 6);
		progress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		if (newState == PULLING) {
			text.setText(R.string.pull_to_refresh_pull_label);
		} else if (newState == RELEASE_TO_REFRESH) {
			text.setText(R.string.pull_to_refresh_release_label);
		} else if (newState == REFRESHING) {
			text.setText(R.string.pull_to_refresh_refreshing_label);
		}
	}
}
