/*
 * Recognizes the vote box screen saying more votes can still be cast, and notes when a comment
 * question appears. It leaves by declining the comment, or by entering zero if the question never
 * appeared.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class VoteAgainState extends State {
    public boolean wantsComment = false;

    public static State recognize(Terminal terminal) {
        String firstLine = terminal.getLine(0);
        // Rows are counted from the bottom, so detection follows the terminal's height; on 24 rows
        // this is row 22.
        String lastSecondLine = terminal.getLine(terminal.getRows() - 2);
        if (firstLine.startsWith("【 投票箱 】") && lastSecondLine.startsWith("你還可以投")) {
            return new VoteAgainState();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof VoteAgainState);
    }

    @Override
    public void onTerminalChange() {
        // Checks the third row from the bottom. Once set, wantsComment stays true for this
        // instance.
        String lastLine = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 3);
        if (lastLine.startsWith("您對這次投票有什麼寶貴的意見嗎？(y/n)")) {
            wantsComment = true;
        }
    }

    @Override
    public void onNextState(State nextState) {
        // n answers the comment question; without it, 0 and a line end are sent.
        if (wantsComment) {
            PttActions.sendInput("n\r\n");
        } else {
            PttActions.sendInput("0\r\n");
        }
    }
}
