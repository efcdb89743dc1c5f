/*
 * Recognizes the draft-has-content screen by the header at the start of row 0, and answers it
 * through PttActions.acceptDraftPrompt when the state machine moves on.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class DraftExistsState extends State {
	public static DraftExistsState recognize (Terminal t) {
		if (t.getLine(0).startsWith("【 暫存檔已有內容 】")) {
			return new DraftExistsState();
		}

		return null;
	}

	@Override
	public boolean equals (Object o) {
		return o instanceof DraftExistsState;
	}

	@Override
	public void onNextState (State nextState) {
        PttActions.acceptDraftPrompt();
    }
}
