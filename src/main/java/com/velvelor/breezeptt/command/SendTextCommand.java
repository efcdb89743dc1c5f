/*
 * Types one keyword into the mail recipient screen. execute navigates there, and sendOnce passes
 * the text to the state's setKeyword only once, either at once or on the first recipient-screen
 * event. A LIST_FETCHED_COMPLETED event finishes the command with its data.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.MailRecipientState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class SendTextCommand extends PttCommand{

    String text;
    boolean sent = false;

    public SendTextCommand(String text, boolean isPending){
        this.text = text;
    }

    /**
     * sent is set even when the terminal is not on the recipient screen, so no later attempt
     * follows.
     */
    private void sendOnce() {
        if (sent) {
            return;
        }

        sent = true;

        if (Terminal.getInstance().getPttState() instanceof MailRecipientState) {
            ((MailRecipientState) Terminal.getInstance().getPttState()).setKeyword(text);
        }
    }


    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (data instanceof MailRecipientState) {
                sendOnce();
            }
        } else if (event == EventType.LIST_FETCHED_COMPLETED) {
            finish(data);
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(new MailRecipientState())) {
            sendOnce();
        }
    }
}
