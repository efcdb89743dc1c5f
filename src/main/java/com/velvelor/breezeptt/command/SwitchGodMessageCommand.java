/*
 * Makes the "[神諭呼叫器]" field on the terminal's last row show the requested mode. The command goes
 * to LeisureChatState and reads that row. If the field already contains mode, it completes.
 * Otherwise it navigates to LittleAngelState and calls handleBellOption(mode), then checks again
 * whenever the chat state or its inner state changes. If the field is missing, the command fails
 * with FUNCTION_NOT_EXISTS.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.LeisureChatState;
import com.velvelor.breezeptt.state.LittleAngelState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

public class SwitchGodMessageCommand extends PttCommand {
	/**
	 * Set just before handleBellOption. After that, a field that still does not match no longer
	 * starts navigation, and the command waits for the next check.
	 */
	boolean switched = false;
	String mode;

	public SwitchGodMessageCommand(String mode) {
		this.mode = mode;
		Logger.logVerbose("SETTINGS", "SwitchGodMessageCommand mode="
				+ mode);
	}

	private String readGodMessageLine() {
		String line = Terminal.getInstance().getLine(
				Terminal.getInstance().getRows() - 1);
		int index = line.indexOf("[神諭呼叫器]");
		if (index == -1)
			return null;
		// The marker is 7 characters long. For a row "… [神諭呼叫器] abc", the substring from index+7,
		// trimmed, is "abc".
		return line.substring(index + 7).trim();
	}

	private void checkGodMessage() {
		String message = readGodMessageLine();
		if (message == null) {
			fail(ErrorCode.FUNCTION_NOT_EXISTS, null);
			return;
		}

		// A plain substring test, so any field text that contains mode counts as applied.
		if (message.contains(this.mode)) {
			// Already set applied
			complete();
		} else if (!switched) {
			// Cannot apply, choose the option
			startNavigateToState(new LittleAngelState());
		}
	}

	private void applyGodMessageMode() {
		State state = Terminal.getInstance().getPttState();
		if (state instanceof LittleAngelState) {
			LittleAngelState angleState = (LittleAngelState) state;
			switched = true;
			angleState.handleBellOption(mode);
		}
	}

	@Override
	public void onEvent(EventType event, Object data) {
		if (event == EventType.PTTSTATE_CHANGE) {
			// The terminal's current state is read here rather than the event data.
			State state = Terminal.getInstance().getPttState();
			if (state instanceof LittleAngelState) {
				applyGodMessageMode();
				return;
			}

			if (state instanceof LeisureChatState) {
				checkGodMessage();
				return;
			}
		} else if (event == EventType.PTTSTATE_INNERSTATE_CHANGE) {
			if (Terminal.getInstance().getPttState() instanceof LeisureChatState) {
				checkGodMessage();
				return;
			}
		}

		super.onEvent(event, data);
	}

	@Override
	public void execute(Object data) {
		// A true result is taken to mean the chat state is already current, so the check runs now
		// instead of waiting for an event.
		if (startNavigateToState(new LeisureChatState())) {
			// If already in LeisureChatState, check the message now
			checkGodMessage();
		}
	}

}
