package com.allerio.android.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.allerio.android.AppHost;
import com.allerio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorePeopleTest.PlatformActivityGroup.class)
public class ExplorePeopleTest {
    @Implements(ActivityGroup.class)
    public static class PlatformActivityGroup extends ShadowActivity {
    }

    private final AppHost host = new AppHost().verbose();

    void dump(String what) {
        System.out.println("### " + what + " top=" + host.top().getClass().getSimpleName() + " " + AppHost.visibleText(host.top())
            + " toast=" + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void explore() throws Exception {
        host.loadEvent();
        host.signIn("dan", "dan-pass");
        host.start(AppHost.launcherIntent());
        Activity home = host.top();
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        grid.performItemClick(grid.getChildAt(7), 7, 7);
        host.settle();
        dump("findpeople");
        for (int i = 0; i < host.screens.size(); i++) System.out.println("screen " + host.screens.get(i).get());
        Activity prof = host.top();
        ((EditText) prof.findViewById(R.id.bio)).setText("Student of robots");
        ((android.widget.CheckBox) prof.findViewById(R.id.enable_networking)).setChecked(true);
        ListView il = prof.findViewById(R.id.interests_list);
        il.setItemChecked(0, true);
        prof.findViewById(R.id.btn_ok).performClick();
        host.settle();
        dump("profile saved");
        ActivityGroup tabs = (ActivityGroup) host.top();
        VisitorSearchActivity search = (VisitorSearchActivity) tabs.getCurrentActivity();
        System.out.println("SEARCH " + AppHost.visibleText(search) + " data=" + search.data);
        ((EditText) search.findViewById(R.id.search_edit)).setText("Bob Jones");
        search.findViewById(R.id.imageButton1).performClick();
        host.settle();
        dump("results");
        ListView lv = ((android.app.ListActivity) host.top()).getListView();
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        host.settle();
        dump("details");
        host.top().findViewById(R.id.btn_meeting).performClick();
        host.settle();
        dump("meeting");
        Activity mc = host.top();
        ((EditText) mc.findViewById(R.id.edit_subject)).setText("Robots");
        ((EditText) mc.findViewById(R.id.edit_location)).setText("Foyer");
        ((EditText) mc.findViewById(R.id.edit_body)).setText("Can we talk?");
        mc.findViewById(R.id.btn_date).performClick();
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(2027, 2, 17);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mc.findViewById(R.id.btn_time).performClick();
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(14, 0);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dump("filled");
        mc.findViewById(R.id.btn_send).performClick();
        host.settle();
        dump("sent");
        android.database.Cursor c = com.allerio.android.AlleRioApplication.getDB().getMessages(null, null);
        System.out.println(android.database.DatabaseUtils.dumpCursorToString(c));
        c = com.allerio.android.AlleRioApplication.getDB().getMeetings(null);
        System.out.println(android.database.DatabaseUtils.dumpCursorToString(c));
        // recommended tab
        tabs.findViewById(android.R.id.tabs);
        ((android.app.TabActivity) tabs).getTabHost().setCurrentTab(1);
        host.settle();
        System.out.println("REC " + AppHost.visibleText(tabs.getCurrentActivity()));
    }
}
