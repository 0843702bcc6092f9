/*
 * Plays the part of the Android system for a chain of activities. A stack of activity controllers
 * mirrors the back stack, and a second stack holds the request that started each entry, so a
 * finished activity's result reaches the one below. The follow loop lets waitForNextActivity pump
 * the main looper, services, page loads and drawing on the top activity. Once that screen settles,
 * actAsUser takes the user's step. Two bitmaps are swapped on each render to tell when the screen
 * stops changing, and show saves the current one.
 */
package com.beltavio.android.lbs.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.tracks.BELTAVIOTracksActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the programs as their users do, under Robolectric: the host, for the README's start commands
 * (no test; surefire's default pattern leaves it out). {@link #app()} starts {@link LaunchSplashscreen}
 * and follows each activity and service that is started, as a user who accepts the terms of use and
 * opens the shipped database "Campus" in the launcher, into {@link GenericLbsApp}, where the user
 * slides the list down to the whole map and zooms it to fit; {@link #tracks()} starts {@link BELTAVIOTracksActivity} and
 * chooses the shipped database. Each screen reached is saved as target/start/&lt;n&gt;-&lt;activity&gt;.png
 * and printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private static final File OUTPUT = new File("target/start");
    private static final String SHIPPED_DATABASE_NAME = "Campus";

    /**
     * Both deques are pushed in start and popped in close together, so their tops always belong to
     * the same activity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> resultRequests = new ArrayDeque<>();
    /**
     * The last URL each web view was reported finished for, so onPageFinished fires once per new
     * URL.
     */
    private final Map<WebView, String> loadedPages = new HashMap<>();
    /**
     * Activities already saved, so each is saved on its first appearance only.
     */
    private final Set<Activity> shown = new HashSet<>();
    /**
     * Swapped on each render: lastFrame holds the previous drawing and frame the new one.
     */
    private Bitmap frame, lastFrame;
    /**
     * Numbers the saved files in the order the screens are reached.
     */
    private int screens;

    @Test
    public void app() throws Exception {
        // The same intent as a tap on the home screen's icon.
        follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchSplashscreen.class));
    }

    @Test
    public void tracks() throws Exception {
        follow(new Intent(RuntimeEnvironment.getApplication(), BELTAVIOTracksActivity.class));
    }

    /** Starts the activity and follows the ones it starts until the last one stays. */
    private void follow(Intent first) throws Exception {
        mountExternalStorage();
        start(first);
        // Each pass lets the top activity run until it starts another, finishes or settles. Only a
        // settled, unfinished screen gets a user step.
        while (!stack.isEmpty()) {
            Activity activity = stack.peek().get();
            Intent next = waitForNextActivity(activity);
            if (shown.add(activity)) {
                show(activity.getClass().getName(), activity.getWindow().getDecorView());
            }
            if (next == null && !activity.isFinishing()) {
                next = actAsUser(activity);
            }
            // A finished activity is closed before its successor is started, so the successor
            // lands above the one below. If nothing starts, the loop goes on with that lower
            // activity.
            boolean finished = activity.isFinishing();
            if (finished) {
                close(activity);
            }
            if (next != null) {
                start(next);
            } else if (!finished) {
                // The top neither finished nor started anything, so it is the screen that stays.
                break;
            }
        }
    }

    /** The device's shared storage, where the app keeps its data. */
    private static void mountExternalStorage() {
        // The storage state and directory are set before the first activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private void start(Intent intent) throws Exception {
        ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                : shadowOf(stack.peek().get()).peekNextStartedActivityForResult();
        // filterEquals compares action, data, type, class and categories but not extras. A match
        // is taken off the queue with its request code; otherwise a request code of -1 records
        // that no result is owed.
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            resultRequests.push(shadowOf(stack.peek().get()).getNextStartedActivityForResult());
        } else {
            resultRequests.push(new ShadowActivity.IntentForResult(intent, -1, null));
        }
        if (!stack.isEmpty()) {
            // The covered activity pauses and stops as it would under a new one.
            stack.peek().pause().stop();
        }
        // The intent must name its component. The class is loaded by that name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** The activity has finished: it goes, and the one below gets its result and comes back. */
    private void close(Activity activity) {
        ActivityController<? extends Activity> controller = stack.pop();
        ShadowActivity.IntentForResult request = resultRequests.pop();
        // The finished activity goes through its remaining lifecycle steps.
        controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            Activity below = stack.peek().get();
            // Only an activity started for a result passes its result code and intent down.
            if (request.requestCode >= 0) {
                shadowOf(below).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            // An activity below that is itself finishing is not resumed; the follow loop closes it
            // on its next pass.
            if (!below.isFinishing()) {
                stack.peek().restart().resume();
            }
        }
    }

    /** What the user does on a screen: the activity started then, if any. */
    private Intent actAsUser(Activity activity) throws Exception {
        // The dialog is checked first, as the chooser can show over any activity. It is recognised
        // by the shipped database name among its shown texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()
                && texts(dialog.getWindow().getDecorView(), new ArrayList<String>()).contains(SHIPPED_DATABASE_NAME)) {
            // the database chooser: the shipped database
            show(activity.getClass().getName() + " dialog", dialog.getWindow().getDecorView());
            // After the dialog's screen is saved, the shipped database's entry in it is tapped.
            click(dialog.getWindow().getDecorView(), SHIPPED_DATABASE_NAME);
        } else if (activity instanceof AppTermsOfUseActivity) {
            activity.findViewById(com.beltavio.android.backend.R.id.acceptTermsOfUseButton).performClick();
            // The terms of use are accepted, then whatever the screen starts is awaited.
            return waitForNextActivity(activity);
        } else if (activity instanceof BELTAVIOLbsAppLauncher) {
            click(activity.getWindow().getDecorView(), SHIPPED_DATABASE_NAME);
            // The shipped database's tile is tapped in the launcher.
            return waitForNextActivity(activity);
        } else if (activity instanceof GenericLbsApp) {
            // the panel's handle down: from the home screen's split view to the whole map, zoomed to fit
            click(activity.getWindow().getDecorView(), "\u25BC");
            // The result is dropped. The wait only lets the slide settle before "Zoom all" is
            // tapped.
            waitForNextActivity(activity);
            click(activity.getWindow().getDecorView(), "Zoom all");
        } else {
            return null;
        }
        // After a dialog or map step, the screen is saved again once it settles, so the step shows
        // in a new file.
        Intent next = waitForNextActivity(activity);
        show(activity.getClass().getName(), activity.getWindow().getDecorView());
        return next;
    }

    /**
     * Runs the main looper, the services that are started, the web views' page loads and the display
     * until the activity starts another one or finishes, or its screen stays the same for three seconds.
     */
    private Intent waitForNextActivity(Activity activity) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The wait ends once the screen has not changed for 3000 ms and nothing is due soon. After
        // 60000 ms it ends in any case, returning null.
        long start = System.currentTimeMillis(), lastChange = start;
        while (!(System.currentTimeMillis() - lastChange > 3000 && noTaskDueSoon()) && System.currentTimeMillis() - start < 60000) {
            // the main looper's clock goes with the real one, so that posted delays run out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // At most one started service per pass is created and given a start command with start
            // id 1.
            Intent service = shadowOf(application).getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            finishPageLoads(activity.getWindow().getDecorView());
            boolean changed = render(activity.getWindow().getDecorView());
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null || activity.isFinishing()) {
                // Work posted while the next activity started is run before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            if (changed) {
                lastChange = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** No message is posted to the main looper for the next ten seconds. */
    private static boolean noTaskDueSoon() {
        // Zero means nothing is queued. Otherwise it is an uptime: a task at 25000 with uptime
        // 12000 is 13000 ms away, more than 10000, so nothing counts as due soon.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() || next.toMillis() - SystemClock.uptimeMillis() > 10000;
    }

    /** A web view has no engine here: its client hears that the page it loads has finished. */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            // Map.put returns the URL recorded before. The client is called only when the new URL
            // differs from it, so loading the same URL again does not fire twice.
            if (url != null && !url.equals(loadedPages.put(webView, url))) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the shown view with the given text, or the list or grid entry that holds it. */
    private static boolean click(View view, String text) {
        // Only a shown TextView whose whole text equals the given one matches.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View item = view;
            // The climb stops at the direct child of a list or grid, so the tap goes in as an item
            // click with that entry's position and id.
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                return list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            // Otherwise the nearest ancestor with a click listener is clicked. If none has one,
            // the topmost view is clicked.
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        // Depth first, stopping at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The display: draws a frame of the window; whether it differs from the last one. */
    private boolean render(View decor) {
        // At least 1 px each way, as Bitmap.createBitmap refuses a size of zero.
        int width = Math.max(1, decor.getWidth()), height = Math.max(1, decor.getHeight());
        // Both bitmaps are replaced on a size change, so sameAs always compares bitmaps of equal
        // size.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            lastFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Bitmap drawn = lastFrame;
        lastFrame = frame;
        frame = drawn;
        // Cleared first, so pixels of the drawing before last cannot remain where the window is
        // transparent.
        frame.eraseColor(Color.TRANSPARENT);
        decor.draw(new Canvas(frame));
        return !frame.sameAs(lastFrame);
    }

    private void show(String name, View decor) throws Exception {
        OUTPUT.mkdirs();
        // The counter, the simple class name and spaces turned into dashes: "com.x.GenericLbsApp
        // dialog" as screen 3 gives "3-GenericLbsApp-dialog.png".
        File png = new File(OUTPUT, ++screens + "-" + name.substring(name.lastIndexOf('.') + 1).replace(' ', '-') + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A fresh render means the saved frame matches the screen now. It also becomes the
            // drawing the next change check compares against.
            render(decor);
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + screens + ": " + name + " (" + png + ")");
        for (String text : texts(decor, new ArrayList<String>())) {
            System.out.println("  " + text);
        }
    }

    /** The texts of the views shown within the window. */
    private static List<String> texts(View view, List<String> texts) {
        // Only non-empty texts with some part visible on screen, with newlines flattened so each
        // prints on one line.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
