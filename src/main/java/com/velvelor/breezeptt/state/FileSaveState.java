/*
 * Recognizes the file-save confirmation screen from four rows: the title on row 0, the question on
 * row 2, and the old and new title labels on rows 3 and 4, which must all match. Whatever state
 * follows, onNextState() answers the question by sending Enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class FileSaveState extends State {
    public FileSaveState()
    {
        super();
        this.listMode = false;
        this.pushable = false;
        this.articleMode = false;
    }
    public static State recognize(Terminal terminal)
    {
        String title = terminal.getLine(0);
        boolean isTitleMatched = title.startsWith("【 檔案處理 】");
        String askLine = terminal.getLine(2);
        boolean isQuestionLine = askLine.startsWith("確定要儲存檔案嗎？");
        String oldTitle = terminal.getLine(3);
        boolean hasOldTitle = oldTitle.startsWith("舊標題");
        String newTitle = terminal.getLine(4);
        boolean hasNewTitle = newTitle.startsWith("新標題");
        if (isTitleMatched && isQuestionLine && hasOldTitle && hasNewTitle)
            return new FileSaveState();
        else
            return null; // null means the screen does not match
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileSaveState;
    }

    /**
     * Skips the four-character label and its colon and trims the rest; returns an empty string
     * when row 3 lacks that label.
     */
    public String getOldTitle()
    {
        final String s_old_title = "舊標題：";
        String oldTitle = Terminal.getInstance().getLine(3);
        if (oldTitle.startsWith(s_old_title)) {
            oldTitle = oldTitle.substring(4).trim();
            return oldTitle;
        } else {
            return "";
        }
    }
    @Override
    public void onNextState(State nextState) {
        PttActions.sendEnter();
    }
}
