/*
 * Adds a board to favorites by first running an inner LeaveCommand. The inner command's listener
 * then sends the add action, notifies the favorite manager and completes this command. Until the
 * inner command reports completed, every event goes to it instead of being handled here.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.model.FavoriteBoardManager;

public class FavoriteBoardCommand extends PttCommand {
    LeaveCommand favoriteState = new LeaveCommand();
    String boardName;

    public FavoriteBoardCommand(String boardName) {
        this.boardName = boardName;
        favoriteState.setListener(new PttCommand.CommandListener() {
            @Override
            public boolean shouldContinue(Object o) {
                applyFavorite();
                return true;
            }
        });

    }

    private void applyFavorite() {
        PttActions.addItem(boardName); //fav
        FavoriteBoardManager.getInst().notifyFavotiteChange();
        complete();
    }

    @Override
    public void execute(Object data) {
        favoriteState.execute(data);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        // Once the inner command is done, events fall through to the base handling.
        if (!favoriteState.completed) {
            favoriteState.onEvent(event, data);
            return;
        }
        super.onEvent(event, data);
    }
}
