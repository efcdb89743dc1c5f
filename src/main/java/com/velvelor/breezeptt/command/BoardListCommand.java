/*
 * Runs one fetch of the keyword board list. execute checks that the terminal is already in the
 * expected board-list state, then either starts a fetch from the given page or asks for more
 * boards. onEvent finishes with the displayed boards when the state reports completion or the end
 * of the list. reachedEnd records which of the two events ended the command, so callers know to
 * stop paging.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.state.BaseBoardState;
import com.velvelor.breezeptt.state.SearchBoardKeywordListState;
import com.velvelor.breezeptt.state.State;

public class BoardListCommand extends PttCommand {
    boolean fromStart=true;
    boolean reachedEnd;
    int page = 0;
    SearchBoardKeywordListState boardListTask;
    BaseBoardState target;

    public BoardListCommand(boolean fromStart, BaseBoardState target, int page) {
        this.fromStart = fromStart;
        this.target = target;
        this.page = page;
    }

    @Override
    public void onEvent(EventType event, Object data) {
        switch(event) {
            case BOARDLIST_FETCHED_COMPLETED:
                finish(boardListTask.getDisplayedBoards());
                break;
            case BOARDLIST_REACH_END:
                reachedEnd = true;
                finish(boardListTask.getDisplayedBoards());
                break;
            default:
                super.onEvent(event, data);
        }
    }

    @Override
    public void execute(Object data) {
        State state = Terminal.getInstance().getPttState();
        // The command never navigates. It only drives a state that is already current, so any
        // other state fails at once.
        if(!state.equals(target)) {
            fail(ErrorCode.WRONG_PTT_STATE, "");
            return;
        }
        boardListTask = (SearchBoardKeywordListState) state;
        if(fromStart) {
            boardListTask.startFetch(page);
        } else {
            boardListTask.getMoreBoards(page);
        }
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }
}
