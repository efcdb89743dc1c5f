/*
 * Navigates to CaptchaFetchState and sends its captcha code as a partial result, right away on a
 * true navigation result and again on each state change into that state. It has no call to finish
 * or complete of its own.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.CaptchaFetchState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class TerminalReplyCommand extends PttCommand {

    private void sendCurrentState() {
        // Casts the terminal's current state rather than the event object.
        CaptchaFetchState state = (CaptchaFetchState)Terminal.getInstance().getPttState();
        notifyPartial(state.getCaptchaCode());
    }

    @Override
    public void onEvent(EventType type, Object obj) {
        if (type == EventType.PTTSTATE_CHANGE) {
            if (obj instanceof CaptchaFetchState) {
                sendCurrentState();
            }
        }

        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        if (startNavigateToState(new CaptchaFetchState())) {
            sendCurrentState();
        }
    }
}
