/*
 * Returns the terminal to the main menu. It completes at once when startNavigateToState reports
 * true, or later on the first change to a MainMenuState, and that event is not passed to super.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.terminal.EventType;

/**
 * Navigates back to the main menu.
 *
 */

public class IdleCommand extends PttCommand {

    public IdleCommand() {}

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            if (obj instanceof MainMenuState) {
                complete();
                return;
            }
        }
        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new MainMenuState())) {
            complete();
        }
    }
}
