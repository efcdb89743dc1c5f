/*
 * Matches the file-processing screen by three conditions together: its header on row 0, a
 * press-any-key prompt on row 23, and the cursor on row 23; leaving the state sends
 * PttActions.pressAnyKey.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class FileProcessState extends State {
    public FileProcessState() {
        articleMode = false;
        listMode = false;
        pushable = false;
    }

    public static State recognize(Terminal t) {
        String line0 = t.getLine(0);
        String lastLine = t.getLine(23);
        if (line0.startsWith("【 檔案處理 】")
		&& lastLine.contains(" 請按任意鍵繼續 ")
		&& t.getCursorRow() == 23) {
            return new FileProcessState();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileProcessState;
    }

	@Override
	public void onNextState (State nextState) {
		PttActions.pressAnyKey();
	}
}
