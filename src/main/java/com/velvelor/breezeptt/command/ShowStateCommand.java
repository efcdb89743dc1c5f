/*
 * Navigates to the category list and finishes with its boards. They come from the current state
 * when navigation reports true at once, or from the CategoryListState delivered by a later state
 * change.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.CategoryListState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class ShowStateCommand extends PttCommand {


    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            if (obj instanceof CategoryListState) {
                CategoryListState pttState = (CategoryListState) obj;
                finish(pttState.getBoards());
            }
        }
        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new CategoryListState())) {
            finish(((CategoryListState)Terminal.getInstance().getPttState()).getBoards());
        }
    }
}
