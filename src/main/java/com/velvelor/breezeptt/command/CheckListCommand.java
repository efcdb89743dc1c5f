/*
 * Waits until the favorite folder list on screen matches an expected list. execute navigates to a
 * FavoriteFolderState built from that list. Each later state change compares the logged boards
 * with the expected ones and completes on a match.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;

import java.util.ArrayList;

public class CheckListCommand extends PttCommand {

    ArrayList<PttActions.FavoriteFolder> expectedBoards;

    public CheckListCommand(ArrayList<PttActions.FavoriteFolder> boards) {
        expectedBoards = boards;
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            if (obj instanceof FavoriteFolderState) {
                FavoriteFolderState state = (FavoriteFolderState)obj;
                ArrayList<PttActions.FavoriteFolder> boards = state.logBoards();
                // The lists must be the same size and agree entry by entry, in order, on both name
                // and id; two empty lists count as a match. Any mismatch falls through to
                // super.onEvent, and the command keeps waiting for the next state change.
                if (boards.size() == expectedBoards.size()) {
                    boolean result = true;
                    for (int i = 0; i < boards.size(); ++i) {
                        PttActions.FavoriteFolder item1 = boards.get(i);
                        PttActions.FavoriteFolder item2 = expectedBoards.get(i);
                        if (!item1.name.equals(item2.name) || item1.id != item2.id) {
                            result = false;
                            break;
                        }
                    }
                    if (result) {
                        complete();
                        return;
                    }
                }
            }
        }

        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new FavoriteFolderState(expectedBoards))) {
            complete();
        }
    }
}
