/*
 * Deletes a mail by its line number. It goes to the mail list, types the number, Enter and "d",
 * then answers "y" to the delete confirmation. It completes on the first text change after the
 * prompt has left the bottom row.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class SendGotoLineCommand extends PttCommand {
	/**
	 * sent makes the key sequence go out only once, even if both execute and the state-change
	 * event trigger it.
	 */
	boolean sent = false;
	boolean confirmed = false;
	int lineNumber;

	public SendGotoLineCommand(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	private void sendGotoLine() {
		if (sent) {
			return;
		}
		sent = true;
		// For example, lineNumber 5 sends "5\r\nd".
		PttActions.sendInput(Integer.toString(lineNumber) + "\r" + "\nd");
	}

	@Override
	public void onEvent(EventType event, Object data) {
		if (event == EventType.PTTSTATE_CHANGE) {
			if (data instanceof MailListState) {
				sendGotoLine();
			}
		} else if (event == EventType.TERMINAL_TEXT_CHANGE) {
			if (Terminal.getInstance().getLine(23)
					.startsWith("請確定刪除(Y/N)?[N]")) {
				if (!confirmed) {
					// Avoid repeated sending due to terminal updated
					PttActions.sendInput("y\r\n");
				}
				confirmed = true;
			} else if (confirmed) {
				complete();
			}
		}

		super.onEvent(event, data);
	}

	@Override
	public void execute(Object data) {
		if (startNavigateToState(new MailListState(false))) {
			sendGotoLine();
		}
	}

}
