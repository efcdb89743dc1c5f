package com.velvelor.breezeptt;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import bbs.BbsServer;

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
}
