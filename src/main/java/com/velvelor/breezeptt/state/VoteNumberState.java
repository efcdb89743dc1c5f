/*
 * Recognizes the vote-number question on the second-to-last row with a blank last row, and leaves
 * by pressing enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class VoteNumberState extends State {
    public static VoteNumberState recognize(Terminal terminal) {
        // firstLine is the row above the bottom and lastLine is the bottom row. The bottom row is
        // trimmed, so a row of spaces counts as blank.
        String firstLine = terminal.getLine(terminal.getRows() - 2);
        String lastLine = terminal.getLine(terminal.getRows() - 1).trim();

        return (firstLine.startsWith("要投幾號投票") && lastLine.isEmpty() ? new VoteNumberState() : null);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof VoteNumberState);
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.sendEnter();
    }
}
