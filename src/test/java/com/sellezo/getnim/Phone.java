/*
 * Keeps its own back stack in four parallel lists (controllers, requesters, request codes and
 * intents as started) that share each index. start pushes onto them, and destroy removes one index
 * from all four and delivers the result. step is the heartbeat: it advances the main looper by the
 * wall time since the last step, turns each start Robolectric recorded into a real one, destroys
 * finishing activities and reports loaded WebViews. settle, until and waitSeconds repeat step with
 * 25 ms sleeps. Every user action ends in settle, and lookups by id name prefer the top dialog
 * over the top activity.
 */
package com.sellezo.getnim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.GetNimServer;
import stubs.StubAds;

/**
 * Plays the phone's part around the app under Robolectric, which starts no activity, returns no
 * result, fires no alarm and takes no taps by itself: it starts the activities the app starts
 * (for result too), finishes them, fires due alarms, opens notifications, renders the A-Ads page,
 * keeps the main looper's clock with real time, and acts on views by their id names. Intents for
 * outside apps are only recorded. Holds no app logic.
 */
public class Phone {
    /**
     * One server per JVM, shared by every Phone and every test class.
     */
    private static GetNimServer sServer;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The back stack, top last. The three lists below hold, at the same index, who asked for a
     * result (null and -1 when nobody did) and the intent as started.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Activity> mRequesters = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private final List<Intent> mRequestIntents = new ArrayList<>();
    /**
     * WebViews already reported finished, so each one's client gets onPageFinished at most once.
     */
    private final Set<WebView> mRenderedPages = new HashSet<>();
    /** Activities that are started and not stopped. */
    private final Set<ActivityController<? extends Activity>> mVisible = new HashSet<>();
    /** Intents for apps outside this one (browser, store), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Wall time of the last step; the next step advances the looper by the gap since then.
     */
    private long mLastTick = System.currentTimeMillis();
    /**
     * The toast screen has already printed, so each toast is printed once.
     */
    private Toast mPrintedToast;

    /**
     * The server stand-in, started once on 127.0.0.1 (port from stubs.port, else a free one), and
     * the settings that point the app's outside addresses at it.
     */
    public static synchronized GetNimServer server() {
        // Started on the first call only, under the class lock. The URL properties are set at the
        // same moment, so later calls return the same server and change nothing.
        if (sServer == null) {
            try {
                sServer = new GetNimServer(Integer.getInteger("stubs.port", 0), GetNimServer.readData("stubs/server-data.json"));
            } catch (IOException e) {
                // A failure to read the data file or to start is rethrown unchecked, so server()
                // needs no throws clause.
                throw new IllegalStateException(e);
            }
            sServer.start();
            String url = sServer.getUrl();
            System.setProperty("getnim.api.url", url);
            System.setProperty("getnim.rewards.url", url);
            System.setProperty("getnim.stats.url", url + "/api/v1/stats/network");
            System.setProperty("getnim.store.url", url + "/store/apps/details?id=%s&hl=en_US");
        }
        return sServer;
    }

    /** Starts the app from its launcher, or from the given intent. */
    public Activity launch(Intent intent) {
        if (intent == null) {
            // With no intent, the app is started the way the launcher would start it.
            intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        }
        start(intent, null, -1);
        settle();
        return top();
    }

    public Activity top() {
        // The top controller's activity, which may already be finishing until the next step
        // destroys it.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The showing dialog shown last, or null. */
    public Dialog topDialog() {
        // The shadow's list also keeps dialogs that were dismissed; scanning from the end returns
        // the most recent one still showing.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void start(Intent intent, Activity requester, int requestCode) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        // An explicit component wins. Otherwise the resolved activity is used, and null means
        // nothing in the package manager handles the intent.
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : info != null && info.activityInfo != null ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name) : null;
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            outside.add(intent);
            System.out.println("OUTSIDE " + intent.toUri(0));
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // With CLEAR_TOP, the nearest instance of the same class from the top is found and
        // everything above it destroyed. If SINGLE_TOP is set too, that instance is restarted when
        // stopped and gets the intent and a resume; otherwise it is destroyed as well and a new
        // one built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass() == type) {
                    while (mStack.size() > i + 1) {
                        destroy(mStack.get(mStack.size() - 1));
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        ActivityController<? extends Activity> existing = mStack.get(i);
                        if (mVisible.add(existing)) {
                            existing.restart();
                        }
                        existing.newIntent(intent).resume();
                        return;
                    }
                    destroy(mStack.get(i));
                    break;
                }
            }
        }
        // The activity below is paused before the new one is created, and stopped only after the
        // new one is visible.
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && mVisible.contains(below)) {
            below.pause();
        }
        // Robolectric finds the requester of a result by the intent as it was started: keep it as it is.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
        mStack.add(controller);
        mRequesters.add(requester);
        mRequestCodes.add(requestCode);
        // The list keeps the caller's own intent object while the controller gets a copy; destroy
        // hands this object back to receiveResult.
        mRequestIntents.add(intent);
        controller.create();
        // An activity that finishes inside onCreate is never started or made visible. It stays on
        // the stack until the next step destroys it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            mVisible.add(controller);
        }
        // remove returns false when the activity below was already stopped, so it is never stopped
        // twice.
        if (below != null && mVisible.remove(below)) {
            below.stop();
        }
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        // The index is looked up before anything is removed, and all four lists lose that same
        // index so they stay aligned.
        int index = mStack.indexOf(controller);
        Activity activity = controller.get();
        // Only a visible activity goes through pause and stop; a stopped one goes straight to
        // destroy.
        if (mVisible.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
        Activity requester = mRequesters.remove(index);
        int requestCode = mRequestCodes.remove(index);
        Intent requested = mRequestIntents.remove(index);
        mStack.remove(index);
        ShadowActivity finished = shadowOf(activity);
        // A result goes back only to a requester with a request code of 0 or more. Anything else
        // that is not RESULT_CANCELED is printed, since it went to whoever started this activity
        // from outside.
        if (requester != null && requestCode >= 0) {
            shadowOf(requester).receiveResult(requested, finished.getResultCode(), finished.getResultIntent());
        } else if (finished.getResultCode() != Activity.RESULT_CANCELED) {
            // A result for the outside app that started it.
            System.out.println("RESULT " + activity.getClass().getSimpleName() + " "
                    + (finished.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : finished.getResultCode()));
        }
        // Only when the top was removed is the new top brought back. mVisible.add skips one
        // already visible, and a finishing one is left for the next pass.
        if (index == mStack.size() && !mStack.isEmpty()) {
            ActivityController<? extends Activity> next = mStack.get(mStack.size() - 1);
            if (!next.get().isFinishing() && mVisible.add(next)) {
                next.restart().resume();
            }
        }
    }

    /** One round of the phone's work; true when it found something to do. */
    private boolean step() {
        long now = System.currentTimeMillis();
        // The main looper's clock follows wall time, so a task posted with a delay of, say, 2000
        // ms runs once two real seconds have passed. A negative gap is clamped to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - mLastTick)));
        mLastTick = now;
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            // Robolectric logs each start in both lists, in the same order.
            ShadowActivity.IntentForResult forResult = shadowOf(top() == null ? new Activity() : top()).getNextStartedActivityForResult();
            int requestCode = forResult == null ? -1 : forResult.requestCode;
            start(intent, requestCode >= 0 ? top() : null, requestCode);
            busy = true;
        }
        // Walks from the top down. The index is checked again because each destroy shrinks the
        // stack.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (i < mStack.size() && mStack.get(i).get().isFinishing()) {
                destroy(mStack.get(i));
                busy = true;
            }
        }
        renderPages(top() == null ? null : top().getWindow().getDecorView());
        return busy;
    }

    /**
     * A renderer's part: a WebView's page that has loaded is reported finished, once; when
     * stubs.failing names aads, the ad server's HTTP error is reported before.
     */
    private void renderPages(View view) {
        // A WebView counts as loaded once it has load data; add both tests whether it is new and
        // marks it, so the page is reported once.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null && mRenderedPages.add((WebView) view)) {
            if (StubAds.isFailing("aads")) {
                // The client is told of an HTTP error, with null request and response, before the
                // page is reported finished.
                shadowOf((WebView) view).getWebViewClient().onReceivedHttpError((WebView) view, null, null);
            }
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, "about:blank");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                renderPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** True while a network thread (Retrofit's, Volley's, an AsyncTask's) is at work. */
    private static boolean networkBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Only threads from these pools count, and only while RUNNABLE, so idle pool threads
            // that are waiting do not keep settle busy.
            if ((name.startsWith("RxIoScheduler") || name.startsWith("Volley") || name.startsWith("AsyncTask"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Lets the app settle: background replies arrive and the main looper runs, until quiet. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long start = quietSince;
        // Ends after 700 ms without work, or after 15 s in all. For example, a reply that arrives
        // 400 ms in restarts the 700 ms quiet period.
        while (System.currentTimeMillis() - quietSince < 700 && System.currentTimeMillis() - start < 15000) {
            if (step() || networkBusy()) {
                quietSince = System.currentTimeMillis();
            }
            sleep(25);
        }
    }

    /** Lets the app work until the condition holds, at most ten seconds; true when it holds. */
    public boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each step, and the final settle lets follow-up work
        // finish before the condition is read once more for the result.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
            sleep(25);
        }
        settle();
        return condition.getAsBoolean();
    }

    /** Real time passes; alarms that fall due fire. */
    public void waitSeconds(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // Each round steps the app and then fires the alarms that have fallen due, so an alarm
            // set during a step can fire in the same round.
            step();
            fireDueAlarms();
            sleep(25);
        }
        settle();
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are compared with wall time; every other type is compared with
            // SystemClock.elapsedRealtime.
            long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Opens the latest posted notification, as a tap on it would; false when there is none. */
    public boolean openNotification() {
        List<Notification> notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (notifications.isEmpty()) {
            return false;
        }
        try {
            // Sends the newest notification's content intent. The start it causes is picked up by
            // settle's steps like any other.
            notifications.get(notifications.size() - 1).contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            return false;
        }
        settle();
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The view with this id name (the app's, else Android's) in the top dialog, else in the top
     * activity; a shown one before a hidden one.
     */
    public View view(String idName) {
        Dialog dialog = topDialog();
        View hidden = null;
        // The app's id package is tried first, then android's. An id the app does not define gets
        // 0 there, is skipped, and is looked up under android.
        for (String idPackage : new String[]{mApp.getPackageName(), "android"}) {
            int id = mApp.getResources().getIdentifier(idName, "id", idPackage);
            // In each package, the top dialog's window is searched before the activity's. The
            // first shown match is returned; otherwise the first hidden match is kept as a
            // fallback.
            for (View root : new View[]{dialog == null ? null : dialog.getWindow().getDecorView(), top() == null ? null : top().getWindow().getDecorView()}) {
                View view = id == 0 || root == null ? null : find(root, id);
                if (view != null && view.isShown()) {
                    return view;
                }
                hidden = hidden == null ? view : hidden;
            }
        }
        return hidden;
    }

    private static View find(View view, int id) {
        View hidden = null;
        // A shown match returns at once. A hidden match is kept while the children are still
        // searched for a shown one with the same id.
        if (view.getId() == id) {
            if (view.isShown()) {
                return view;
            }
            hidden = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null && found.isShown()) {
                    return found;
                }
                hidden = hidden == null ? found : hidden;
            }
        }
        return hidden;
    }

    private View require(String idName) {
        View view = view(idName);
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName + " on screen");
        }
        return view;
    }

    public void type(String idName, String text) {
        View view = require(idName);
        // Accepts an EditText or a TextInputLayout that wraps one; any other view type throws
        // ClassCastException.
        EditText editText = view instanceof EditText ? (EditText) view : ((TextInputLayout) view).getEditText();
        // Focus comes first, so the text is set as it would be in the field the user is typing in.
        editText.requestFocus();
        editText.setText(text);
        settle();
    }

    /** A finger's tap: the touch goes through the window, as the screen would send it. */
    public void tap(String idName) {
        View view = require(idName);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The view's centre in window coordinates. The touch goes to the root, so overlays such as
        // the ad touch tracker get it before the view, as on a device.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long time = SystemClock.uptimeMillis();
        // A view of zero size, or a root that does not consume the down event, falls back to
        // performClick without any up event.
        boolean touched = view.getWidth() > 0 && view.getHeight() > 0
                && root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (touched) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            view.performClick();
        }
        settle();
    }

    /** A pull-to-refresh gesture on a SwipeRefreshLayout. */
    public void pull(String idName) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) require(idName);
        try {
            // mListener is private in SwipeRefreshLayout, so it is read by reflection. The spinner
            // is turned on first, as the gesture would do, and then onRefresh is called.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** A configuration change, such as a turn of the phone: the top activity is made anew from its state. */
    public void recreate() {
        // Only the top controller is recreated; its place in the stack and in mVisible stays as it
        // was.
        mStack.get(mStack.size() - 1).recreate();
        settle();
    }

    public void pick(String idName, String text) {
        Spinner spinner = (Spinner) require(idName);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by String.valueOf, and the first equal one is selected; with no
            // match an IllegalArgumentException names the item and the view.
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No item " + text + " in " + idName);
    }

    public void back() {
        // Back goes to the top dialog if one is showing, otherwise to the top activity; with
        // neither it only settles.
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The text of a view by id name, or null when it does not show. */
    public String text(String idName) {
        View view = view(idName);
        // Null both for a view that is missing or hidden and for one that is not a TextView.
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** What the screen shows: activity, dialog, a new toast, and each visible text view and button. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("ACTIVITY ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.append("DIALOG ").append(dialog.getClass().getSimpleName()).append('\n');
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (top() != null) {
            if (dialog != null) {
                out.append("BEHIND\n");
            }
            describe(top().getWindow().getDecorView(), out);
        }
        // A toast is printed only when it differs from the one printed last, so each call shows
        // only new toasts.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != mPrintedToast) {
            mPrintedToast = ShadowToast.getLatestToast();
            out.append("TOAST ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof BottomNavigationItemView) {
            BottomNavigationItemView item = (BottomNavigationItemView) view;
            out.append("  nav ").append(mApp.getResources().getResourceEntryName(view.getId())).append(" = \"")
                    .append(item.getItemData().getTitle()).append(item.getItemData().isChecked() ? "\" [selected]\n" : "\"\n");
            return;
        }
        // Lists TextViews that have an id, and buttons even without one. Views inside a Spinner
        // are skipped, as is TextInputLayout's own error text, which is printed by the layout's
        // error line instead.
        if (view instanceof TextView && (view.getId() != View.NO_ID || view instanceof Button) && !(view.getParent() instanceof Spinner)
                && view.getId() != android.support.design.R.id.textinput_error) {
            TextView textView = (TextView) view;
            String name = view.getId() == View.NO_ID ? "-" : mApp.getResources().getResourceEntryName(view.getId());
            out.append(view instanceof EditText ? "  field " : view instanceof CompoundButton ? "  check " : view instanceof Button ? "  button " : "  text ")
                    .append(name).append(" = \"").append(textView.getText()).append('"');
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (textView.getError() != null) {
                out.append(" error=\"").append(textView.getError()).append('"');
            }
            if (!view.isEnabled()) {
                out.append(" [disabled]");
            }
            out.append('\n');
        } else if (view instanceof TextInputLayout && ((TextInputLayout) view).getError() != null) {
            out.append("  error ").append(mApp.getResources().getResourceEntryName(view.getId())).append(" = \"")
                    .append(((TextInputLayout) view).getError()).append("\"\n");
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append("  spinner ").append(mApp.getResources().getResourceEntryName(view.getId())).append(" = \"")
                    .append(((Spinner) view).getSelectedItem()).append("\"\n");
        }
        // A Spinner's children are not visited, since its selected item was printed just above.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves the top window (the top dialog over the activity) as a PNG. */
    public void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        // At least 1×1, since createBitmap throws for a zero width or height, as it gets for a
        // window that has never been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Behind a dialog, the activity is dimmed with a translucent black, and the dialog's
            // window is drawn centred over it.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File out = new File(file).getAbsoluteFile();
        // Creates any missing parent folders of the output path before the file is opened.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
