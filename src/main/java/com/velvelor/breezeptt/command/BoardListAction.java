/*
 * execute accepts only a current TopBoardsState and otherwise fails with WRONG_PTT_STATE. Each
 * update event then either finishes with the fetched list once it reaches maxCount, or reports the
 * list so far and asks for the next page. A completion event finishes with whatever has been
 * fetched.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * 從目前的 {@link TopBoardsState} 抓取看板列表；
 * 已抓取數量達到上限（{@code -1} 表示不限）或抓取完成時結束。
 */
public class BoardListAction extends PttCommand {
    TopBoardsState boardState;
    /**
     * Defaults to Integer.MAX_VALUE, which in practice means no limit.
     */
    int maxCount = Integer.MAX_VALUE;

    public BoardListAction() {}

    public BoardListAction(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        switch (event) {
            case BOARDLIST_FETCHED_UPDATED:
                // The list is not trimmed: with maxCount 20 and 25 boards fetched, finish receives
                // all 25.
                if (maxCount != -1 && boardState.getFetchedBoards().size() >= maxCount) {
                    finish(boardState.getFetchedBoards());
                    return;
                } else {
                    notifyPartial(boardState.getFetchedBoards());
                    boardState.fetchNext();
                }

                break;
            case BOARDLIST_FETCHED_COMPLETED:
                finish(boardState.getFetchedBoards());
                break;
            default:
                break;
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        State s = Terminal.getInstance().getPttState();

        if (!(s instanceof TopBoardsState)) {
            fail(ErrorCode.WRONG_PTT_STATE, "");
            return;
        }

        boardState = (TopBoardsState) s;
        boardState.startFetch(maxCount);

    }
}
