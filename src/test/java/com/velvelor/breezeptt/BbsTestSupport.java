package com.velvelor.breezeptt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import bbs.BbsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Robolectric tests that run the app against the stand-in BBS (stubs/bbs): starts and
 * stops the server on the ports the app dials (SSH 22, telnet 23 and 443, loopback), and waits for a
 * condition while running what the app posts to the main looper (LooperMode PAUSED).
 */
public final class BbsTestSupport {

    /** Default bound of waitFor. */
    public static final long TIMEOUT_MS = 20000;

    private BbsTestSupport() {
    }

    /**
     * Starts the stand-in BBS on SSH 22 and telnet 23 and 443, with a fresh store from the seed. While
     * the ports are taken (another test run on this machine), it retries for up to a minute.
     */
    public static void startBbs() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                BbsServer.start(22, 23, 443);
                return;
            } catch (IOException e) { // BindException, or the SSH server's wrapping of it
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Stops the stand-in BBS and closes its sessions. */
    public static void stopBbs() {
        BbsServer.stop();
    }

    /** Runs what is due on the main looper. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitFor with TIMEOUT_MS. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, TIMEOUT_MS);
    }

    /**
     * Idles the main looper and sleeps shortly until condition holds or timeoutMs passes; returns
     * whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Idles the main looper for about ms milliseconds. */
    public static void pause(long ms) {
        waitFor(() -> false, ms);
    }

    /** Terminal and CommandQueue are singletons that outlive a test: leave them idle. */
    public static void idleTerminal() {
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ALL);
        Terminal.getInstance().disconnect();
        waitFor(() -> !Terminal.getInstance().hasConnectionThread(), 5000);
    }

    /**
     * BoardCoverCache keeps the cover folder it resolved first in a static field, while each test
     * gets fresh app folders: let it resolve again.
     */
    public static void forgetCoverDir() throws ReflectiveOperationException {
        java.lang.reflect.Field dir = com.velvelor.breezeptt.boards.BoardCoverCache.class.getDeclaredField("coverDir");
        dir.setAccessible(true);
        dir.set(null, null);
    }

    /** Closes the activities a test started (their listeners live in singletons). */
    public static void closeAll(List<ActivityController<?>> opened) {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyPausedOrDestroyed) {
                try {
                    controller.destroy();
                } catch (RuntimeException alreadyDestroyed) {
                }
            }
        }
        opened.clear();
    }

    /** Starts an activity as the system would and records it in opened, for tearDown to close. */
    public static <T extends Activity> ActivityController<T> start(List<ActivityController<?>> opened, Class<T> activity,
                                                                   Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * The @Before of a test against the stand-in BBS: an idle Terminal, the BBS started, and no stored
     * id and password (the preferences object is a singleton that outlives a test).
     */
    public static void setUp() throws IOException, InterruptedException {
        idleTerminal();
        startBbs();
        AppPreferences.getInstance().saveCredentials("", "");
        AppPreferences.getInstance().setShouldSavePassword(false);
    }

    /** The @After of setUp: closes what the test opened, leaves Terminal idle and stops the BBS. */
    public static void tearDown(List<ActivityController<?>> opened) {
        closeAll(opened);
        idleTerminal();
        stopBbs();
    }

    /**
     * Starts LoginActivity (into opened), waits for the BBS's id prompt, types id and password, taps
     * the login button and returns the intent LoginActivity then starts (MainActivity).
     */
    public static Intent logIn(List<ActivityController<?>> opened, String id, String password) {
        LoginActivity login = start(opened, LoginActivity.class, null).get();
        assertTrue(waitFor(() -> Terminal.getInstance().getScreenText().contains("請輸入代號")));
        ((EditText) login.findViewById(R.id.editUsername)).setText(id);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        shadowOf((View) login.findViewById(R.id.btnLogin)).checkedPerformClick();
        assertTrue("logged in", waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        return shadowOf(login).getNextStartedActivity();
    }
}
