/*
 * Navigates into a named board's article list and reports progress along the way. A
 * BoardArticlesListState whose label matches finishes with that state. A BoardAnnouncementState
 * met on the way yields a partial result carrying its annotation, and BOARD_NOT_FOUND fails with
 * the board name. Every event, handled or not, is still passed to super.onEvent.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.state.BoardAnnouncementState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;

/**
 * Enter the designated board.
 *
 */

public class EnterBoardCommand extends PttCommand {
    String boardName;
    /**
     * Holds the animation flag of the last BoardAnnouncementState seen and stays false until one
     * arrives.
     */
    boolean announcing = false;

    public EnterBoardCommand(String boardName) {
        this.boardName = boardName;
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            State pttState = (State)obj;
            // Uses exact class comparison, so a subclass of either state type is not matched here.
            if (pttState.getClass() == BoardArticlesListState.class) {
                BoardArticlesListState state = (BoardArticlesListState)obj;
                // Matching ignores case, so a label of "abc" finishes a command created for "ABC".
                if (state.getLabel().equalsIgnoreCase(boardName)) {
                    finish(state);
                }
            }
            else if (pttState.getClass() == BoardAnnouncementState.class) {
                Logger.logVerbose("BRD", "onPTTEvent: change state to BoardAnnoucementState");
                BoardAnnouncementState state = (BoardAnnouncementState) pttState;
                announcing = state.isAnimating();
                notifyPartial(state.getAnnotation());
            }
        } else if (type == EventType.BOARD_NOT_FOUND) {
            fail(ErrorCode.NO_SUCH_BOARD, boardName);
            PttCommand.clearLastActioned();
        }
        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new BoardArticlesListState(boardName))) {
            complete();
        }
    }

    public boolean isAnnouncing() {
        return announcing;
    }

    @Override
    public String toString() {
        return "EnterBoardCommand[" + boardName + "]";
    }
}
