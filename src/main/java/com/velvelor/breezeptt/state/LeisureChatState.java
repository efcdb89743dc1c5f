/*
 * Recognizes the leisure chat or friend list screen from rows 0 and 23, requiring at least 77
 * updated columns on row 23 so a partly drawn status line is not accepted. The state is not
 * pushable and is in list mode. Each terminal change is reported as an inner state change, and
 * resuming after QueryFriendState reports USERLIST_NOSUCH_USERID.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class LeisureChatState extends State {
	public static State recognize(Terminal term) {
		String statusline0 = term.getLine(0);
		String statusline23 = term.getLine(23);
		int col77updated = term.getLineUpdatedCols(23);
		boolean is79Updated = col77updated >= 77;

		if ((statusline0.startsWith("【休閒聊天") || statusline0.startsWith("【好友列表"))
				&& statusline23.startsWith(" 休閒聊天")
				&& is79Updated) {
			return new LeisureChatState();
		}
		return null;
	}

	public LeisureChatState() {
		pushable = false;
		listMode = true;
		articleMode = false;
	}

	@Override
	public void onStateResume() {
		if (Terminal.getInstance().getPreviousPttState() instanceof QueryFriendState) {
			Terminal.getInstance().notifyPttEvent(EventType.USERLIST_NOSUCH_USERID, null);
		}
	}

    @Override
    public boolean equals(Object o) {
        return o instanceof LeisureChatState;
    }

    @Override
	public void onTerminalChange() {
		Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
	}

	@Override
	public void onNextState(State nextState) {
		// LittleAngelState is reached with Ctrl-P and OnlineUser with "Q"; other targets go to the
		// base class.
		if (nextState instanceof LittleAngelState) {
			PttActions.sendCtrlP();
		} else if (nextState instanceof OnlineUser) {
			PttActions.sendInput("Q");
		}else {
			super.onNextState(nextState);
		}

	}
}
