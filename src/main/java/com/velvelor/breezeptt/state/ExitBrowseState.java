/*
 * Detects a browse screen whose last row starts with a browse label and ends with an exit label,
 * but only while the terminal's current PTT state is WelcomeState; leaving sends a left arrow and
 * a confirming y.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class ExitBrowseState extends State {
    public ExitBrowseState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    public static State recognize(Terminal t) {
        t.getLine(0);
        String lastLine = t.getLine(t.getRowCount() - 1);

        // The WelcomeState check ties the match to the prior state, so the same footer under any
        // other current state returns null.
        if (lastLine.startsWith("  瀏覽") && lastLine.endsWith("離開  ") && t.getPttState() instanceof WelcomeState) {
            return new ExitBrowseState();
        }

        return null;
    }

    @Override
    public boolean equals (Object o) {
        return o instanceof ExitBrowseState;
    }

    @Override
    public void onNextState(State nextState) {
        // Sends Terminal.arrowLeft, then y and Enter.
        PttActions.sendInput(Terminal.arrowLeft + "y\r\n");
    }
}
