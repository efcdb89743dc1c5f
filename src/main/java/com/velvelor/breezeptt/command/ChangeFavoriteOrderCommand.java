/*
 * Moves one favorite entry to a new position through two screen exchanges. First, execute types
 * the source index followed by M. Then onEvent watches text changes for the new-order prompt,
 * answers it with the target index, and completes once the prompt is gone. The promptShown flag
 * separates these two phases, and after the move the local FavoriteState list is updated to match.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class ChangeFavoriteOrderCommand extends PttCommand {
    public int fromIndex = 0;
    public int toIndex = 0;
    /**
     * One-way flag that stays false until the prompt is first seen, so the target index is typed
     * only once.
     */
    boolean promptShown = false;

    public ChangeFavoriteOrderCommand(int from, int to) {
        fromIndex = from;
        toIndex = to;
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.TERMINAL_TEXT_CHANGE) {
            if (!promptShown) {
                if (isAskingNewOrder()) {
                    promptShown = true;
                    PttActions.sendInput(Integer.toString(toIndex) + "\r\n");
                }
            } else {
                if (!isAskingNewOrder()) {
                    // Only a FavoriteState gets the local moveBoard; a FavoriteFolderState is left
                    // as it was. After completing, the event is not passed to super.
                    if (Terminal.getInstance().getPttState() instanceof FavoriteState) {
                        ((FavoriteState) Terminal.getInstance().getPttState()).moveBoard(fromIndex, toIndex);
                    }
                    complete();
                    return;
                }
            }
        }

        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        Logger.logVerbose("FAV", "change favorite order: " + fromIndex + " to " + toIndex);

        // Refuses to start if the prompt is already on screen, because the first text change would
        // then be answered with the target index straight away.
        if ((Terminal.getInstance().getPttState() instanceof FavoriteState ||
                Terminal.getInstance().getPttState() instanceof FavoriteFolderState) &&
                !isAskingNewOrder()) {
            // For fromIndex 3 and toIndex 1 this sends "3\r\nM", and later "1\r\n" as the answer
            // to the prompt.
            String buf = Integer.toString(fromIndex) + "\r\n" +  "M";
            PttActions.sendInput(buf);
        } else {
            fail(ErrorCode.WRONG_PTT_STATE, null);
        }
    }

    public boolean isAskingNewOrder() {
        // Reads the second-to-last row, e.g. row 22 on a 24-row screen, and checks whether it
        // starts with the prompt text.
        return Terminal.getInstance().getLine(Terminal.getInstance().getRows()-2).startsWith("請輸入新次序:");
    }

}
