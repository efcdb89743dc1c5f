/*
 * Fetches the board list of the current category level page by page. execute fails unless the
 * terminal is in a CategoryLevelState, then starts that state's fetch. Each updated event hands
 * the boards gathered so far out as a partial result and asks the state for the next page. The
 * completed event finishes the command with the full list.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class BoardListCommand2 extends PttCommand {
    CategoryLevelState boardListState;

    @Override
    public void onEvent(EventType event, Object data) {
        switch (event) {
            case BOARDLIST_FETCHED_UPDATED:
                notifyPartial(boardListState.getBoards());
                boardListState.nextPage();
                break;
            case BOARDLIST_FETCHED_COMPLETED:
                finish(boardListState.getBoards());
                break;
            default:
                break;
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        final State state = Terminal.getInstance().getPttState();
        if (!(state instanceof CategoryLevelState)) {
            fail(ErrorCode.WRONG_PTT_STATE, "");
            return;
        }
        boardListState = (CategoryLevelState)state;
        boardListState.startFetch();
    }
}
