/*
 * Tracks the polling backoff for live comment refresh. The delay starts at 3 s; onNewPush resets
 * it, and onNoUpdate doubles it after every third empty poll, up to 120 s. lastPollTime, read
 * through getElapsedSinceUpdate, uses elapsedRealtime, so changes to the wall clock do not affect
 * it.
 */
package com.velvelor.breezeptt.articleView;

import android.os.SystemClock;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.items.CommentItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RefreshScheduler {
    long refreshDelay = 3000L;
    long lastPollTime;
    Date lastUpdated;
    int failureCount = 0;

    private RefreshScheduler(final String lastUpdatedTime) {
        lastUpdated = parseDate(lastUpdatedTime);
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(lastUpdated);
        int lastUpdateYear = cal.get(Calendar.YEAR);
        lastPollTime = SystemClock.elapsedRealtime();
    }

    public static RefreshScheduler create(final String lastUpdatedTime)
    {
        return new RefreshScheduler(lastUpdatedTime);
    }

    public void onNewPush(List<CommentItem> pushes) {
        lastPollTime = SystemClock.elapsedRealtime();
        failureCount = 0;
        refreshDelay = 3000L;
        Logger.logVerbose("LIVE", "onNewPush refreshdelay=" + refreshDelay);
    }

    /**
     * Empty polls one and two only add to the count, and the third doubles the delay and restarts
     * the count. Starting from 3 s, the delay goes to 6 s after three empty polls, then to 12, 24,
     * 48, 96 and 120 s, because 192 is capped.
     */
    public void onNoUpdate()
    {
        if (failureCount < 2)
        {
            ++failureCount;
        } else
        {
            refreshDelay *= 2;
            if (refreshDelay > 120000) refreshDelay = 120000;
            failureCount = 0;
        }
        Logger.logVerbose("LIVE", "onNoUpdate refreshDelay=" + refreshDelay);
    }

    public void resetPollTime()
    {
        lastPollTime = SystemClock.elapsedRealtime();
    }

    public long getRefreshDelay()
    {
        return refreshDelay;
    }

    public long getElapsedSinceUpdate()
    {
        return SystemClock.elapsedRealtime() - lastPollTime;
    }

    /**
     * Parses the English weekday, month, day, time and year form; on any parse error, including a
     * null string, it falls back to the current time.
     */
    Date parseDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
        Date d = new Date();
        try {
            d = sdf.parse(dateString);
        } catch (Exception e) {
        }
        return d;
    }
}
