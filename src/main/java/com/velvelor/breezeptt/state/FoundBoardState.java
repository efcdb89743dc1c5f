/*
 * Recognizes the last-row question asking whether to add newly found boards to favorites, and
 * answers it with PttActions.sendNoEnter on any transition. With no constructor, the mode flags
 * keep whatever State sets.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FoundBoardState extends State {

    /*
    找到 5 個新看板，確定要加入我的最愛嗎？

     */
    static final Pattern boardFoundPattern = Pattern.compile("找到.*個新看板，確定要加入我的最愛嗎？");

    public static State recognize(Terminal t) {
        // getRows()-1 is the last row, which is row 23 on a 24-row screen.
        final String lastline = t.getLine(t.getRows() - 1);
        final Matcher m = boardFoundPattern.matcher(lastline);
        if (m.find()) {
            return new FoundBoardState();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FoundBoardState;
    }
    @Override
    public void onNextState(State nextState) {
        PttActions.sendNoEnter();
    }
}
