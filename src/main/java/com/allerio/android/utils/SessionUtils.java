package com.allerio.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.adapters.ExhibitorCursorAdapter;
import com.allerio.android.adapters.ImageIndexedCursorAdapter;
import com.allerio.android.adapters.SubsessionCursorAdapter;
import com.commonsware.cwac.merge.MergeAdapter;

/**
 * Utility class building the parts of the session and sub-session detail lists: the details
 * header, section headings and the sections of speakers, sub-sessions and exhibitors.
 */
public class SessionUtils {

	/**
	 * Inflates the details header of a session. The caller fills its session_name, day, start and
	 * end views; a null description, location or track hides its row.
	 */
	public static View getDetailsView(String description, String location, String trackLabel, String track, Context c) {
		// Inflated without a parent, so the root's layout attributes are not applied here.
		View v = LayoutInflater.from(c).inflate(R.layout.session_details, null);

		if (description != null) {
			((TextView) v.findViewById(R.id.details)).setText(description);
		} else {
			// The heading goes with the text, so no empty heading is shown.
			v.findViewById(R.id.info_label).setVisibility(View.GONE);
			v.findViewById(R.id.details).setVisibility(View.GONE);
		}

		if (location != null) {
			((TextView) v.findViewById(R.id.location)).setText(location);
		} else {
			v.findViewById(R.id.location_container).setVisibility(View.GONE);
		}

		if (track != null) {
			((TextView) v.findViewById(R.id.track_label)).setText(trackLabel);
			((TextView) v.findViewById(R.id.track)).setText(track);
		} else {
			// trackLabel is shown only with a track; a null track hides both.
			v.findViewById(R.id.track_label).setVisibility(View.GONE);
			v.findViewById(R.id.track).setVisibility(View.GONE);
		}

		// The shared box is hidden only when both its rows are gone, so no empty box remains.
		if (location == null && track == null) {
			v.findViewById(R.id.location_track_container).setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * A heading row for a section of a merged list.
	 */
	public static View getListSectionHeader(String label, Context c) {
		TextView v = (TextView) LayoutInflater.from(c).inflate(R.layout.list_section_header, null);
		v.setText(label);
		return v;
	}

	/**
	 * Adds a heading and the speakers of the cursor, when it has any. The rows are speaker_row
	 * views whose item id is the speaker's id.
	 */
	public static void addSpeakerListSection(Cursor c, String label, MergeAdapter mergeAdapter, Context context, boolean showMugshot) {
		// An empty cursor adds nothing at all, so no heading stands without rows. The cursor is
		// not closed here.
		if (c.getCount() > 0) {
			// The three columns go in order onto name, role and photo.
			ListAdapter adapter = new ImageIndexedCursorAdapter(context, R.layout.list_item_speaker, c,
					new String[] { "fullNames", "companyName", "mugShotUrl" }, new int[] { R.id.name, R.id.role, R.id.photo },
					"lastNames", showMugshot, R.drawable.profile_placeholder);
			// The heading is added just before its rows so it sits above them in the merged list.
			mergeAdapter.addView(getListSectionHeader(label, context));
			mergeAdapter.addAdapter(adapter);
		}
	}

	/**
	 * Adds a heading and the sub-sessions of the cursor, with their times and favourite star, when
	 * it has any.
	 */
	public static void addSubSessionListSection(Cursor c, String label, MergeAdapter mergeAdapter, Context context) {
		if (c.getCount() > 0) {
			ListAdapter adapter = new SubsessionCursorAdapter(context, R.layout.list_item_subsession, c,
					new String[] { "name", "runningTime_from", "runningTime_to" }, new int[] { R.id.name, R.id.start, R.id.end });
			mergeAdapter.addView(getListSectionHeader(label, context));
			mergeAdapter.addAdapter(adapter);
		}
	}

	/**
	 * Adds a heading and the exhibitors of the cursor, when it has any; the type is shown when the
	 * exhibitor config asks for it. The rows are exhibitor_row views whose item id is the
	 * exhibitor's id.
	 */
	public static void addExhibitorListSection(Cursor c, String label, MergeAdapter mergeAdapter, Context context) {
		if (c.getCount() > 0) {
			String[] from;
			int[] to;
			// from and to must have the same length and order; each column fills the view at the
			// same index.
			if (AlleRioApplication.getConfig(context, false).getExhibitors().showType()) {
				from = new String[] { "name", "locations", "exhibitorType" };
				to = new int[] { R.id.name, R.id.location, R.id.type };
			} else {
				from = new String[] { "name", "locations" };
				to = new int[] { R.id.name, R.id.location };
			}
			ListAdapter adapter = new ExhibitorCursorAdapter(context, R.layout.list_item_exhibitor, c, from, to);
			mergeAdapter.addView(getListSectionHeader(label, context));
			mergeAdapter.addAdapter(adapter);
		}
	}
}
