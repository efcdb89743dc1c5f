package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * The board name prompt ("s" from a board list or a board). A partial name followed by a space
 * makes the server complete it in place or list the matching board names.
 */
public class SearchBoardState extends State {

    static final String LIST_HEADER = "------------------------------- 相關資訊一覽表 -------------------------------";

    boolean searchPending = false;
    String keyword = "";
    ArrayList<String> boards = new ArrayList<>();

    public SearchBoardState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * Row 1 starts "請輸入看板名稱" (e.g. "請輸入看板名稱(按空白鍵自動搜尋): "), and either row 0 starts "【 選擇看板 】" or the
     * cursor is on row 1 (the prompt drawn over the screen "s" was pressed on).
     */
    public static State recognize(Terminal t) {
        if (t.getLine(1).startsWith("請輸入看板名稱")
                && (t.getLine(0).startsWith("【 選擇看板 】") || t.getCursorRow() == 1)) {
            return new SearchBoardState();
        }
        return null;
    }

    /**
     * The text typed after the prompt's ": ".
     */
    private String typedName() {
        String line1 = Terminal.getInstance().getLine(1);
        int start = line1.indexOf(": ");
        return start == -1 ? "" : line1.substring(start + 2).trim();
    }

    /**
     * The prompt is ready for typing once the cursor sits on its row.
     */
    @Override
    public void onStateResume() {
        super.onStateResume();
        if (Terminal.getInstance().getCursorRow() == 1) {
            Terminal.getInstance().notifyPttEvent(EventType.SEARCH_CURSOR_READY, null);
        }
    }

    public void startSearch(String name) {
        keyword = name;
        boards.clear();
        searchPending = true;
        Terminal.getInstance().resetLineUpdates();
        PttActions.sendInput(name + " ");
    }

    public List<String> getBoards() {
        return boards;
    }

    @Override
    public void onTerminalChange() {
        if (!searchPending) {
            return;
        }
        Terminal t = Terminal.getInstance();
        String lastLine = t.getLine(23);
        boolean more = lastLine.startsWith(" ◆ 按空白鍵可列出更多項目") && lastLine.contains("[按任意鍵繼續]");
        boolean listEnd = t.getLine(2).startsWith(LIST_HEADER) && TextUtils.isEmpty(lastLine.trim());
        String typed = typedName();
        // A name longer than the keyword, or the keyword in another case, is an in-place completion.
        boolean completed = typed.length() >= keyword.length()
                && typed.substring(0, keyword.length()).equalsIgnoreCase(keyword)
                && (typed.length() > keyword.length() || !typed.startsWith(keyword));
        if (!completed && !more && !listEnd) {
            return;
        }
        searchPending = false;
        if (completed && !more && !listEnd) {
            boards.add(typed);
        } else {
            // Rows 3 to 22 hold the listed names, separated by spaces.
            for (int row = 3; row <= 22; row++) {
                for (String word : t.getLine(row).split("\\s+")) {
                    if (!TextUtils.isEmpty(word) && !boards.contains(word)) {
                        boards.add(word);
                    }
                }
            }
        }
        Logger.logVerbose("SEARCHBRD", "boards found: " + boards.size());
        // true when the whole list was seen, false when more names were left unlisted.
        t.notifyPttEvent(EventType.SEARCH_RESULT_COMPLETED, !more);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchBoardState;
    }

    @Override
    public void onNextState(State nextState) {
        // The typed name is erased, and an empty Enter leaves the prompt.
        String typed = typedName();
        String erase = "";
        for (int i = 0; i < typed.length(); i++) {
            erase += "\b";
        }
        PttActions.sendInput(erase + "\r\n");
    }

    @Override
    public String toString() {
        return "SearchBoardState";
    }
}
