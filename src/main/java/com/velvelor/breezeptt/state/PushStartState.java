/*
 * Classifies the bottom-row push prompt into one PushWaitStage and, on leaving, sends keys chosen
 * by that stage. recognize needs the cursor on the last row; it reads that row for the push-type
 * question or an input bar and the row above for arrow-only notices. countPendingLines measures a
 * highlighted run on the last row. Equality includes the stage, so a stage change counts as a new
 * state.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushStartState extends State {

	static Pattern pushPattern = Pattern.compile("^[推|噓|→]\\s*.*:\\s?(.*)$");

	public enum PushWaitStage {
		WAIT_PUSH_TYPE_INPUT,
		WAIT_PUSH_TYPE_INPUT_FORBID_BOO,
		WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED,
		WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED,
		WAIT_CONTENT_ONLYARROW_ALLOWED,
		WAIT_CONTENT,
		CONTENT_INPUTTING
	};
	PushWaitStage state;

	public PushStartState (PushWaitStage state) {
		this.state = state;
		this.listMode = false;
		this.articleMode = false;
		this.pushable = false;
	}

	public static State recognize (Terminal t) {
		boolean hasInputBar = false;
		boolean isInputting = false;
		String contentLine = t.getLine(t.getRows() - 1);
		String privilegeLine = t.getLine(t.getRows() - 2);

		Matcher m = pushPattern.matcher(contentLine);
		if (m.find()) {
			// An empty capture after the colon marks an empty input bar; any text there means
			// content is being typed.
			if (m.group(1).trim().isEmpty()) {
				hasInputBar = true;
			} else {
				isInputting = true;
			}
		}

		// Tested after matching, so any screen with the cursor off the last row returns null
		// whatever its text.
		if (t.getCursorRow() != t.getRows() - 1) {
			return null;
		}

		if (contentLine.startsWith("您覺得這篇文章")) {
			// A "2" anywhere in the question selects WAIT_PUSH_TYPE_INPUT; without it the
			// FORBID_BOO stage is chosen.
			if (contentLine.contains("2")) {
				Logger.logVerbose("PUSH", "StartPushState detected WAIT_PUSH_TYPE_INPUT");
				return new PushStartState(PushWaitStage.WAIT_PUSH_TYPE_INPUT);
			} else {
				Logger.logVerbose("PUSH", "StartPushState detected WAIT_PUSH_TYPE_INPUT_FORBID_BOO");
				return new PushStartState(PushWaitStage.WAIT_PUSH_TYPE_INPUT_FORBID_BOO);
			}
		} else if (privilegeLine.startsWith("作者本人, 使用 → 加註方式") && hasInputBar) {
			Logger.logVerbose("PUSH", "StartPushState detected WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED");
			return new PushStartState(PushWaitStage.WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED);
		} else if (privilegeLine.contains("時間太近, 使用 → 加註方式") && hasInputBar) {
			Logger.logVerbose("PUSH", "StartPushState detected WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED");
			return new PushStartState(PushWaitStage.WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED);
		} else if (hasInputBar) {
			Logger.logVerbose("PUSH", "StartPushState detected WAIT_CONTENT");
			if (contentLine.startsWith("→")) {
				return new PushStartState(PushWaitStage.WAIT_CONTENT_ONLYARROW_ALLOWED);
			}
			return new PushStartState(PushWaitStage.WAIT_CONTENT);
		} else if (isInputting) {
			// Check if it is keying contents now.
			Logger.logVerbose("PUSH", "StartPushState detected CONTENT_INPUTTING");
			return new PushStartState(PushWaitStage.CONTENT_INPUTTING);
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PushStartState && ((PushStartState)o).state == this.state;
	}

	public int countPendingLines () {
		// Width of the first run of cells with attribute 7 on the last row, minus one.
		Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1);
		int beginPendingAt = -1;
		int count = 0;
		for (int i = 0; i < Terminal.getInstance().getColumns(); i++) {
			Cell cell = Terminal.getInstance().getCellAttrRaw(Terminal.getInstance().getRows() - 1, i);
			if (cell == null || cell.getAttr() != 7) {
				if (beginPendingAt == -1) {
					continue;
				}
				// With attribute 7 on columns 5 to 9 and not on 10, count is 10 - 5 - 1 = 4; a run
				// reaching the last column, or no such cell, leaves 0.
				count = i - beginPendingAt - 1;
				break;
			} else if (beginPendingAt == -1) {
				beginPendingAt = i;
			}
		}
		return count;
	}

	public PushWaitStage getState () {
		return state;
	}

	@Override
	public void onNextState (State nextState) {
		// Each of the seven PushWaitStage values has a case, so the default branch is not reached
		// for any of them.
		switch (state) {
		case WAIT_PUSH_TYPE_INPUT:
		case WAIT_PUSH_TYPE_INPUT_FORBID_BOO:
		case WAIT_CONTENT:
		case WAIT_CONTENT_ONLYARROW_ALLOWED:
			PttActions.sendInput("\r\n\r\n");
			break;
		case WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED:
		case WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED:
			PttActions.sendInput("\r\n");
			break;
		case CONTENT_INPUTTING:
			PttActions.sendInput("\r\n" +
				"n\r\n");
			break;
		default:
			super.onNextState(nextState);
		}
	}

	@Override
	public String toString() {
		return "StartPushState";
	}
}
