/*
 * Recognizes the message that the search-condition limit has been reached, shown on the last row.
 * It dismisses the message with a key press on any transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class SearchLimitState extends State {

    public SearchLimitState() {
        pushable = false;
        articleMode = false;
        listMode = false;
    }

    public static State recognize(Terminal t) {
        final String lastline = t.getLine(t.getRows()-1);

        if (lastline.contains("◆ 抱歉，已達搜尋條件上限")) {
            return new SearchLimitState();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchLimitState;
    }

    @Override
    public void onNextState(State nextState) {
        // A key is pressed for every next state, including null.
        PttActions.pressAnyKey();
    }
}
