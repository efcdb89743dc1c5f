package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The board information page of the board being viewed ("《看板設定》"). Any key goes back to
 * the board.
 */
public class BoardHeaderState extends State implements Labeled {

    String boardName;

    public BoardHeaderState(String boardName) {
        pushable = false;
        listMode = false;
        articleMode = false;
        this.boardName = boardName;
    }

    /**
     * The screen contains "《看板設定》". The board is the one the app selected.
     */
    public static State recognize(Terminal t) {
        if (t.getScreenText().contains("《看板設定》")) {
            return new BoardHeaderState(PttActions.getCurrentBoard());
        }
        return null;
    }

    @Override
    public String getLabel() {
        return boardName;
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.pressAnyKey();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoardHeaderState;
    }

    @Override
    public String toString() {
        return "BoardHeaderState";
    }
}
