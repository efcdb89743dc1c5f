/*
 * Returns to the previous board-list screen. execute takes State.previousState() and fails when
 * there is none, or when it is neither a CategoryLevelState nor a CategoryListState. If navigation
 * succeeds at once the command simply completes. Otherwise the state-change event that reports the
 * target finishes the command with that screen's boards.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.state.CategoryListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;

public class PreviousStateCommand extends PttCommand {
    State backState;

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            State currentPttState = (State) data;
            if (currentPttState.equals(backState)) {
                // Both screen types offer getBoards but share no type here, so each needs its own
                // cast.
                if (currentPttState instanceof CategoryListState) {
                    CategoryListState state = (CategoryListState) data;
                    finish(state.getBoards());
                } else if (currentPttState instanceof CategoryLevelState) {
                    CategoryLevelState state = (CategoryLevelState) data;
                    finish(state.getBoards());
                }
            }
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        backState = State.previousState();
        if (backState == null) {
            fail(ErrorCode.WRONG_PTT_STATE, "No back state");
        } else if(!(backState instanceof CategoryLevelState) &&
                !(backState instanceof CategoryListState)){
            fail(ErrorCode.WRONG_PTT_STATE, "not valied previous state");
        } else if (startNavigateToState(backState)) {
            complete();
        }
    }
}
