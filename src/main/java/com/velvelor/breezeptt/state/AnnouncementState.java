/*
 * Detects login announcement screens, both plain press-any-key screens and animated ones, and
 * moves past them with a key press. Constructing an instance marks the terminal logged in.
 * Together with the loggingIn check in recognize, this keeps detection to the login sequence.
 * While animating, onStateStart announces the animation and onTerminalChange watches row 23 for
 * the press-any-key prompt that ends it.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class AnnouncementState extends State {

    boolean animating = false;

    public AnnouncementState(boolean animating) {
        this.pushable = false;
        // recognize creates a new instance on every match, so recognition alone marks the terminal
        // logged in. After that, only a current AnnouncementState lets another one match.
        Terminal.getInstance().setLoggedIn(true);
        this.animating = animating;
    }

    public static State recognize(Terminal t) {
        final String lastLine = t.getLine(23);
        boolean animating = lastLine.contains(">>> 動畫播放中... 可按 q, Ctrl-C 或其它任意鍵停止");

        // Announcements come only while logging in: before one has marked the terminal logged in,
        // or while one is already showing. Later press-any-key screens belong to other states.
        boolean loggingIn = !t.isLoggedIn() || t.getPttState() instanceof AnnouncementState;
        // Also requires a visible cursor. A matching text with a hidden cursor is not treated as
        // an announcement.
        if ((t.getScreenText().contains("請按任意鍵繼續") || animating) &&
            !t.isCursorHidden() && loggingIn) {
            return new AnnouncementState(animating);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AnnouncementState;
    }

    @Override
    public void onTerminalChange() {
        // Clearing animating makes the end events fire only once, on the first change that shows
        // the prompt.
        if (animating && Terminal.getInstance().getLine(23).contains("請按任意鍵繼續")) {
            animating = false;
            Terminal.getInstance().notifyPttEvent(EventType.ANNOUCEMENT_ANIMATING_END, null);
            Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
        }
    }

    @Override
    public void onStateStart() {
        // An animated announcement tells the login screen to offer its stop button.
        if (animating) {
            Terminal.getInstance().notifyPttEvent(EventType.ANNOUCEMENT_ANIMATING, null);
        }
    }

    public void restoreAfterAnimation() {
        // Checks the terminal's current state rather than this instance. The key press is sent
        // only when an animated announcement is actually showing.
        if (Terminal.getInstance().getPttState() instanceof AnnouncementState) {
            if (((AnnouncementState) Terminal.getInstance().getPttState()).animating) {
                PttActions.pressAnyKey();
            }
        }
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null) {
            return;
        }

        // Exact class comparison, so only DisconnectedState itself skips the key press. A null
        // next state also sends nothing.
        if (nextState.getClass() == DisconnectedState.class) {
            return;
        } else {
            PttActions.pressAnyKey();
        }
    }

    @Override
    public String toString() {
        return "AnnouncementState";
    }
}
