/*
 * Searches for boards by name. execute navigates to a new board-search state. When that state
 * signals that its cursor is ready, the command starts the search for the name. When results
 * complete, the boards listed by the state are returned through finish. Every event, including the
 * ones handled here, is still passed to the base handling.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.state.SearchBoardState;

import java.util.List;

public class SearchBoardCommand extends PttCommand {
    String boardName;

    public SearchBoardCommand(String boardName) {
        this.boardName = boardName;
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
        } else if (event == EventType.SEARCH_CURSOR_READY) {
            if (Terminal.getInstance().getPttState() instanceof SearchBoardState) {
                SearchBoardState state = (SearchBoardState) Terminal.getInstance().getPttState();
                state.startSearch(boardName);
            }
        } else if (event == EventType.SEARCH_RESULT_COMPLETED) {
            // data carries the end-reached flag as a Boolean. The flag is only logged, and the
            // boards are returned either way.
            boolean endReached = (boolean) data;
            Logger.logVerbose("SEARCHBRD", "SEARCH_RESULT_COMPLETED value=" + endReached);
            if (Terminal.getInstance().getPttState() instanceof SearchBoardState) {
                List<String> boards = ((SearchBoardState) Terminal.getInstance().getPttState()).getBoards();

                finish(boards);
            }

        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        SearchBoardState stateTask = new SearchBoardState();
        startNavigateToState(stateTask);
    }
}
