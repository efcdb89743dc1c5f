/*
 * Deletes an entry from the favorites list by index. execute works only in FavoriteState or
 * FavoriteFolderState and sends the index, Enter and "d" as one input. The first text change that
 * shows the confirmation prompt is answered with "y". The first later change without the prompt
 * removes the board from FavoriteBoardManager, also removes it from the list by index when the
 * state is FavoriteState, and completes.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class DeleteFavoriteAction extends PttCommand {
    /**
     * Separates the two stages: before confirmation the command waits for the prompt, and after it
     * waits for the prompt to go away.
     */
    boolean confirmed = false;
    int index;
    String boardName;
    public DeleteFavoriteAction(int index, String boardName) {
        this.index = index;
        this.boardName = boardName;
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.TERMINAL_TEXT_CHANGE) {
            if (!confirmed) {
                if (isConfirmPrompt()) {
                    confirmed = true;
                    PttActions.sendInput("y\r\n");
                }
            } else {
                if (!isConfirmPrompt()) {
                    FavoriteBoardManager.getInst().removeBoard(boardName);
                    // In FavoriteFolderState only the manager is updated; the on-screen list is
                    // left as is.
                    if (Terminal.getInstance().getPttState() instanceof FavoriteState) {
                        ((FavoriteState) Terminal.getInstance().getPttState()).removeBoard(index);
                    }
                    complete();
                    return;
                }
            }
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        Logger.logVerbose("FAV", "delete favoite item: " + index);
        if (Terminal.getInstance().getPttState() instanceof FavoriteState || Terminal.getInstance().getPttState() instanceof FavoriteFolderState) {
            PttActions.sendInput(Integer.toString(index) + "\r\n" + "d");
        } else {
            fail(ErrorCode.WRONG_PTT_STATE, null);
        }
    }

    public boolean isConfirmPrompt() {
        // Looks for the prompt at the start of the bottom row.
        return Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1).startsWith("你確定刪除嗎? [N/y]");
    }
}
