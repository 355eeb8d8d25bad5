package com.allerio.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExploreInboxTest.PlatformActivityGroup.class)
public class ExploreInboxTest {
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
        host.signIn("alice", "alice-pass");
        host.start(AppHost.launcherIntent());
        Activity home = host.top();
        GridView grid = home.findViewById(R.id.dashboard_grid_1);
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        host.settle();
        ListView list = host.top().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(3), 3, 3);
        host.settle();
        InboxTabActivity tabs = (InboxTabActivity) host.top();
        MessageListActivity ml = (MessageListActivity) tabs.getCurrentActivity();
        ListView lv = ml.getListView();
        System.out.println(AppHost.visibleText(ml));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        host.settle();
        dump("7005");
        host.top().findViewById(R.id.btn_accept).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        dump("accepted");
        lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
        host.settle();
        dump("7001");
        host.top().findViewById(R.id.btn_reply).performClick();
        host.settle();
        dump("reply");
        ((EditText) host.top().findViewById(R.id.edit_body)).setText("On my way");
        host.top().findViewById(R.id.btn_send).performClick();
        host.settle();
        dump("sent");
        tabs.getTabHost().setCurrentTab(2);
        host.settle();
        System.out.println("SENT " + AppHost.visibleText(tabs.getCurrentActivity()));
        tabs.findViewById(R.id.btn_title_refresh).performClick();
        host.settle();
        System.out.println("SENT " + AppHost.visibleText(tabs.getCurrentActivity()));
        tabs.getTabHost().setCurrentTab(0);
        host.settle();
        System.out.println("ALERTS " + AppHost.visibleText(tabs.getCurrentActivity()));
    }
}
