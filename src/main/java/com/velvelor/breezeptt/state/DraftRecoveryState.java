package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The prompt about an article left unfinished by a lost connection: (S) write it to a draft file,
 * (Q) drop it; after S the draft slot is asked for ("請選擇暫存檔"). Moving on keeps the text:
 * it is written to the offered slot.
 */
public class DraftRecoveryState extends State {

    public DraftRecoveryState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * The screen contains "您有一篇文章尚未完成" or the draft slot prompt "請選擇暫存檔".
     */
    public static State recognize(Terminal t) {
        String text = t.getScreenText();
        if (text.contains("您有一篇文章尚未完成") || text.contains("請選擇暫存檔")) {
            return new DraftRecoveryState();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        if (Terminal.getInstance().getScreenText().contains("請選擇暫存檔")) {
            PttActions.sendInput("\r\n");
        } else {
            PttActions.sendInput("S\r\n");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DraftRecoveryState;
    }

    @Override
    public String toString() {
        return "DraftRecoveryState";
    }
}
