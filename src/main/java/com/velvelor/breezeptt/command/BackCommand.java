/*
 * Returns the terminal to the top boards screen. execute completes at once if the terminal is
 * already there, and otherwise a later state change carrying a TopBoardsState completes it.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.terminal.EventType;

import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_CHANGE;

public class BackCommand extends PttCommand {

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == PTTSTATE_CHANGE) {
            if (data instanceof TopBoardsState)
                complete();
        }
        // Passing events on lets the base class continue navigation and handle disconnects and
        // failures.
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object previousResult) {
        boolean completed = startNavigateToState(new TopBoardsState());
        if (completed)
            complete();
    }

}
