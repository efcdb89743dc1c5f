/*
 * Fetches the favorite board list page by page. execute fails unless the terminal is in a
 * FavoriteState, then starts that state's fetch. Each updated event reports the boards so far as a
 * partial result and asks for the next page, and the completed event finishes with all boards.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class ListNavigationCommand extends PttCommand {
    FavoriteState listState;

    @Override
    public void onEvent(EventType event, Object data) {
        switch (event) {
            case BOARDLIST_FETCHED_UPDATED:
                // Update events that arrive before execute has set listState are dropped, and they
                // skip super.onEvent too.
                if(listState == null)
                    return;
                notifyPartial(listState.getBoards());
                listState.fetchNext();
                break;
            case BOARDLIST_FETCHED_COMPLETED:
                finish(listState.getBoards());
                break;
            default:
                break;
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        final State state = Terminal.getInstance().getPttState();
        if (!(state instanceof FavoriteState)) {
            fail(ErrorCode.WRONG_PTT_STATE, "");
            return;
        }
        listState = (FavoriteState)state;
        listState.startFetch();
    }
}
