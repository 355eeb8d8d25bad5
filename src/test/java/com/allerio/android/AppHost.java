package com.allerio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.allerio.android.activities.LoginActivity;
import com.allerio.android.config.AppConfig;
import com.allerio.android.services.DataSyncService;

import stubserver.EventServer;

/**
 * Plays the host's part for the app under Robolectric, and no more: runs the main looper and the
 * background work until idle, starts each activity or service the app asks for, and reads what a
 * screen shows. Used by the start runner and by the tests.
 */
public class AppHost {

    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Counts AsyncTasks still running on the pool. settle() waits for zero, and finally lowers the
     * count even when a task throws.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /** Activities in the order they were started; the last one is on top. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Runs in step with screens, index for index. -1 marks an activity not started for a result.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents for other programs (browser, mail, maps, share chooser), in the order sent. */
    public final List<Intent> outside = new ArrayList<>();
    /** Services started so far, by class name. */
    public final List<String> services = new ArrayList<>();
    private boolean verbose;

    public AppHost() {
        // The parsed config is kept in a static field: read it anew from this test's settings.
        AlleRioApplication.getConfig(app(), true);
        // AsyncTasks run on real threads here rather than on the paused looper, so their work
        // actually happens.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    public AppHost verbose() {
        verbose = true;
        return this;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the event server stand-in in this JVM (once) and forgets what earlier tests posted to
     * it. Tests of another Robolectric sandbox (e.g. another graphics mode) load their own copy of
     * the server's classes: the one that listens is shared through the system properties.
     */
    public static void startServer() {
        try {
            // Callable is a JDK type, the same class in every sandbox, so the cast works on
            // another sandbox's server.
            Object reset = System.getProperties().get("stubserver.reset");
            if (reset == null) {
                EventServer server = EventServer.start();
                reset = (Callable<Object>) () -> {
                    server.reset();
                    return null;
                };
                System.getProperties().put("stubserver.reset", reset);
            }
            ((Callable<?>) reset).call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the config as the app keeps a downloaded one, and has the app read it anew. */
    public static void useConfig(JSONObject config) {
        // commit() writes at once, so getConfig below reads the new config.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(AppConfig.CONFIG_PREFS, config.toString()).commit();
        AlleRioApplication.getConfig(app(), true);
    }

    /** Fills the database from the event server through the app's own full download (INIT). */
    public AppHost loadEvent() {
        startServer();
        Intent init = new Intent(app(), DataSyncService.class);
        init.putExtra(DataSyncService.EXTRA_ACTION, DataSyncService.ACTION_INIT);
        // Replies land on the main looper, which settle() runs.
        init.putExtra(DataSyncService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper())));
        runService(init);
        settle();
        return this;
    }

    /**
     * Signs the visitor in through the app's login screen, as a user does; the screen closes on
     * success. The event server must be running (startServer or loadEvent).
     */
    public LoginActivity signIn(String username, String password) {
        LoginActivity login = start(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        settle();
        return login;
    }

    /** The intent the launcher sends: MAIN/LAUNCHER of the manifest's package. */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity the intent names and follows everything it starts until the app is idle. */
    public <T extends Activity> T start(Intent intent) {
        // -1 means no result goes back when the screen closes.
        show(intent, -1);
        settle();
        @SuppressWarnings("unchecked")
        T top = (T) top();
        return top;
    }

    /** The activity on top. */
    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Runs looper and background work, starting what the app asks for and closing what it
     * finishes (a result goes back to the activity that asked for it), until nothing is left.
     */
    public void settle() {
        // This bounds the wait so a busy app fails the test instead of hanging. Each round moves
        // the looper clock at least 100 ms.
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowOf(app()).getNextStartedService();
            // Each round handles one thing and starts over. Services come first, then new
            // activities, then closing finished ones.
            if (service != null) {
                runService(service);
                continue;
            }
            IntentForResult activity = shadowOf(app()).getNextStartedActivityForResult();
            if (activity != null) {
                show(activity.intent, activity.requestCode);
                continue;
            }
            if (closeFinished()) {
                continue;
            }
            // The app counts as idle only when no AsyncTask is running and the looper has nothing
            // due.
            if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // The short sleep lets pool threads move on without a busy loop.
            sleep(20);
        }
        throw new AssertionError("the app did not become idle");
    }

    /** Closes the finished activity nearest the top; true when there was one. */
    private boolean closeFinished() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> closed = screens.remove(i);
            // Removed at the same index as the screen to keep the two lists paired.
            int requestCode = requestCodes.remove(i);
            Intent request = closed.getIntent();
            // Worked out after the removal: i equals the new size only when the closed screen was
            // last.
            boolean wasTop = i == screens.size();
            closed.pause().stop().destroy();
            // A result goes only to the screen just below, and only when the closed screen was
            // started for one.
            if (requestCode >= 0 && i > 0) {
                shadowOf(screens.get(i - 1).get()).receiveResult(request,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !screens.isEmpty()) {
                // The new top is restarted and resumed, as when the user comes back to it.
                screens.get(screens.size() - 1).restart().resume();
            }
            if (verbose) {
                System.out.println("closed " + activity.getClass().getName());
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            services.add(type.getSimpleName());
            if (verbose) {
                System.out.println("service " + type.getSimpleName());
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent on this thread, so the work is done when this
                // returns.
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
            } else {
                // flags 0 and startId 1
                Robolectric.buildService((Class) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void show(Intent intent, int requestCode) {
        // An intent with no component counts as for another program, even if the app could answer
        // it.
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            // An intent for another program (browser, mail, maps, chooser): kept for the tests.
            outside.add(intent);
            if (verbose) {
                System.out.println("intent for another program: " + intent);
            }
            return;
        }
        try {
            Class<? extends Activity> type =
                    (Class) Class.forName(intent.getComponent().getClassName());
            // The current top pauses and stops first, unless it is finishing; closeFinished() then
            // ends that one.
            if (!screens.isEmpty() && !top().isFinishing()) {
                screens.get(screens.size() - 1).pause().stop();
            }
            // setup() takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            requestCodes.add(requestCode);
            // Lets work posted during setup run before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (verbose) {
                System.out.println("== " + type.getName());
                for (String text : visibleText(screen.get())) {
                    System.out.println("   " + text);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of every shown TextView (buttons included) of the activity's window, in layout order. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() is false when the view or any parent is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The non-empty texts of the view and its children whose visibility is VISIBLE, in layout
     * order; for views not on a window, such as the rows an adapter draws.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own flag is checked, which still works for views not attached to a
        // window.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Title and text of each notification the app shows. */
    public static List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 x 1, since createBitmap throws on a zero size, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
