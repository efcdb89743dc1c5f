package com.velvelor.breezeptt;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bbs.BbsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets a person use the app from a terminal (README, "Run the app"): starts the stand-in BBS on the
 * ports the app dials, starts the app under Robolectric from its application and LoginActivity, and
 * then reads steps from standard input, printing what the screen shows after each one. Steps:
 * type ID TEXT, tap ID-OR-TEXT, menu ID-OR-TITLE, back, scroll ID [up], wait [SECONDS], show, quit.
 * Not a test (its name keeps it out of the suite); main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final BlockingQueue<String> steps = new LinkedBlockingQueue<>();
    private int toasts;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BbsServer.start(22, 23, 443);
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
        switch (w[0]) {
            case "type":
                ((TextView) find(step(w).split(" ")[0])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                tap(find(step(w)));
                break;
            case "menu":
                MenuItem item = menuItem(step(w));
                if (item == null) throw new Refused("no menu item " + step(w));
                menuOf(top()).performIdentifierAction(item.getItemId(), 0);
                break;
            case "back":
                View window = windows().get(0);
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "scroll":
                View list = find(step(w).split(" ")[0]);
                int by = (w.length > 2 && w[2].equals("up") ? -3 : 3) * list.getHeight() / 4;
                if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(by);
                else list.scrollBy(0, by);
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
                System.out.println("steps: type ID TEXT | tap ID-OR-TEXT | menu ID-OR-TITLE | back | scroll ID [up] | wait [SECONDS] | show | quit");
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
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** Starts the activities the app started, and ends the ones it finished (results go back). */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                System.out.println("(leaves the app: " + intent + ")");
                continue;
            }
            try {
                Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (!stack.isEmpty()) stack.peek().pause().stop();
                start(c, intent);
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        List<ActivityController<? extends Activity>> all = new ArrayList<>(stack);
        for (int i = 0; i < all.size(); i++) {
            Activity a = all.get(i).get();
            if (!a.isFinishing()) continue;
            if (all.get(i) == top) all.get(i).pause().stop();
            all.get(i).destroy();
            stack.remove(all.get(i));
            if (i + 1 < all.size()) {
                try {
                    shadowOf(all.get(i + 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                }
            }
        }
        if (top != null && top != stack.peek() && !stack.isEmpty()) stack.peek().restart().resume();
        if (stack.isEmpty()) System.out.println("(the app closed)");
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

    /** Windows topmost first: the dialogs and popups over the top activity, then the activity. */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        View decor = top().getWindow().getDecorView();
        List<View> roots = new ArrayList<>();
        for (int i = all.size() - 1; i > all.indexOf(decor) && all.indexOf(decor) >= 0; i--)
            if (all.get(i).getVisibility() == View.VISIBLE) roots.add(all.get(i));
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
        if (text != null || (v.getId() != View.NO_ID && (!(v instanceof ViewGroup) && v.getClass() != View.class || v.isClickable() || !scrolls.isEmpty()))) {
            System.out.println("  " + name(v.getId()) + "  " + v.getClass().getSimpleName()
                    + (text != null ? "  " + text : "") + (v instanceof Checkable ? ((Checkable) v).isChecked() ? "  [x]" : "  [ ]" : "")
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

    /** A visible view of the topmost window by id name, else by exact text, else by text containing it. */
    private View find(String key) {
        for (int pass = 0; pass < 3; pass++) {
            View v = find(windows().get(0), key, pass);
            if (v != null) return v;
        }
        throw new Refused("no view " + key + " in the topmost window");
    }

    private static View find(View v, String key, int pass) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (pass == 0 ? name(v.getId()).equals(key)
                : text != null && (pass == 1 ? text.toString().trim().equals(key) : text.toString().contains(key))) return v;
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
