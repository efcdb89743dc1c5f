/*
 * Shares one two-thread pool, created on first use, through the singleton instance; because the
 * field is static, every caller of getPool gets the same executor.
 */
package com.velvelor.breezeptt.ansi;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    public static final BackgroundExecutor instance = new BackgroundExecutor();

    private static Executor pool;

    private BackgroundExecutor() {}

    public final Executor getPool() {
        if (pool == null)
            pool = Executors.newFixedThreadPool(2);
        return pool;
    }
}
