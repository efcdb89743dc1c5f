/*
 * Recognizes the all-boards list screen. It checks the footer help text on row 23, the title
 * prefix on row 0, the list type that PttActions last recorded, and the cursor column. A
 * keyword-search transition is handled here by typing the keyword. Every other transition goes to
 * BaseBoardState.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class AllBoardsState extends BaseBoardState {

    public AllBoardsState() {
        articleMode = true;
        listMode = true;
        pushable = true;
    }

    public static State recognize(Terminal t) {
        final String s1 = t.getLine(23);
        final String title = t.getLine(0);
        final int cursor_position = Terminal.getInstance().getCursorCol();
        boolean isCursorAtLeft = false;
        // Both column 0 and column 1 count as the cursor being at the left. Any column further
        // right rejects the screen.
        if (cursor_position <= 1) isCursorAtLeft = true;

        // All four conditions must hold; matching the footer and title text alone is not enough.
        if (s1.contains("選擇看板    (m)加入/移出最愛 (y)只列最愛 (v/V)已讀/未讀") &&
                title.startsWith("【看板列表") &&
                PttActions.getListType() == PttActions.ListType.LIST_ALLBOARDS &&
                isCursorAtLeft) {
            Logger.logVerbose("SEARCH", "detect AllBoardState");
            return State.canonicalize(new AllBoardsState());
        }
        return null;
    }

    @Override
    public void onStateResume() {
        super.onStateResume();
    }

    @Override
    public boolean equals(Object obj) {
            // Every AllBoardsState equals every other, so two detections of this screen compare as
            // the same state.
            return obj instanceof AllBoardsState;
    }

    @Override
    public void onTerminalChange() {
        super.onTerminalChange();
    }
    @Override
    public void onNextState(State nextState) {
        if (nextState instanceof SearchBoardKeywordListState) {
            SearchBoardKeywordListState matchingState = (SearchBoardKeywordListState)nextState;
            // Line-update tracking is reset before the keyword is sent.
            Terminal.getInstance().resetLineUpdates();
            // The keyword comes from the pending next state, so that state must already carry its
            // boardKeyword.
            PttActions.searchKeyword(matchingState.boardKeyword);
            Logger.logVerbose("BOARDSEARCH", "input keyword");
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public String toString() {
        return "AllBoardsState";
    }
}
