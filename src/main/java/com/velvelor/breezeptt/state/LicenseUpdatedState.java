/*
 * Recognized from the bottom row showing the terms-updated notice with its press-any-key tag. On
 * leaving, a next state of ArticleViewState gets a key press that dismisses the notice; any other
 * next state instead raises LICENSE_HAS_CHANGED with null data and sends no key.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class LicenseUpdatedState extends State {
	public LicenseUpdatedState () {
		pushable = false;
		listMode = false;
		articleMode = false;
	}

	public static State recognize (Terminal t) {
		String lastLine = t.getLine(t.getRows() - 1);
		if (lastLine.contains(" ◆ 使用者條款已經更新, 請重新檢視.                             [按任意鍵繼續]")) {
			return new LicenseUpdatedState();
		}

		return null;
	}

	@Override
	public boolean equals (Object o) {
		return o instanceof LicenseUpdatedState;
	}

	@Override
	public void onNextState (State nextState) {
		if (nextState instanceof ArticleViewState) {
            PttActions.pressAnyKey();
		} else {
			Terminal.getInstance().notifyPttEvent(EventType.LICENSE_HAS_CHANGED, null);
		}
	}
}
