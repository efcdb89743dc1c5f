package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The board list after a keyword search that matched no board: the all-boards list screen with
 * no board rows. It is tested before every other board list.
 */
public class BoardListState extends State {

    public BoardListState() {
        pushable = false;
        listMode = true;
        articleMode = true;
    }

    /**
     * The keyword list screen (see SearchBoardKeywordListState) whose rows 3 to 22 are all blank.
     */
    public static State recognize(Terminal t) {
        if (!SearchBoardKeywordListState.isKeywordList(t)) {
            return null;
        }
        for (int row = 3; row <= 22; row++) {
            if (!TextUtils.isEmpty(t.getLine(row).trim())) {
                return null;
            }
        }
        return new BoardListState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoardListState;
    }

    @Override
    public String toString() {
        return "BoardListState";
    }
}
