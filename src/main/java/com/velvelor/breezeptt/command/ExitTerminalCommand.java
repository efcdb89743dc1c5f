/*
 * Leaves the current terminal screen: execute records the action and sends the go-back key, and
 * the next state-change event, whatever state it reports, completes the command.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;

public class ExitTerminalCommand extends PttCommand {

    public ExitTerminalCommand() {

    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            complete();
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        recordLastActioned();
        PttActions.goBack();
    }
}
