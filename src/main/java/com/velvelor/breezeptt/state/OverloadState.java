/*
 * Recognizes the system overload message from anywhere on screen and disconnects on any
 * transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class OverloadState extends State {
    public OverloadState(boolean cached) {
        pushable = false;
    }

    public static State recognize(Terminal terminal) {
        String text = terminal.getScreenText();
        if (text.contains("系統過載, 請稍後再來...")) {
            // The overload text counts only while the terminal reports no received characters;
            // otherwise null is returned.
            if (terminal.hasReceivedChars()) {
                return null;
            }
            State state = new OverloadState(true);
            // canonicalize returns the instance cached under the name PTTSystemStatus, so repeated
            // recognitions share one object.
            state = State.canonicalize(state);
            return state;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof OverloadState);
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.disconnectPtt();
    }

    @Override
    public String toString() {
        return "PTTSystemStatus";
    }
}
