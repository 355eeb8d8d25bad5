package com.allerio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allerio.android.R;
import com.allerio.android.activities.MeetingDetailsActivity;
import com.allerio.android.activities.SessionDetailsActivity;
import com.allerio.android.ui.BlockHeaderView;
import com.allerio.android.ui.BlockNonTrackView;
import com.allerio.android.ui.BlockView;
import com.allerio.android.ui.BlocksLayout;
import com.allerio.android.ui.CalendarPanelView;
import com.allerio.android.ui.FluidBlocksLayout;
import com.allerio.android.ui.ObservableScrollView;
import com.allerio.android.ui.PageControl;
import com.allerio.android.ui.ScrollViewListener;
import com.allerio.android.ui.SwipeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages the calendar panels, their track columns and the swipe/scroll syncing between them
 */
public class CalendarManager implements View.OnClickListener {
	public static final int NO_TYPE = 0;
	
	/**
	 * Each swipe panel shows at most this many track columns.
	 */
	private static final int MAX_COLUMNS = 3;
	private Context context;
	private ArrayList<Track> tracks;
	private ArrayList<CalendarPanelView> panels;
	private ArrayList<CalendarPanelView> headers;
	private HashMap<String, Track> trackMap;
	private int columns;
	private int trackCount;
	private int panelCount;
	private View leftSwipeIndicator;
	private View rightSwipeIndicator;
	private SwipeView swipeView;
	private SwipeView swipeViewHeader;
	private ObservableScrollView marginScrollView;
	private PageControl pageControl;
	private ScrollSync scrollSync = new ScrollSync();
	private SwipeHeaderSync swipeHeaderSync = new SwipeHeaderSync();
	
	
	/**
	 * Simpler constructor for when there are no caltracks involved, where we need
	 * to display everything on one calendar panel
	 * 
	 * @param context
	 */
	public CalendarManager(Context context) {
		this.context = context;
		panels = new ArrayList<CalendarPanelView>();
		trackCount = 0;
		columns = MAX_COLUMNS;
		// A single panel with MAX_COLUMNS columns; tracks, trackMap and headers stay null here, so
		// track-based methods need the other constructor.
		panelCount = 1;
		
		CalendarPanelView v = new CalendarPanelView(context, false, true);
		v.getBlocksView().setColumns(columns);
		panels.add(v);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param tracks
	 * @param context
	 */
	public CalendarManager(ArrayList<Track> tracks, Context context) {
		this.context = context;
		this.tracks = tracks;
		trackMap = new HashMap<String, Track>();
		
		// Insert all allowed tracks into our track map
		for (Track track : tracks) {
			// Names are the map keys, so a later track with a duplicate name replaces the earlier
			// one in the map.
			this.trackMap.put(track.getName(), track);
		}
		
		panels = new ArrayList<CalendarPanelView>();
		headers = new ArrayList<CalendarPanelView>();
		trackCount = tracks.size();
		
		// We are going to be swiping between views, each showing MAX_COLUMNS number of
		// columns (tracks). Figure out how many panels we will have.
		if (trackCount < MAX_COLUMNS) {
			columns = trackCount;
		} else {
			columns = MAX_COLUMNS;
		}
		
		// Don't compute the number of panels if we have not found any tracks, there
		// will be no panels at all
		if (columns > 0) {
			// Ceiling division: 7 tracks with 3 columns gives 7 / 3 = 2 plus 1 for the remainder,
			// so 3 panels.
			panelCount = trackCount / columns;
			if ((trackCount % columns) > 0) {
				panelCount++;
			}
		} else {
			// With no tracks columns is 0, and dividing would throw, so no panels are made.
			panelCount = 0;
		}
		
		// Create the necessary panels
		for (int i=0; i < panelCount; i++) {
			// Session/meeting blocks
			CalendarPanelView panel = new CalendarPanelView(context);
			
			BlocksLayout blocksView = panel.getBlocksView();
			
			blocksView.setColumns(columns);
			panels.add(panel);
			
			// Headers
			CalendarPanelView header = new CalendarPanelView(context, 
					true, false);
			BlocksLayout headerView = header.getBlocksView();
			
			headerView.setColumns(columns);
			headers.add(header);
		}
	}
	
	
	/**
	 * Add a block for a track header
	 * 
	 * @param track
	 */
	private void addHeaderBlock(Track track) {
		int column = getColumnForTrack(track.getName());
		
		BlockHeaderView blockView = new BlockHeaderView(context, 0, track.getName(), 0, 0, false, 
				column, track.getColour());
		
		BlocksLayout calView = getLayoutForTrack(track.getName(), true);
		calView.addBlock(blockView);
	}
	
	/**
	 * Add all track headers
	 */
	public void addHeaderBlocks() {
		for (Track track : tracks) {
			addHeaderBlock(track);
		}
	}
	
	/**
	 * Add a block for my agenda sessions
	 */
	public void addMyAgendaSessionBlock(Context context, 
			long id,
			String title, 
			long startTime,
			long endTime, 
			String colour, 
			boolean isMeeting) {
		BlockView blockView = new BlockView(context, 
				id,
				title, 
				startTime, 
				endTime, 
				!isMeeting, 
				isMeeting,
				0,
				colour);
		
		// Agenda blocks always go on the first panel, which this cast expects to be a
		// FluidBlocksLayout.
		FluidBlocksLayout calView = (FluidBlocksLayout) panels.get(0).getBlocksView();
		calView.addBlock(blockView);
		blockView.setOnClickListener(this);
	}

	
	/**
	 * Add a session block.
	 * 
	 * @param context
	 * @param id
	 * @param track
	 * @param title
	 * @param startTime
	 * @param endTime
	 * @param colour
	 * @param isFavourite
	 * @param type
	 */
	public void addScheduleSessionBlock(Context context,
			long id,
			String track,
			String title,
			long startTime,
			long endTime,
			String colour,
			boolean isFavourite,
			int type) {
		// Track sessions go in one column; typed blocks such as breaks go on every panel; an
		// untyped block with no track is dropped.
		if (type == NO_TYPE && track != null) {
			int column = getColumnForTrack(track);
			BlockView blockView = new BlockView(context,
					id, 
					title,
					startTime,
					endTime,
					isFavourite,
					false,
					column,
					colour);
			
			BlocksLayout calView = getLayoutForTrack(track, false);
			calView.addBlock(blockView);
			blockView.setOnClickListener(this);
		} else if (type != NO_TYPE) {
			// If we've got a break or reception, add it to all panels
			for (CalendarPanelView panel : panels) {
				BlockView blockView = new BlockNonTrackView(context,
						id, 
						title,
						startTime,
						endTime,
						false,
						-1,
						colour,
						type);
				panel.getBlocksView().addBlock(blockView);
			}
		}

	}
	
	/**
	 * Remove all session blocks from all panels
	 */
	public void removeAllSessionBlocks() {
		for (CalendarPanelView panel : panels) {
			panel.getBlocksView().removeAllBlocks();
		}
	}
	
	/**
	 * Make now view visible for all panels
	 */
	public void showNowView() {
		for (CalendarPanelView panel : panels) {
			panel.getNowView().setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Get the layout view where the block with the passed track should
	 * go
	 * 
	 * @param trackName
	 * @param header
	 * @return
	 */
	private BlocksLayout getLayoutForTrack(String trackName, boolean header) {
		int i = 0;
		Track t = trackMap.get(trackName);
		// A name not in trackMap gives index -1, so the loop does not run and the block lands on
		// panel 0, column 0.
		int trackIndex = tracks.indexOf(t);

		int panelIndex = 0;
		int column = 0;
		
		// Walks tracks in list order, wrapping to the next panel every columns tracks: with 3
		// columns, track 4 (index 4) is panel 1, column 1.
		while (i < trackIndex) {
			if (column >= (columns - 1)) {
				panelIndex++;
				column = 0;
			} else {
				column++;
			}
			i++;
		}
		
		return (header ? headers : panels).get(panelIndex).getBlocksView();
	}
	
	/**
	 * Get the column.
	 * 
	 * @param track
	 * @return
	 */
	private int getColumnForTrack(String track) {
		int i = 0;
		Track t = trackMap.get(track);
		int trackIndex = tracks.indexOf(t);

		int panelIndex = 0;
		int column = 0;
		
		// Same walk as getLayoutForTrack, returning the column instead of the panel; the two must
		// stay in step.
		while (i < trackIndex) {
			if (column >= (columns - 1)) {
				panelIndex++;
				column = 0;
			} else {
				column++;
			}
			i++;
		}
		
		return column;
	}
	
	/**
	 * Hook the passed swipe view to this Calendar Manager
	 * 
	 * @param swipeView
	 * @param pageControl
	 */
	public void attachToSwipeView(SwipeView swipeView, PageControl pageControl, SwipeView header, 
			ObservableScrollView scrollView, View pageControlBlock) {
		this.swipeView = swipeView;
		this.swipeViewHeader = header;
		this.marginScrollView = scrollView;
		this.pageControl = pageControl;
		
		// Add all of the views/panels
		Iterator<CalendarPanelView> iterator = panels.iterator();
		while (iterator.hasNext()) {
			CalendarPanelView calPanelView = iterator.next();
			swipeView.addView(calPanelView);
		}
		
		
		if (panels.size() > 1) {
			// Setup the swipe indicators
			swipeView.setPageControl(pageControl);
			
			leftSwipeIndicator = ((Activity) context).findViewById(R.id.left_swipe_indicator);
			rightSwipeIndicator = ((Activity) context).findViewById(R.id.right_swipe_indicator);
			
			// Start on page 0, so only the right indicator is shown.
			updateIndicators(0);
		} else {
			// Remove indicators since this will only ever be on one screen anyway
			pageControl.setVisibility(View.GONE);
			pageControlBlock.setVisibility(View.GONE);
		}

		
		if (panels.size() > 0) {
			// Setup listening for scroll events
			panels.get(0).getScrollView().setScrollViewListener(scrollSync);
			scrollView.setScrollViewListener(scrollSync);
		
			// Setup listening for panel swipe events
			swipeView.setOnPageChangedListener(new SwipeListener());
		}
		
		if (header != null) {
			iterator = headers.iterator();
			while (iterator.hasNext()) {
				CalendarPanelView headView = iterator.next();
				header.addView(headView);
			}
			
			// Each swipe view drives the other's horizontal scroll so headers stay aligned with
			// the columns.
			swipeView.setScrollViewListener(swipeHeaderSync);
			header.setScrollViewListener(swipeHeaderSync);
			
			header.setOnPageChangedListener(new SwipeHeaderListener());
		}
	}
	
	
	/**
	 * Get our panels
	 * @return
	 */
	public ArrayList<CalendarPanelView> getPanels() {
		return panels;
	}

	
	/**
	 * Show and hide the left and right scroll indicators depending on the current page
	 * number 
	 */
	private void updateIndicators(int page) {
		if (rightSwipeIndicator != null && leftSwipeIndicator != null) {
			// The right indicator hides on the last page and the left one on the first; with one
			// panel both hide.
			if (page < (panelCount - 1)) {
				rightSwipeIndicator.setVisibility(View.VISIBLE);
			}
			if (page == (panelCount - 1)) {
				rightSwipeIndicator.setVisibility(View.INVISIBLE);
			}
			if (page > 0) {
				leftSwipeIndicator.setVisibility(View.VISIBLE);
			}
			if (page == 0) {
				leftSwipeIndicator.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Catch panel scroll events and sync them if neccessary
	 */
	private class ScrollSync implements ScrollViewListener {

		@Override
		public void onScrollChanged(View scrollView, int x, int y, int oldX,
				int oldY) {

			Iterator<CalendarPanelView> iterator = panels.iterator();
			while (iterator.hasNext()) {
				CalendarPanelView calPanelView = iterator.next();
				if (calPanelView.getScrollView() != scrollView) {
					calPanelView.getScrollView().scrollTo(x, y);
				} 
				// Keeps the margin view in line with whichever panel scrolled; runs once per panel
				// though one call suffices.
				if (marginScrollView != scrollView) {
					marginScrollView.scrollTo(x, y);
				}
			}
		}
		
	}
	
	/**
	 * Keep the header swipe view and the panel swipe view scrolled together
	 */
	private class SwipeHeaderSync implements ScrollViewListener {

		/* (non-Javadoc)
		 * @see com.allerio.android.ui.ScrollViewListener#onScrollChanged(android.view.View, int, int, int, int)
		 */
		@Override
		public void onScrollChanged(View scrollView, int x, int y, int oldX,
				int oldY) {
			// Updates the view that did not scroll, so each scroll is copied in one direction
			// only.
			if (swipeViewHeader != scrollView) {
				swipeViewHeader.scrollTo(x, y);
			} else {
				swipeView.scrollTo(x, y);
			}
		}
		
	}
	
	/**
	 * Reflect page swipes of header view in footer view
	 */
	private class SwipeHeaderListener implements SwipeView.OnPageChangedListener {

		/* (non-Javadoc)
		 * @see com.allerio.android.ui.SwipeView.OnPageChangedListener#onPageChanged(int, int)
		 */
		@Override
		public void onPageChanged(int oldPage, int newPage) {
			swipeView.scrollToPage(newPage);
			pageControl.setCurrentPage(newPage);
		}
	}
	
	/**
	 * Detect panel swipe events and change which panel is being
	 * scroll-synced
	 */
	private class SwipeListener implements SwipeView.OnPageChangedListener {

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			
			panels.get(oldPage).getScrollView().setScrollViewListener(null);
			panels.get(newPage).getScrollView().setScrollViewListener(scrollSync);
			updateIndicators(newPage);
		}
		
	}
	

	/**
	 * Handle a session or meeting block click.
	 */
	@Override
	public void onClick(View view) {
		// Only BlockView instances register this listener, so the cast holds for clicks set up
		// here.
		BlockView blockView = (BlockView) view;
		// If the block view is not a meeting then it is a session.
		boolean isMeeting = blockView.isMeeting();
		long blockId = blockView.getBlockId();
		
		Intent intent;
		Bundle b = new Bundle();
		if (isMeeting) {
			// Is a meeting
			intent = new Intent(context, MeetingDetailsActivity.class);
			// Meetings and sessions use different extra keys, each matching its details activity.
			b.putLong("id", blockId);
		} else {
			// Is a session
			intent = new Intent(context, SessionDetailsActivity.class);
			b.putLong("session_id", blockId);
		}
		intent.putExtras(b);
		context.startActivity(intent);
		
	}

}
