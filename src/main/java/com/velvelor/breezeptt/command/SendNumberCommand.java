/*
 * Types a number, then Enter and a right-arrow key, and finishes with the BoardArticlesListState
 * it lands on as the result. A board announcement met on the way is dismissed with any key.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.BoardAnnouncementState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class SendNumberCommand extends PttCommand {

    int number;

    public SendNumberCommand(int i) {
        number = i;
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (data instanceof BoardAnnouncementState) {
                PttActions.pressAnyKey();
                return;
            }

            if (data instanceof BoardArticlesListState) {
                finish(data);
            }
            // Every state change returns here without reaching the base class, so state changes
            // never drive navigation for this command.
            return;
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object previousResult) {
        // For example, 12 sends "12\r" followed by Terminal.arrowRight.
        PttActions.sendInput(number + "\r" + Terminal.arrowRight);
    }

}
