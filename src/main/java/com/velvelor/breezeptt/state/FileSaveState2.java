package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The save menu after Ctrl-X in the editor: (S)ave, (A)bandon, (T)itle, (E)dit, (R/W/D) draft
 * files, (U)pload. The commands answer it themselves; navigating to the editor answers "e".
 */
public class FileSaveState2 extends State {

    public FileSaveState2() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * Row 0 starts "【 檔案處理 】" and the screen offers "(S)存檔" and "(A)放棄".
     */
    public static State recognize(Terminal t) {
        String text = t.getScreenText();
        if (t.getLine(0).startsWith("【 檔案處理 】") && text.contains("(S)存檔") && text.contains("(A)放棄")) {
            return new FileSaveState2();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState instanceof ArticleEditState) {
            PttActions.sendInput("e\r");
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileSaveState2;
    }

    @Override
    public String toString() {
        return "FileSaveState2";
    }
}
