/*
 * Opens a board category by name and finishes with its boards, read from the CategoryLevelState
 * whose category name equals the requested one. LIST_ITEM_NO_RESPONSE fails the command with
 * ITEM_NO_RESPONSE.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * Takes in an item/category name.
 * Return categorical-list of boards.
 *
 */

public class ItemCommand extends PttCommand {
    String itemName;

    public ItemCommand(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            if (obj instanceof  CategoryLevelState) {
                CategoryLevelState pttState = (CategoryLevelState) obj;
                // The comparison is exact and case-sensitive, unlike the label check in
                // EnterBoardCommand; any other category falls through to super.onEvent.
                if (pttState.getCategoryName().equals(itemName)) {
                    finish(pttState.getBoards());
                    return;
                }
            }
        } else if (type == EventType.LIST_ITEM_NO_RESPONSE) {
            fail(ErrorCode.ITEM_NO_RESPONSE, null);
            PttCommand.clearLastActioned();
            return;
        }

        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new CategoryLevelState(itemName))) {
            // The cast relies on a true navigation result leaving the terminal in a
            // CategoryLevelState.
            finish(((CategoryLevelState)Terminal.getInstance().getPttState()).getBoards());
        }
    }
}
