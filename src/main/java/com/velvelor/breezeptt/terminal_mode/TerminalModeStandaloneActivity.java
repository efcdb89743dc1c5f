/*
 * After the inherited setup, logs this activity's task id and stores it in the application as the
 * saved host id.
 */
package com.velvelor.breezeptt.terminal_mode;

import android.os.Bundle;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.Logger;

public class TerminalModeStandaloneActivity extends TerminalModeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose("BBS", "TerminalModeStandaloneActivity task id=" + getTaskId());
        PTTApplication.getInstance().setSavedHostId(getTaskId());
    }
}
