/*
 * Fetches a board's cover screen by moving from the board's article list into its announcement
 * state. Animation frames are passed on as partial results and the final screen becomes the
 * result. A frame or final screen that contains the board's no-cover-screen text is replaced with
 * null, so callers get null instead of that text. Before each frame or result is passed on, the
 * announcement state's animation flag is copied here so that isAnimating can report it.
 */
package com.velvelor.breezeptt.command;

import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.state.BoardAnnouncementState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class BoardCoverCommand extends PttCommand {
    /**
     * Cached copy of the announcement state's flag. It stays false until refreshCoverState sees a
     * BoardAnnouncementState.
     */
    boolean animating = false;
    String boardName;

    public BoardCoverCommand(String boardName) {
        this.boardName = boardName;
    }

    private void refreshCoverState() {
        State state = Terminal.getInstance().getPttState();
        if (!(state instanceof BoardAnnouncementState))
            return;
        BoardAnnouncementState boardCover = (BoardAnnouncementState)state;
        // If the terminal has already left BoardAnnouncementState, animating keeps its last value.
        animating = boardCover.isAnimating();
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event != EventType.PTTSTATE_CHANGE) {
            if (event == EventType.BOARDCOVER_ANIMATION_UPDATE) {
                // The cast assumes that both cover events carry a SpannableStringBuilder.
                if (((SpannableStringBuilder) data).toString().contains("本看板尚無進板畫面")) {
                    data = null;
                }
                refreshCoverState();
                notifyPartial(data);
            } else if (event == EventType.BOARDCOVER_GET_COMPLETED) {
                if (((SpannableStringBuilder) data).toString().contains("本看板尚無進板畫面")) {
                    data = null;
                }
                refreshCoverState();
                finish(data);
            }
        }
        // Every event, PTTSTATE_CHANGE included, still reaches the base handler after the cover
        // events are handled.
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        State state = Terminal.getInstance().getPttState();
        // The command only runs from a board's article list. Any other state fails at once,
        // without navigating.
        if (!(state instanceof BoardArticlesListState)) {
            fail(ErrorCode.WRONG_PTT_STATE, "");
            return;
        }
        startNavigateToState(new BoardAnnouncementState(boardName));
    }

    public boolean isAnimating() {
        return animating;
    }
}
