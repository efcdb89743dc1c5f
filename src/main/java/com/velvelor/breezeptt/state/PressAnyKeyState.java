package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class PressAnyKeyState extends State {

    public static State recognize(Terminal t) {
        // onStateStop clears PttActions.enabled, so after one such screen no further PressAnyKeyState
        // is detected until the flag is set true again.
        if (!PttActions.enabled) {
            return null;
        }

        // The match includes the trailing space after the prompt text.
        if (Terminal.getInstance().getLine(23).contains("請按任意鍵繼續 ")) {
            return new PressAnyKeyState();
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PressAnyKeyState;
    }

    @Override
    public void onStateStop() {
        super.onStateStop();
        PttActions.enabled = false;
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.pressAnyKey();
    }
}
