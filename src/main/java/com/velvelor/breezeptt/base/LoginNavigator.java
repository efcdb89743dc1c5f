/*
 * Decides whether, and where, to send the user to log in. gotoLogin checks application state in a
 * fixed order. It does nothing when isNotifyEnabled is true, and it restarts the
 * TerminalModeStandaloneActivity task when the monitor is active. Otherwise it opens LoginActivity
 * in a fresh task, but only when isInBackground returns true. isLoginPromptDue tells the base
 * activities and fragment, in onResume, whether to call gotoLogin.
 */
package com.velvelor.breezeptt.base;

import android.content.Context;
import android.content.Intent;

import com.velvelor.breezeptt.LoginActivity;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeStandaloneActivity;

public class LoginNavigator {
    public static void gotoLogin(Context context, boolean active) {
        Logger.logVerbose("Common", "gotoLogin, bbsMode="+PTTApplication.getInstance().isNotifyEnabled()+" isForground = "+PTTApplication.getInstance().isInBackground()+"  isStandaloneBBStaskInForeground="+PTTApplication.getInstance().isMonitorActive());
        if(PTTApplication.getInstance().isNotifyEnabled())
            return;
        if(PTTApplication.getInstance().isMonitorActive())
        {
            Intent intent = new Intent(context, TerminalModeStandaloneActivity.class);
            // makeRestartActivityTask builds an intent that clears the task and starts the
            // component as its root.
            Intent wrappedIntent =  Intent.makeRestartActivityTask(intent.getComponent());
            context.startActivity(wrappedIntent);
            return;
        }
        if(!PTTApplication.getInstance().isInBackground())
            return;


        Intent intent = new Intent(context, LoginActivity.class);
        Intent wrappedIntent =  Intent.makeRestartActivityTask(intent.getComponent());
        // The standalone branch above returns without passing this flag.
        wrappedIntent.putExtra("manualLogin", active);
        context.startActivity(wrappedIntent);
    }

    public static boolean isLoginPromptDue() {
        // 12*3600*1000 is 43,200,000 ms (twelve hours) and fits in an int. A prompt is due only
        // when at least that much time has passed since the recorded last use and the terminal is
        // not logged in.
        boolean due = System.currentTimeMillis() - AppPreferences.getInstance().getLastUsageTimestamp() >= 12*3600*1000;
        return !Terminal.getInstance().isLoggedIn() && due;
    }
}
