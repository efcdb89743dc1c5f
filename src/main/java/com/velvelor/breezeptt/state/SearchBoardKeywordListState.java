package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The all-boards list narrowed to the boards whose names hold a keyword ("/" + keyword + Enter
 * from the all-boards list). Same screen and rows as the all-boards list.
 */
public class SearchBoardKeywordListState extends BaseBoardState {

    public String boardKeyword;

    public SearchBoardKeywordListState(String keyword) {
        articleMode = true;
        listMode = true;
        pushable = true;
        boardKeyword = keyword;
    }

    /**
     * Row 0 starts "【看板列表", row 23 holds the all-boards help line, the cursor is at column 0 or
     * 1, and the app's list type is LIST_INSEARCH. The keyword is the one the app last sent.
     */
    public static State recognize(Terminal t) {
        if (isKeywordList(t)) {
            return State.canonicalize(new SearchBoardKeywordListState(PttActions.searchKeyword));
        }
        return null;
    }

    static boolean isKeywordList(Terminal t) {
        return t.getLine(0).startsWith("【看板列表")
                && t.getLine(23).contains("選擇看板    (m)加入/移出最愛 (y)只列最愛 (v/V)已讀/未讀")
                && t.getCursorCol() <= 1
                && PttActions.getListType() == PttActions.ListType.LIST_INSEARCH;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchBoardKeywordListState)) {
            return false;
        }
        String other = ((SearchBoardKeywordListState) o).boardKeyword;
        return TextUtils.equals(other == null ? null : other.toLowerCase(),
                boardKeyword == null ? null : boardKeyword.toLowerCase());
    }

    @Override
    public void onNextState(State nextState) {
        // Another keyword is searched from the list itself.
        if (nextState != null && nextState.getClass() == SearchBoardKeywordListState.class) {
            Terminal.getInstance().resetLineUpdates();
            PttActions.searchKeyword(((SearchBoardKeywordListState) nextState).boardKeyword);
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public String toString() {
        return "SearchBoardKeywordListState " + boardKeyword;
    }
}
