/*
 * Lists the schedule days from the database and opens a day's tabbed view when a row is tapped. An
 * intent flag restricts the list to favourited sessions and changes the action bar; an optional
 * extra overrides the window title. The days cursor is opened in onCreate and kept for click
 * handling, then closed in onDestroy. Row text goes through a shared mapping helper before the
 * adapter's default text binding.
 */
package com.allerio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;
import com.allerio.android.db.AlleRioDatabase;
import com.allerio.android.utils.ScheduleUtils;
import com.allerio.android.utils.UIUtils;

public class ScheduleIndexListActivity extends AlleRioListActivity implements AdapterView.OnItemClickListener {

    private Cursor days;
    private AlleRioDatabase db;
    /**
     * Defaults to false when no extras are passed, so the full schedule is shown.
     */
    private boolean isFavourite = false;

    public static final String WINDOW_TITLE_EXTRA = "window_title";
    public static final String FILTER_FAVORITE_EXTRA = "is_favorite";

    public ScheduleIndexListActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        UIUtils.setTitle(this, getString(R.string.schedule_title));
        
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isFavourite = b.getBoolean(FILTER_FAVORITE_EXTRA, false);
            // The title set just above stays unless the caller supplies its own.
            if (b.getString(WINDOW_TITLE_EXTRA) != null) {

                UIUtils.setTitle(this, b.getString(WINDOW_TITLE_EXTRA));
            }
        }

        // In favourites mode the action bar gets the agenda colour; otherwise the agenda shortcut
        // is shown.
        if (isFavourite) {
            UIUtils.setActionBarMyAgendaColour(this);
        } else {
            UIUtils.displayAgenda(this, true);
        }
        
        db = AlleRioApplication.getDB();
        // The days query uses the favourites flag, so the same activity lists either all days or
        // only days with favourited sessions.
        days = db.getDays(isFavourite);

        // The "name" column fills R.id.name and "runningTime_from" fills R.id.label.
        ListAdapter adapter = new DayCursorAdapter(this, R.layout.list_item_day, days, new String[] {
                "name", "runningTime_from"
        }, new int[] {
                R.id.name, R.id.label
        });

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // The cursor is held for the activity's lifetime because onItemClick reads from it.
        days.close();
        super.onDestroy();
    }

    /**
     * Reopens this same activity in favourites mode with the "my agenda" title.
     */
    public void onAgendaClick(View v) {
        Intent intent = new Intent(this, ScheduleIndexListActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(FILTER_FAVORITE_EXTRA, true);
        b.putString(ScheduleIndexListActivity.WINDOW_TITLE_EXTRA, getString(R.string.my_agenda));
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Moves the shared cursor to the tapped row so the column reads below come from that day.
        days.moveToPosition(position);

        Intent intent = new Intent(this, ScheduleDayActivity.class);
        Bundle b = new Bundle();
        // The day's "name" column is what the day tabs and their queries receive as the day id.
        b.putString(ScheduleDayActivity.DAY_ID_EXTRA, days.getString(days.getColumnIndex("name")));

        // The window title is the day's start time formatted with the day format.
        b.putString(ScheduleDayActivity.WINDOW_TITLE_EXTRA, ScheduleUtils.doFormat(ScheduleUtils.dayFormat, days.getString(days.getColumnIndex("runningTime_from"))));
        b.putBoolean(ScheduleDayActivity.FILTER_FAVORITE_EXTRA, isFavourite);
        intent.putExtras(b);
        startActivity(intent);
    }

    public class DayCursorAdapter extends SimpleCursorAdapter {
        public DayCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void setViewText(TextView v, String text) {
            // Falls back to the default text binding only when the helper reports it did not
            // handle this view.
            if (!ScheduleUtils.mapListTextView(v, text)) {
              super.setViewText(v, text);
            }
        }
    }
}
