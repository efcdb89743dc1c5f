package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * No connection: the initial state and the state after a reset. Every navigation step from here
 * starts the connection.
 */
public class DisconnectedState extends State {

    public DisconnectedState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * Matches only while the terminal has no connection, so a drawn screen never lands here.
     */
    public static State recognize(Terminal t) {
        if (!t.isConnected()) {
            return new DisconnectedState();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DisconnectedState;
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null || nextState instanceof DisconnectedState) {
            return;
        }
        // Terminal.connect ignores the call while a connection thread is already running.
        PttActions.startConnect();
    }

    @Override
    public String toString() {
        return "DisconnectedState";
    }
}
