/*
 * Recognizes the question about deleting other duplicate login connections, shown on row 22 while
 * the terminal's current state is a WelcomeState. Each resume posts a status update. A transition
 * hands the question to the app as an event instead of answering it here.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.event.StatusHolder;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import org.greenrobot.eventbus.EventBus;

public class DeleteExistingLoginState extends State {
    public DeleteExistingLoginState() {
        pushable = false;
    }
    public static State recognize(Terminal terminal) {
        // Reads the screen through Terminal.getInstance() instead of the terminal argument, so
        // both must refer to the same screen.
        String confirmdeletesome = Terminal.getInstance().getLine(22);
        if (confirmdeletesome.contains("您想刪除其他重複登入的連線嗎？[Y/n]") && terminal.getPttState() instanceof WelcomeState) {
            State state = new DeleteExistingLoginState();
            // canonicalize returns the instance cached under the toString name, so every
            // recognition after the first yields the same object.
            state = State.canonicalize(state);
            return state;
        }
        return null;
    }

    @Override
    public void onStateResume() {
        EventBus.getDefault().post(
            new StatusHolder(StatusHolder.ConnectionState.DELETING_EXISTING_LOGIN));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DeleteExistingLoginState);
    }

    @Override
    public void onNextState(State nextState) {
        // With no next state nothing is sent. Otherwise the answer is left to whoever handles
        // ASK_DELETE_EXISTING_LOGIN.
        if(nextState == null ){
            return;
        }
        Logger.logVerbose("LOGIN", "send ASK_DELETE_EXISTING LOGIN event");
        Terminal.getInstance().notifyPttEvent(EventType.ASK_DELETE_EXISTING_LOGIN, null);
    }

    @Override
    public String toString() {
        return "ConfirmDeleteExistingLoginState";
    }
}
