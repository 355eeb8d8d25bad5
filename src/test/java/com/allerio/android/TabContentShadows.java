package com.allerio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets tab screens run as on a device. Robolectric's own shadows only record the tabs of a
 * TabHost; these let the platform's TabHost, TabSpec, ActivityGroup and TabActivity code run, and start each
 * tab's activity inside its tab host the way LocalActivityManager does (Robolectric's activity
 * controller standing in for the platform's activity thread). Named in robolectric.properties.
 */
public class TabContentShadows {

    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class PlatformActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class PlatformTabActivity extends PlatformActivityGroup {
    }

    /**
     * This keeps one controller per tab id and the intent that started it, so a later start with
     * the same id can reuse the activity or replace it.
     */
    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private final Map<String, Intent> intents = new HashMap<>();
        private Activity current;

        @Implementation
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // A running activity is reused only when the new intent is filterEquals to the old one
            // (extras are not compared) and has no FLAG_ACTIVITY_CLEAR_TOP. Anything else destroys
            // it and builds a new one.
            ActivityController<? extends Activity> old = started.get(id);
            if (old != null && intent.filterEquals(intents.get(id))
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                current = old.get();
                return current.getWindow();
            }
            if (old != null) {
                // The old activity is torn down before its replacement is built, so an id never
                // maps to two live activities.
                old.pause().stop().destroy();
            }
            // The manager's parent is the tab host's activity; as the child's parent it makes the
            // child an embedded activity.
            Activity parent = ReflectionHelpers.getField(real, "mParent");
            // Only explicit intents work here: with no component, getComponent() is null and this
            // throws.
            Class type = Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
            shadowOf(child.get()).setParent(parent);
            // Results for what the tab's activity starts come back to it through its tab host
            ReflectionHelpers.setField(child.get(), "mEmbeddedID", id);
            // Not made visible on a window of its own: the tab host adds its window's decor view
            // into the tab content, as on a device.
            child.create().start().postCreate(null).resume();
            started.put(id, child);
            intents.put(id, intent);
            current = child.get();
            // The tab host puts this window's decor view into the tab content.
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // This is null until the first startActivity.
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = started.get(id);
            // An id never started, or already destroyed, gives null.
            return child == null ? null : child.get();
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            ActivityController<? extends Activity> child = started.remove(id);
            // For an unknown id, nothing is torn down and no window is returned.
            if (child == null) {
                return null;
            }
            child.pause().stop().destroy();
            // The window is still read after destroy, for the caller to take out of the tab
            // content.
            return child.get().getWindow();
        }
    }
}
