package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The upload screen ("U" in the save menu): pasted text is taken until End is pressed.
 */
public class UploadFileState extends State {

    public UploadFileState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * Row 0 starts "【 上傳資料 】".
     */
    public static State recognize(Terminal t) {
        if (t.getLine(0).startsWith("【 上傳資料 】")) {
            return new UploadFileState();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        // End closes the upload, as the screen's End button does.
        PttActions.sendInput(Terminal.endKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadFileState;
    }

    @Override
    public String toString() {
        return "UploadFileState";
    }
}
