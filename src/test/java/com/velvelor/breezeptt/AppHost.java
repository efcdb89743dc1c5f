package com.velvelor.breezeptt;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bbs.BbsServer;
import imgurstandin.ImgurStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets a person use the app from a terminal (README, "Run the app"): starts the stand-in BBS on the
 * ports the app dials and the image-host stand-in (the upload setting pointed at it), starts the app
 * under Robolectric from its application and LoginActivity, and then reads steps from standard input,
 * printing what the screen shows after each one. It does the device's part: a user's touches and
 * keys, starting the activities an intent resolves to in the manifest, the picker and permission
 * dialog of the apps an intent leaves for, and push messages. Steps: type ID TEXT, tap ID-OR-TEXT,
 * longtap ID-OR-TEXT, drag ID DY [DX], longdrag ID DY [DX], key TEXT, menu ID-OR-TITLE, back, scroll ID [up],
 * pick [FILE], allow, deny, push KEY=VALUE..., notify, wait [SECONDS], show, quit.
 * Not a test (its name keeps it out of the suite); main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text is laid out as on a device, so a tap can touch part of it
public class AppHost {

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final Pattern SPECIAL_KEY = Pattern.compile("<(enter|left|right|up|down|bs)>");

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final BlockingQueue<String> steps = new LinkedBlockingQueue<>();
    private int toasts;
    /** The other app an intent left for (a browser, a picker, the permission dialog), while it is in front. */
    private Intent outside;
    /** Its request code when it was started for a result, else -1. */
    private int outsideRequest = -1;
    private int notifications;
    /** For each activity started for a result: the intent as the app sent it, and the activity that asked. */
    private final Map<Activity, Intent> resultIntents = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> callers = new HashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BbsServer.start(22, 23, 443);
        ImgurStandIn.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_imgurEndpoint", ImgurStandIn.endpoint()).commit();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) steps.put(line);
            } catch (Exception ignored) {
            }
            steps.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        try {
            start(LoginActivity.class, null);
            settle(1000);
            show();
            while (!stack.isEmpty()) {
                String step = steps.poll();
                if (step == null) {
                    settle(50);
                    continue;
                }
                System.out.println("> " + step);
                String[] w = step.trim().split("\\s+", 3);
                try {
                    if (!perform(w)) break;
                } catch (Refused e) {
                    System.out.println("! " + e.getMessage());
                } catch (RuntimeException | Error e) {
                    report(e);
                }
                settle(500);
                show();
            }
        } finally {
            ImgurStandIn.stop();
            BbsServer.stop();
        }
    }

    /** A step the host cannot do (no such view, a disabled view, a bad step). */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** Does one step; false on quit. */
    private boolean perform(String[] w) {
        if (outside != null && !w[0].matches("back|pick|allow|deny|push|notify|wait|show|quit|"))
            throw new Refused("the app is behind " + outside.getAction() + ": back returns to it");
        switch (w[0]) {
            case "type":
                ((TextView) find(step(w).split(" ")[0])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                String part = step(w);
                View tapped = find(part);
                String shown = tapped instanceof TextView ? ((TextView) tapped).getText().toString() : "";
                if (!name(tapped.getId()).equals(part) && !shown.trim().equals(part) && shown.contains(part))
                    touchText((TextView) tapped, shown.indexOf(part) + part.length());
                else tap(tapped);
                break;
            case "longtap":
                touch(find(step(w)), 0, 0, true);
                break;
            case "drag":
            case "longdrag":
                String[] moves = (w.length > 2 ? w[2] : "0").trim().split("\\s+");
                touch(find(step(w).split(" ")[0]), Integer.parseInt(moves[0]), moves.length > 1 ? Integer.parseInt(moves[1]) : 0, w[0].equals("longdrag"));
                break;
            case "key":
                key(step(w));
                break;
            case "menu":
                MenuItem item = menuItem(step(w));
                if (item == null) throw new Refused("no menu item " + step(w));
                menuOf(top()).performIdentifierAction(item.getItemId(), 0);
                break;
            case "back":
                if (outside != null) {
                    comeBack(Activity.RESULT_CANCELED, null);
                    break;
                }
                press(windows().get(0), KeyEvent.KEYCODE_BACK);
                break;
            case "scroll":
                View list = find(step(w).split(" ")[0]);
                int by = (w.length > 2 && w[2].equals("up") ? -3 : 3) * list.getHeight() / 4;
                if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(by);
                else list.scrollBy(0, by);
                break;
            case "pick":
                if (outside == null || outsideRequest < 0 || REQUEST_PERMISSIONS.equals(outside.getAction()))
                    throw new Refused("no picker is open");
                if (w.length < 2) {
                    comeBack(Activity.RESULT_CANCELED, null);
                    break;
                }
                File file = new File(step(w)).getAbsoluteFile();
                if (!file.isFile()) throw new Refused("no file " + file);
                comeBack(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                break;
            case "allow":
            case "deny":
                answerPermissions(w[0].equals("allow"));
                break;
            case "push":
                push(step(w));
                break;
            case "notify":
                notifyTap();
                break;
            case "wait":
                settle(w.length > 1 ? (long) (Double.parseDouble(w[1]) * 1000) : 2000);
                break;
            case "show":
            case "":
                break;
            case "quit":
                return false;
            default:
                System.out.println("steps: type ID TEXT | tap ID-OR-TEXT | longtap ID-OR-TEXT | drag ID DY [DX] | longdrag ID DY [DX] | key TEXT"
                        + " | menu ID-OR-TITLE | back | scroll ID [up] | pick [FILE] | allow | deny | push KEY=VALUE... | notify"
                        + " | wait [SECONDS] | show | quit");
        }
        return true;
    }

    private static String step(String[] w) {
        if (w.length < 2) throw new Refused(w[0] + " what?");
        return w.length > 2 ? w[1] + " " + w[2] : w[1];
    }

    /** Runs the main looper (and its clock) along with real time for about ms, following activities. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                idle(20);
                follow();
                for (View root : WindowManagerGlobal.getInstance().getWindowViews()) frame(root);
            } catch (RuntimeException | Error e) {
                report(e);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /**
     * Starts the activities the app started, as Android resolves their intents in the manifest (one
     * that no activity of the app takes leaves the app, which then stays behind it until back or an
     * answer), and ends the ones it finished (results go back).
     */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, intent);
        Map<Intent, Integer> requests = new HashMap<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; )
            requests.put(r.intent, r.requestCode);
        for (Intent intent : started) {
            String name = resolve(intent);
            if (name == null) {
                if (!REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("(leaves the app: " + intent + ")");
                if (!stack.isEmpty() && outside == null) {
                    if (REQUEST_PERMISSIONS.equals(intent.getAction())) stack.peek().pause();
                    else stack.peek().pause().stop();
                }
                outside = intent;
                outsideRequest = requests.getOrDefault(intent, -1);
                continue;
            }
            try {
                Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
                if (outside != null) outside = null; // the app comes to the front; the other app stays in its own task
                else if (!stack.isEmpty()) stack.peek().pause().stop();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                    for (ActivityController<? extends Activity> old : stack) old.get().finish();
                ActivityController<? extends Activity> caller = stack.peek();
                start(c, new Intent(intent)); // a copy: the started activity's intent gets its component
                if (caller != null && requests.getOrDefault(intent, -1) >= 0) {
                    resultIntents.put(top(), intent);
                    callers.put(top(), caller);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        List<ActivityController<? extends Activity>> ended = new ArrayList<>();
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            if (c == top && outside == null) c.pause();
            stack.remove(c);
            ended.add(c);
        }
        // As Android does: the activity under comes back and gets the results before it resumes, then the ended ones stop
        boolean back = top != null && top != stack.peek() && !stack.isEmpty();
        if (back) stack.peek().restart();
        for (ActivityController<? extends Activity> c : ended) {
            Activity a = c.get();
            ActivityController<? extends Activity> caller = callers.remove(a);
            Intent asked = resultIntents.remove(a);
            if (caller != null && stack.contains(caller))
                shadowOf(caller.get()).receiveResult(asked, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (back) stack.peek().resume();
        for (ActivityController<? extends Activity> c : ended) {
            if (c == top) c.stop();
            c.destroy();
        }
        if (stack.isEmpty()) System.out.println("(the app closed)");
    }

    /** The app's activity that the intent starts, as Android resolves it; null when it leaves the app. */
    private static String resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() != null)
            return intent.getComponent().getPackageName().equals(app.getPackageName()) ? intent.getComponent().getClassName() : null;
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return found != null && found.activityInfo != null && found.activityInfo.packageName.equals(app.getPackageName()) ? found.activityInfo.name : null;
    }

    /** Back to the app from the other app: the result of a start for a result goes back first. */
    private void comeBack(int resultCode, Intent data) {
        Intent left = outside;
        int request = outsideRequest;
        outside = null;
        ActivityController<? extends Activity> top = stack.peek();
        if (!REQUEST_PERMISSIONS.equals(left.getAction())) top.restart();
        if (request >= 0) shadowOf(top.get()).receiveResult(left, resultCode, data);
        top.resume();
    }

    /** Answers the runtime permission dialog as the platform's permission controller does. */
    private void answerPermissions(boolean allow) {
        if (outside == null || !REQUEST_PERMISSIONS.equals(outside.getAction())) throw new Refused("no permission is asked");
        String[] names = outside.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        for (String name : names) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(name, !allow);
        comeBack(Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    /**
     * A push message arrives as Firebase Messaging delivers it: the pairs are its data, but for
     * notification.title and notification.body, its notification. While the app is behind another app,
     * a message with a notification goes to the tray (its tap opens the app's launcher activity with the
     * data as extras); else the app's messaging service receives it on a worker thread.
     */
    private void push(String pairs) {
        Map<String, String> data = new HashMap<>();
        String title = null, body = null;
        for (String pair : pairs.split("\\s+(?=[^\\s=]+=)")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) throw new Refused("not KEY=VALUE: " + pair);
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (key.equals("notification.title")) title = value;
            else if (key.equals("notification.body")) body = value;
            else data.put(key, value);
        }
        Application app = RuntimeEnvironment.getApplication();
        if ((title != null || body != null) && outside != null) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (Map.Entry<String, String> e : data.entrySet()) launch.putExtra(e.getKey(), e.getValue());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(++notifications, new Notification.Builder(app, "push").setSmallIcon(app.getApplicationInfo().icon)
                    .setContentTitle(title).setContentText(body).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(app, notifications, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT)).build());
            System.out.println("(notification: " + title + " / " + body + ")");
            return;
        }
        ResolveInfo found = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        if (found == null) throw new Refused("the app takes no push messages");
        Class<? extends Service> c;
        try {
            c = Class.forName(found.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new Refused(e.toString());
        }
        org.robolectric.android.controller.ServiceController<? extends Service> service = Robolectric.buildService(c).create();
        RemoteMessage message = new RemoteMessage.Builder(app.getPackageName()).setData(data).build();
        Thread worker = new Thread(() -> ((FirebaseMessagingService) service.get()).onMessageReceived(message));
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        service.destroy();
    }

    /** Taps the newest notification: its content intent is sent, and it goes if it cancels itself. */
    private void notifyTap() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        for (StatusBarNotification n : manager.getActiveNotifications())
            if (newest == null || n.getPostTime() >= newest.getPostTime()) newest = n;
        if (newest == null) throw new Refused("no notification");
        try {
            if (newest.getNotification().contentIntent != null) newest.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new Refused(e.toString());
        }
        if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(newest.getTag(), newest.getId());
    }

    /** Builds the activity and takes it through create, start, resume and visible. */
    private void start(Class<? extends Activity> c, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
        stack.push(controller);
        try {
            controller.setup();
        } catch (RuntimeException | Error e) {
            report(e);
        }
    }

    /** An exception the app threw on the main thread: its innermost cause and where in the app. */
    private static void report(Throwable e) {
        String at = "";
        for (Throwable c = e; c != null; e = c, c = c.getCause())
            for (StackTraceElement f : c.getStackTrace())
                if (f.getClassName().startsWith("com.velvelor.")) {
                    at = " at " + f;
                    break;
                }
        System.out.println("! app error: " + e + at);
    }

    private Activity top() {
        return stack.peek().get();
    }

    /**
     * Windows topmost first: the dialogs and popups of the top activity (the newest first, also those
     * shown while it was created; a window belongs to the activity or to a window that does), then the
     * activity.
     */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        View decor = top().getWindow().getDecorView();
        List<Object> owners = new ArrayList<>(Arrays.asList(top().getActivityToken(), decor.getWindowToken()));
        List<View> roots = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v != decor && v.getVisibility() == View.VISIBLE && v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && owners.contains(((WindowManager.LayoutParams) v.getLayoutParams()).token)) {
                roots.add(0, v);
                owners.add(v.getWindowToken());
            }
        }
        roots.add(decor);
        return roots;
    }

    /** What drawing a frame would do: views move on with their scrollers (a drawer opening, a list flung). */
    private static void frame(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
    }

    private void show() {
        if (stack.isEmpty()) return;
        if (ShadowToast.shownToastCount() != toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (outside != null) {
            if (REQUEST_PERMISSIONS.equals(outside.getAction()))
                System.out.println("-- permission dialog: allow or deny " + String.join(", ", outside.getStringArrayExtra(PERMISSION_NAMES)) + " --");
            else
                System.out.println("(the app is behind " + outside.getAction() + (outsideRequest >= 0 ? ": pick FILE answers it, pick or back cancels" : ": back returns") + ")");
            return;
        }
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            System.out.println(i == roots.size() - 1 ? "== " + top().getClass().getSimpleName() + " ==" : roots.get(i).getClass().getSimpleName().equals("DecorView") ? "-- dialog --" : "-- popup --");
            print(roots.get(i));
        }
        Menu menu = menuOf(top());
        StringBuilder items = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) items.append("  ").append(name(menu.getItem(i).getItemId())).append(" \"").append(menu.getItem(i).getTitle()).append('"');
        if (items.length() > 0) System.out.println("menu:" + items);
    }

    private void print(View v) {
        String text = null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean password = (t.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && (t.getInputType() & InputType.TYPE_CLASS_TEXT) != 0;
            text = '"' + (password ? t.getText().toString().replaceAll(".", "*") : t.getText().toString().replace("\n", "\n    ")) + '"';
            if (t.getHint() != null && t.getText().length() == 0) text += " hint \"" + t.getHint() + '"';
        } else if (v.getContentDescription() != null) {
            text = "\"" + v.getContentDescription() + '"';
        }
        String scrolls = !(v instanceof ViewGroup) ? "" : (v.canScrollVertically(-1) ? "  (more above)" : "") + (v.canScrollVertically(1) ? "  (more below)" : "");
        ViewPager pager = v instanceof ViewPager && ((ViewPager) v).getAdapter() != null ? (ViewPager) v : null;
        if (text != null || pager != null || (v.getId() != View.NO_ID && (!(v instanceof ViewGroup) && v.getClass() != View.class || v.isClickable() || !scrolls.isEmpty()))) {
            System.out.println("  " + name(v.getId()) + "  " + v.getClass().getSimpleName()
                    + (text != null ? "  " + text : "") + (v instanceof Checkable ? ((Checkable) v).isChecked() ? "  [x]" : "  [ ]" : "")
                    + (pager != null ? "  page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() : "")
                    + (v.isEnabled() ? "" : "  (disabled)") + scrolls);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (visible(g, g.getChildAt(i))) print(g.getChildAt(i));
        }
    }

    /** Shown, not a closed drawer, not a page scrolled sideways out of its parent. */
    private static boolean visible(ViewGroup parent, View child) {
        if (child.getVisibility() != View.VISIBLE) return false;
        if (parent instanceof DrawerLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0) {
            try {
                if (!((DrawerLayout) parent).isDrawerVisible(child)) return false;
            } catch (IllegalArgumentException notADrawer) {
            }
        }
        return parent.getWidth() == 0 || (child.getRight() > parent.getScrollX() && child.getLeft() < parent.getScrollX() + parent.getWidth());
    }

    private static String name(int id) {
        if (id == View.NO_ID || id == 0) return "-";
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    /**
     * A visible view of the topmost window by id name (the app's ids before Android's), else by exact
     * text, else by text containing it.
     */
    private View find(String key) {
        for (int pass = 0; pass < 4; pass++) {
            View v = find(windows().get(0), key, pass);
            if (v != null) return v;
        }
        throw new Refused("no view " + key + " in the topmost window");
    }

    private static View find(View v, String key, int pass) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (pass < 2 ? (v.getId() >>> 24 == 0x7f) == (pass == 0) && name(v.getId()).equals(key)
                : text != null && (pass == 2 ? text.toString().trim().equals(key) : text.toString().contains(key))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = visible(g, g.getChildAt(i)) ? find(g.getChildAt(i), key, pass) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor; a list row is clicked as its list's item. */
    private static void tap(View v) {
        if (!v.isEnabled()) throw new Refused("disabled");
        if (v.isFocusableInTouchMode()) v.requestFocus();
        for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null) {
            if (u.getParent() instanceof AdapterView && !(u.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) u.getParent();
                int position = list.getPositionForView(u);
                list.performItemClick(u, position, list.getItemIdAtPosition(position));
                return;
            }
            if (u.isClickable()) {
                u.performClick();
                return;
            }
        }
        v.performClick();
    }

    /**
     * A finger on the centre of the view's part on the screen, as the touch screen reports it to the view's window: held for a
     * long press when hold is set, then moved dy pixels down (up when negative) and dx pixels right
     * (left when negative) in steps over about a sixth of a second, then lifted.
     */
    private static void touch(View v, int dy, int dx, boolean hold) {
        if (!v.isEnabled()) throw new Refused("disabled");
        Rect shown = new Rect();
        if (!v.getGlobalVisibleRect(shown)) throw new Refused("not on the screen");
        touch(v.getRootView(), shown.exactCenterX(), shown.exactCenterY(), dy, dx, hold);
    }

    private static void touch(View root, float x, float y, int dy, int dx, boolean hold) {
        long down = SystemClock.uptimeMillis();
        finger(root, down, MotionEvent.ACTION_DOWN, x, y);
        if (hold) idle(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; (dy != 0 || dx != 0) && i <= 10; i++) {
            idle(16);
            finger(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f);
        }
        idle(16);
        finger(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * A finger on the text of the view at the character before offset end (on its right part, so a
     * field's cursor goes after it): a link there is followed, as a tap on a device does.
     */
    private static void touchText(TextView t, int end) {
        if (!t.isEnabled()) throw new Refused("disabled");
        android.text.Layout layout = t.getLayout();
        if (layout == null) throw new Refused("not on the screen");
        int line = layout.getLineForOffset(end - 1);
        float left = layout.getPrimaryHorizontal(end - 1);
        float x = left + t.getPaint().measureText(t.getText(), end - 1, end) * 3 / 4 + t.getTotalPaddingLeft() - t.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + t.getTotalPaddingTop() - t.getScrollY();
        Rect shown = new Rect();
        if (!t.getGlobalVisibleRect(shown)) throw new Refused("not on the screen");
        int[] at = new int[2];
        t.getLocationInWindow(at);
        if (!shown.contains((int) (at[0] + x), (int) (at[1] + y))) throw new Refused("that part of the text is not on the screen");
        touch(t.getRootView(), at[0] + x, at[1] + y, 0, 0, false);
    }

    private static void finger(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Runs what the main looper has due within the next ms of the app's clock, moving the clock on, as
     * idleFor does, but for at most a tenth of a second of real time: an app that keeps posting (an
     * animation that posts itself each frame) is left to run on in the next call.
     */
    private static void idle(long ms) {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + ms, stop = System.currentTimeMillis() + 100;
        for (long next; System.currentTimeMillis() < stop && (next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= until; ) {
            if (next > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
    }

    /**
     * Types into the focused view as a soft keyboard does, through the view's input connection: text is
     * committed; <enter> is the editor's action where it has one, else the Enter key; <bs> deletes the
     * character before the cursor, or is the Delete key where there is none; the arrows are d-pad keys.
     */
    private void key(String text) {
        View root = windows().get(0), focused = root.findFocus();
        EditorInfo editor = new EditorInfo();
        InputConnection input = focused == null ? null : focused.onCreateInputConnection(editor);
        if (input == null) throw new Refused("no field has the focus (tap one first)");
        Matcher m = SPECIAL_KEY.matcher(text);
        int from = 0;
        while (true) {
            boolean special = m.find();
            String plain = text.substring(from, special ? m.start() : text.length());
            if (!plain.isEmpty()) input.commitText(plain, 1);
            if (!special) break;
            from = m.end();
            int action = editor.imeOptions & EditorInfo.IME_MASK_ACTION;
            switch (m.group(1)) {
                case "enter":
                    if ((editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                            && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED)
                        input.performEditorAction(action);
                    else press(root, KeyEvent.KEYCODE_ENTER);
                    break;
                case "bs":
                    CharSequence before = input.getTextBeforeCursor(1, 0);
                    if (before != null && before.length() > 0) input.deleteSurroundingText(1, 0);
                    else press(root, KeyEvent.KEYCODE_DEL);
                    break;
                default:
                    press(root, m.group(1).equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : m.group(1).equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                            : m.group(1).equals("up") ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            }
            idle(20);
        }
    }

    private static void press(View root, int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static Menu menuOf(Activity a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu == null) {
            View bar = findToolbar(a.getWindow().getDecorView());
            if (bar != null) menu = ((Toolbar) bar).getMenu();
        }
        return menu;
    }

    private static View findToolbar(View v) {
        if (v instanceof Toolbar) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findToolbar(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private MenuItem menuItem(String key) {
        Menu menu = menuOf(top());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (name(item.getItemId()).equals(key) || String.valueOf(item.getTitle()).equals(key))) return item;
        }
        return null;
    }
}
