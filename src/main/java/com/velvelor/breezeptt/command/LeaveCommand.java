/*
 * Goes back to the favorites screen. It completes at once when navigation reports true, or on a
 * later change to a FavoriteState, and every event still reaches super.onEvent.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.terminal.EventType;

public class LeaveCommand extends PttCommand {
    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE && obj instanceof FavoriteState) {
            complete();
        }
        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new FavoriteState())) {
            complete();
        }
    }
}
