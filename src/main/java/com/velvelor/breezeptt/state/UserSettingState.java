/*
 * Drives the personal settings screen, recognized by its title on row 0 and the press-any-key hint
 * on row 23. chooseSetting sends a menu row's text and remembers that row. onTerminalChange
 * reports PTTSTATE_INNERSTATE_CHANGE when row 23 shows the settings-done message, or else
 * USERSETTING_RESPONSE once the remembered row has redrawn. Any next state is answered with a
 * right-arrow key.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class UserSettingState extends State {
	/**
	 * Set by chooseSetting; promptRow is the row whose redraw counts as the answer.
	 */
	boolean awaitingResponse = false;
	int promptRow = 0;

	public static State recognize(Terminal term) {
		String statusline0 = term.getLine(0);
		String statusline23 = term.getLine(23);

		if (statusline0.startsWith("【個人化設定")
				&& statusline23.contains("[按任意鍵繼續]")) {
			return new UserSettingState();
		}
		return null;
	}

	public UserSettingState() {
		pushable = false;
	}

	/**
	 * Returns the trimmed first row among 1–22 that starts with text, or null when none does.
	 */
	public String findLineStartingWith(String text) {
		for (int i = 1; i <= 22; i++) {
			String line = Terminal.getInstance().getLine(i);
			if (line.startsWith(text))
				return line.trim();
		}
		return null;
	}

	@Override
	public void onStateResume() {
		String statusline23 = Terminal.getInstance().getLine(23);
		if (statusline23.startsWith(" ◆ 請按")) {

		}

	}

    @Override
    public boolean equals(Object o) {
        return o instanceof UserSettingState;
    }

    @Override
	public void onTerminalChange() {
		String statusline23 = Terminal.getInstance().getLine(23);

		if (statusline23.startsWith(" ◆ 設定完成")
				&& Terminal.getInstance().getLineUpdatedCols(23) > 0) {
			Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
		} else if (awaitingResponse) {
			int lastPromptLineUpdated = Terminal.getInstance().getLineUpdatedCols(promptRow);
			// More than 40 redrawn columns on the prompt row count as the answer. Updates are
			// reset and the flags cleared so the next choice starts fresh.
			if (lastPromptLineUpdated > 40) {
				Terminal.getInstance().notifyPttEvent(EventType.USERSETTING_RESPONSE, null);
				Terminal.getInstance().resetLineUpdates();
				awaitingResponse = false;
				promptRow = 0;
			}
		}
	}


	@Override
	public void onNextState(State nextState) {
		PttActions.sendRight();
	}

	/**
	 * Every row 1–22 starting with text sends the text again, and promptRow ends as the last
	 * match. With no match, awaitingResponse is still set and promptRow keeps its previous value.
	 */
	public void chooseSetting(String text) {
		awaitingResponse = true;
		for (int i = 1; i <= 22; i++) {
			if (Terminal.getInstance().getLine(i).startsWith(text)){
				promptRow = i;
				awaitingResponse = true;
				this.resetPending();
				PttActions.sendInput(text);
			}
		}
	}

}
