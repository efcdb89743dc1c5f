/*
 * Tracks the mail-recipient prompt and runs user-ID lookups on it. setKeyword types a prefix and a
 * space and arms keywordPending; each onTerminalChange then reads the screen until the lookup
 * resolves and publishes the gathered names through LIST_FETCHED_COMPLETED. The screen matches
 * when rows 0 and 1 carry the mail header and ID prompt and row 2 is blank, the info-list divider
 * or a subject line. subjectShown is refreshed on resume and on every terminal change. onNextState
 * erases the typed ID with backspaces and presses Enter.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;

public class MailRecipientState extends State {

	/**
	 * Set by setKeyword and cleared once a result is seen; while false, onTerminalChange skips the
	 * lookup parsing.
	 */
	boolean keywordPending = false;
	String keyword = "";
	ArrayList<String> keywords = new ArrayList<>();
	String currentKeyword = "";
	boolean subjectShown = false;

    public MailRecipientState() {
        listMode = false;
        articleMode = false;
        pushable = false;
    }

    public static State recognize(Terminal t) {
        if (t.getLine(0).startsWith("【 站內寄信 】")
		&& t.getLine(1).startsWith("請輸入使用者代號: ")
		&& (TextUtils.isEmpty(t.getLine(2).trim()) || t.getLine(2).startsWith("------------------------------- 相關資訊一覽表 -------------------------------")
		    || t.getLine(2).startsWith("主題："))) {
            return new MailRecipientState();
        }

        return null;
    }

	private void updateSubjectFlag () {
		// True only when row 2 starts with the subject label and the cursor sits on that row.
		subjectShown = Terminal.getInstance().getLine(2).startsWith("主題：") && Terminal.getInstance().getCursorRow() == 2;
	}

	@Override
	public void onStateResume() {
		updateSubjectFlag();
	}

	@Override
    public boolean equals(Object o) {
        return o instanceof MailRecipientState;
    }

	@Override
	public void onTerminalChange () {
		super.onTerminalChange();

		updateSubjectFlag();

		if (keywordPending) {
			boolean no_new_more_keyword = Terminal.getInstance().getLine(23).startsWith(" ◆ 按空白鍵可列出更多項目                                      [按任意鍵繼續]");
			boolean keyword_empty = Terminal.getInstance().getLine(2).startsWith("------------------------------- 相關資訊一覽表 -------------------------------");
			boolean ends_of_list = TextUtils.isEmpty(Terminal.getInstance().getLine(23).trim());

			// The recipient name in-place change or in-place narrowing when the keyword is keyed.
			currentKeyword = Terminal.getInstance().getLine(1).substring(10).trim();
			// Cuts currentKeyword to at most keyword's length: keyword "ab" with screen text "Abc"
			// gives testKeyword "Ab".
			String testKeyword = currentKeyword.substring(0, keyword.length() > currentKeyword.length() ? currentKeyword.length() : keyword.length());
			// True when only case differs ("ab" shown as "AB") or the typed prefix was extended
			// ("ab" shown as "abc", 3 > 2); an unchanged "ab" gives false and the lookup keeps
			// waiting.
			boolean keywordChanged = testKeyword.equalsIgnoreCase(keyword) && !testKeyword.equals(keyword)
					|| testKeyword.equals(keyword) && currentKeyword.length() > keyword.length();
			// The lookup resolves on an in-place completion, on the more-items footer, or when row
			// 2 shows the empty divider and the bottom row is blank.
			if (keywordChanged || no_new_more_keyword || (keyword_empty && ends_of_list)) {
				keywordPending = false;
				if (keywordChanged) {
					Logger.logVerbose("MAIL", "keywordChangeInPlace: " + currentKeyword);
					keywords.add(currentKeyword);
				} else if (no_new_more_keyword) {
					// Rows 3 to 22 are split on whitespace and each non-empty word is added once,
					// so names repeated across rows appear a single time.
					for (int i = 3; i <= 22; i++) {
						String[] words = Terminal.getInstance().getLine(i).split("\\s+");
						for (String word : words) {
							if (!TextUtils.isEmpty(word) && !keywords.contains(word)) {
								keywords.add(word);
							}
						}
					}
				}
				// Fires for all three outcomes; in the empty-list case keywords is still empty
				// from setKeyword.
				Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, keywords);
			}
		}

		// Checked on every change, whether or not a lookup is pending.
		if (Terminal.getInstance().getLine(23).startsWith(" ◆ 對方拒收。                                                  [按任意鍵繼續]")) {
			Terminal.getInstance().notifyPttEvent(EventType.MAIL_SEND_REJECTED, null);
		}
	}

	public boolean isSubjectShown () {
		return subjectShown;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		// keywordPending makes onTerminalChange (terminal thread) read the result, so it is set before
		// the keys go out. keywords is cleared so the event carries only this lookup's names.
		keywordPending = true;
		keywords.clear();
		PttActions.sendInput(keyword + " ");
	}

	@Override
	public void onNextState(State nextState) {
		// Remove all keyword for the next state.
		currentKeyword = Terminal.getInstance().getLine(1).substring(10).trim();
		String removeKeyword = "";
		// One backspace per character, so "abc" gives three before the Enter; substring(10) drops
		// the ten-character ID prompt from row 1.
		for (int i = 0; i < currentKeyword.length(); i++) {
			removeKeyword += "\b";
		}

		PttActions.sendInput(removeKeyword + "\r\n");
	}
}
