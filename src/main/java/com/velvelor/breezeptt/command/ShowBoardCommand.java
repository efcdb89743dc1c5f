/*
 * Opens a board by name through a keyword board-list state and completes when that state becomes
 * current. If the terminal lands on a plain board list instead, the board is treated as missing.
 * The command then fails with NO_ITEMS and switches the list type to all boards.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.state.BoardListState;
import com.velvelor.breezeptt.state.SearchBoardKeywordListState;
import com.velvelor.breezeptt.state.State;

public class ShowBoardCommand extends PttCommand {
    String boardName;
    State boardTask = null;

    public ShowBoardCommand(String boardName) {
        this.boardName = boardName;
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            // boardTask is assigned in execute, so this handler expects execute to have run first.
            if (boardTask.equals(data)) {
                complete();
                return;
            } else if (data instanceof BoardListState) {
                fail(ErrorCode.NO_ITEMS, null);
                PttActions.setListType(PttActions.ListType.LIST_ALLBOARDS);
                return;
            }
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        boardTask = new SearchBoardKeywordListState(boardName);
        if (startNavigateToState(boardTask)) {
            complete();
        }
    }
}
