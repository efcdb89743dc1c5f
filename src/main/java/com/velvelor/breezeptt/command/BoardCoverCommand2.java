/*
 * Steps past a board's cover screen. While the terminal is in an animating BoardAnnouncementState
 * it sends a Down key. It completes once the state is anything else, the announcement has stopped
 * animating, or a BOARDCOVER_GET_COMPLETED event arrives.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.BoardAnnouncementState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class BoardCoverCommand2 extends PttCommand {

    private void checkPttState() {
        State currentState = Terminal.getInstance().getPttState();
        if (currentState instanceof BoardAnnouncementState) {
            // Down is sent once per check, and onEvent re-runs the check on every PTTSTATE_CHANGE,
            // so another press follows each state change for as long as the animation lasts.
            if (((BoardAnnouncementState)currentState).isAnimating()) {
                PttActions.sendDown();
            } else {
                complete();
            }
        } else {
            complete();
        }
    }

    @Override
    public void execute(Object obj) {
        checkPttState();
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.BOARDCOVER_GET_COMPLETED) {
            complete();
        } else if (type == EventType.PTTSTATE_CHANGE) {
            checkPttState();
        } else {
            super.onEvent(type, obj);
        }
    }
}
