/*
 * Recognizes the question about deleting records of failed login attempts. It is accepted only
 * when the current state is the duplicate-login question or an announcement. Any transition
 * answers yes, except one into DisconnectedState.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class DeleteLoginFailureState extends State {
    public DeleteLoginFailureState() {
        pushable = false;
    }

    public static State recognize(Terminal terminal) {
        // Searches the whole screen text, so the prompt may sit on any row.
        String text = terminal.getScreenText();
        if (text.contains("您要刪除以上錯誤嘗試的記錄嗎? [Y/n]") &&
            (terminal.getPttState() instanceof DeleteExistingLoginState ||
             terminal.getPttState() instanceof AnnouncementState)) {
            State state = new DeleteLoginFailureState();
            // Shares one cached instance under the ConfirmDeleteLoginFailureState name.
            state = State.canonicalize(state);
            return state;
        }

        return null;
    }
    @Override
    public boolean equals(Object o) {
        return (o instanceof DeleteLoginFailureState);
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null) {
            return;
        }

        // A move to DisconnectedState sends nothing, so the disconnect is not preceded by a yes.
        if (nextState.getClass() != DisconnectedState.class) {
            PttActions.sendYes();
        }
    }

    @Override
    public String toString() {
        return "ConfirmDeleteLoginFailureState";
    }
}
